package com.calsatec.mute.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreference;

import com.calsatec.mute.R;
import com.calsatec.mute.apps.IgnoreAppDao;
import com.calsatec.mute.apps.SelectAppDao;
import com.calsatec.mute.util.AnalyticsTracker;
import com.calsatec.mute.util.PrefsStore;
import com.calsatec.mute.util.StoreLinks;
import com.calsatec.mute.util.MuteUtils;
import com.calsatec.mute.widget.CustomPreferenceSwitch;

/**
 * Hosts the settings fragment; BaseActivity sets the system bar colours on older releases.
 */
public class SettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.app_name);

        FragmentTransaction fragmentTransaction = g().a();
        // settings fragment
        fragmentTransaction.a(R.id.contents, new SettingsFragment());
        fragmentTransaction.b();
    }

    /**
     * After a listener stores a value, the fragment rebinds that preference, so its checked state
     * and summary are read back from PrefsStore rather than from the click.
     */
    public static class SettingsFragment extends PreferenceFragmentCompat {

        private PrefsStore preferenceStore;
        private DataUpdateReceiver dataUpdateReceiver;
        private AnalyticsTracker eventLogger;

        /**
         * The listener logs the change, stores force_use_igonre_noti and then rebinds, so the box
         * shows what was actually saved.
         */
        private void bindIgnoreNotiPref() {
            final androidx.preference.CheckBoxPreference ignoreNotiCheckBoxPreference =
                    (androidx.preference.CheckBoxPreference) a(a(R.string.force_use_igonre_noti));
            ignoreNotiCheckBoxPreference.d(preferenceStore.getBoolean(R.string.force_use_igonre_noti));
            ignoreNotiCheckBoxPreference.a((Preference p, Object newValue) -> {

                // newValue is cast straight to Boolean, so this key must stay a checkbox or the
                // cast throws ClassCastException.
                boolean checked = (Boolean) newValue;
                eventLogger.logEvent(p.j(), checked ? "ON" : "OFF", "", 0);

                preferenceStore.putBoolean(R.string.force_use_igonre_noti, checked);
                bindIgnoreNotiPref();
                return true;
            });
        }

        /**
         * The summary shows the ignored-app count from IgnoreAppDao, and it is refreshed when
         * request 2001 comes back.
         */
        private void bindIgnoreAppPref() {
            Preference ignoreAppMgmtPref = a(a(R.string.setting_ignore_event_app));
            ignoreAppMgmtPref.a(
                    a(R.string.setting_subtitle_ignore_event_apps, String.valueOf(IgnoreAppDao.getInstance(f().getApplicationContext()).getCount())));
            ignoreAppMgmtPref.a((Preference preference) -> {
                // Request code 2001 must match the check in the result callback, or the count is
                // not refreshed.
                a(new Intent(f().getApplicationContext(), IgnoreAppListActivity.class), 2001);
                return false;
            });
        }

        /**
         * The tile entry is removed from func_category below Nougat, and the home button entry
         * below Marshmallow.
         */
        private void bindActionPrefs() {
            // bind tile
            if (MuteUtils.isNougatOrLater()) {
                androidx.preference.Preference pref = a(a(R.string.tile));
                pref.a((Preference preference) -> {
                    Context applicationContext = f().getApplicationContext();
                    MuteUtils.expandStatusBar(applicationContext);
                    return false;
                });
            } else {
                PreferenceCategory categoryPref = (PreferenceCategory) a(a(R.string.func_category));
                categoryPref.e(a(a(R.string.tile)));
            }
            // shortcut
            a(a(R.string.shortcut)).a((Preference preference) -> {
                Context applicationContext = f().getApplicationContext();
                MuteUtils.addToggleShortcut(applicationContext);
                return false;
            });

            // home button
            if (MuteUtils.isMarshmallolOrLater()) {
                a(a(R.string.homebutton)).a((Preference preference) -> {
                    // Opens the system voice input settings screen.
                    Intent intent = new Intent("android.settings.VOICE_INPUT_SETTINGS");
                    a(intent);
                    return false;
                });
            } else {
                PreferenceCategory categoryPref = (PreferenceCategory) a(a(R.string.func_category));
                categoryPref.e(a(a(R.string.homebutton)));
            }

            // about : app version
            a(a(R.string.more_playstore)).a((Preference preference) -> {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // NEW_TASK starts the store page in its own task.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setData(Uri.parse(StoreLinks.PLAY_STORE_URL));
                a(intent);
                return false;
            });
            // The store entry's summary is the installed version name.
            a(a(R.string.more_playstore)).a(MuteUtils.getAppVersionName(f().getApplicationContext()));

            // about : mail
            a(a(R.string.more_us)).a((Preference preference) -> {
                final Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                emailIntent.setData(Uri.parse(preference.p().toString()));
                return false;
            });
        }

        /**
         * Defaults to true when nothing is stored, unlike force_use_igonre_noti, which is read
         * without a default.
         */
        private void bindAccToastPref() {
            final androidx.preference.CheckBoxPreference accNotificationCheckBoxPreference =
                    (androidx.preference.CheckBoxPreference) a(a(R.string.setting_acc_toast));
            accNotificationCheckBoxPreference.d(preferenceStore.getBoolean(R.string.setting_acc_toast, true));
            accNotificationCheckBoxPreference.a((Preference p, Object newValue) -> {

                boolean checked = (Boolean) newValue;
                eventLogger.logEvent(p.j(), checked ? "ON" : "OFF", "", 0);

                preferenceStore.putBoolean(R.string.setting_acc_toast, checked);
                bindAccToastPref();
                return true;
            });
        }

        /**
         * Nothing is written to PrefsStore here; the listener only broadcasts tile.update.
         */
        private void bindWidgetPref() {
            final androidx.preference.CheckBoxPreference widgetTxtCheckBoxPreference =
                    (androidx.preference.CheckBoxPreference) a(a(R.string.use_widget_txt));

            widgetTxtCheckBoxPreference.a((Preference preference, Object newValue) -> {
                f().sendBroadcast(new Intent("com.calsatec.mute.action.tile.update"));
                return true;
            });
        }


        /**
         * Each bind method can run again safely, since the listeners call them after every change.
         */
        private void bindAllPrefs() {
            bindAccessibilityPref();
            bindAccToastPref();
            bindSelectAppPref();
            bindDefaultCameraPref();
            bindAndroid10Pref();
            bindActionPrefs();
            bindForceUsePref();
            bindIgnoreNotiPref();
            bindWidgetPref();
            bindDataCollectionPref();
            bindDarkThemePref();
        }

        private void bindSelectAppPref() {
            Preference selectAppMgmtPref = a(a(R.string.setting_acc_select_app));
            // apply summary
            int appCount = SelectAppDao.getInstance(f().getApplicationContext()).getCount();
            if (appCount > 0) {
                selectAppMgmtPref.a(appCount + a(R.string.select_app));
            } else {
                selectAppMgmtPref.a(a(R.string.select_app_zero));
            }
            selectAppMgmtPref.a((Preference preference) -> {
                // Request code 2000 must match the check in the result callback.
                a(new Intent(f().getApplicationContext(), AppListActivity.class), 2000);
                return false;
            });
        }

        /**
         * The switch shows on only if the stored flag is set and the accessibility service is
         * enabled. A stored true with the service off shows as off.
         */
        private void bindAccessibilityPref() {
            final CustomPreferenceSwitch accCustomPreferenceSwitch =
                    (CustomPreferenceSwitch) a(a(R.string.setting_acc));

            accCustomPreferenceSwitch.d(preferenceStore.getBoolean(R.string.setting_acc)
                    && MuteUtils.isAccessibilityServiceEnabled(f()));

            accCustomPreferenceSwitch.a((Preference p, Object newValue) -> {
                final boolean checked = (Boolean) newValue;

                AnalyticsTracker.getInstance(f()).logEvent("SERVICE_USE", checked ? "ON" : "OFF", "", 0);
                // Turning on while the service is off opens a dialog. Cancel rebinds, which shows
                // the switch off again. OK opens accessibility settings with request 1000, and
                // that result rebinds too.
                if (checked && !MuteUtils.isAccessibilityServiceEnabled(f())) {
                    c.a.a.b.f.b_2 builder = new c.a.a.b.f.b_2(f(), R.style.AlertDialogTheme);
                    builder.b_5(R.string.dialog_acc_title);
                    builder.a_6(R.string.dialog_acc_message);
                    builder.a_7(android.R.string.cancel, (dialog, which) -> bindAccessibilityPref());
                    builder.b_6(android.R.string.ok, (dialog, which) -> a(new Intent("android.settings.ACCESSIBILITY_SETTINGS"), 1000));
                    builder.a().show();
                }
                // The flag is stored whatever the dialog outcome; the AND above keeps the switch
                // off until the service is enabled.
                preferenceStore.putBoolean(R.string.setting_acc, checked);
                bindAccessibilityPref();
                return true;
            });
        }

        /**
         * This switch only logs. Nothing is written to PrefsStore here.
         */
        private void bindAndroid10Pref() {
            final SwitchPreference android10SwitchPreference =
                    (SwitchPreference) a(a(R.string.setting_android10));

            android10SwitchPreference.a((Preference p, Object newValue) -> {
                final boolean checked = (Boolean) newValue;
                eventLogger.logEvent(p.j(), checked ? "ON" : "OFF", "", 0);
                return true;
            });
        }


        private void bindDefaultCameraPref() {

            final CheckBoxPreference checkBoxPreference =
                    (CheckBoxPreference) a(a(R.string.setting_acc_default_cammera_app));

            // Defaults to true when unset. The summary names the current camera app.
            final boolean defaultCheck = preferenceStore.getBoolean(R.string.setting_acc_default_cammera_app, true);
            checkBoxPreference.a(a(R.string.pref_mute_list_default_cammera_app_sub, MuteUtils.getCameraAppName(f().getApplicationContext())));
            checkBoxPreference.d(defaultCheck);

            checkBoxPreference.a((Preference p, Object newValue) -> {
                final boolean checked = (Boolean) newValue;
                eventLogger.logEvent(p.j(), checked ? "ON" : "OFF", "", 0);

                preferenceStore.putBoolean(R.string.setting_acc_default_cammera_app, checked);
                bindDefaultCameraPref();
                return true;
            });
        }

        private void bindDarkThemePref() {

            final androidx.preference.ListPreference listPreference =
                    (androidx.preference.ListPreference) a(a(R.string.key_setting_dark_theme_style));

            listPreference.a((Preference p, Object newValue) -> {
                // Only "0", "1" and "2" change the night mode. Any other string falls through and
                // leaves the mode as it was.
                switch ((String) newValue) {
                    case "0":
                        AppCompatDelegate.d(AppCompatDelegate.MODE_NIGHT_NO);
                        break;
                    case "1":
                        AppCompatDelegate.d(AppCompatDelegate.MODE_NIGHT_YES);
                        break;
                    case "2":
                        AppCompatDelegate.d(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                        break;
                }
                return true;
            });

            listPreference.h(R.array.dark_mode_list_entry);
            listPreference.g(R.array.dark_mode_list_title);
            listPreference.a(listPreference.Q());
        }

        /**
         * The default is read from PrefsStore with true as fallback, but the listener writes
         * nothing there.
         */
        private void bindDataCollectionPref() {
            final CheckBoxPreference dataCollectionCheckBoxPreference =
                    (CheckBoxPreference) a(a(R.string.key_setting_data_collection));

            dataCollectionCheckBoxPreference.d(PrefsStore.getInstance(f().getApplicationContext())
                    .getBoolean(R.string.key_setting_data_collection, true));

            dataCollectionCheckBoxPreference.a((Preference p, Object newValue) -> {
                final boolean checked = (Boolean) newValue;
                // logEvent runs before dataCollectionEnabled changes, so the toggle is logged
                // under the previous setting.
                eventLogger.logEvent(p.j(), checked ? "ON" : "OFF", "", 0);
                AnalyticsTracker.dataCollectionEnabled = checked;
                return true;
            });
        }

        /**
         * ShortCutActivity can change force_use outside this screen, so this is rebound on every
         * data.update broadcast and on each R() call.
         */
        private void bindForceUsePref() {
            final SwitchPreference forcePreference =
                    (SwitchPreference) a(a(R.string.force_use));
            forcePreference.a((Preference p, Object newValue) -> {
                final boolean checked = (Boolean) newValue;
                eventLogger.logEvent(p.j(), checked ? "ON" : "OFF", "", 0);
                // The service is toggled first; tile.update then goes out so the tile redraws with
                // the new state.
                MuteUtils.toggleNotificationService(f().getApplicationContext(), checked);
                f().sendBroadcast(new Intent("com.calsatec.mute.action.tile.update"));
                return true;
            });
        }

        // rebinds the force-use switch when mute state changes elsewhere
        public class DataUpdateReceiver extends BroadcastReceiver {
            @Override
            public void onReceive(Context context, Intent intent) {
                bindForceUsePref();
            }
        }

        @Override
        public void Q() {
            // Skips unregistering when no receiver was ever created.
            if (dataUpdateReceiver != null) {
                f().getApplicationContext().unregisterReceiver(dataUpdateReceiver);
            }
            super.Q();
        }

        @Override
        public void R() {
            super.R();
            // One instance is kept, so the object registered here is the same one Q() unregisters.
            if (dataUpdateReceiver == null) {
                dataUpdateReceiver = new DataUpdateReceiver();
            }

            final IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.calsatec.mute.action.data.update");

            f().getApplicationContext().registerReceiver(dataUpdateReceiver, intentFilter);
            // Rebinding here picks up force_use changes made while the receiver was not
            // registered.
            bindForceUsePref();
        }

        @Override
        public void a(int requestCode, int resultCode, Intent data) {
            super.a(requestCode, resultCode, data);
            // The result code is ignored; each request code rebinds its preference whatever the
            // outcome.
            if (2000 == requestCode) {
                bindSelectAppPref();
            }
            if (2001 == requestCode) {
                bindIgnoreAppPref();
            }
            if (1000 == requestCode) {
                bindAccessibilityPref();
            }
        }

        @Override
        public void a(Bundle savedInstanceState, String rootKey) {
            d(R.xml.preferences);
        }

        @Override
        public void a(View view, Bundle savedInstanceState) {
            super.a(view, savedInstanceState);
            a(new ColorDrawable(Color.TRANSPARENT));
            e(0);
            bindAllPrefs();
        }

        @Override
        public void c(Bundle savedInstanceState) {
            super.c(savedInstanceState);
            // The bind methods use preferenceStore and eventLogger, so both must be set before
            // bindAllPrefs runs.
            preferenceStore = PrefsStore.getInstance(f().getApplicationContext());
            eventLogger = AnalyticsTracker.getInstance(f().getApplicationContext());
        }
    }
}
