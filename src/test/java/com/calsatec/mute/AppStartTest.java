/*
 * Checks what application start-up sets up: the database and its two tables, the notification
 * channel, the default night mode, and whether the notification service is started or stopped.
 * Tests store preference values first and then call restart(), which runs the application's
 * onCreate again so those values are read.
 */
package com.calsatec.mute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceFragmentCompat;

import com.calsatec.mute.activity.SettingsActivity;
import com.calsatec.mute.service.NotificationService;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AppStartTest extends AppTestBase {

    /** Runs AppApplication.onCreate again after the test stored its preferences. */
    private void restart() {
        // Clears the image-loader singleton before onCreate runs a second time in the same
        // process.
        resetPicasso();
        app().onCreate();
    }

    @Test
    public void startOpensDatabaseReappliesForceUseThemeAndChannel() {
        // Flags 0 open read-write without creating, so this fails if start-up did not create
        // app.db. Each query fails if its table is missing.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app().getDatabasePath("app.db").getPath(), null, 0);
        db.rawQuery("SELECT * FROM select_apps", null).close();
        db.rawQuery("SELECT * FROM ignore_event_apps", null).close();
        db.close();
        assertNotNull(app().getSystemService(NotificationManager.class).getNotificationChannel("notification"));
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
        // With force_use not yet stored, start-up issues a stop for the notification service;
        // after the flag is stored true, a restart starts it instead.
        assertEquals(NotificationService.class.getName(),
                shadowOf(app()).getNextStoppedService().getComponent().getClassName());

        prefs().putBoolean(R.string.force_use, true);
        restart();
        assertEquals(NotificationService.class.getName(),
                shadowOf(app()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void themeFollowsStoredStyleAndLegacyFlag() {
        // The dark-theme boolean alone yields MODE_NIGHT_YES. A stored style of "2" then yields
        // follow-system even though the boolean is still true.
        prefs().putBoolean(R.string.key_setting_dark_theme, true);
        restart();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());

        // The style is a string in the default shared preferences, and commit stores it
        // synchronously before the restart reads it.
        android.preference.PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString(app().getString(R.string.key_setting_dark_theme_style), "2").commit();
        restart();
        assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void launcherOpensSettingsWithTitleAndRows() {
        // The launch intent resolves to SettingsActivity. Its preference fragment sits in
        // R.id.contents, and with an empty ignore store the ignore row reads "0 apps ignored".
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        assertEquals(SettingsActivity.class.getName(), launch.getComponent().getClassName());
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, launch).setup().get();
        assertEquals(app().getString(R.string.app_name),
                ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                activity.getSupportFragmentManager().findFragmentById(R.id.contents);
        assertEquals("0 apps ignored",
                fragment.findPreference(app().getString(R.string.setting_ignore_event_app)).getSummary());
    }
}
