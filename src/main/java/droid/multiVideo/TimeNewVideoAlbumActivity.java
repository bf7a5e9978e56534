/*
 * Video version of the album picker. It reuses TimeNewImageAlbumActivity.loadAlbums against the
 * video table and shows the buckets in the same activity_album layout. It relays what
 * TimeNewVidePhotoActivity returns under request code 1 back to its own caller. Unlike the image
 * screen, it sets no screen-size or orientation flags.
 */
package droid.multiVideo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import droid.multiImage.DeviceImage;
import droid.multiImage.TimeNewImageAlbumActivity;
import droid.timelock.timevault.R;
import droid.timelock.timevault.TimeImportActivity;
import droid.timelock.timevault.TimeMainActivity;

import velrezo.applock.AppLockUtils;

import java.util.ArrayList;

/**
 * Lists the device's video albums (MediaStore buckets). A picked album opens
 * TimeNewVidePhotoActivity, and its chosen "paths" are returned to the caller.
 */
public class TimeNewVideoAlbumActivity extends Activity implements AdapterView.OnItemClickListener {
    /**
     * Overwritten in each onCreate and not cleared here, so it can outlive the activity.
     */
    public static Activity instance;

    ArrayList<DeviceImage> albums;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.activity_album);
        AppLockUtils.applyNightMode(findViewById(R.id.viewNightMode));
        findViewById(R.id.head).setBackgroundColor(getResources().getColor(R.color.toolbar_color_unselected));
        TextView title = (TextView) findViewById(R.id.textView1);
        title.setText("Video Gallery");
        title.setTypeface(AppLockUtils.typeface);
        findViewById(R.id.rlBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Each entry holds the path of the newest video in its bucket, ordered by DATE_TAKEN.
        // Buckets with a null name are left out.
        albums = TimeNewImageAlbumActivity.loadAlbums(getContentResolver(), MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        GridView gridView = (GridView) findViewById(R.id.gridview);
        // AlbumAdapter is not imported, so this is the multiVideo package's own two-argument
        // class, not the image one.
        gridView.setAdapter(new AlbumAdapter(this, albums));
        gridView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(this, TimeNewVidePhotoActivity.class);
        intent.putExtra("albumName", albums.get(position).fileName);
        // Request code 1 is the value onActivityResult tests for.
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Anything other than an OK result carrying data keeps this screen open for another pick.
        if (requestCode == 1 && resultCode == RESULT_OK && data != null) {
            Intent result = new Intent();
            result.putExtra("paths", data.getStringArrayListExtra("paths"));
            setResult(RESULT_OK, result);
            finish();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // This runs on every stop, including while the video photo screen is in front.
        AppLockUtils.scheduleCloseCheck(this, TimeMainActivity.instance, TimeImportActivity.activeInstance);
    }
}
