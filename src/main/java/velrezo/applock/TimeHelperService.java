/*
 * Runs briefly as a foreground service. Each start builds an ongoing notification that opens
 * TimeFirstActivity and enters the foreground with it. It then leaves the foreground at once,
 * removes the notification and stops itself. Binding is not supported.
 */
package velrezo.applock;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import droid.timelock.timevault.R;
import droid.timelock.timevault.TimeFirstActivity;

public class TimeHelperService extends Service{

    public static void start(Context context) {
        context.startService(new Intent(context, TimeHelperService.class));
   }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, TimeFirstActivity.class), 0);
        String title = getString(R.string.app_name);
            String message = getString(R.string.app_name);

        // show notification
        // SDK 26+ needs a channel: TimeMyAppLockService creates "default" before starting this.
        Notification.Builder notificationBuilder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, "default") : new Notification.Builder(this);
        notificationBuilder.setSmallIcon(R.drawable.ic_transparent);
        notificationBuilder.setContentTitle(title);
        notificationBuilder.setContentText(message);
        notificationBuilder.setWhen(System.currentTimeMillis());
        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder.setOngoing(true);

        // A fixed id, so repeated starts reuse the same notification slot.
        int id = 11259186;
        Notification notification = notificationBuilder.build();

        startForeground(id, notification);

        // disable foreground
        stopForeground(true);
        // stopForeground(true) above also removes the notification, and stopSelf then asks the
        // system to end the service; START_NOT_STICKY keeps it from being recreated if the process
        // is killed.
        stopSelf();

        return START_NOT_STICKY;
    }
}
