/*
 * Builds the app's settings screen. The activity inflates its layout, titles the toolbar and
 * places a preference fragment in the contents container. The fragment loads its preference tree
 * from XML and, once its view exists, binds every entry: it reads current values from a shared
 * PrefsStore, writes changes back and logs most toggles to an analytics tracker. Entries that open
 * other screens use request codes 2000, 2001 and 1000, so onActivityResult refreshes only the
 * entry that launched them. A receiver registered between onResume and onPause rebinds the
 * force-use switch when the mute state changes elsewhere.
 */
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
import androidx.preference.ListPreference;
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
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/**
 * The layout must hold views with ids toolbar and contents, since both are looked up without null
 * checks.
 */
public class SettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.app_name);

        // No back-stack entry is added, so pressing back leaves the activity rather than removing
        // the fragment.
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // settings fragment
        fragmentTransaction.replace(R.id.contents, new SettingsFragment());
        fragmentTransaction.commit();
    }

    public static class SettingsFragment extends PreferenceFragmentCompat {

        private PrefsStore preferenceStore;
        /**
         * Null until the first onResume, and reused after that.
         */
        private DataUpdateReceiver dataUpdateReceiver;
        private AnalyticsTracker eventLogger;

        /**
         * Checkbox bound to force_use_igonre_noti, using the store's default when the key is
         * missing. On change it logs ON or OFF under the preference key, stores the new value and
         * runs this method again, which re-reads the store and re-attaches the listener. Returning
         * true accepts the change, so the checkbox takes the new value.
         */
        private void bindIgnoreNotiPref() {
            final CheckBoxPreference ignoreNotiCheckBoxPreference =
                    findPreference(getString(R.string.force_use_igonre_noti));
            ignoreNotiCheckBoxPreference.setChecked(preferenceStore.getBoolean(R.string.force_use_igonre_noti));
            ignoreNotiCheckBoxPreference.setOnPreferenceChangeListener((Preference p, Object newValue) -> {

                // Checkbox and switch preferences pass a Boolean as newValue, so this cast holds
                // for them.
                boolean checked = (Boolean) newValue;
                eventLogger.logEvent(p.getKey(), checked ? "ON" : "OFF", "", 0);

                preferenceStore.putBoolean(R.string.force_use_igonre_noti, checked);
                bindIgnoreNotiPref();
                return true;
            });
        }

        /**
         * The summary fills its placeholder with the IgnoreAppDao count as text; for example, 3
         * stored apps give "3". A click opens IgnoreAppListActivity with request code 2001, and
         * onActivityResult refreshes this summary on return.
         */
        private void bindIgnoreAppPref() {
            Preference ignoreAppMgmtPref = findPreference(getString(R.string.setting_ignore_event_app));
            ignoreAppMgmtPref.setSummary(
                    getString(R.string.setting_subtitle_ignore_event_apps, String.valueOf(IgnoreAppDao.getInstance(getActivity().getApplicationContext()).getCount())));
            ignoreAppMgmtPref.setOnPreferenceClickListener((Preference preference) -> {
                startActivityForResult(new Intent(getActivity().getApplicationContext(), IgnoreAppListActivity.class), 2001);
                // Returning false does not mark the click as handled by this listener.
                return false;
            });
        }

        /**
         * Wires the entries in func_category and the about section. Below Nougat the tile entry is
         * removed instead of wired, and below Marshmallow the home button entry is removed.
         */
        private void bindActionPrefs() {
            // bind tile
            if (MuteUtils.isNougatOrLater()) {
                Preference pref = findPreference(getString(R.string.tile));
                pref.setOnPreferenceClickListener((Preference preference) -> {
                    MuteUtils.expandStatusBar(getActivity().getApplicationContext());
                    return false;
                });
            } else {
                PreferenceCategory categoryPref = findPreference(getString(R.string.func_category));
                // removePreference takes the preference object, so the entry is first looked up by
                // key.
                categoryPref.removePreference(findPreference(getString(R.string.tile)));
            }
            // shortcut
            findPreference(getString(R.string.shortcut)).setOnPreferenceClickListener((Preference preference) -> {
                MuteUtils.addToggleShortcut(getActivity().getApplicationContext());
                return false;
            });

            // home button
            if (MuteUtils.isMarshmallowOrLater()) {
                findPreference(getString(R.string.homebutton)).setOnPreferenceClickListener((Preference preference) -> {
                    // Opens the system voice input settings through its action string.
                    Intent intent = new Intent("android.settings.VOICE_INPUT_SETTINGS");
                    startActivity(intent);
                    return false;
                });
            } else {
                PreferenceCategory categoryPref = findPreference(getString(R.string.func_category));
                categoryPref.removePreference(findPreference(getString(R.string.homebutton)));
            }

            // about : app version
            findPreference(getString(R.string.more_playstore)).setOnPreferenceClickListener((Preference preference) -> {
                // Opens the store page in a new task, and the same entry's summary shows the
                // installed version name.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setData(Uri.parse(StoreLinks.PLAY_STORE_URL));
                startActivity(intent);
                return false;
            });
            findPreference(getString(R.string.more_playstore)).setSummary(MuteUtils.getAppVersionName(getActivity().getApplicationContext()));

            // about : mail
            findPreference(getString(R.string.more_us)).setOnPreferenceClickListener((Preference preference) -> {
                final Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The mail entry's summary text becomes the URI, so the XML summary has to be a
                // URI, such as a mailto: one, that ACTION_SENDTO can resolve.
                emailIntent.setData(Uri.parse(preference.getSummary().toString()));
                startActivity(emailIntent);
                return false;
            });
        }

        /**
         * Follows the same pattern as bindIgnoreNotiPref, except that a missing stored value
         * counts as checked because the default is true.
         */
        private void bindAccToastPref() {
            final CheckBoxPreference accToastCheckBoxPreference =
                    findPreference(getString(R.string.setting_acc_toast));
            accToastCheckBoxPreference.setChecked(preferenceStore.getBoolean(R.string.setting_acc_toast, true));
            accToastCheckBoxPreference.setOnPreferenceChangeListener((Preference p, Object newValue) -> {

                boolean checked = (Boolean) newValue;
                eventLogger.logEvent(p.getKey(), checked ? "ON" : "OFF", "", 0);

                preferenceStore.putBoolean(R.string.setting_acc_toast, checked);
                bindAccToastPref();
                return true;
            });
        }

        /**
         * Sets no checked state and writes nothing to PrefsStore. Each change only broadcasts the
         * tile.update action.
         */
        private void bindWidgetPref() {
            final CheckBoxPreference widgetTxtCheckBoxPreference =
                    findPreference(getString(R.string.use_widget_txt));

            widgetTxtCheckBoxPreference.setOnPreferenceChangeListener((Preference preference, Object newValue) -> {
                getActivity().sendBroadcast(new Intent("com.calsatec.mute.action.tile.update"));
                return true;
            });
        }


        /**
         * Each bind method uses findPreference's result directly, so every key it asks for must
         * exist in R.xml.preferences when this runs.
         */
        private void bindAllPrefs() {
            bindAccessibilityPref();
            bindAccToastPref();
            bindSelectAppPref();
            bindIgnoreAppPref();
            bindDefaultCameraPref();
            bindAndroid10Pref();
            bindActionPrefs();
            bindForceUsePref();
            bindIgnoreNotiPref();
            bindWidgetPref();
            bindDataCollectionPref();
            bindDarkThemePref();
        }

        /**
         * Shows how many apps SelectAppDao holds, with a click opening AppListActivity under
         * request code 2000.
         */
        private void bindSelectAppPref() {
            Preference selectAppMgmtPref = findPreference(getString(R.string.setting_acc_select_app));
            // apply summary
            int appCount = SelectAppDao.getInstance(getActivity().getApplicationContext()).getCount();
            if (appCount > 0) {
                // The count is concatenated, not formatted: 4 apps give "4" followed by the
                // select_app text, and zero uses select_app_zero instead.
                selectAppMgmtPref.setSummary(appCount + getString(R.string.select_app));
            } else {
                selectAppMgmtPref.setSummary(getString(R.string.select_app_zero));
            }
            selectAppMgmtPref.setOnPreferenceClickListener((Preference preference) -> {
                startActivityForResult(new Intent(getActivity().getApplicationContext(), AppListActivity.class), 2000);
                return false;
            });
        }

        /**
         * The switch shows as on only when the stored flag is true and MuteUtils reports the
         * accessibility service enabled. If the service is turned off in system settings, the next
         * bind shows the switch off.
         */
        private void bindAccessibilityPref() {
            final CustomPreferenceSwitch accCustomPreferenceSwitch =
                    findPreference(getString(R.string.setting_acc));

            accCustomPreferenceSwitch.setChecked(preferenceStore.getBoolean(R.string.setting_acc)
                    && MuteUtils.isAccessibilityServiceEnabled(getActivity()));

            accCustomPreferenceSwitch.setOnPreferenceChangeListener((Preference p, Object newValue) -> {
                final boolean checked = (Boolean) newValue;

                // Fetches a fresh tracker instead of using eventLogger, and logs under the fixed
                // name SERVICE_USE rather than the preference key.
                AnalyticsTracker.getInstance(getActivity()).logEvent("SERVICE_USE", checked ? "ON" : "OFF", "", 0);
                // Turning the switch on while the service is off shows a dialog. Cancel rebinds,
                // and because the service is still off that bind evaluates to unchecked. OK opens
                // the system accessibility settings with request code 1000, and onActivityResult
                // rebinds on return.
                if (checked && !MuteUtils.isAccessibilityServiceEnabled(getActivity())) {
                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity(), R.style.AlertDialogTheme);
                    builder.setTitle(R.string.dialog_acc_title);
                    builder.setMessage(R.string.dialog_acc_message);
                    builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> bindAccessibilityPref());
                    builder.setPositiveButton(android.R.string.ok, (dialog, which) -> startActivityForResult(new Intent("android.settings.ACCESSIBILITY_SETTINGS"), 1000));
                    builder.create().show();
                }
                // The flag is stored as requested even while the service is off, so the switch
                // reads as on once the service is enabled.
                preferenceStore.putBoolean(R.string.setting_acc, checked);
                bindAccessibilityPref();
                return true;
            });
        }

        /**
         * Only logs the change; the listener itself never writes the value to PrefsStore.
         */
        private void bindAndroid10Pref() {
            final SwitchPreference android10SwitchPreference =
                    findPreference(getString(R.string.setting_android10));

            android10SwitchPreference.setOnPreferenceChangeListener((Preference p, Object newValue) -> {
                final boolean checked = (Boolean) newValue;
                eventLogger.logEvent(p.getKey(), checked ? "ON" : "OFF", "", 0);
                return true;
            });
        }


        /**
         * The summary names the camera app reported by MuteUtils, and the checkbox defaults to
         * checked when nothing is stored.
         */
        private void bindDefaultCameraPref() {

            final CheckBoxPreference checkBoxPreference =
                    findPreference(getString(R.string.setting_acc_default_cammera_app));

            final boolean defaultCheck = preferenceStore.getBoolean(R.string.setting_acc_default_cammera_app, true);
            checkBoxPreference.setSummary(getString(R.string.pref_mute_list_default_cammera_app_sub, MuteUtils.getCameraAppName(getActivity().getApplicationContext())));
            checkBoxPreference.setChecked(defaultCheck);

            checkBoxPreference.setOnPreferenceChangeListener((Preference p, Object newValue) -> {
                final boolean checked = (Boolean) newValue;
                eventLogger.logEvent(p.getKey(), checked ? "ON" : "OFF", "", 0);

                preferenceStore.putBoolean(R.string.setting_acc_default_cammera_app, checked);
                bindDefaultCameraPref();
                return true;
            });
        }

        private void bindDarkThemePref() {

            final ListPreference listPreference =
                    findPreference(getString(R.string.key_setting_dark_theme_style));

            listPreference.setOnPreferenceChangeListener((Preference p, Object newValue) -> {
                // The selected value string maps to an AppCompat night mode: "0" is off, "1" is on
                // and "2" follows the system. Any other value is still accepted but leaves the
                // mode unchanged.
                switch ((String) newValue) {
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
                return true;
            });

            // getEntry matches the current value against the values array set here, so the summary
            // is read only after both arrays are set. If a value has no match, getEntry returns
            // null and the summary is empty.
            listPreference.setEntryValues(R.array.dark_mode_list_entry);
            listPreference.setEntries(R.array.dark_mode_list_title);
            listPreference.setSummary(listPreference.getEntry());
        }

        /**
         * Reads the flag with a default of true through a fresh PrefsStore lookup. On change it
         * logs the change and copies the flag into AnalyticsTracker's static dataCollectionEnabled
         * field; it does not write to PrefsStore.
         */
        private void bindDataCollectionPref() {
            final CheckBoxPreference dataCollectionCheckBoxPreference =
                    findPreference(getString(R.string.key_setting_data_collection));

            dataCollectionCheckBoxPreference.setChecked(PrefsStore.getInstance(getActivity().getApplicationContext())
                    .getBoolean(R.string.key_setting_data_collection, true));

            dataCollectionCheckBoxPreference.setOnPreferenceChangeListener((Preference p, Object newValue) -> {
                final boolean checked = (Boolean) newValue;
                eventLogger.logEvent(p.getKey(), checked ? "ON" : "OFF", "", 0);
                AnalyticsTracker.dataCollectionEnabled = checked;
                return true;
            });
        }

        /**
         * ShortCutActivity can change force_use outside this screen, so this is rebound on every
         * data.update broadcast and on each onResume() call.
         */
        private void bindForceUsePref() {
            final SwitchPreference forcePreference =
                    findPreference(getString(R.string.force_use));
            // Reads force_use with the store's default, so it shows state written by
            // ShortCutActivity.
            forcePreference.setChecked(preferenceStore.getBoolean(R.string.force_use));
            forcePreference.setOnPreferenceChangeListener((Preference p, Object newValue) -> {
                final boolean checked = (Boolean) newValue;
                eventLogger.logEvent(p.getKey(), checked ? "ON" : "OFF", "", 0);
                // Starts or stops the notification service to match the new value, then broadcasts
                // tile.update.
                MuteUtils.toggleNotificationService(getActivity().getApplicationContext(), checked);
                getActivity().sendBroadcast(new Intent("com.calsatec.mute.action.tile.update"));
                return true;
            });
        }

        // rebinds the force-use switch when mute state changes elsewhere
        public class DataUpdateReceiver extends BroadcastReceiver {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A receiver registered without a handler runs on the main thread, so it can
                // update the preference directly.
                bindForceUsePref();
            }
        }

        @Override
        public void onPause() {
            // Unregisters from the same application context used in onResume, so the receiver is
            // active only while the screen is resumed.
            if (dataUpdateReceiver != null) {
                getActivity().getApplicationContext().unregisterReceiver(dataUpdateReceiver);
            }
            super.onPause();
        }

        @Override
        public void onResume() {
            super.onResume();
            // One instance is kept, so the object registered here is the same one onPause() unregisters.
            if (dataUpdateReceiver == null) {
                dataUpdateReceiver = new DataUpdateReceiver();
            }

            final IntentFilter intentFilter = new IntentFilter();
            // This is the action ShortCutActivity broadcasts after it changes force_use.
            intentFilter.addAction("com.calsatec.mute.action.data.update");

            getActivity().getApplicationContext().registerReceiver(dataUpdateReceiver, intentFilter);
            // A data.update sent while the screen was paused reaches no receiver, so the switch is
            // re-read here.
            bindForceUsePref();
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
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
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // Runs before onViewCreated, so the preferences exist by the time bindAllPrefs looks
            // them up.
            addPreferencesFromResource(R.xml.preferences);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // Draws the list dividers with a transparent drawable at zero height, so none are
            // visible.
            setDivider(new ColorDrawable(Color.TRANSPARENT));
            setDividerHeight(0);
            bindAllPrefs();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The fragment's onCreate runs before onViewCreated, so both fields are set before
            // bindAllPrefs uses them.
            preferenceStore = PrefsStore.getInstance(getActivity().getApplicationContext());
            eventLogger = AnalyticsTracker.getInstance(getActivity().getApplicationContext());
        }
    }
}
