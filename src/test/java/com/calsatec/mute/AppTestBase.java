/*
 * Serves as the base class every test here extends, run under Robolectric with the two custom
 * shadows. After each test it clears static singletons and flags so no state crosses into the next
 * test. It also offers helpers to reach the application, its preference store, the master-mute
 * flag and the names of logged analytics events.
 */
package com.calsatec.mute;

import android.app.Application;

import com.calsatec.mute.apps.IgnoreAppDao;
import com.calsatec.mute.apps.SelectAppDao;
import com.calsatec.mute.service.AccessibilityService;
import com.calsatec.mute.util.AnalyticsTracker;
import com.calsatec.mute.util.PrefsStore;
import com.calsatec.mute.widget.WidgetStyle1Provider;
import com.squareup.picasso.Picasso;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * Shared test set-up: Robolectric keeps one class loader for many tests, so the app's own static
 * singletons are dropped after each test, before the next AppApplication starts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowMasterMuteAudioManager.class, ShadowStatusBar.class})
public abstract class AppTestBase {

    @After
    public void resetSingletons() {
        resetPicasso();
        ReflectionHelpers.setStaticField(PrefsStore.class, "instance", null);
        ReflectionHelpers.setStaticField(SelectAppDao.class, "instance", null);
        ReflectionHelpers.setStaticField(IgnoreAppDao.class, "instance", null);
        ReflectionHelpers.setStaticField(AnalyticsTracker.class, "instance", null);
        // This flag is static and one test turns it off, so it is set back to true here.
        AnalyticsTracker.dataCollectionEnabled = true;
        // Clears the service's static currentPackage so a value left by one test's window events
        // does not carry into the next.
        ReflectionHelpers.setStaticField(AccessibilityService.class, "currentPackage", null);
        // Clears the widget provider's static receiver, so the widget test's check for exactly one
        // registered receiver starts from nothing.
        ReflectionHelpers.setStaticField(WidgetStyle1Provider.class, "receiver", null);
        // The two shadows keep static state of their own, and it is reset here as well.
        ShadowMasterMuteAudioManager.resetMasterMute();
        ShadowStatusBar.expanded = false;
    }

    protected static void resetPicasso() {
        ReflectionHelpers.setStaticField(Picasso.class, "singleton", null);
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    protected static PrefsStore prefs() {
        return PrefsStore.getInstance(app());
    }

    // Read through the audio manager, which the shadow configured on this class answers.
    protected static boolean muted() {
        return app().getSystemService(android.media.AudioManager.class).isMasterMute();
    }

    /** Names of the events that reached the analytics stand-in. */
    protected static List<String> events() {
        // Keeps the second space-separated word of each message logged under the tag
        // FirebaseAnalytics; a message of the form "x TILE …" yields TILE. A one-word message
        // would throw ArrayIndexOutOfBoundsException.
        List<String> names = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            names.add(item.msg.split(" ")[1]);
        }
        return names;
    }
}
