/*
 * Lets the user choose a four-digit passcode on a custom keypad by entering it twice. Each digit
 * tap appends to enteredDigits and digitHistory, mirrors the text into a disabled EditText,
 * refreshes four toggle dots, then calls checkPasscode. The first complete entry is kept in
 * firstPasscode and the second must equal it. On a match the passcode is stored under the
 * "password" preference and returned with RESULT_OK in the "pass" extra; on a mismatch the entry
 * clears, the dots shake and the device vibrates. Pausing schedules a check that can close this
 * and related screens.
 */
package velrezo.applock;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import droid.timelock.timevault.R;
import droid.timelock.timevault.TimeFirstActivity;
import droid.timelock.timevault.TimeMainActivity;

import java.util.ArrayList;
import java.util.TimerTask;

public class TimeSetAppPwdActivity extends Activity implements View.OnClickListener  {

	/**
	 * Disabled so only the keypad changes it; checkPasscode reads its text length and value.
	 */
	private EditText passcodeField;
	TextView messageView;
	/**
	 * Grows and shrinks together with digitHistory; the delete button uses digitHistory to tell
	 * whether anything is left to remove.
	 */
	String enteredDigits = "";
	
	LinearLayout dotsLayout;
	ToggleButton dot1, dot2, dot3, dot4;
	
	Vibrator vibrator;
	Animation shakeAnimation;
	
	/**
	 * Obtained once here; changes reach storage only when checkPasscode calls commit.
	 */
	SharedPreferences.Editor prefsEditor;
	
	ArrayList<String> digitHistory = new ArrayList<String>();
	PowerManager powerManager;
	TelephonyManager telephonyManager;
	
