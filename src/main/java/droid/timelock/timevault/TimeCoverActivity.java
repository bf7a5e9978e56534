/*
 * Lets the user switch a fake cover on or off and stores the choice as the "isFakeCover" flag in
 * the default shared preferences, with two tick images showing which tile is active. Turning it
 * off happens at once on a tap, while turning it on first sends the user through
 * TimeCoverTrialActivity under request code 131 and saves the flag only when that screen returns
 * RESULT_OK. If the "faceDown" preference is set, an accelerometer listener runs while the screen
 * is visible and, on the first face-down reading, goes to the home screen, an app or a URL chosen
 * by "selectedPos". Each onStop unregisters that listener and schedules SetCoverCheckTask, which
 * closes this and other app screens once the app is no longer in front, a call is active or the
 * display is off.
 */
package droid.timelock.timevault;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import velrezo.applock.AppLockUtils;
import velrezo.applock.TimeApplockSettingActivity;
import velrezo.applock.TimeListApplicationActivity;

import java.util.TimerTask;

public class TimeCoverActivity extends AppCompatActivity implements View.OnClickListener
{
	/**
	 * tick0 visible means the cover is off and tick1 visible means it is on; onCreate changes them
	 * only when the flag is already true, so the other state comes from the layout.
	 */
	ImageView tick0, tick1;
	TelephonyManager telephonyManager;
	SensorManager sensorManager;
	Sensor sensor;
	/**
	 * Set on the first face-down reading and never cleared in this class, so at most one action
	 * fires per activity instance.
	 */
	boolean triggered;
	View nightModeView;
	/**
	 * Read from "selectedPos" only when "faceDown" is enabled; 0 opens the home screen, 1 launches
	 * the stored package and 2 opens the stored URL.
	 */
	public int selectedPos;
	String url;
	/**
	 * Static handle set in onCreate; the check task in TimeCoverTrialActivity reads it to finish
	 * this screen.
	 */
	public static TimeCoverActivity instance;
	SharedPreferences prefs;
	SharedPreferences.Editor prefsEditor;
	PowerManager powerManager;
	FrameLayout icon0Frame, icon1Frame;
	AdManager adLoader;

	private SensorEventListener sensorListener = new MySensorListener();

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// 131 is the request code used in onClick to start TimeCoverTrialActivity, so only that
		// screen's result can change the flag.
		if(requestCode == 131 && resultCode == RESULT_OK)
		{
			Toast.makeText(getApplicationContext(), "Fake Cover has been set", Toast.LENGTH_SHORT).show();
			prefsEditor.putBoolean("isFakeCover", true);
			// commit writes synchronously, so the flag is stored before the ticks change.
			prefsEditor.commit();
			tick0.setVisibility(View.GONE);
			tick1.setVisibility(View.VISIBLE);
		}
		else if(requestCode == 131 && resultCode != RESULT_OK)
		{
			// Any other result, such as RESULT_CANCELED from the back key, leaves the flag and
			// ticks as they were.
			Toast.makeText(getApplicationContext(), "Please complete action to apply cover.", Toast.LENGTH_SHORT).show();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
		case R.id.flIcon0:
			tick0.setVisibility(View.VISIBLE);
			tick1.setVisibility(View.GONE);
			prefsEditor.putBoolean("isFakeCover", false);
			prefsEditor.commit();
			Toast.makeText(getApplicationContext(),"Fake Cover Disabled",Toast.LENGTH_SHORT).show();
			break;
		case R.id.flIcon1:
			// Neither the flag nor the ticks change here; onActivityResult applies them once the
			// trial reports success.
			startActivityForResult(new Intent(getApplicationContext(), TimeCoverTrialActivity.class), 131);
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.applock_fake_cover);

		// Published first so other screens' check tasks can finish this activity, and reused below
		// as the click listener and ad host.
		instance = this;
		nightModeView = findViewById(R.id.viewNightMode);
		AppLockUtils.applyNightMode(nightModeView);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		prefsEditor = prefs.edit();

		adLoader = new AdManager();
		RelativeLayout adContainer = (RelativeLayout) findViewById(R.id.adContainer);
		adLoader.loadBanner(getApplicationContext(), instance, adContainer);
		
		powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		
		telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		icon0Frame = (FrameLayout) findViewById(R.id.flIcon0);
		icon1Frame = (FrameLayout) findViewById(R.id.flIcon1);
		icon0Frame.setOnClickListener(instance);
		icon1Frame.setOnClickListener(instance);
		
		tick0 = (ImageView) findViewById(R.id.ivTick0);
		tick1 = (ImageView) findViewById(R.id.ivTick1);
		
		// Defaults to false when the key has never been written.
		if(prefs.getBoolean("isFakeCover", false))
		{
			tick0.setVisibility(View.GONE);
			tick1.setVisibility(View.VISIBLE);
		}
		
