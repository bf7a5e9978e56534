/*
 * A started service that applies one alarm command per start, stops itself at once, and asks not
 * to be restarted.
 */
package droid.projectstar.timelock.android.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Sets ("CREATE", long extra "notificationDate" in epoch ms) or cancels ("CANCEL") the decoy
 * alarm, which fires {@link AlarmReceiver}.
 */
public class AlarmService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        // Both actions build the same broadcast intent with request code 0. The two PendingIntents
        // are therefore equal, which is what lets CANCEL remove the alarm that CREATE set.
        PendingIntent pi = PendingIntent.getBroadcast(this, 0, new Intent(this, AlarmReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT);
        String action = intent.getAction();
        if ("CREATE".equals(action)) {
            // A missing date defaults to 0, a time already in the past, so the alarm fires right
            // away.
            alarmManager.set(AlarmManager.RTC_WAKEUP, intent.getLongExtra("notificationDate", 0), pi);
        } else if ("CANCEL".equals(action)) {
            alarmManager.cancel(pi);
        }
        // Unknown actions change nothing but still stop the service.
        stopSelf();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
