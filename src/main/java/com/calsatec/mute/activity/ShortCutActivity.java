/*
 * Changes the force-use mute state and then finishes at once, without setting any layout. A VIEW
 * intent whose URI has scheme calsatec and host mute picks the action by path. "/toggle" or an
 * empty path flips the state, while "/off" and "/on" act only when the stored state differs. Any
 * launch with another action flips the state, but a VIEW intent with a null URI, another scheme,
 * host or path changes nothing. Every launch then broadcasts data.update and tile.update and logs
 * a SHORT_CUT event.
 */
package com.calsatec.mute.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.calsatec.mute.R;
import com.calsatec.mute.util.PrefsStore;
import com.calsatec.mute.util.MuteUtils;

public class ShortCutActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PrefsStore prefs = PrefsStore.getInstance(this.getApplicationContext());

        Intent intent = getIntent();
        Bundle params = new Bundle();
        if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri data = intent.getData();
            if (data != null) {
                String scheme = data.getScheme();
                String host = data.getHost();
                String path = data.getPath();
                if ("calsatec".equals(scheme) && "mute".equals(host)) {
                    if ("/toggle".equals(path) || TextUtils.isEmpty(path)) {
                        // The new state is the inverse of the stored one: a stored false starts
                        // the service and writes true.
                        boolean prev = prefs.getBoolean(R.string.force_use);
                        MuteUtils.toggleNotificationService(getApplicationContext(), !prev);
                        prefs.putBoolean(R.string.force_use, !prev);
                        params.putString("action", "scheme toggle");
                    } else if ("/off".equals(path)) {
                        // Skipping the service call when it is already off makes a repeated /off
                        // link change nothing but the broadcasts and the log.
                        if (prefs.getBoolean(R.string.force_use)) {
                            MuteUtils.toggleNotificationService(getApplicationContext(), false);
                            prefs.putBoolean(R.string.force_use, false);
                        }
                        params.putString("action", "scheme off");
                    } else if ("/on".equals(path)) {
                        if (!prefs.getBoolean(R.string.force_use)) {
                            MuteUtils.toggleNotificationService(getApplicationContext(), true);
                            prefs.putBoolean(R.string.force_use, true);
                        }
                        params.putString("action", "scheme on");
                    }
                }
            }
        } else {
            params.putString("action", "direct toggle");
            boolean prev = prefs.getBoolean(R.string.force_use);
            MuteUtils.toggleNotificationService(getApplicationContext(), !prev);
            prefs.putBoolean(R.string.force_use, !prev);
        }

        getApplicationContext().sendBroadcast(new Intent("com.calsatec.mute.action.data.update"));
        getApplicationContext().sendBroadcast(new Intent("com.calsatec.mute.action.tile.update"));

        // For VIEW intents that matched no path, params is empty, so the event carries no action.
        FirebaseAnalytics.getInstance(getApplicationContext()).logEvent("SHORT_CUT", params);
        finish();
    }
}
