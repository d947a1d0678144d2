/*
 * Drives each row of the settings screen and checks what its click or stored value causes. The
 * effects checked are preference flags, analytics events, dialogs, started activities and
 * services, broadcasts and pinned shortcuts. open() builds SettingsActivity, keeps its controller
 * for results and lifecycle calls, and returns the fragment in R.id.contents; row() finds a
 * preference by its key string. Rows that launch a screen for a result are finished with
 * receiveResult on that controller, and their summaries or checks are read again afterwards.
 */
package com.calsatec.mute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Build;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.Switch;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.TwoStatePreference;
import androidx.recyclerview.widget.RecyclerView;

import com.calsatec.mute.activity.AppListActivity;
import com.calsatec.mute.activity.IgnoreAppListActivity;
import com.calsatec.mute.activity.SettingsActivity;
import com.calsatec.mute.activity.ShortCutActivity;
import com.calsatec.mute.apps.IgnoreAppDao;
import com.calsatec.mute.apps.SelectAppDao;
import com.calsatec.mute.service.NotificationService;
import com.calsatec.mute.util.StoreLinks;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

public class SettingsRowsTest extends AppTestBase {

    /**
     * Set by open(). Used to read intents started for a result, to deliver those results, and to
     * pause and resume the activity.
     */
    private ActivityController<SettingsActivity> controller;

    private PreferenceFragmentCompat open() {
        controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        return (PreferenceFragmentCompat) controller.get().getSupportFragmentManager()
                .findFragmentById(R.id.contents);
    }

    private static Preference row(PreferenceFragmentCompat fragment, int key) {
        return fragment.findPreference(app().getString(key));
    }

    private static Intent nextStarted() {
        return shadowOf(app()).getNextStartedActivity();
    }

