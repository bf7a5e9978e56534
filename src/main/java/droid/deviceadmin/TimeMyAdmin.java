package droid.deviceadmin;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

/**
 * Device-admin receiver; each callback only shows a short toast, except the disable request, which
 * returns a warning.
 */
public class TimeMyAdmin extends DeviceAdminReceiver {

	void showMessage(Context paramContext, CharSequence paramCharSequence) {
		// Duration 0 is Toast.LENGTH_SHORT.
		Toast.makeText(paramContext, paramCharSequence, Toast.LENGTH_SHORT).show();
	}

	@Override
	public CharSequence onDisableRequested(Context paramContext,
                                           Intent paramIntent) {
		// The system shows this text to the user in the confirmation before admin rights are
		// removed.
		return "Disabling uninstall protection cause less secure calculator.";
	}

	@Override
	public void onDisabled(Context paramContext, Intent paramIntent) {
		showMessage(paramContext, "Uninstall Protection : disabled");
	}

	@Override
	public void onEnabled(Context paramContext, Intent paramIntent) {
		showMessage(paramContext, "Uninstall Protection : enabled");
	}

	@Override
	public void onPasswordChanged(Context paramContext, Intent paramIntent) {
		showMessage(paramContext, "Sample Device Admin: pw changed");
	}

	@Override
	public void onPasswordFailed(Context paramContext, Intent paramIntent) {
		showMessage(paramContext, "Sample Device Admin: pw failed");
	}

	@Override
	public void onPasswordSucceeded(Context paramContext, Intent paramIntent) {
		showMessage(paramContext, "Sample Device Admin: pw succeeded");
	}
}
