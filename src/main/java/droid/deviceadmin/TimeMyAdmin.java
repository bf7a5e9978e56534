/*
 * Acts as the device-admin receiver: each enable, disable and password event shows a short toast.
 * The text returned from onDisableRequested is the warning the system shows when the user asks to
 * turn the admin off.
 */
package droid.deviceadmin;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class TimeMyAdmin extends DeviceAdminReceiver {

	void showMessage(Context context, CharSequence message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	@Override
	public CharSequence onDisableRequested(Context context,
                                           Intent intent) {
		// A non-null return makes the system ask the user to confirm before disabling. This string
		// is the text of that prompt.
		return "Disabling uninstall protection cause less secure calculator.";
	}

	@Override
	public void onDisabled(Context context, Intent intent) {
		showMessage(context, "Uninstall Protection : disabled");
	}

	@Override
	public void onEnabled(Context context, Intent intent) {
		showMessage(context, "Uninstall Protection : enabled");
	}

	@Override
	public void onPasswordChanged(Context context, Intent intent) {
		showMessage(context, "Sample Device Admin: pw changed");
	}

	@Override
	public void onPasswordFailed(Context context, Intent intent) {
		showMessage(context, "Sample Device Admin: pw failed");
	}

	@Override
	public void onPasswordSucceeded(Context context, Intent intent) {
		showMessage(context, "Sample Device Admin: pw succeeded");
	}
}