		try
		{
			// An exception in this block, such as get(0) on an empty sensor list, is caught and
			// ignored, and the listener is then not registered here.
			boolean enable = prefs.getBoolean("faceDown", false);
			if (enable)
			{
				selectedPos = prefs.getInt("selectedPos", 0);
				sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
				sensor = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
				sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
			}
		}
		catch (Exception ex) {}
	}

	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public View onCreateView(View parent, String name, Context context, AttributeSet attrs)
	{
		return super.onCreateView(parent,name,context,attrs);
	}

	@Override
	public View onCreateView(String name, Context context, AttributeSet attrs)
	{
		return super.onCreateView(name, context, attrs);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case android.R.id.home:
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause()
	{
		overridePendingTransition(0, R.anim.exit);
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		try
		{
			if (sensorManager != null)
			{
				// Restores the listener that onStop removed; sensorManager is non-null only when
				// onCreate found "faceDown" enabled.
				sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
			}
		}
		catch (Exception ex) {}
		overridePendingTransition(R.anim.activitychange, android.R.anim.fade_out);
		super.onResume();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onStop()
	{
		try
		{
			if (sensorManager != null)
			{
				sensorManager.unregisterListener(sensorListener);
			}
		}
		catch (Exception ex) {}
		
		// The task is scheduled with 1000 as its delay, so its checks look at the foreground app
		// and the screen shortly after this stop rather than during it.
		if(telephonyManager != null)
		AppLockUtils.scheduleOnce(new SetCoverCheckTask(), 1000);
		
		super.onStop();
	}

	class MySensorListener implements SensorEventListener
	{
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {}

		@Override
		public void onSensorChanged(SensorEvent event)
		{
			try
			{
				// values[2] is the z axis in m/s²; lying face down, gravity reads about -9.81,
				// inside the open range (-10, -9), while face up reads about +9.81 and is ignored.
				float z = event.values[2];
				// only react when the device lies screen down
				if (z > -10f && z < -9f)
				{
					if (!triggered) 
					{
						triggered = true;
						// The three tests are separate ifs, but selectedPos holds one value, so at
						// most one branch runs; any other value does nothing, yet triggered is
						// still set.
						if ((selectedPos == 1)) 
						{
							AppLockUtils.launchApp(getApplicationContext(), getPackageManager(), prefs.getString("Package_Name", null));
						}

						if ((selectedPos == 2)) 
						{
							// Any exception from building or starting this intent is swallowed by
							// the catch below, and triggered stays true.
							url = prefs.getString("URL_Name", null);
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							startActivity(intent);
						}
						
						if ((selectedPos == 0)) 
						{
							Intent startMain = new Intent(Intent.ACTION_MAIN);
							startMain.addCategory(Intent.CATEGORY_HOME);
							startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(startMain);
						}
					}
				}
			}
			catch (Exception ex) {}
		}
	}

	class SetCoverCheckTask extends TimerTask {
		public void run() {
			try
			{
				// Being in a call or not being the foreground package finishes this screen and
				// every listed screen whose static instance is still set.
				if (AppLockUtils.isInCall(telephonyManager) || !AppLockUtils.getForegroundPackage(getApplicationContext()).equals(getPackageName()))
				{
					TimeCoverActivity.this.finish();
					if (TimeListApplicationActivity.instance != null)
					{
						TimeListApplicationActivity.instance.finish();
					}
					if (TimeApplockSettingActivity.instance != null)
					{
						TimeApplockSettingActivity.instance.finish();
					}
					if (TimeSettingActivity.instance != null)
					{
						TimeSettingActivity.instance.finish();
					}
					if (TimeMainActivity.instance != null)
					{
						TimeMainActivity.instance.finish();
					}
				}
				// Checked on its own, so with the display off both blocks can run; this one also
				// brings up TimeFirstActivity.
				if (!AppLockUtils.isScreenOn(powerManager))
				{
					TimeCoverActivity.this.finish();
					if (TimeListApplicationActivity.instance != null)
					{
						TimeListApplicationActivity.instance.finish();
					}
					if (TimeApplockSettingActivity.instance != null)
					{
						TimeApplockSettingActivity.instance.finish();
					}
					if (TimeSettingActivity.instance != null)
					{
						TimeSettingActivity.instance.finish();
					}
					if (TimeMainActivity.instance != null)
					{
						TimeMainActivity.instance.finish();
					}
					// FLAG_ACTIVITY_CLEAR_TOP closes the activities above an existing
					// TimeFirstActivity in the task instead of stacking another on top of them.
					Intent i = new Intent(getApplicationContext(), TimeFirstActivity.class);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
				}
			}
			catch(Exception e)
			{
				// Any exception is only printed, so a failed check leaves every screen open.
				e.printStackTrace();
			}
		}
	}

}
