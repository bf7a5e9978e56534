/*
 * Shows a trial of the fake cover that the user must pass before TimeCoverActivity turns the cover
 * on. A left-to-right swipe across button1 covering at least 45% of its width ends the activity
 * with RESULT_OK, while a plain tap only shows a hint, and leaving any other way gives the caller
 * no OK. button2 plays a move animation on an image. While visible it runs the same face-down
 * accelerometer action and the same onStop check task as TimeCoverActivity, and this task also
 * finishes TimeCoverActivity.
 */
package droid.timelock.timevault;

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
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import velrezo.applock.AppLockUtils;
import velrezo.applock.TimeApplockSettingActivity;
import velrezo.applock.TimeListApplicationActivity;

import java.util.TimerTask;

public class TimeCoverTrialActivity extends AppCompatActivity
{
	PowerManager powerManager;
	TelephonyManager telephonyManager;
	SensorManager sensorManager;
	Sensor sensor;
	/**
	 * Set on the first face-down reading and never cleared, so one action at most per instance.
	 */
	boolean triggered;
	/**
	 * Touch x positions in pixels relative to button1, from MotionEvent.getX truncated to int.
	 */
	int downX, upX;
	/**
	 * Stays 0 until WidthRunnable runs after layout; onTouch supplies a fallback while it is below
	 * 50.
	 */
	int swipeThreshold;
	public int selectedPos;
	String url;
	ImageView animatedView;
	SharedPreferences prefs;

	private SensorEventListener sensorListener = new MySensorListener();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.applock_fake_cover_trial);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

		telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		animatedView = (ImageView) findViewById(R.id.imageView1);

		View button2 = findViewById(R.id.button2);
		final Animation animMove = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.move_left_to_right);
		button2.setOnClickListener(new AnimationClickListener(animMove));
		
		/*-----Code to handle swipe actions on button-----*/
		final Button button1 = (Button) findViewById(R.id.button1);
		// post queues the runnable to run after the button has been laid out, when getWidth is no
		// longer 0 as it would be inside onCreate.
		button1.post(new WidthRunnable(button1));

		button1.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				Toast.makeText(getApplicationContext(), "Swipe from left to right on button.", Toast.LENGTH_SHORT).show();
			}
		});
		
		button1.setOnTouchListener(new View.OnTouchListener() 
		{
			public boolean onTouch(View v, MotionEvent event) 
			{
				int action = event.getAction();

				switch (action) 
				{
				case MotionEvent.ACTION_DOWN:
					downX = (int)event.getX();
					// Covers the runnable not having run yet, or a narrow button: width 100 gives
					// 45, which is below 50 and is replaced by 200.
					if(swipeThreshold < 50)
					{
						swipeThreshold = 200;
					}
					break;
				case MotionEvent.ACTION_UP:
					upX = (int)event.getX();
					// Example: a 400 px button gives a threshold of 180; down at 20 and up at 230
					// gives 210, so the result is OK, while a right-to-left swipe gives a negative
					// difference and never passes.
					int dif = upX - downX;
					if (dif >= swipeThreshold)
					{
						TimeCoverTrialActivity.this.setResult(RESULT_OK);
						TimeCoverTrialActivity.this.finish();
					}
					break;
				}
				// Returning false lets the button's own touch handling go on, so a tap still
				// reaches the click listener that shows the hint.
				return false;
			}
		});
		/*---- End of code to handle swipe actions on button----*/
		

		try
		{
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
	public View onCreateView(View parent, String name, Context context, AttributeSet attrs)
	{
		return super.onCreateView(parent, name, context, attrs);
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
			// Unlike TimeCoverActivity, the home case still returns super's result after
			// onBackPressed.
			break;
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
				// "faceDown" was enabled in onCreate.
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

		// Scheduled with 1000 as its delay, so the checks see the state shortly after this stop.
		if(telephonyManager != null)
			AppLockUtils.scheduleOnce(new SetCoverCheckTask(), 1000);

		super.onStop();
	}

	class WidthRunnable implements Runnable 
	{

	    private final Button button1;

	    WidthRunnable(Button button) 
	    {
	        this.button1 = button; 
	    }

	    @Override
	    public void run() 
	    {
			// Integer math truncates: a width of 333 gives 333*45/100 = 149.
			swipeThreshold = button1.getWidth()*45/100;
	    }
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
				// Same face-down test as TimeCoverActivity: z strictly between -10 and -9 m/s²,
				// about -9.81 with the screen down.
				float z = event.values[2];
				// only react when the device lies screen down
				if (z > -10f && z < -9f)
				{
					if (!triggered) 
					{
						triggered = true;
						// Only one of these branches can match a given selectedPos; other values
						// do nothing.
						if ((selectedPos == 1)) 
						{
							AppLockUtils.launchApp(getApplicationContext(), getPackageManager(), prefs.getString("Package_Name", null));
						}

						if ((selectedPos == 2)) 
						{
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
			} catch (Exception ex) {}
		}
	}

	class SetCoverCheckTask extends TimerTask {
		public void run() {
			try
			{
				// Besides the screens TimeCoverActivity closes, this also finishes
				// TimeCoverActivity.instance, so the whole cover settings flow closes together.
				if (AppLockUtils.isInCall(telephonyManager) || !AppLockUtils.getForegroundPackage(getApplicationContext()).equals(getPackageName()))
				{
					TimeCoverTrialActivity.this.finish();
					if (TimeListApplicationActivity.instance != null)
					{
						TimeListApplicationActivity.instance.finish();
					}
					if (TimeApplockSettingActivity.instance != null)
					{
						TimeApplockSettingActivity.instance.finish();
					}
					if (TimeCoverActivity.instance != null)
					{
						TimeCoverActivity.instance.finish();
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
				// Independent of the test above; with the display off, every listed screen is
				// finished and TimeFirstActivity is started with FLAG_ACTIVITY_CLEAR_TOP.
				if (!AppLockUtils.isScreenOn(powerManager))
				{
					TimeCoverTrialActivity.this.finish();
					if (TimeListApplicationActivity.instance != null)
					{
						TimeListApplicationActivity.instance.finish();
					}
					if (TimeApplockSettingActivity.instance != null)
					{
						TimeApplockSettingActivity.instance.finish();
					}
					if (TimeCoverActivity.instance != null)
					{
						TimeCoverActivity.instance.finish();
					}
					if (TimeSettingActivity.instance != null)
					{
						TimeSettingActivity.instance.finish();
					}
					if (TimeMainActivity.instance != null)
					{
						TimeMainActivity.instance.finish();
					}
					Intent i = new Intent(getApplicationContext(), TimeFirstActivity.class);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
				}
			}
			catch(Exception e)
			{
				// Any exception is only printed, leaving the screens open.
				e.printStackTrace();
			}
		}
	}

	class AnimationClickListener implements View.OnClickListener 
	{
		private final Animation animation;
		AnimationClickListener(Animation animation) 
		{
			this.animation = animation;
		}

		@Override
		public void onClick(View v) 
		{
			// Made visible before starting so the animation can be seen; the same Animation object
			// is reused on every click.
			animatedView.setVisibility(View.VISIBLE);
			animatedView.startAnimation(animation);
		}
	}
}
