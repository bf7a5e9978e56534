/*
 * Shows every image of one MediaStore album, named by the "albumName" extra, in a selectable grid
 * and returns the chosen file paths to the caller. onCreate binds the views and starts
 * LoadImagesTask. That task queries the images off the main thread, then fills the header, loads a
 * round thumbnail and installs an ImageGridAdapter that reports counts back through
 * onSelectionChanged. When the "faceDown" preference is on, an accelerometer listener runs a saved
 * action once the phone is turned face down. After onStop, a delayed LockCheckTask closes this and
 * related screens if the app has left the foreground, a call is active or the screen is off.
 */
package droid.multiImage;

import android.app.Activity;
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
import android.view.View;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.BitmapTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;

import app.config.AppConfig;

import droid.timelock.timevault.R;
import droid.timelock.timevault.TimeFirstActivity;
import droid.timelock.timevault.TimeImportActivity;
import droid.timelock.timevault.TimeMainActivity;

import velrezo.applock.AppLockUtils;

import callback.SelectionListener;

import java.io.File;
import java.util.ArrayList;
import java.util.TimerTask;

public class TimeNewImagePhotoActivity extends Activity implements View.OnClickListener, SelectionListener {
    /**
     * Stays null until LoadImagesTask finds at least one image, so both click handlers check it
     * before use.
     */
    ImageGridAdapter adapter;
    ImageView albumThumb;
    TextView albumNameText;
    TextView countText;
    private GridView gridView = null;
    TextView selectedCountText;
    /**
     * Paths already added during the current load. loadImages rebuilds it on each call, so it only
     * removes duplicates within one query.
     */
    ArrayList<String> listedPaths;
    /**
     * Set by the first face-down reading and never cleared in this class, so the action runs at
     * most once per activity instance.
     */
    boolean actionTriggered;
    Sensor faceDownSensor;
    private SensorEventListener sensorListener = new FaceDownSensorListener();
    SensorManager sensorManager;
    /**
     * Read from the "selectedPos" preference, default 0. A value of 0 goes to the home screen, 1
     * launches the saved package and 2 opens the saved URL.
     */
    public int selectedPos;
    String url;
    SharedPreferences prefs;
    TelephonyManager telephonyManager;
    PowerManager powerManager;

    /**
     * Runs on LoadImagesTask's background thread. It matches external images whose
     * BUCKET_DISPLAY_NAME equals albumName, orders them newest DATE_TAKEN first and keeps the
     * first row for each DATA path. Rows for a, b, a give two images, a then b.
     */
    private ArrayList<DeviceImage> loadImages(String albumName) {
        ArrayList<DeviceImage> images = new ArrayList<>();
        this.listedPaths = new ArrayList<>();
        try {
            Cursor cur = getContentResolver()
                    .query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,null,MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " = ?",new String[]{albumName}, MediaStore.Images.Media.DATE_TAKEN + " DESC");
            // The count check keeps the do-while from reading a row out of an empty cursor.
            if (cur.getCount() > 0) {
                cur.moveToFirst();
                do {
                    String path = cur.getString(cur.getColumnIndex(MediaStore.Images.Media.DATA));
                    if (!this.listedPaths.contains(path)) {
                        // Each image starts selectable and enabled, named by the last segment of
                        // its path.
                        images.add(new DeviceImage(path, true, new File(path).getName(), true));
                        this.listedPaths.add(path);
                    }
                } while (cur.moveToNext());
            }
            cur.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return images;
    }

