/*
 * At boot, clears the "isFrozen" flag and turns "startApplock" back on. It then starts
 * TimeMyAppLockService when "startApplock" is set (true if it was never stored) and "isAccess" is
 * not.
 */
package velrezo.applock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class TimeBootReciever extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
	     SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		     SharedPreferences.Editor editor = prefs.edit();
		        if (prefs.getBoolean("isFrozen", false)){
		            editor.putBoolean("isFrozen", false);
		            editor.putBoolean("startApplock", true);
		            editor.commit();
		      }
	        // Read after the commit above, so a device that was frozen always starts the service
	        // unless "isAccess" is true.
	        if (prefs.getBoolean("startApplock", true) && !prefs.getBoolean("isAccess", false) ) {
	            context.startService(new Intent(context, TimeMyAppLockService.class));
	      }
	        
	}
}
