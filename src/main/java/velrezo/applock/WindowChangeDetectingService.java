/*
 * Watches window-state changes and, when a package in lockedPackages comes to the front, starts a
 * lock screen for it: the pattern screen if the "isPattern" preference is true, otherwise
 * TimeAppLockActivity. lastShownPackage holds the app a lock screen was last started for, so
 * further events from that app start no new one. It is cleared on reaching the home launcher, on
 * systemui windows and on each reload. The list loads on connect and reloads on screen off and, if
 * "immediately" is true, at the launcher. Nothing happens while "isFrozen" is true or for this
 * app's own windows.
 */
package velrezo.applock;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;

import droid.applock.lockpattern.TimeLockPatternActivity;
import droid.timelock.timevault.TimeResetActivity;

import java.util.ArrayList;

public class WindowChangeDetectingService extends AccessibilityService {

    /**
     * Each reload swaps in a new list from LockedPackagesLoader rather than editing this one.
     */
    public static ArrayList<String> lockedPackages = new ArrayList<>();
    String lastShownPackage = "";
    
    ScreenOffReceiver screenOffReceiver;
    public static String lockedPackage;
    SharedPreferences prefs;
    private String homePackage = "";
    
    private void launchPatternLock( String packageName )
    {
        Intent resetIntent = new Intent( getApplicationContext(), TimeResetActivity.class );
        resetIntent.putExtra( "isFromReset", true);
        // The forgot-pattern action opens TimeResetActivity with isFromReset; FLAG_CANCEL_CURRENT
        // replaces any earlier pending intent with the same request code.
        PendingIntent resetPendingIntent = PendingIntent.getActivity( getApplicationContext(), 12345, resetIntent, PendingIntent.FLAG_CANCEL_CURRENT );

        Intent intent = new Intent( TimeLockPatternActivity.COMPARE_PATTERN_ACTION, null, getApplicationContext(), TimeLockPatternActivity.class );
        intent.putExtra( "packName", packageName );
        intent.putExtra( "isStealthMode", prefs.getBoolean( "stealthMode", false ) );
        intent.putExtra( "isFromLock", true);
        intent.putExtra("fromAccess", true);
        // NEW_TASK is required because the activity is started from a service context rather than
        // an activity.
        intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
        intent.addFlags( Intent.FLAG_ACTIVITY_NO_ANIMATION );
         
        intent.putExtra( TimeLockPatternActivity.EXTRA_PENDING_INTENT_FORGOT_PATTERN, resetPendingIntent );
        startActivity(intent);

    }
    
    public void reloadLockedPackages() {
        LockedPackagesLoader loader = new LockedPackagesLoader(getApplicationContext());
        lockedPackages = loader.loadLockedPackages();
        // Clearing this means the next window of any locked app prompts again, including the app
        // last unlocked.
        lastShownPackage = "";
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
    	 if (event.getEventType() != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
             return;
         }

         String packageName = (String) event.getPackageName();
    	 if (packageName.equals(getPackageName())) {
             return;
         }
    	 if (prefs.getBoolean("isFrozen", false)) {
    		 return;
    	 }
    	 // The launcher is resolved on each event, so a change of the default home app takes
    	 // effect at once.
    	 Intent startMain = new Intent(Intent.ACTION_MAIN);
         startMain.addCategory(Intent.CATEGORY_HOME);

         ResolveInfo info = getPackageManager().resolveActivity(startMain, PackageManager.MATCH_DEFAULT_ONLY);
         homePackage = info.activityInfo.packageName;

         // Returning to the launcher resets the last unlocked app.
         if (packageName.equals(homePackage)) {
        	 lastShownPackage = "";
        	 if (prefs.getBoolean("immediately", true)) {
        		 reloadLockedPackages();
        	 }
        	 return;
         }
         
         if (packageName.contains("systemui")) {
        	 // For example, for the events A, systemui, A, the locked app A prompts twice.
        	 lastShownPackage = "";
         }
         
         if (lockedPackages.contains(packageName)) {
             // For the events A, A, only the first starts a lock screen.
             if (!lastShownPackage.equals(packageName)) {
                 lockedPackage = packageName;
                 lastShownPackage = packageName;
                 if (prefs.getBoolean("isPattern", false)) launchPatternLock(packageName);
                 else {
                	 Intent i = new Intent(getApplicationContext(), TimeAppLockActivity.class);
                	 i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                	 i.putExtra("fromAccess", true);
                     getApplicationContext().startActivity(i);
                 }
             }
         }
    }
    
    @Override
    public boolean onUnbind(Intent intent) {
    	Log.i("CurrentActivity", "Service unbind");
    	return super.onUnbind(intent);
    }
    
    @Override
    public void onInterrupt() {
        Log.i("CurrentActivity", "Service interrupt");
    }
    
    @Override
    public void onDestroy() {
    	Log.i("CurrentActivity", "Service Destroy");
    	// Starts TimeMyAppLockService when this service is destroyed; errors from unregistering
    	// the receiver are ignored.
    	startService(new Intent(getApplicationContext(), TimeMyAppLockService.class));
    	try {
    		if (screenOffReceiver != null) {
    			unregisterReceiver(screenOffReceiver);
        	}
    	} catch (Exception e) {
    	}
    	
    	super.onDestroy();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        reloadLockedPackages();
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        info.eventTypes = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;
        info.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            info.flags = AccessibilityServiceInfo.FLAG_INCLUDE_NOT_IMPORTANT_VIEWS;
        }

        setServiceInfo(info);
        
        IntentFilter offFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        screenOffReceiver = new ScreenOffReceiver();
        // Registered here and unregistered in onDestroy.
        registerReceiver(screenOffReceiver, offFilter);
    }
    
    class ScreenOffReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
				reloadLockedPackages();
			}
		}
	}
}
