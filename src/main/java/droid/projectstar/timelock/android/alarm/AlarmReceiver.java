/*
 * When the alarm broadcast arrives, posts one auto-cancelling notification with the app name as
 * its title. On Android 8.0 and later it first registers a high-importance channel, because
 * notifications there need one.
 */
package droid.projectstar.timelock.android.alarm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import droid.timelock.timevault.R;

/**
 * Posts the decoy alarm notification (id 0, which the clock screen cancels).
 */
public class AlarmReceiver extends BroadcastReceiver {

    /**
     * The builder uses the same id as the channel it creates, so the two must stay equal.
     */
    static final String CHANNEL_ID = "alarm";

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists does not add a second one, so doing this
            // on every broadcast is fine.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Alarm",
                    NotificationManager.IMPORTANCE_HIGH));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(R.drawable.ic_alarm)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText("Alarm")
                .setWhen(System.currentTimeMillis())
                .setShowWhen(true)
                .setAutoCancel(true);
        // The fixed id 0 makes a new alarm replace an earlier one that is still shown, instead of
        // stacking.
        manager.notify(0, builder.build());
    }
}
