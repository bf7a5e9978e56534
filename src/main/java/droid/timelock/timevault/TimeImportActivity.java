/*
 * Offers three sources: the image album picker, the video album picker, and a new note file in
 * AppConfig.currentPath named from the current time. A note result only passes RESULT_OK back and
 * closes. An album result carries a "paths" list that MoveTask moves in on a background thread
 * behind a progress dialog; failures are reported, and the screen closes with RESULT_OK once at
 * least one file has moved. A canceled or empty result leaves the screen open.
 */
package droid.timelock.timevault;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import app.config.AppConfig;
import droid.multiImage.TimeNewImageAlbumActivity;
import droid.multiVideo.TimeNewVideoAlbumActivity;
import velrezo.applock.AppLockUtils;

/**
 * Adds to the vault folder on show (AppConfig.currentPath): images or videos picked from the
 * device albums are moved in, or a new note is written. Returns RESULT_OK when something was added.
 */
public class TimeImportActivity extends Activity implements View.OnClickListener {

    /**
     * Set in onCreate and not cleared, so it can still refer to a finished instance.
     */
    public static Activity activeInstance;

    /**
     * These codes only need to differ; onActivityResult uses them to tell the three child screens
     * apart.
     */
    private static final int REQUEST_IMAGES = 1;
    private static final int REQUEST_VIDEOS = 2;
    private static final int REQUEST_NOTE = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_import);
        activeInstance = this;
        AppLockUtils.applyNightMode(findViewById(R.id.viewNightMode));
        findViewById(R.id.rlImages).setOnClickListener(this);
        findViewById(R.id.rlVideos).setOnClickListener(this);
        findViewById(R.id.rlNote).setOnClickListener(this);
        findViewById(R.id.rlBack).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rlImages:
                startActivityForResult(new Intent(this, TimeNewImageAlbumActivity.class), REQUEST_IMAGES);
                break;
            case R.id.rlVideos:
                startActivityForResult(new Intent(this, TimeNewVideoAlbumActivity.class), REQUEST_VIDEOS);
                break;
            case R.id.rlNote:
                Intent note = new Intent(this, ViewNoteActivity.class);
                // The millisecond timestamp gives each note a distinct name, unless two are
                // created in the same millisecond.
                note.putExtra("filePath", AppConfig.currentPath + "/note_" + System.currentTimeMillis() + ".txt");
                note.putExtra("isnew", true);
                startActivityForResult(note, REQUEST_NOTE);
                break;
            case R.id.rlBack:
                onBackPressed();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A canceled pick or note leaves this screen open and sets no result.
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == REQUEST_NOTE) {
            setResult(RESULT_OK);
            finish();
        } else if ((requestCode == REQUEST_IMAGES || requestCode == REQUEST_VIDEOS) && data != null) {
            ArrayList<String> paths = data.getStringArrayListExtra("paths");
            if (paths != null && !paths.isEmpty()) {
                new MoveTask(paths, requestCode == REQUEST_VIDEOS ? "video/*" : "image/*").execute();
            }
        }
    }

    /**
     * Moves the picked files into the vault folder (a copy and delete across volumes) and scans
     * each source so the media store forgets it.
     */
    class MoveTask extends AsyncTask<Void, Void, Integer> {
        private final ArrayList<String> paths;
        private final String mimeType;
        private ProgressDialog progressDialog;

        MoveTask(ArrayList<String> paths, String mimeType) {
            this.paths = paths;
            this.mimeType = mimeType;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(TimeImportActivity.this);
            progressDialog.setMessage("Please wait...");
            // Not cancelable, so back can't dismiss it while files are still moving.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Integer doInBackground(Void... params) {
            int moved = 0;
            for (String path : paths) {
                File source = new File(path);
                try {
                    // The target keeps the source file name; commons-io moveFile throws when a
                    // file with that name already exists, and that file then counts as not added.
                    FileUtils.moveFile(source, new File(AppConfig.currentPath, source.getName()));
                    moved++;
                    // Reached only after a successful move, so a failed file is never scanned.
                    AppLockUtils.scanFile(getApplicationContext(), source, mimeType);
                } catch (IOException e) {
                    // A failed file is logged and skipped, and the loop goes on with the rest.
                    e.printStackTrace();
                }
            }
            return moved;
        }

        @Override
        protected void onPostExecute(Integer moved) {
            // The isShowing check keeps dismiss from running on a dialog that is no longer shown.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // For example, 5 picked and 3 moved gives "2 file(s) could not be added".
            if (moved < paths.size()) {
                Toast.makeText(getApplicationContext(), (paths.size() - moved) + " file(s) could not be added",
                        Toast.LENGTH_LONG).show();
            }
            // When nothing moved, the screen stays open with no result set.
            if (moved > 0) {
                setResult(RESULT_OK);
                finish();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Only the main screen is closed along with this one.
        AppLockUtils.scheduleCloseCheck(this, TimeMainActivity.instance);
    }
}
