/*
 * Plays one video full screen from the "videoPath" intent extra and restores its position and play
 * state when the activity is recreated. When the "faceDown" preference is on, an accelerometer
 * listener fires one stored action when the device lies face down: launch a saved app, open a
 * saved URL or go to the home screen, chosen by "selectedPos". The listener is registered in
 * onCreate and onResume and removed in onStop. Each onStop also schedules a one-second-delayed
 * check that closes this screen and TimeMainActivity during a call, when another package is in
 * front, or when the screen is off.
 */
package droid.timelock.timevault;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

import velrezo.applock.AppLockUtils;

import java.util.TimerTask;

public class VideoViewNEWActivity extends Activity {
	VideoView videoView;
	private MediaController mediaController;
	String videoPath, urlName;
	SensorManager sensorManager;
	Sensor sensor;
	TelephonyManager telephonyManager;
	public int selectedPos;
	SharedPreferences preferences;
	/**
	 * The same listener object is registered in onCreate and onResume and removed in onStop; it
	 * reads selectedPos and preferences from this activity instance.
	 */
	private SensorEventListener sensorListener = new VideoViewFaceDownListener();
	/**
	 * Set on the first face-down reading and never cleared in this class, so each activity
	 * instance runs its face-down action at most once.
	 */
	boolean actionTriggered;
	PowerManager powerManager;

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Window window = getWindow();
		// Keeps the display on while the video plays; onDestroy clears the flag again.
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.activity_video_view_new);
		View viewNightMode = findViewById(R.id.viewNightMode);
		powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		
		telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		findViewById(R.id.btnBack).setOnClickListener(
				new VideoViewBackClickListener());

		preferences = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());

		AppLockUtils.applyNightMode(viewNightMode);

		videoView = (VideoView) findViewById(R.id.videoView1);

		videoPath = getIntent().getStringExtra("videoPath");

		mediaController = new VideoViewMediaController(this);

		videoView.setVideoURI(Uri.parse(videoPath));

		videoView.setMediaController(mediaController);

		boolean isPlaying = false;
		int currentPosition = 0;

		// A saved bundle means the activity is being recreated, for example after rotation, so the
		// position in milliseconds and the play flag written by onSaveInstanceState replace
		// autoplay; a fresh start plays at once and the seekTo(0) below leaves it at the
		// beginning.
		if (savedInstanceState != null) {

			currentPosition = savedInstanceState.getInt("videoPosition");
			isPlaying = savedInstanceState.getBoolean("isPlaying");
		} else {
			videoView.start();
		}

		videoView.seekTo(currentPosition);
		if (isPlaying) {

			videoView.start();
		}

		// Face-down action setting
		try {
			boolean faceDown = preferences.getBoolean("faceDown", false);
			if (faceDown) {
				selectedPos = preferences.getInt("selectedPos", 0);
				sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
				// Takes the first accelerometer; if the list is empty, get(0) throws and the empty
				// catch swallows it, so no listener is registered here.
				sensor = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).get(
						0);
				sensorManager.registerListener(sensorListener, sensor,
						SensorManager.SENSOR_DELAY_NORMAL);
			}
		} catch (Exception e) {
		}

	}

	@Override
	protected void onDestroy() {

		// Clear flag
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		overridePendingTransition(android.R.anim.fade_in,
				R.anim.slidedown);
		super.onPause();
	}

	@Override
	protected void onResume() {
		try {
			if (sensorManager != null) {
				// Registers the listener again after onStop removed it; sensorManager stays null
				// when the face-down setting was off, so nothing is registered then.
				sensorManager.registerListener(sensorListener, sensor,
						SensorManager.SENSOR_DELAY_NORMAL);
			}
		} catch (Exception e) {
		}
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("videoPosition", videoView.getCurrentPosition()); // save
																			// position
		outState.putBoolean("isPlaying", videoView.isPlaying()); // save if it
																	// was
																	// playing
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		try {
			if (sensorManager != null) {
				sensorManager.unregisterListener(sensorListener);
			}
		} catch (Exception e) {
		}
		if (telephonyManager != null) {
			// After 1000 ms, VideoViewSecurityCheckTask looks at the call state, the foreground
			// package and the screen state.
			AppLockUtils.scheduleOnce(new VideoViewSecurityCheckTask(), 1000);
		}
		super.onStop();
	}

	

	class VideoViewMediaController extends MediaController {

		VideoViewMediaController(Context context) {
			super(context);
		}

		@Override
		public boolean dispatchKeyEvent(KeyEvent event) {
			// A back key that reaches the media controller overlay closes the activity, and the
			// event is still passed on to MediaController.
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				finish();
			}
			return super.dispatchKeyEvent(event);
		}
	}

	class VideoViewFaceDownListener implements SensorEventListener {

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			try {
				float z = event.values[2];
				// Gravity is about 9.8 m/s², so z strictly between -10 and -9 means the screen
				// faces the ground; the first clause is true for every such z, so z = -9.6 passes
				// while -8.5 or 9.7 do not.
				if ((z <= 9 || z >= 10) && z > -10 && z < -9 && !actionTriggered) {
					actionTriggered = true;
					// selectedPos is read once in onCreate: 1 launches the app stored under
					// "Package_Name", 2 opens "URL_Name" with ACTION_VIEW, 0 goes to the home
					// screen; any other value does nothing but has already set actionTriggered.
					if (selectedPos == 1) {
						String packName = preferences.getString("Package_Name",
								null);
						AppLockUtils.launchApp(
								getApplicationContext(),
								getPackageManager(), packName);
					}
					if (selectedPos == 2) {
						urlName = preferences.getString("URL_Name", null);
						startActivity(new Intent(Intent.ACTION_VIEW, Uri
								.parse(urlName)));
					}
					if (selectedPos == 0) {
						Intent startMain = new Intent(Intent.ACTION_MAIN);
						startMain.addCategory(Intent.CATEGORY_HOME);
						startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(startMain);
					}

				}
			} catch (Exception e) {

			}
		}
	}

	class VideoViewSecurityCheckTask extends TimerTask {

		@Override
		public void run() {
			try {
				// An active call or another package in the foreground finishes
				// TimeMainActivity.instance and then this screen; the screen-off test below still
				// runs afterwards.
				if(AppLockUtils.isInCall(telephonyManager)||(!AppLockUtils.getForegroundPackage(getApplicationContext()).equals(getPackageName()))){
					
					TimeMainActivity.instance.finish();
					finish();
				}
				// With the screen off, TimeFirstActivity is started before both activities finish,
				// so the app reopens there; an exception in either branch, such as from a null
				// static instance, ends the run silently.
				if (!AppLockUtils.isScreenOn(powerManager)) {
					startActivity(new Intent(getApplicationContext(),
							TimeFirstActivity.class));
					TimeMainActivity.instance.finish();
					finish();
				}

			} catch (Exception e) {
			}

		}

	}

	class VideoViewBackClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Takes the same path as the system back key, which finishes this activity.
			onBackPressed();

		}

	}
}