	/**
	 * Null until the first four digits are entered; non-null means the screen is asking for
	 * confirmation.
	 */
	String firstPasscode;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_app_pwd);
		
		powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		
		dotsLayout = (LinearLayout) findViewById(R.id.ll_dots);
		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		prefsEditor = PreferenceManager.getDefaultSharedPreferences(TimeSetAppPwdActivity.this).edit();
		
		passcodeField = (EditText) findViewById(R.id.lock_editText1);
		passcodeField.setEnabled(false);
		
		messageView = (TextView) findViewById(R.id.lock_textView1);
		
		findViewById(R.id.rClose).setOnClickListener(this);
		findViewById(R.id.rDelete).setOnClickListener(this);
		findViewById(R.id.r0).setOnClickListener(digitListener);
		findViewById(R.id.r1).setOnClickListener(digitListener);
		findViewById(R.id.r2).setOnClickListener(digitListener);
		findViewById(R.id.r3).setOnClickListener(digitListener);
		findViewById(R.id.r4).setOnClickListener(digitListener);
		findViewById(R.id.r5).setOnClickListener(digitListener);
		findViewById(R.id.r6).setOnClickListener(digitListener);
		findViewById(R.id.r7).setOnClickListener(digitListener);
		findViewById(R.id.r8).setOnClickListener(digitListener);
		findViewById(R.id.r9).setOnClickListener(digitListener);
		
		// These listeners only animate and return false, so the click listeners set above still
		// receive the taps.
		findViewById(R.id.r0).setOnTouchListener(new ScaleTouchListener(getApplicationContext()));
		findViewById(R.id.r1).setOnTouchListener(new ScaleTouchListener(getApplicationContext()));
		findViewById(R.id.r2).setOnTouchListener(new ScaleTouchListener(getApplicationContext()));
		findViewById(R.id.r3).setOnTouchListener(new ScaleTouchListener(getApplicationContext()));
		findViewById(R.id.r4).setOnTouchListener(new ScaleTouchListener(getApplicationContext()));
		findViewById(R.id.r5).setOnTouchListener(new ScaleTouchListener(getApplicationContext()));
		findViewById(R.id.r6).setOnTouchListener(new ScaleTouchListener(getApplicationContext()));
		findViewById(R.id.r7).setOnTouchListener(new ScaleTouchListener(getApplicationContext()));
		findViewById(R.id.r8).setOnTouchListener(new ScaleTouchListener(getApplicationContext()));
		findViewById(R.id.r9).setOnTouchListener(new ScaleTouchListener(getApplicationContext()));
		findViewById(R.id.rClose).setOnTouchListener(new ScaleTouchListener(getApplicationContext()));
		findViewById(R.id.rDelete).setOnTouchListener(new ScaleTouchListener(getApplicationContext()));
		
		dot1 = (ToggleButton) findViewById(R.id.imageView1);
		dot2 = (ToggleButton) findViewById(R.id.imageView2);
		dot3 = (ToggleButton) findViewById(R.id.imageView3);
		dot4 = (ToggleButton) findViewById(R.id.imageView4);
		
		((TextView) findViewById(R.id.lock_textView1)).setTypeface(AppLockUtils.typeface);
		((TextView) findViewById(R.id.textView1)).setTypeface(AppLockUtils.typeface);
		((TextView) findViewById(R.id.textView2)).setTypeface(AppLockUtils.typeface);
		((TextView) findViewById(R.id.textView3)).setTypeface(AppLockUtils.typeface);
		((TextView) findViewById(R.id.textView4)).setTypeface(AppLockUtils.typeface);
		((TextView) findViewById(R.id.textView5)).setTypeface(AppLockUtils.typeface);
		((TextView) findViewById(R.id.textView6)).setTypeface(AppLockUtils.typeface);
		((TextView) findViewById(R.id.textView7)).setTypeface(AppLockUtils.typeface);
		((TextView) findViewById(R.id.textView8)).setTypeface(AppLockUtils.typeface);
		((TextView) findViewById(R.id.textView9)).setTypeface(AppLockUtils.typeface);
		((TextView) findViewById(R.id.textView0)).setTypeface(AppLockUtils.typeface);
		
		messageView.setTypeface(AppLockUtils.typeface);
		
		// The listener resets the dots and prompt when the shake ends, so the red "Wrong Match"
		// text shows only for the length of the shake.
		shakeAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shake);
		shakeAnimation.setAnimationListener(new ShakeAnimationListener());
	}

	@Override
	protected void onPause() {
		if (telephonyManager != null) {
			// Runs LockCheckTask once after 500 ms, so whether to close is decided from the call
			// state, foreground app and screen state at that later moment.
			AppLockUtils.scheduleOnce(new LockCheckTask(), 500);
		}
		super.onPause();
	};
	
	@Override
	protected void onResume() {
		overridePendingTransition(R.anim.activitychange, android.R.anim.fade_out);
		super.onResume();
	};
	
	class ShakeAnimationListener implements Animation.AnimationListener{

		@Override
		public void onAnimationEnd(Animation animation) {
			updateDots();
			messageView.setText("Confirm Passcode");
			messageView.setTextColor(Color.WHITE);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}
	}
	
	// Closes this screen when a call rings, another app comes to the front or the screen goes off.
	class LockCheckTask extends TimerTask
	{
		@Override
		public void run() 
		{
			// Only this first check is inside the try; any exception from the call-state or
			// foreground lookups is printed, and the screen-off check below still runs.
			try {
				// A ringing call, or any package other than this app in front, finishes the app
				// list and main screens if they are open, then this one.
				if (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_RINGING || 
						!AppLockUtils.getForegroundPackage(getApplicationContext()).equals(getPackageName())) {
					if (TimeListApplicationActivity.instance != null) {
						TimeListApplicationActivity.instance.finish();
					}
					if (TimeMainActivity.instance != null) {
						TimeMainActivity.instance.finish();
					}
					finish();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// When the screen is off, TimeFirstActivity is started before the same screens are
			// finished; if both conditions hold, finish is reached twice.
			if(!AppLockUtils.isScreenOn(powerManager))
			{
				startActivity(new Intent(getApplicationContext(), TimeFirstActivity.class));
				if (TimeListApplicationActivity.instance != null) {
					TimeListApplicationActivity.instance.finish();
				}
				if (TimeMainActivity.instance != null) {
					TimeMainActivity.instance.finish();
				}
				finish();
			}
		}
	}
	
	
	private void checkPasscode() {
		// Acts only at exactly four digits. Each completed entry clears or finishes, so keypad
		// input never grows past four.
		if(passcodeField.getText().length() == 4){
			if (firstPasscode == null) {
				messageView.setText("Confirm Passcode");
				firstPasscode = passcodeField.getText().toString();
				passcodeField.setText("");
				enteredDigits = "";
				digitHistory.clear();
				// Delayed because the click listener has just checked the fourth dot; the full row
				// stays visible for 200 ms before it clears.
				new Handler().postDelayed(new DotsRefreshTask(), 200);
			} else {
				// For example, a first entry of 1234 followed by 1234 saves; 1234 followed by 1243
				// goes to the mismatch branch.
				if (passcodeField.getText().toString().equals(firstPasscode)) {
					prefsEditor.putString("password", firstPasscode);
					// commit writes synchronously, so the value is stored before the result is set
					// and the screen finishes.
					prefsEditor.commit();
					Toast.makeText(TimeSetAppPwdActivity.this, "Applock Password Set\n Pass: "+firstPasscode, Toast.LENGTH_LONG).show();
					Intent intent = new Intent();
					intent.putExtra("pass", firstPasscode);
					setResult(RESULT_OK, intent);
					finish();
				} else {
					messageView.setText("Wrong Match");
					messageView.setTextColor(Color.RED);
						
						// firstPasscode is kept, so the next four digits are compared with it
						// again without starting over.
						passcodeField.setText("");
						enteredDigits = "";
						digitHistory.clear();
						
						dotsLayout.startAnimation(shakeAnimation);
						vibrator.vibrate(100);
				}
			}
		}
	}
	
	class DigitClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			// Each digit case appends the same digit to both enteredDigits and digitHistory; other
			// ids append nothing, but the dots are still refreshed and the passcode still checked.
			switch (v.getId()) {
			case R.id.r0:
				enteredDigits += "0";
				digitHistory.add("0");
				passcodeField.setText(enteredDigits);
				break;
			case R.id.r1:
				digitHistory.add("1");
				enteredDigits += "1";
				passcodeField.setText(enteredDigits);
				break;
			case R.id.r2:
				digitHistory.add("2");
				enteredDigits += "2";
				passcodeField.setText(enteredDigits);
				break;
			case R.id.r3:
				digitHistory.add("3");
				enteredDigits += "3";
				passcodeField.setText(enteredDigits);
				break;
			case R.id.r4:
				digitHistory.add("4");
				enteredDigits += "4";
				passcodeField.setText(enteredDigits);
				break;
			case R.id.r5:
				digitHistory.add("5");
				enteredDigits += "5";
				passcodeField.setText(enteredDigits);
				break;
			case R.id.r6:
				digitHistory.add("6");
				enteredDigits += "6";
				passcodeField.setText(enteredDigits);
				break;
			case R.id.r7:
				digitHistory.add("7");
				enteredDigits += "7";
				passcodeField.setText(enteredDigits);
				break;
			case R.id.r8:
				digitHistory.add("8");
				enteredDigits += "8";
				passcodeField.setText(enteredDigits);
				break;
			case R.id.r9:
				digitHistory.add("9");
				enteredDigits += "9";
				passcodeField.setText(enteredDigits);
				break;
			default:
				break;
			}
			updateDots();
			checkPasscode();
		}
	}
	
	View.OnClickListener digitListener = new DigitClickListener();
	
	/**
	 * Checks the first n dots for n = enteredDigits.length() from 0 to 4 and unchecks the rest;
	 * for example, a length of 2 checks dots 1 and 2. Other lengths leave the dots unchanged.
	 */
	void updateDots(){
		switch (enteredDigits.length()) {
		case 0:
			dot1.setChecked(false);
			dot2.setChecked(false);
			dot3.setChecked(false);
			dot4.setChecked(false);
			break;
		case 1:
			dot1.setChecked(true);
			dot2.setChecked(false);
			dot3.setChecked(false);
			dot4.setChecked(false);
			break;
		case 2:
			dot1.setChecked(true);
			dot2.setChecked(true);
			dot3.setChecked(false);
			dot4.setChecked(false);
			break;
		case 3:
			dot1.setChecked(true);
			dot2.setChecked(true);
			dot3.setChecked(true);
			dot4.setChecked(false);
			break;
		case 4:
			dot1.setChecked(true);
			dot2.setChecked(true);
			dot3.setChecked(true);
			dot4.setChecked(true);
			break;
		default:
			break;
		}
	}
	/**
	 * Posted through Handler.postDelayed from checkPasscode to refresh the dots after a short
	 * delay.
	 */
	class DotsRefreshTask implements Runnable{
		@Override
		public void run() {
			updateDots();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rClose:
			// Close returns RESULT_CANCELED with no data, and nothing is stored.
			setResult(RESULT_CANCELED);
			finish();
			break;
		case R.id.rDelete:
			if(!digitHistory.isEmpty()){
				// The pattern ".$" strips only the last character, so "123" becomes "12"; the
				// digitHistory guard keeps this from running on an empty entry.
				enteredDigits = enteredDigits.replaceFirst(".$", "");
				digitHistory.remove(digitHistory.size()-1);
				
				updateDots();
			}
			break;
		default:
			break;
		}
	}
	
}
