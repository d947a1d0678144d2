/*
 * Sends named events to Firebase Analytics through one shared instance. The data-collection flag
 * is read from preferences only when the instance is first created. The flag is public and static,
 * so a later write to it takes effect on the next logEvent. logEvent drops events when the flag is
 * off or LogUtil.debug is on, and otherwise sends the action and label strings under the event
 * name.
 */
package com.calsatec.mute.util;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.calsatec.mute.R;

public class AnalyticsTracker {
    private FirebaseAnalytics analytics;

    private static AnalyticsTracker instance;
    private Context context;
    public static boolean dataCollectionEnabled = true;

    private AnalyticsTracker(Context context) {
        this.context = context;
        analytics = FirebaseAnalytics.getInstance(context);
    }

    public synchronized static AnalyticsTracker getInstance(Context context) {

        if (instance != null) {
            return instance;
        }

        instance = new AnalyticsTracker(context);
        // Defaults to true when the setting has never been stored.
        dataCollectionEnabled =
                PrefsStore.getInstance(context)
                        .getBoolean(R.string.key_setting_data_collection, true);
        return instance;
    }

    public void logEvent(String name, String action, String label, int value) {
        if (!dataCollectionEnabled) {
            LogUtil.logInfo("not UseCollectionData");
            return;
        }

        // Debug builds never send events, even with collection enabled.
        if (LogUtil.debug) {
            return;
        }

        if (analytics == null) {
            analytics = FirebaseAnalytics.getInstance(context);
        }

        Bundle bundle = new Bundle();
        bundle.putString("action", action);
        bundle.putString("lable", label);
        analytics.logEvent(name, bundle);

    }

}
