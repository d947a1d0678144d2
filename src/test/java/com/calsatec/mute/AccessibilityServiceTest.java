/*
 * Drives the accessibility service with window-state events and checks the master mute, the toasts
 * and the overlay notice that result. Each test starts with the service flag on and one selected
 * package, com.example.music. It then feeds a sequence of foreground packages through window(), so
 * order matters: each event is judged against the state the earlier ones left. The mute state is
 * read back through the base class's shadowed audio manager.
 */
package com.calsatec.mute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import com.calsatec.mute.activity.IgnoreAppListActivity;
import com.calsatec.mute.apps.IgnoreAppDao;
import com.calsatec.mute.apps.SelectAppDao;
import com.calsatec.mute.service.AccessibilityService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.concurrent.TimeUnit;

public class AccessibilityServiceTest extends AppTestBase {

    /**
     * Built in setUp only after the service flag and the selected package have been stored.
     */
    private AccessibilityService service;

    @Before
    public void setUp() {
        prefs().putBoolean(R.string.setting_acc, true);
        SelectAppDao.getInstance(app()).add("com.example.music", "Music");
        service = Robolectric.setupService(AccessibilityService.class);
    }

    /**
     * Builds one TYPE_WINDOW_STATE_CHANGED event for the package and hands it straight to the
     * service. A fullScreen value of false describes a partial window such as a popup.
     */
    private void window(String packageName, boolean fullScreen) {
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(packageName);
        event.setFullScreen(fullScreen);
        service.onAccessibilityEvent(event);
    }

    @Test
    public void selectedAppMutesWithToastAndOtherFullScreenAppUnmutes() {
        // Bringing the selected package to the front mutes and shows exactly one toast.
        window("com.example.music", true);
        assertTrue(muted());
        assertEquals(1, ShadowToast.shownToastCount());

        // A different full-screen app unmutes. The unmute notice is a view added through the
        // window manager, not a ShadowToast, so the test looks it up there.
        window("com.example.browser", true);
        assertFalse(muted());
        ShadowWindowManagerImpl windows = Shadow.extract(service.getSystemService(WindowManager.class));
        View unmuteToast = windows.getViews().get(0);
        // The notice must not carry FLAG_NOT_TOUCHABLE, or the click on its image below would not
        // reach it.
        assertEquals(0, ((WindowManager.LayoutParams) unmuteToast.getLayoutParams()).flags
                & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        // Tapping the image opens the ignore list with the packageName extra set to the app that
        // caused the unmute.
        unmuteToast.findViewById(R.id.image).performClick();
        Intent opened = shadowOf(app()).getNextStartedActivity();
        assertEquals(IgnoreAppListActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("com.example.browser", opened.getStringExtra("packageName"));
        // After two seconds on the main looper the notice has removed itself and no views are
        // left.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(windows.getViews().isEmpty());
    }

    @Test
    public void systemIgnoredAndPartialWindowsKeepTheMute() {
        IgnoreAppDao.getInstance(app()).add("com.example.keyboard", "Keyboard");
        // None of the events in between breaks the mute: the system package "android", the ignored
        // keyboard, or the non-full-screen popup. Returning to the selected app shows no second
        // toast.
        window("com.example.music", true);
        window("android", true);
        window("com.example.keyboard", true);
        window("com.example.popup", false);
        window("com.example.music", true);
        assertTrue(muted());
        assertEquals(1, ShadowToast.shownToastCount());
        // An interrupt lifts the mute.
        service.onInterrupt();
        assertFalse(muted());
    }

    @Test
    public void cameraAppsMuteWithoutToastWhenToastIsOff() {
        prefs().putBoolean(R.string.setting_acc_toast, false);
        // Registers a resolver for the image-capture intent, so the package manager reports
        // com.example.camera as able to take pictures.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        shadowOf(app().getPackageManager())
                .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // Neither com.lge.camera nor the resolved camera package is in the selection, yet both
        // mute. Because the toast flag is off, no toast is shown.
        window("com.lge.camera", true);
        assertTrue(muted());
        window("com.example.browser", true);
        window("com.example.camera", true);
        assertTrue(muted());
        assertNull(ShadowToast.getLatestToast());

        window("com.example.browser", true);
        // Once the default-camera setting is off, com.lge.camera no longer mutes after the browser
        // has unmuted.
        prefs().putBoolean(R.string.setting_acc_default_cammera_app, false);
        window("com.lge.camera", true);
        assertFalse(muted());
    }

    @Test
    public void eventsAreIgnoredWhenServiceFlagIsOffOrForcedMuteIsOn() {
        // The first event arrives while force_use is on and the second while the service flag is
        // off; neither one mutes.
        prefs().putBoolean(R.string.force_use, true);
        window("com.example.music", true);
        prefs().putBoolean(R.string.force_use, false);
        prefs().putBoolean(R.string.setting_acc, false);
        window("com.example.music", true);
        assertFalse(muted());
    }
}