    class FaceDownSensorListener implements SensorEventListener {

        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        public void onSensorChanged(SensorEvent event) {
            try {
                // values[2] is the z-axis acceleration in m/s², near -9.8 when the screen faces
                // the floor. The first test below holds whenever the other two do, so the window
                // is -10 < z < -9. For example, z = -9.6 passes, while -8.5 (tilted) or 9.8 (face
                // up) does not.
                float z = event.values[2];
                // reacts only when the device lies face down
                if ((z <= 9.0f || z >= 10.0f) && z > -10.0f && z < -9.0f) {
                    if (!TimeNewImagePhotoActivity.this.actionTriggered) {
                        TimeNewImagePhotoActivity.this.actionTriggered = true;
                        // Passes the saved "Package_Name" preference to AppLockUtils.launchApp.
                        if (TimeNewImagePhotoActivity.this.selectedPos == 1) {
                            AppLockUtils.launchApp(
                                    TimeNewImagePhotoActivity.this.getApplicationContext(),
                                    TimeNewImagePhotoActivity.this
                                            .getPackageManager(),
                                    TimeNewImagePhotoActivity.this.prefs
                                            .getString("Package_Name", null));
                        }
                        if (TimeNewImagePhotoActivity.this.selectedPos == 2) {
                            // Opens the saved "URL_Name" with ACTION_VIEW. A missing URL or no app
                            // to view it throws, and the empty catch below drops the error.
                            TimeNewImagePhotoActivity.this.url = TimeNewImagePhotoActivity.this.prefs
                                    .getString("URL_Name", null);
                            TimeNewImagePhotoActivity.this
                                    .startActivity(new Intent(Intent.ACTION_VIEW,
                                            Uri.parse(TimeNewImagePhotoActivity.this.url)));
                        }
                        if (TimeNewImagePhotoActivity.this.selectedPos == 0) {
                            // Sending the user to the launcher moves this activity to the
                            // background, which runs onStop and schedules LockCheckTask.
                            Intent intent = new Intent(
                                    Intent.ACTION_MAIN);
                            intent.addCategory(Intent.CATEGORY_HOME);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            TimeNewImagePhotoActivity.this.startActivity(intent);
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Keeps the MediaStore query off the main thread. onPostExecute then updates the views on the
     * main thread.
     */
    class LoadImagesTask extends AsyncTask<Void, Void, ArrayList<DeviceImage>> {
        private final String albumName;

        LoadImagesTask(String albumName) {
            this.albumName = albumName;
        }

        @Override
        protected ArrayList<DeviceImage> doInBackground(Void... params) {
            return TimeNewImagePhotoActivity.this.loadImages(this.albumName);
        }

        protected void onPostExecute(ArrayList<DeviceImage> result) {
            TimeNewImagePhotoActivity.this.albumNameText.setText(this.albumName);
            // An album with 12 images shows "12 Picture(s)".
            TimeNewImagePhotoActivity.this.countText.setText(result.size() + " Picture(s)");
            // An empty album hides header, grid and confirm button and shows the
            // no-image text; the adapter stays unset.
            if (result.size() < 1) {
                TimeNewImagePhotoActivity.this.findViewById(R.id.tvNoImage).setVisibility(View.VISIBLE);
                TimeNewImagePhotoActivity.this.findViewById(R.id.ll_header).setVisibility(View.GONE);
                TimeNewImagePhotoActivity.this.findViewById(R.id.rlGetSelected).setVisibility(View.GONE);
                TimeNewImagePhotoActivity.this.gridView.setVisibility(View.GONE);
                return;
            }
            // The thumbnail comes from result.get(0), the newest image by the query order. If
            // loading fails, error_image is shown instead.
            BitmapTypeRequest<String> requestBuilder = Glide.with(TimeNewImagePhotoActivity.this.getApplicationContext()).load(result.get(0).path).asBitmap();
            requestBuilder.centerCrop();
            requestBuilder.error(R.drawable.error_image);
            requestBuilder.into(new BitmapThumbnailTarget(TimeNewImagePhotoActivity.this.albumThumb));
            // The adapter gets this activity as its SelectionListener, so selection changes come
            // back through onSelectionChanged.
            TimeNewImagePhotoActivity.this.adapter = new ImageGridAdapter(TimeNewImagePhotoActivity.this, result,false, TimeNewImagePhotoActivity.this);
            TimeNewImagePhotoActivity.this.adapter.setToggleVisibility(View.VISIBLE);
            TimeNewImagePhotoActivity.this.gridView.setAdapter(TimeNewImagePhotoActivity.this.adapter);
        }

        /**
         * Overrides how Glide places the loaded bitmap, wrapping it in a circular
         * RoundedBitmapDrawable on albumThumb.
         */
        class BitmapThumbnailTarget extends BitmapImageViewTarget {
            BitmapThumbnailTarget(ImageView view) {
                super(view);
            }

            @Override
            protected void setResource(Bitmap bitmap) {
                androidx.core.graphics.drawable.RoundedBitmapDrawable roundedBitmapDrawable = androidx.core.graphics.drawable.RoundedBitmapDrawableFactory.create(TimeNewImagePhotoActivity.this.getResources(), bitmap);
                roundedBitmapDrawable.setCircular(true);
                TimeNewImagePhotoActivity.this.albumThumb.setImageDrawable(roundedBitmapDrawable);
            }
        }
    }

    @Override
    public void onSelectionChanged(int selectedCount) {
        // The adapter passes the current count here. A count of 3 shows "3 items(s) selected".
        this.selectedCountText.setText(selectedCount + " items(s) selected");
    }

    class ConfirmClickListener implements View.OnClickListener {
        ConfirmClickListener() {
        }

        public void onClick(View v) {
            // Before the load has set the adapter, nothing is selected.
            ArrayList<String> paths = TimeNewImagePhotoActivity.this.adapter == null ? new ArrayList<String>() : TimeNewImagePhotoActivity.this.adapter.getSelectedPaths();
            // With nothing chosen, no result is set and the activity stays open.
            if (paths.isEmpty()) {
                Toast.makeText(TimeNewImagePhotoActivity.this, "must select atleast One Image",
                        Toast.LENGTH_LONG).show();
                return;
            }
            Intent intent = new Intent();
            intent.putExtra("paths", paths);
            // The caller reads the list from the "paths" extra.
            TimeNewImagePhotoActivity.this.setResult(RESULT_OK, intent);
            TimeNewImagePhotoActivity.this.finish();
        }
    }

    public void onClick(View v) {
        // Before the adapter exists there is nothing to select or clear, so clicks are ignored.
        if (this.adapter == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.rlSelectAll:
                this.adapter.toggleSelectAll();
                return;
            case R.id.rlDeselectAll:
                this.adapter.clearSelection();
                return;
            default:
                return;
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onDestroy clears it again.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_new_video_images);
        AppLockUtils.applyNightMode(findViewById(R.id.viewNightMode));
        findViewById(R.id.head).setBackgroundColor(getResources().getColor(R.color.toolbar_color_unselected));
        this.prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        this.powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        this.telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        this.gridView = (GridView) findViewById(R.id.gridview);
        this.albumThumb = (ImageView) findViewById(R.id.iv_albumThumb);
        // The thumbnail is a square 120/480, a quarter, of the screen width, or of the height in
        // landscape or on tablets. A width of 1080 gives (1080 * 120) / 480 = 270 px. Multiplying
        // first keeps integer division from losing precision.
        int width = AppConfig.screenWidth;
        int height = AppConfig.screenHeight;
        if (TimeNewImageAlbumActivity.isLandscape || TimeNewImageAlbumActivity.isTablet) {
            this.albumThumb.setLayoutParams(new RelativeLayout.LayoutParams((height * 120) / 480, (height * 120) / 480));
        } else {
            this.albumThumb.setLayoutParams(new RelativeLayout.LayoutParams((width * 120) / 480, (width * 120) / 480));
        }
        this.albumNameText = (TextView) findViewById(R.id.tv_albumName);
        this.countText = (TextView) findViewById(R.id.tv_count);
        this.selectedCountText = (TextView) findViewById(R.id.tv_selected_count);
        this.albumNameText.setTypeface(AppLockUtils.typeface);
        this.countText.setTypeface(AppLockUtils.typeface);
        this.selectedCountText.setTypeface(AppLockUtils.typeface);
        // The load starts before the click listeners are set, which is why each listener checks
        // the adapter for null.
        new LoadImagesTask(getIntent().getStringExtra("albumName")).execute(new Void[0]);
        findViewById(R.id.rlGetSelected).setOnClickListener(new ConfirmClickListener());
        findViewById(R.id.rlSelectAll).setOnClickListener(this);
        findViewById(R.id.rlDeselectAll).setOnClickListener(this);
        try {
            // Face-down setup runs only when the preference is on, so sensorManager stays null
            // otherwise and onResume and onStop skip the sensor.
            if (this.prefs.getBoolean("faceDown", false)) {
                this.selectedPos = this.prefs.getInt("selectedPos", 0);
                this.sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
                // Without an accelerometer,
                // get(0) throws and the catch leaves the feature off.
                this.faceDownSensor = this.sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
                this.sensorManager.registerListener(this.sensorListener, this.faceDownSensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        } catch (Exception e) {
        }
    }

    protected void onDestroy() {
        // Undoes the keep-screen-on flag added in onCreate.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onDestroy();
    }

    protected void onPause() {
        // Plays the exit animation as this screen leaves.
        overridePendingTransition(0, R.anim.exit);
        super.onPause();
    }

    protected void onResume() {
        try {
            // Registers again after onStop unregistered the listener, so face-down detection works
            // only while the activity is visible.
            if (this.sensorManager != null) {
                this.sensorManager.registerListener(this.sensorListener, this.faceDownSensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        } catch (Exception e) {
        }
        overridePendingTransition(R.anim.activitychange, android.R.anim.fade_out);
        super.onResume();
    }

    public void onStart() {
        super.onStart();
    }

    public void onStop() {
        super.onStop();
        try {
            if (this.sensorManager != null) {
                // Stops sensor callbacks while hidden, so the face-down action cannot fire from
                // the background.
                this.sensorManager.unregisterListener(this.sensorListener);
            }
        } catch (Exception e) {
        }
        if (this.telephonyManager != null) {
            // Checks one second after the activity stops, giving a switch to another screen of
            // this app time to reach the foreground first.
            AppLockUtils.scheduleOnce(new LockCheckTask(), 1000);
        }
    }

    /**
     * Runs the delayed check scheduled from onStop. Any exception inside it is dropped.
     */
    class LockCheckTask extends TimerTask {
        @Override
        public void run() {
            try {
                // An active call, or a foreground package other than this app, finishes the main,
                // album, import and photo screens.
                if (AppLockUtils.isInCall(TimeNewImagePhotoActivity.this.telephonyManager)
                        || !AppLockUtils.getForegroundPackage(TimeNewImagePhotoActivity.this.getApplicationContext()).equals(TimeNewImagePhotoActivity.this.getPackageName())) {
                    TimeMainActivity.instance.finish();
                    TimeNewImageAlbumActivity.instance.finish();
                    TimeImportActivity.activeInstance.finish();
                    TimeNewImagePhotoActivity.this.finish();
                }
                // With the screen off, TimeFirstActivity is started before the same four screens
                // finish, so the next view after waking is that activity.
                if (!AppLockUtils.isScreenOn(TimeNewImagePhotoActivity.this.powerManager)) {
                    TimeNewImagePhotoActivity.this
                            .startActivity(new Intent(TimeNewImagePhotoActivity.this.getApplicationContext(), TimeFirstActivity.class));
                    TimeMainActivity.instance.finish();
                    TimeNewImageAlbumActivity.instance.finish();
                    TimeImportActivity.activeInstance.finish();
                    TimeNewImagePhotoActivity.this.finish();
                }
            } catch (Exception e) {
            }
        }
    }
}
