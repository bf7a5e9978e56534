/*
 * Enforces the Wi-Fi and Bluetooth locks stored in preferences. When a locked radio is switched
 * on, it is turned back off, and a second later a lock screen is shown if the radio is off by
 * then. The lock screen is TimeLockPatternActivity when "isPattern" is set and TimeAppLockActivity
 * otherwise; each gets a "wifiLock" or "btLock" extra. The "wifiDisabled" and "btDisabled" flags
 * decide whether a switch-on is reverted, and this class only writes them as true. onReceive
 * stores its Context in a field, which the delayed check tasks use after it returns.
 */
package droid.timelock.timevault;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.preference.PreferenceManager;

import droid.applock.lockpattern.TimeLockPatternActivity;

import velrezo.applock.TimeAppLockActivity;

public class WifiBluetoothReceiver extends BroadcastReceiver {

	/**
	 * Set by onReceive and read later by the check tasks and launchLockScreen, which run after
	 * onReceive has returned.
	 */
	private Context context;

	public WifiBluetoothReceiver() {
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		this.context = context;
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		
		final boolean isWifiLocked = sharedPreferences.getBoolean("wifiLock", false);
		final boolean isBluetoothLocked = sharedPreferences.getBoolean("btLock", false);

		// Actions other than the Wi-Fi and Bluetooth state changes match neither branch and do
		// nothing.
		if (intent.getAction().equalsIgnoreCase(WifiManager.WIFI_STATE_CHANGED_ACTION)) {

			if (!isWifiLocked) {
				return;
			}

			WifiManager wifiManager;
			int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
					WifiManager.WIFI_STATE_UNKNOWN);
			switch (wifiState) {

			// Only the fully enabled state reacts; the enabling, disabling and unknown states fall
			// through the switch.
			case WifiManager.WIFI_STATE_ENABLED:

				// enabled
				wifiManager = (WifiManager) context
						.getSystemService(Context.WIFI_SERVICE);
				// Defaults to true, so with no stored value Wi-Fi is forced off; when the flag is
				// false, the method returns before any check is posted.
				boolean keepWifiOff = sharedPreferences.getBoolean(
						"wifiDisabled", true);
				if (keepWifiOff) {

					wifiManager.setWifiEnabled(false);
				} else {
					return;
				}
				// check again after a second and show the lock screen if
				// wifi is still off

				new Handler().postDelayed(new WifiStateCheckTask(wifiManager,
						sharedPreferences), 1000);

				break;
			case WifiManager.WIFI_STATE_DISABLED:

				// Reaching the disabled state stores the flag as true; the enabled case reads it
				// before reverting a switch-on.
				editor.putBoolean("wifiDisabled", true);

				editor.commit();
				break;
			}
		} else if (intent
				.getAction()
				.equalsIgnoreCase(BluetoothAdapter.ACTION_STATE_CHANGED)) {

			if (!isBluetoothLocked) {
				return;
			}

			BluetoothAdapter bluetoothAdapter;
			int bluetoothState = intent.getIntExtra(
					BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
			switch (bluetoothState) {
			// Reacts while Bluetooth is still turning on; unlike the Wi-Fi branch, the check below
			// is posted even when "btDisabled" is false.
			case BluetoothAdapter.STATE_TURNING_ON:

				bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
				boolean keepBluetoothOff = sharedPreferences.getBoolean(
						"btDisabled", true);
				if (keepBluetoothOff) {

					bluetoothAdapter.disable();
				}
				// check again after a second and show the lock screen if
				// bluetooth is still off

				new Handler().postDelayed(new BluetoothStateCheckTask(
						bluetoothAdapter, sharedPreferences), 1000);
				break;
			case BluetoothAdapter.STATE_ON:

				// Reaching STATE_ON stores btDisabled as true, so the next TURNING_ON is reverted
				// even if the flag was false before.
				editor.putBoolean("btDisabled", true);

				editor.commit();
				break;
			}

		}

	}

	/**
	 * Runs on the looper of the thread that created the Handler in onReceive, one second after
	 * Wi-Fi came on; if Wi-Fi is still on at that moment, nothing happens.
	 */
	class WifiStateCheckTask implements Runnable {

		private final WifiManager wifiManager;
		private final SharedPreferences sharedPreferences;

		WifiStateCheckTask(WifiManager wifiManager, SharedPreferences sharedPreferences) {
			this.wifiManager = wifiManager;
			this.sharedPreferences = sharedPreferences;
		}

		@Override
		public void run() {

			if (!wifiManager.isWifiEnabled()) {

				if (sharedPreferences.getBoolean("isPattern", false)) {

					launchLockScreen(sharedPreferences, "com.wifi");
				} else {
					// Without a pattern lock, TimeAppLockActivity gets the wifiLock extra;
					// FLAG_ACTIVITY_NEW_TASK is needed because a receiver's Context is not an
					// Activity.
					Intent i = new Intent(context, TimeAppLockActivity.class);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					i.putExtra("wifiLock", true);
					context.startActivity(i);
				}
			}

		}

	}

	/**
	 * Does the same check as WifiStateCheckTask for Bluetooth, passing "com.bt" and the "btLock"
	 * extra.
	 */
	class BluetoothStateCheckTask implements Runnable {

		private final BluetoothAdapter bluetoothAdapter;
		private final SharedPreferences sharedPreferences;

		BluetoothStateCheckTask(BluetoothAdapter bluetoothAdapter,
				SharedPreferences sharedPreferences) {
			this.bluetoothAdapter = bluetoothAdapter;
			this.sharedPreferences = sharedPreferences;
		}

		@Override
		public void run() {

			if (!bluetoothAdapter.isEnabled()) {

				if (sharedPreferences.getBoolean("isPattern", false)) {

					launchLockScreen(sharedPreferences, "com.bt");
				} else {
					Intent i = new Intent(context, TimeAppLockActivity.class);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					i.putExtra("btLock", true);
					context.startActivity(i);
				}
			}

		}

	}

	/**
	 * Starts TimeLockPatternActivity in pattern-compare mode for the radio named by packageName,
	 * which is also sent as the "packName" extra. It attaches a forgot-pattern PendingIntent that
	 * opens TimeResetActivity with isFromReset set.
	 */
	private void launchLockScreen(SharedPreferences sharedPreferences,
			String packageName) {

		Intent resetIntent = new Intent(context, TimeResetActivity.class);
		resetIntent.putExtra("isFromReset", true);
		// FLAG_CANCEL_CURRENT cancels any earlier PendingIntent with this request code, so only
		// the one handed to the newest pattern screen stays valid.
		PendingIntent resetPendingIntent = PendingIntent.getActivity(context,
				12345, resetIntent, PendingIntent.FLAG_CANCEL_CURRENT);

		// If pattern lock is set

		Intent patternIntent = new Intent(
				TimeLockPatternActivity.COMPARE_PATTERN_ACTION, null, context,
				TimeLockPatternActivity.class);
		patternIntent.putExtra("packName", packageName);
		patternIntent.putExtra("isStealthMode",
				sharedPreferences.getBoolean(
						"stealthMode", false));
		patternIntent.putExtra("isFromLock", true);
		// Any name other than "com.wifi" is treated as Bluetooth, so "com.bt" yields the "btLock"
		// extra.
		patternIntent.putExtra(
				packageName.equals("com.wifi") ? "wifiLock"
						: "btLock", true);
		patternIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		patternIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		patternIntent
				.putExtra(
						TimeLockPatternActivity.EXTRA_PENDING_INTENT_FORGOT_PATTERN,
						resetPendingIntent);
		context.startActivity(patternIntent);

	}

}
