/*
 * Runs once per process start, before any activity, and prepares shared state. It creates the
 * selected-app and ignored-app stores and sets the notification service on or off from the stored
 * force_use flag. It then applies the saved night mode, installs the Picasso singleton that the
 * list adapters later reach through Picasso.get(), and registers the notification channel.
 */
package com.calsatec.mute;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import androidx.appcompat.app.AppCompatDelegate;

import com.calsatec.mute.apps.AppIconRequestHandler;
import com.calsatec.mute.apps.IgnoreAppDao;
import com.calsatec.mute.apps.SelectAppDao;
import com.calsatec.mute.util.LogUtil;
import com.calsatec.mute.util.MuteUtils;
import com.calsatec.mute.util.PrefsStore;
import com.squareup.picasso.Picasso;

public class AppApplication extends Application {

    /**
     * Creates the high-importance channel with id "notification". Creating a channel with an id
     * that already exists does not add a second one, so this can run on every start.
     */
    private void createNotificationChannel() {
        // NotificationChannel only exists on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "notification";
            String description = "notification";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel("notification", name, importance);
            channel.setDescription(description);
            // Register the channel with the system
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtil.logDebug("AppApplication onCreate");

        // init datas
        SelectAppDao.getInstance(this.getApplicationContext());
        IgnoreAppDao.getInstance(this.getApplicationContext());

        /* Force use notification service */
        PrefsStore.getInstance(this.getApplicationContext());
        // Both branches call the toggle, so the service state is set to match the flag on every
        // process start.
        if (PrefsStore.getInstance(this.getApplicationContext()).getBoolean(R.string.force_use)) {
            MuteUtils.toggleNotificationService(this.getApplicationContext(), true);
        } else {
            MuteUtils.toggleNotificationService(this.getApplicationContext(), false);
        }

        /* Theme: "0" light, "1" dark, "2" follow system */
        String defaultValue = "0";
        // The older boolean key only picks the default for the style key. With the boolean true
        // and no style saved, currentValue is "1", which gives MODE_NIGHT_YES. A saved style
        // always wins, and a value other than "0", "1" or "2" matches no case and leaves the night
        // mode unchanged.
        if (PrefsStore.getInstance(this.getApplicationContext()).getBoolean(R.string.key_setting_dark_theme, false)) {
            defaultValue = "1";
        }
        String currentValue = PrefsStore.getInstance(this.getApplicationContext()).getString(R.string.key_setting_dark_theme_style, defaultValue);
        switch (currentValue) {
            case "0":
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                break;
            case "1":
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                break;
            case "2":
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                break;
        }

        // Picasso
        Picasso.Builder builder = new Picasso.Builder(this.getApplicationContext());
        builder.addRequestHandler(new AppIconRequestHandler(this.getApplicationContext()));
        // Picasso refuses to replace a singleton that already exists, so this must run before the
        // first Picasso.get(). Running it here, before any activity, lets the adapters get this
        // instance with the icon handler.
        Picasso.setSingletonInstance(builder.build());

        createNotificationChannel();
    }

}
