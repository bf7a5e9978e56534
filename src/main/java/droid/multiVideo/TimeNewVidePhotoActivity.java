/*
 * Shows the videos of one MediaStore bucket, named by the "albumName" intent extra, in a
 * selectable grid and returns the chosen file paths to the caller. onCreate starts VideoLoadTask,
 * which queries on a background thread and, on the UI thread, fills the header and builds an
 * ImageSelectAdapter with this activity as its SelectionListener, so counts come back through
 * onSelectionChanged. The three bottom buttons all go through onClick and act only once that
 * adapter exists. If the "faceDown" preference is on, an accelerometer listener runs a preset
 * action when the phone is turned face down. onStop hands a SecurityCheckTask to a one-shot
 * scheduler that may close this and related screens.
 */
package droid.multiVideo;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.bumptech.glide.BitmapTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;

import callback.SelectionListener;

import droid.multiImage.DeviceImage;
import droid.timelock.timevault.R;
import droid.timelock.timevault.TimeFirstActivity;
import droid.timelock.timevault.TimeImportActivity;
import droid.timelock.timevault.TimeMainActivity;

import velrezo.applock.AppLockUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.TimerTask;

/**
 * It provides the view of the videos from particular selected folder
 *
 *
 */
public class TimeNewVidePhotoActivity extends Activity implements View.OnClickListener,
        SelectionListener {

    /**
     * Gets its adapter only in VideoLoadTask.onPostExecute, and only when at least one video was
     * found.
     */
    private GridView gridView = null;
    ImageSelectAdapter videoAdapter;
    /**
     * Paths already added by the last queryVideos call, used to skip duplicate DATA values;
     * queryVideos replaces it on every call.
     */
    ArrayList<String> listedPaths;
    TextView albumNameView, countView, selectedCountView;
    ImageView albumThumb;
    SharedPreferences prefs;

    Sensor sensor;
    SensorManager sensorManager;
    TelephonyManager telephonyManager;
    /**
     * Read from the "selectedPos" preference: 0 opens the home screen, 1 launches the stored
     * package and 2 opens the stored URL.
     */
    public int faceDownAction;
    private SensorEventListener sensorListener = new FaceDownSensorListener();
    String url;
    PowerManager powerManager;
    /**
     * One-way latch so the face-down action fires once; nothing shown here sets it back to false.
     */
    boolean handled;

    /**
     * It sets layout provides the view for the gridView of the images
     * by querying data from MediaStore.Video.Media.EXTERNAL_CONTENT_URI
     *
     * @param savedInstanceState Bundle object that contains the activity's previous state
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the display awake while this screen is up; onDestroy clears the flag again.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_new_video_images);

        AppLockUtils.applyNightMode(findViewById(R.id.viewNightMode));

        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        findViewById(R.id.head).setBackgroundColor(getResources().getColor(R.color.toolbar_color_unselected));
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        gridView = (GridView) findViewById(R.id.gridview);
        albumThumb = (ImageView) findViewById(R.id.iv_albumThumb);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int screenWidth;
        screenWidth = metrics.widthPixels;
        // The album thumbnail is a square a quarter of the screen width, e.g. 1080 px wide gives
        // 1080 * 120 / 480 = 270 px per side.
        screenWidth = screenWidth * 120 / 480;
        albumThumb.setLayoutParams(new RelativeLayout.LayoutParams(screenWidth, screenWidth));
        albumNameView = (TextView) findViewById(R.id.tv_albumName);
        albumNameView.setTypeface(AppLockUtils.typeface);
        TextView textView1 = (TextView) this.findViewById(R.id.textView1);
        textView1.setText("Video Gallery");
        textView1.setTypeface(AppLockUtils.typeface);
        countView = (TextView) findViewById(R.id.tv_count);
        selectedCountView = (TextView) findViewById(R.id.tv_selected_count);
        countView.setTypeface(AppLockUtils.typeface);
        selectedCountView.setTypeface(AppLockUtils.typeface);

        // The album name goes both to the query and to the header text; a missing extra leaves it
        // null.
        VideoLoadTask albumTask = new VideoLoadTask(getIntent().getStringExtra("albumName"));
        albumTask.execute();

        findViewById(R.id.rlGetSelected).setOnClickListener(this);
        findViewById(R.id.rlSelectAll).setOnClickListener(this);
        findViewById(R.id.rlDeselectAll).setOnClickListener(this);
        // An exception here, such as from get(0) on a device with no accelerometer, is swallowed,
        // so the face-down feature simply stays off.
        try {
            if (prefs.getBoolean("faceDown", false)) {
                faceDownAction = prefs.getInt("selectedPos", 0);
                sensorManager = (SensorManager) this.getSystemService(SENSOR_SERVICE);
                sensor = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
                sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        } catch (Exception e) {
        }
    }

    /**
     * when user Clicks the any view this will be invoked
     *
     * @param v The view that was clicked.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rlGetSelected:
                // videoAdapter is assigned only after a load that found at least one video; until
                // then nothing is selected.
                ArrayList<String> paths = videoAdapter == null ? new ArrayList<String>() : videoAdapter.getSelectedPaths();
                if (paths.isEmpty()) {
                    Toast.makeText(this, "must select atleast One Video", Toast.LENGTH_LONG).show();
                } else {
                    Intent returnIntent = new Intent();
                    // The ArrayList is stored as a Serializable extra under "paths" and the result
                    // is RESULT_OK; an empty selection never reaches this point.
                    returnIntent.putExtra("paths", paths);
                    setResult(RESULT_OK, returnIntent);
                    finish();
                }
                break;
            case R.id.rlSelectAll:
                // With no adapter there are no items, so select-all and deselect-all do nothing.
                if (videoAdapter != null)
                    videoAdapter.toggleSelectAll();
                break;
            case R.id.rlDeselectAll:
                if (videoAdapter != null)
                    videoAdapter.clearSelection();
                break;
        }
    }

    /**
     * It Query the Videos from {@param albumName} folder group
     * and converts the resultant in to {@link DeviceImage} type array
     *
     * @param albumName the group, whose vides needed
     * @return {@link DeviceImage} entity list present in the above folder group
     */
    private ArrayList<DeviceImage> queryVideos(String albumName) {

        // Runs on the AsyncTask worker thread via doInBackground, so it must not touch views.
        ArrayList<DeviceImage> deviceImages = new ArrayList<DeviceImage>();
        listedPaths = new ArrayList<String>();
        try {
            ContentResolver cr = getContentResolver();
            Uri videos = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            String[] projection = null;
            String selection = MediaStore.Video.Media.BUCKET_DISPLAY_NAME + " = ?";
            String[] selectionArgs = {albumName};
            // Newest first, so index 0 of the result is the most recent video, which onPostExecute
            // uses as the album thumbnail.
            String sortorder = MediaStore.Video.Media.DATE_TAKEN + " DESC";

            Cursor cur = cr.query(videos, projection, selection, selectionArgs, sortorder);

            String path;
            // Any exception, including from a missing cursor, is printed by the catch below and
            // whatever was collected so far is returned, often an empty list.
            if (cur.getCount() > 0) {
                cur.moveToFirst();
                int column_index = cur.getColumnIndex(MediaStore.Video.Media.DATA);

                do {

                    path = cur.getString(column_index);
                    // A linear search in an ArrayList, so the dedupe costs grow with the square of
                    // the row count on large buckets.
                    if (!listedPaths.contains(path)) {
                        deviceImages.add(new DeviceImage(path, true, new File(path).getName(), true));
                        listedPaths.add(path);
                    }

                } while (cur.moveToNext());
                cur.close();
            } else {
                cur.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return deviceImages;
    }

    /**
     * Runs in three steps: onPreExecute shows a loading label, doInBackground calls queryVideos,
     * and onPostExecute fills the header and grid on the UI thread.
     */
    class VideoLoadTask extends AsyncTask<Void, Void, ArrayList<DeviceImage>> {

        private final String albumName;

        /**
         * Constructor of {@link VideoLoadTask}
         *
         * @param albumName from folder group
         */
        VideoLoadTask(String albumName) {
            this.albumName = albumName;
        }

        /**
         * Queries the videos of the album in the background
         *
         * @param params Void
         * @return set of {@link DeviceImage} entities
         */
        @Override
        protected ArrayList<DeviceImage> doInBackground(Void... params) {
            return queryVideos(albumName);
        }

        /**
         * It displays the count of the videos and sets the path of the videos
         * creates the Video adapter and sets the adapter to gridView
         *
         * @param deviceImages list of above {@link DeviceImage} entities
         */
        @Override
        protected void onPostExecute(ArrayList<DeviceImage> deviceImages) {
            albumNameView.setText(albumName);
            countView.setText(deviceImages.size() + " Video(s)");
            // For an empty bucket the header shows "0 Video(s)", no adapter is built and the grid
            // stays empty.
            if (deviceImages.size() > 0) {
                // Glide decodes a bitmap frame from the first (newest) video; on failure the
                // error_video drawable is shown instead.
                BitmapTypeRequest<String> gv = Glide.with(getApplicationContext()).load(deviceImages.get(0).path).asBitmap();
                gv.centerCrop();
                gv.error(R.drawable.error_video);
                gv.into(new ThumbnailTarget(albumThumb));

                videoAdapter = new ImageSelectAdapter(TimeNewVidePhotoActivity.this, deviceImages, TimeNewVidePhotoActivity.this);
                // The adapter's toggles start hidden, so they are made visible here before it is
                // attached to the grid.
                videoAdapter.setToggleVisibility(View.VISIBLE);
                gridView.setAdapter(videoAdapter);
            }
        }

        /**
         * It displays loading Videos till operation completes
         */
        @Override
        protected void onPreExecute() {
            albumNameView.setText("Loading Videos");
            super.onPreExecute();
        }

        /**
         * Target that shows the loaded bitmap in the album thumbnail
         */
        class ThumbnailTarget extends BitmapImageViewTarget {

            /**
             * Initialise the target with the album thumbnail view
             *
             * @param view album thumbnail
             */
            ThumbnailTarget(ImageView view) {
                super(view);
            }

            /**
             * Sets the bitmap on the album thumbnail as a rounded drawable
             *
             * @param resource bitmap(video frame) as resource
             */
            @Override
            protected void setResource(Bitmap resource) {
                // Wraps the decoded frame in a circular drawable instead of letting the base
                // target set the plain bitmap.
                RoundedBitmapDrawable circularBitmapDrawable =
                        RoundedBitmapDrawableFactory.create(getResources(), resource);
                circularBitmapDrawable.setCircular(true);
                albumThumb.setImageDrawable(circularBitmapDrawable);
            }
        }
    }

    /**
     * It tells the user that how many videos are selected or not
     *
     * @param selectionCount which are selected
     */
    @Override
    public void onSelectionChanged(int selectionCount) {
        // Called by the adapter each time its selected count changes, with the new total.
        selectedCountView.setText(selectionCount + " items(s) selected");
    }

    /**
     * Clears the keep-screen-on flag
     */
    @Override
    protected void onDestroy() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Sets the exit animation for this screen; onResume sets the enter animation the same way.
        this.overridePendingTransition(0, R.anim.exit);
        super.onPause();
    }

    @Override
    protected void onResume() {
        this.overridePendingTransition(R.anim.activitychange, android.R.anim.fade_out);
        try {
            // Registers again on each resume because onStop unregisters; sensorManager is non-null
            // only when the faceDown preference was on at creation.
            if (sensorManager != null)
                sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        } catch (Exception e) {
        }
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            // Stops face-down detection while the screen is not visible.
            if (sensorManager != null)
                sensorManager.unregisterListener(sensorListener);
        } catch (Exception e) {
        }
        // Passes the check with a delay argument of 1000 to AppLockUtils.scheduleOnce, so it runs
        // after the screen has been left.
        if (telephonyManager != null)
            AppLockUtils.scheduleOnce(new SecurityCheckTask(), 1000);
    }

    class FaceDownSensorListener implements SensorEventListener {
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            try {
                float z = event.values[2];
                // device lies face down
                if ((z <= 9.0f || z >= 10.0f) && z > -10.0f && z < -9.0f) {
                    if (!handled) {
                        handled = true;
                        // Only values 0, 1 and 2 act; any other stored value sets the latch but
                        // does nothing.
                        if (faceDownAction == 1)
                            AppLockUtils.launchApp(getApplicationContext(), getPackageManager(), prefs.getString("Package_Name", null));
                        if (faceDownAction == 2) {
                            // An exception here, for example from a missing stored URL, is
                            // swallowed by the catch below, and the latch is already set so it is
                            // not tried again.
                            url = prefs.getString("URL_Name", null);
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        }
                        if (faceDownAction == 0) {
                            Intent home = new Intent(Intent.ACTION_MAIN);
                            home.addCategory(Intent.CATEGORY_HOME);
                            home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(home);
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Runs off the UI thread; the two checks are independent, so a screen-off check still runs
     * after the foreground check has acted.
     */
    class SecurityCheckTask extends TimerTask {
        @Override
        public void run() {
            try {
                // Leaves the app's screens if a call is active or another package is in the
                // foreground.
                if (AppLockUtils.isInCall(telephonyManager) || !AppLockUtils.getForegroundPackage(getApplicationContext()).equals(getPackageName())) {
                    // Each step runs in order inside one try, so an exception from any step, such
                    // as a null static instance, skips every later step including the second
                    // check.
                    TimeMainActivity.instance.finish();
                    TimeNewVideoAlbumActivity.instance.finish();
                    TimeImportActivity.activeInstance.finish();
                    finish();
                }
                // With the screen off, the app's first screen is started before the others are
                // finished.
                if (!AppLockUtils.isScreenOn(powerManager)) {
                    startActivity(new Intent(getApplicationContext(), TimeFirstActivity.class));
                    TimeMainActivity.instance.finish();
                    TimeNewVideoAlbumActivity.instance.finish();
                    TimeImportActivity.activeInstance.finish();
                    finish();
                }
            } catch (Exception e) {
            }
        }
    }
}