    /**
     * True if any broadcast sent so far in the test has this action; order and repeats are
     * ignored.
     */
    private static boolean broadcast(String action) {
        for (Intent intent : shadowOf(app()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void accessibilityRowAsksForTheServiceAndShowsOnOnlyWhenEnabled() {
        PreferenceFragmentCompat fragment = open();
        RecyclerView rows = fragment.getListView();
        // Lays out the preference list so row 0 has a view. The switch in that row must be built
        // from the app's own thumb and track drawables.
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 800);
        Switch toggle = rows.findViewHolderForAdapterPosition(0).itemView.findViewById(android.R.id.switch_widget);
        assertEquals(R.drawable.switch_thumb, shadowOf(toggle.getThumbDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.switch_track, shadowOf(toggle.getTrackDrawable()).getCreatedFromResId());
        TwoStatePreference acc = (TwoStatePreference) row(fragment, R.string.setting_acc);
        // The click stores the flag and logs SERVICE_USE, then asks in a dialog. After the
        // negative button and an idle looper, the row shows unchecked.
        acc.performClick();
        assertTrue(prefs().getBoolean(R.string.setting_acc));
        assertTrue(events().contains("SERVICE_USE"));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(acc.isChecked());

        // This time the positive button opens the system accessibility settings for a result.
        acc.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.ACCESSIBILITY_SETTINGS", settings.getAction());

        // Fakes an enabled service whose ResolveInfo names this package, set by reflection on
        // mResolveInfo. When the result comes back, the row re-checks this list and turns checked.
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        ResolveInfo resolve = new ResolveInfo();
        resolve.serviceInfo = new ServiceInfo();
        resolve.serviceInfo.packageName = app().getPackageName();
        ReflectionHelpers.setField(info, "mResolveInfo", resolve);
        shadowOf(app().getSystemService(AccessibilityManager.class))
                .setEnabledAccessibilityServiceList(Collections.singletonList(info));
        shadowOf(controller.get()).receiveResult(settings, 0, null);
        assertTrue(acc.isChecked());
    }

    @Test
    public void checkboxRowsStoreTheirFlags() {
        PreferenceFragmentCompat fragment = open();
        TwoStatePreference toast = (TwoStatePreference) row(fragment, R.string.setting_acc_toast);
        // The toast row starts checked. Reading with a default of true proves that false was
        // actually stored.
        assertTrue(toast.isChecked());
        toast.performClick();
        assertFalse(prefs().getBoolean(R.string.setting_acc_toast, true));
        row(fragment, R.string.force_use_igonre_noti).performClick();
        assertTrue(prefs().getBoolean(R.string.force_use_igonre_noti));
        row(fragment, R.string.setting_android10).performClick();
        assertTrue(prefs().getBoolean(R.string.setting_android10));
    }

    @Test
    public void appListRowsShowCountsAndRefreshOnReturn() {
        // Two selected packages give "2 apps selected". Once both are removed and the list screen
        // returns, the summary becomes the select_app_zero string rather than a count.
        SelectAppDao.getInstance(app()).add("com.example.a", "A");
        SelectAppDao.getInstance(app()).add("com.example.b", "B");
        PreferenceFragmentCompat fragment = open();
        Preference select = row(fragment, R.string.setting_acc_select_app);
        assertEquals("2 apps selected", select.getSummary());
        select.performClick();
        Intent list = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        assertEquals(AppListActivity.class.getName(), list.getComponent().getClassName());
        SelectAppDao.getInstance(app()).remove("com.example.a");
        SelectAppDao.getInstance(app()).remove("com.example.b");
        shadowOf(controller.get()).receiveResult(list, 0, null);
        assertEquals(app().getString(R.string.select_app_zero), select.getSummary());

        Preference ignore = row(fragment, R.string.setting_ignore_event_app);
        ignore.performClick();
        Intent ignoreList = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        assertEquals(IgnoreAppListActivity.class.getName(), ignoreList.getComponent().getClassName());
        // Counts are re-read on each result, so an app ignored while the list was open makes the
        // row read "1 apps ignored".
        IgnoreAppDao.getInstance(app()).add("com.example.c", "C");
        shadowOf(controller.get()).receiveResult(ignoreList, 0, null);
        assertEquals("1 apps ignored", ignore.getSummary());
    }

    @Test
    public void cameraRowNamesTheDefaultCameraApp() {
        // Registers a resolver labelled Snap for the image-capture intent. The camera row then
        // starts checked and names that label in its summary.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        camera.activityInfo.nonLocalizedLabel = "Snap";
        shadowOf(app().getPackageManager())
                .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        TwoStatePreference row = (TwoStatePreference) row(open(), R.string.setting_acc_default_cammera_app);
        assertTrue(row.isChecked());
        assertEquals("Also mute in the default camera app (Snap)", row.getSummary());
    }

    @Test
    public void actionRowsExpandStatusBarAndOpenSettings() {
        PreferenceFragmentCompat fragment = open();
        // The tile row expands the status bar through the shadow, and the home button row opens
        // voice input settings.
        row(fragment, R.string.tile).performClick();
        assertTrue(ShadowStatusBar.expanded);
        row(fragment, R.string.homebutton).performClick();
        assertEquals("android.settings.VOICE_INPUT_SETTINGS", nextStarted().getAction());
    }

    @Test
    public void tileAndHomeButtonRowsAreRemovedOnOldReleases() {
        // At SDK 22 both rows are removed. SDK_INT is set to 35 afterwards in finally, even if an
        // assertion fails, so later tests do not run at 22.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        try {
            PreferenceFragmentCompat fragment = open();
            assertNull(row(fragment, R.string.tile));
            assertNull(row(fragment, R.string.homebutton));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }

    @Test
    public void shortcutRowPinsToggleShortcutThatTogglesForceUse() {
        // When pinning is supported, the row pins a shortcut with id Toggle whose intent resolves
        // to ShortCutActivity. Creating that activity turns force_use on.
        row(open(), R.string.shortcut).performClick();
        ShortcutInfo pinned = app().getSystemService(ShortcutManager.class).getPinnedShortcuts().get(0);
        assertEquals("Toggle", pinned.getId());
        Intent toggle = pinned.getIntent();
        ComponentName target = toggle.resolveActivity(app().getPackageManager());
        assertEquals(ShortCutActivity.class.getName(), target.getClassName());
        Robolectric.buildActivity(ShortCutActivity.class, toggle).create();
        assertTrue(prefs().getBoolean(R.string.force_use));
    }

    @Test
    public void shortcutRowFallsBackToInstallBroadcast() {
        // When pinning is reported unsupported, the row falls back to the launcher's
        // INSTALL_SHORTCUT broadcast and shows the success toast.
        shadowOf(app().getSystemService(ShortcutManager.class)).setIsRequestPinShortcutSupported(false);
        row(open(), R.string.shortcut).performClick();
        assertTrue(broadcast("com.android.launcher.action.INSTALL_SHORTCUT"));
        assertEquals(app().getString(R.string.toast_shortcut_toggle_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aboutRowsShowVersionAndOpenStoreAndMail() {
        PreferenceFragmentCompat fragment = open();
        Preference store = row(fragment, R.string.more_playstore);
        // The store row shows "1.0" as its summary and opens PLAY_STORE_URL. The mail row's
        // summary equals the data string of the SENDTO intent it starts.
        assertEquals("1.0", store.getSummary());
        store.performClick();
        assertEquals(StoreLinks.PLAY_STORE_URL, nextStarted().getDataString());
        Preference mail = row(fragment, R.string.more_us);
        mail.performClick();
        Intent sendTo = nextStarted();
        assertEquals(Intent.ACTION_SENDTO, sendTo.getAction());
        assertEquals(mail.getSummary().toString(), sendTo.getDataString());
    }

    @Test
    public void forceUseSwitchStartsServiceAndFollowsOutsideChanges() {
        PreferenceFragmentCompat fragment = open();
        TwoStatePreference force = (TwoStatePreference) row(fragment, R.string.force_use);
        // Switching force use on stores it, starts the notification service and broadcasts
        // tile.update.
        force.performClick();
        assertTrue(prefs().getBoolean(R.string.force_use));
        assertEquals(NotificationService.class.getName(),
                shadowOf(app()).getNextStartedService().getComponent().getClassName());
        assertTrue(broadcast("com.calsatec.mute.action.tile.update"));

        Robolectric.buildActivity(ShortCutActivity.class, new Intent(Intent.ACTION_VIEW,
                android.net.Uri.parse("calsatec://mute/off"))).create();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(force.isChecked());

        // A value stored while the activity is paused shows on the switch after resume.
        controller.pause();
        prefs().putBoolean(R.string.force_use, true);
        controller.resume();
        assertTrue(force.isChecked());
    }

    @Test
    public void widgetTextRowBroadcastsTileUpdate() {
        // Clicking the widget text row broadcasts tile.update so widgets redraw.
        row(open(), R.string.use_widget_txt).performClick();
        assertTrue(broadcast("com.calsatec.mute.action.tile.update"));
    }

    @Test
    public void dataCollectionRowStopsEvents() {
        PreferenceFragmentCompat fragment = open();
        // After the data-collection row is clicked, a later row click adds no analytics event.
        row(fragment, R.string.key_setting_data_collection).performClick();
        int sent = events().size();
        row(fragment, R.string.setting_acc_toast).performClick();
        assertEquals(sent, events().size());
    }

    @Test
    public void darkThemeRowAppliesNightModeAndShowsChoice() {
        // Style "1" is stored before the screen opens, so the list summary reads Dark. The change
        // listener applies "2" as follow-system and "0" as MODE_NIGHT_NO at once.
        android.preference.PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString(app().getString(R.string.key_setting_dark_theme_style), "1").commit();
        ListPreference theme = (ListPreference) row(open(), R.string.key_setting_dark_theme_style);
        assertEquals("Dark", theme.getSummary());
        theme.getOnPreferenceChangeListener().onPreferenceChange(theme, "2");
        assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.getDefaultNightMode());
        theme.getOnPreferenceChangeListener().onPreferenceChange(theme, "0");
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
    }
}
