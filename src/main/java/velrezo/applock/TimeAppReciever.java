package velrezo.applock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Drops an uninstalled package from the lock list and tells the lock service to reload it.
 * Added and replaced packages need nothing.
 */
public class TimeAppReciever extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())
                && !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)
                && intent.getData() != null) {
            new LockedPackagesLoader(context).removePackage(intent.getData().getSchemeSpecificPart());
            context.sendBroadcast(new Intent(AppLockUtils.ACTION_RELOAD_LOCKS));
        }
    }
}
