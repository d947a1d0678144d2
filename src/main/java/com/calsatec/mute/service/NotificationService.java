/*
 * Runs forced-mute mode as a service. On creation it posts an ongoing notification and becomes a
 * foreground service, or shows only a toast when the force_use_igonre_noti setting is on. It then
 * mutes. On destruction it cancels that notification or shows a toast, following the same setting,
 * and then unmutes. START_STICKY lets the system recreate it after it is killed, which runs
 * onCreate and mutes again. The id 100 ties together notify, startForeground and cancel.
 */
package com.calsatec.mute.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import androidx.core.content.ContextCompat;

import com.calsatec.mute.R;
import com.calsatec.mute.activity.SettingsActivity;
import com.calsatec.mute.util.MuteUtils;
import com.calsatec.mute.util.PrefsStore;

public class NotificationService extends Service {

    /**
     * With notifications suppressed, only a toast is shown and startForeground is never called.
     */
    private void showNotification() {
        if(PrefsStore.getInstance(getApplicationContext()).getBoolean(R.string.force_use_igonre_noti)){
            showToggleToast(true);
            return;
        }

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        final Intent notificationIntent = new Intent(this,SettingsActivity.class);
        // Tapping opens SettingsActivity; FLAG_UPDATE_CURRENT reuses a matching PendingIntent with
        // request code 0 and replaces its extras.
        final PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent,PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mNotifyBuilder =
                new NotificationCompat.Builder(this,"notification");
                        mNotifyBuilder.setContentIntent(pendingIntent);
                        mNotifyBuilder.setSmallIcon(R.drawable.ic_volume_off_black_24dp);
                        mNotifyBuilder.setWhen(System.currentTimeMillis());
                        mNotifyBuilder.setContentTitle(getString(R.string.force_notification_title));
                        mNotifyBuilder.setColor(ContextCompat.getColor(getApplicationContext(), R.color.brand));
                        mNotifyBuilder.setContentText(getString(R.string.force_notification_subtitle));
                        // Ongoing and not auto-cancelled, so it stays in the shade for as long as
                        // the mode runs.
                        mNotifyBuilder.setAutoCancel(false);
                        mNotifyBuilder.setOngoing(true);

        // These extra attributes sit in their own try block, so a failure among them still lets
        // the notification be built and posted.
        try{
            mNotifyBuilder.setTicker("ON");
            mNotifyBuilder.setPriority(Notification.PRIORITY_MAX);
            mNotifyBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            // Vibration pattern in milliseconds, alternating wait and vibrate: 0 wait, 100 on, 0
            // wait, 100 on.
            mNotifyBuilder.setVibrate(new long[]{0L, 100L, 0L, 100L});
            mNotifyBuilder.setCategory("status");

        }catch (Exception ig){

        }

        final Notification notification = mNotifyBuilder.build();

        mNotificationManager.notify(100, notification);
        startForeground(100,notification);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        showNotification();
        // Muting follows the notification, so the user-visible signal comes first.
        MuteUtils.mute(getApplicationContext());
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is ignored; all the work happens in onCreate.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {

        if(PrefsStore.getInstance(getApplicationContext()).getBoolean(R.string.force_use_igonre_noti)){
            showToggleToast(false);
        }else {
            final NotificationManager nManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            nManager.cancel(100);
        }

        // Unmutes on every teardown path, whichever branch above ran.
        MuteUtils.unmute(getApplicationContext());

        super.onDestroy();
    }

    private void showToggleToast(boolean mute){
        // An empty package name is passed because no app triggered the forced mode.
        MuteUtils.showToggleToast(getApplicationContext(), mute,"");
    }
}
