package com.calsatec.mute;

import android.app.StatusBarManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Test-only shadow: records that the notification shade was asked to open. */
@Implements(StatusBarManager.class)
public class ShadowStatusBar {
    static boolean expanded;

    @Implementation
    protected void expandNotificationsPanel() { expanded = true; }
}
