/*
 * Lets the user choose the lock-screen background from a grid. The grid holds bundled assets under
 * "bg", files already saved in the app's BackGround folder and, when a network is up, items that
 * BackgroundScanner finds on a worker thread. Tapping a saved item decodes it to about screen
 * size, writes it as lock_bg.jpg through SaveLockBackgroundTask and finishes. Tapping an item that
 * isn't downloaded yet starts a download, and ApplyCallback then marks it as saved. A gallery pick
 * goes through a crop screen before the activity finishes.
 */
package velrezo.applock;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import backgrounds.BackgroundItem;
import droid.timelock.timevault.R;
import droid.timelock.timevault.TimeCropBgActivity;
import droid.timelock.timevault.BackgroundScanner;
import remote.background.download.BackgroundDownloader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class TimeBackGroundsActivity extends Activity implements AdapterView.OnItemClickListener {

    SharedPreferences prefs;
    /**
     * List shared with the grid adapter; onItemClick and ApplyCallback index into it by grid
     * position, and scanner results are appended after the local entries.
     */
    ArrayList<BackgroundItem> items = new ArrayList<BackgroundItem>();
    /**
     * Absolute paths of the files found in the BackGround folder at startup, used only to skip
     * scanner results already on disk.
     */
    ArrayList<String> filePaths = new ArrayList<String>();
    BackgroundAdapter adapter;
    /**
     * Read from the "fromLock" extra; when true the gallery button is hidden and a successful save
     * returns RESULT_OK to the caller.
     */
    boolean fromLock;
    String assetFolder;

    /**
     * Called from the worker thread started in onCreate; with no active network it returns false
     * and the scan is skipped.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    public void saveLockBackground(Bitmap bitmap) {
        new SaveLockBackgroundTask(bitmap).execute();
    }

    // adds backgrounds that have not been downloaded yet
    public void addNewBackgrounds(ArrayList<BackgroundItem> items) {
        try {
            // Duplicates are matched by file name under backgroundPath, so a scanner path ending
            // in "/sea.jpg" is skipped if "<files>/BackGround/sea.jpg" was listed at startup.
            for (BackgroundItem i : items) {
                if (!filePaths.contains("" + backgroundPath + "/" + new File(i.path).getName()))
                    this.items.add(i);
            }

        }
        catch (Exception e) {
        }
        // An exception in the loop is ignored: items added before it stay and the grid is still
        // refreshed. This must run on the UI thread, so onCreate posts it there.
        adapter.notifyDataSetChanged();

    }

    @Override
    public void onStart() {
        super.onStart();

    }

    /**
     * Writes the bitmap off the main thread, then shows the result and closes the activity on the
     * main thread.
     */
    class SaveLockBackgroundTask extends AsyncTask<Void, Void, Void> {
        private final Bitmap bitmap;

        SaveLockBackgroundTask(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        @Override
        protected void onPreExecute() {
            Toast.makeText(TimeBackGroundsActivity.this, "Saving..", Toast.LENGTH_SHORT).show();
        }

        @Override
        protected Void doInBackground(Void... args) {
            try {
                // Always the same file, so each save replaces the previous lock background; JPEG
                // quality is 100.
                FileOutputStream out = new FileOutputStream(new File(TimeBackGroundsActivity.this.getFilesDir() + "/lock_bg.jpg"));
                this.bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            Toast.makeText(TimeBackGroundsActivity.this, "Lock Background has been set", Toast.LENGTH_LONG).show();
            // When opened from the lock screen, the caller gets RESULT_OK with an empty intent;
            // otherwise a second toast is shown instead.
            if (TimeBackGroundsActivity.this.fromLock) {
                setResult(RESULT_OK, new Intent());
            }
            else
                Toast.makeText(TimeBackGroundsActivity.this.getApplicationContext(), "Applock background changed", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_back_grounds);
        findViewById(R.id.head).setBackgroundColor(getResources().getColor(R.color.toolbar_color_unselected));
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        fromLock = getIntent().getBooleanExtra("fromLock", false);
        AppLockUtils.applyNightMode(findViewById(R.id.viewNightMode));

        // The screen size is stored in AppLockUtils' static fields, which onItemClick later uses
        // as the decode target.
        DisplayMetrics m = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(m);
        AppLockUtils.screenWidth = m.widthPixels;
        AppLockUtils.screenHeight = m.heightPixels;

        assetFolder = "bg";

        GridView gridView = (GridView) findViewById(R.id.gridView1);
        String listBackgrounds[] = null;
        try {
            listBackgrounds = getAssets().list(assetFolder);

            for (String b : listBackgrounds) {
               items.add(new BackgroundItem("file:///android_asset/" + assetFolder + "/" + b, null, true));
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        // Set here before the scan or any download callback can read it, since both are started
        // later.
        backgroundPath = getFilesDir().getAbsolutePath() + "/BackGround";
        File f = new File(backgroundPath);
        if (!f.exists()) {
            f.mkdirs();
        }
        // Each existing file goes both into the grid and into filePaths for the duplicate check.
        File dirBgs[] = f.listFiles();
        for (File d : dirBgs) {
            filePaths.add(d.getAbsolutePath());
           items.add(new BackgroundItem(d.getAbsolutePath(),null, true));
        }

        adapter = new BackgroundAdapter(this,items, assetFolder);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(this);
       
        // Scanning runs on a plain thread, and the result is posted back with runOnUiThread
        // because addNewBackgrounds changes items and the adapter.
        new Thread(new Runnable() {

            @Override
            public void run() {
                if (isNetworkConnected()) {
                    BackgroundScanner scanner = new BackgroundScanner();
                    final ArrayList<BackgroundItem> backgrounds = scanner.loadBackgrounds(TimeBackGroundsActivity.this);
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            addNewBackgrounds(backgrounds);

                        }
                    });

                }
            }
        }).start();

        findViewById(R.id.rlBack).setOnClickListener(new BackClickListener());
        if (fromLock) {
            findViewById(R.id.rlBtnGallery).setVisibility(View.GONE);
        }
        else
            findViewById(R.id.rlBtnGallery).setOnClickListener(new PickImageListener());
    }

    /**
     * Hand-off to ApplyCallback, whose field initializer copies this value when the callback is
     * constructed.
     */
    private int selectedIndex;


    @Override
    public void onItemClick(AdapterView<?> parent, View v, int index, long id) {

        BackgroundItem item =  items.get(index);
        if (!item.isDownloaded) {
            // Each download gets its own callback, which keeps the index tapped for it.
            selectedIndex = index;
            // Must come after the assignment above, because constructing ApplyCallback reads
            // selectedIndex.
            BackgroundDownloader downloader=new BackgroundDownloader(this, new ApplyCallback());
            downloader.download(item.path);
        }
        else {
            Bitmap b = null;
            // Asset entries are detected by the "android_asset" substring and decoded from the
            // path with the prefix removed. The decode target is the screen width by the screen
            // height minus 100, so a 1080x1920 screen gives 1080x1820.
            if (item.path.contains("android_asset")) {
                b = AppLockUtils.decodeAssetBitmap(getApplicationContext(),
                        items.get(index).path.replace("file:///android_asset/", ""),
                        AppLockUtils.screenWidth, AppLockUtils.screenHeight - 100);
            } else
                b = AppLockUtils.decodeFileBitmap(item.path, AppLockUtils.screenWidth,
                        AppLockUtils.screenHeight - 100);
            saveLockBackground(b);
        }
    }

    class ApplyCallback implements BackgroundDownloader.DownloadCallback {
        /**
         * Copied at construction, so a later tap that changes selectedIndex does not redirect this
         * callback.
         */
        private final int index = selectedIndex;

        @Override
        public void onBackgroundCopied() {
            BackgroundItem i =  items.get(index);
            i.isDownloaded = true;
            // Points the item at its copy in the BackGround folder, so ".../sea.jpg" becomes
            // "<files>/BackGround/sea.jpg". With isDownloaded set, the next tap takes the
            // decode-and-save branch.
            i.path = "" + backgroundPath + "/" + new File(i.path).getName();
            i.bitmap = null;
            adapter.notifyDataSetChanged();
            Toast.makeText(getApplicationContext(), "Select again to apply background", Toast.LENGTH_LONG).show();

        }

        /**
         * Leaves the item marked as not downloaded, so tapping it again starts a new download.
         */
        @Override
        public void onCopyFailed() {

        }

    }

    public static String backgroundPath;

    class BackClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    }

    class PickImageListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            TimeBackGroundsActivity.this.startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 1001);
        }
    }

    /**
     * Resolves a content URI to a file path through the "_data" column. It falls back to the URI's
     * own path when the query gives no cursor, and a null URI gives null.
     */
    public String getRealPathFromUri(Uri contentUri) {

        String result;


        if (contentUri == null) return null;
        Cursor cursor = managedQuery(contentUri, new String[]{"_data"}, null, null, null);
        if (cursor == null) {
            result = contentUri.getPath();
        } else {
            int column_index = cursor.getColumnIndexOrThrow("_data");
            cursor.moveToFirst();
            result = cursor.getString(column_index);
        }

        return result;

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String msg;
        // A gallery pick opens the crop screen with request 5565 and returns early. If anything
        // throws, the error message is shown and the activity finishes.
        if (resultCode == RESULT_OK && requestCode == 1001 && data != null) {
            msg = "Error setting gallry background\n try again";
            try {
                String path = getRealPathFromUri(data.getData());

                Intent cropIntent = new Intent(getApplicationContext(), TimeCropBgActivity.class);
                cropIntent.putExtra("path", path);
                startActivityForResult(cropIntent, 5565);
                return;
            } catch (Exception e) {

            }
        } else if (requestCode == 5565 && resultCode == RESULT_OK) {
            msg = "Lock Background has been set";
        } else {
            // Cancelled or unrelated results leave the screen open with no message.
            return;
        }
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        finish();
    }

    @Override
    protected void onPause() {
        overridePendingTransition(android.R.anim.fade_in, R.anim.slideout);
        super.onPause();
    }

    @Override
    protected void onResume() {
        overridePendingTransition(R.anim.activitychange, android.R.anim.fade_out);

        super.onResume();
    }


    @Override
    public void onStop() {
        super.onStop();

    }


}
