/*
 * Collects the device actions behind muting. Audio is silenced or restored through setMasterMute
 * on AudioManager, called by reflection, and optionally re-routed when a preference is set. Other
 * actions start or stop NotificationService, add a toggle shortcut, show the mute toast, and probe
 * camera apps, the accessibility service and the app version. Every method is static and takes the
 * caller's Context. Failures are mostly caught and logged through LogUtil and AnalyticsTracker
 * instead of thrown, so callers see them as false results or fallback strings such as "unknown".
 */
package com.calsatec.mute.util;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import com.calsatec.mute.R;
import com.calsatec.mute.service.NotificationService;

import java.lang.reflect.Method;
import java.util.List;

public class MuteUtils {

    /**
     * Adds a home-screen shortcut whose intent opens the app's toggle URI. Launchers that support
     * pinning get a pin request through ShortcutManagerCompat; others get the legacy
     * install-shortcut broadcast followed by a success toast.
     */
    public static void addToggleShortcut(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("calsatec://mute/toggle"));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);


        if (ShortcutManagerCompat.isRequestPinShortcutSupported(context)) {

            ShortcutInfoCompat.Builder pinShortcutInfo =
                    new ShortcutInfoCompat.Builder(context, "Toggle");

            pinShortcutInfo.setIcon(IconCompat.createWithBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_shortcut)));

            pinShortcutInfo.setShortLabel(context.getResources().getString(R.string.shortcut_toggle_name));

            pinShortcutInfo.setIntent(intent);

            // The null callback means the app is not told whether the user accepted the pin.
            ShortcutManagerCompat.requestPinShortcut(context, pinShortcutInfo.build(), null);

        } else {
            Intent shortcutIntent = new Intent();

            shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);

            shortcutIntent.putExtra(
                    Intent.EXTRA_SHORTCUT_NAME ,context.getResources().getString(R.string.shortcut_toggle_name));

            shortcutIntent.putExtra(
                    Intent.EXTRA_SHORTCUT_ICON_RESOURCE ,
                    Intent.ShortcutIconResource.fromContext(context, R.drawable.ic_shortcut));

            // The "duplicate" extra set to true lets the launcher add another icon even when one
            // for this intent already exists.
            shortcutIntent.putExtra("duplicate", true);

            shortcutIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");

            context.sendBroadcast(shortcutIntent);

            // The toast follows the broadcast directly, so it appears whether or not the launcher
            // acted on it.
            Toast.makeText(
                    context,
                    context.getString(R.string.toast_shortcut_toggle_success),
                    Toast.LENGTH_SHORT)
                    .show();
        }


    }


    /**
     * true starts NotificationService and false stops it. Any exception from either call, such as
     * a start refused while the app is in the background, is swallowed, so the caller gets no
     * signal.
     */
    public static void toggleNotificationService(Context context, boolean toggle) {
        Intent intent = new Intent(context, NotificationService.class);
        LogUtil.logDebug("notificationService >" + toggle);
        try {
            if (toggle) {
                context.startService(intent);
            } else {
                context.stopService(intent);
            }
        } catch (Exception e) {
        }

    }

    /**
     * Shows a centered custom toast. When unmuted, the icon becomes volume-up and tapping it opens
     * the ignore list for packageName; that needs the accessibility service as context.
     */
    public static void showToggleToast(Context context, boolean mute, String packageName) {


        LayoutInflater inflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated with no parent, so the layout root's own layout params are dropped; the view
        // becomes either the overlay window's content or the toast's view.
        View rootView = inflater.inflate(R.layout.toast_mute, null);

        // A mute toast keeps the layout's own icon and gets no click handler; only an unmute toast
        // swaps the icon and becomes tappable.
        if (!mute) {

            ImageView imageView = rootView.findViewById(R.id.image);
            imageView.setImageResource(R.drawable.ic_volume_up_black_24dp);
            imageView.setOnClickListener(new IgnoreAppClickListener(context, packageName));

            // Toast windows take no touches, so the accessibility service shows this one in its
            // own overlay window, which can be tapped, for as long as a short toast.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1
                    && context instanceof android.accessibilityservice.AccessibilityService) {
                WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
                params.gravity = Gravity.CENTER;
                windowManager.addView(rootView, params);
                // removeView runs on the view's handler after 2000 ms. The return keeps the view
                // from also being handed to a Toast, since a view can be attached to only one
                // window.
                rootView.postDelayed(() -> windowManager.removeView(rootView), 2000);
                return;
            }
        }
        // Reached for a mute toast, on releases before API 22, or when context is not an
        // accessibility service; on this path a listener set above cannot be tapped.
        rootView.setClickable(false);
        Toast toast = new Toast(context);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setView(rootView);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * True on API 23 (Marshmallow) and later.
     */
    public static boolean isMarshmallowOrLater() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return true;
        }
        return false;
    }

    /**
     * True on API 24 (Nougat) and later.
     */
    public static boolean isNougatOrLater() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return true;
        }
        return false;
    }

    /**
     * Returns true when any enabled accessibility service belongs to this app's package.
     * FEEDBACK_ALL_MASK keeps services of every feedback type in the list, and matching is by
     * package only, so any service this package declares counts.
     */
    public static boolean isAccessibilityServiceEnabled(Context context) {
        AccessibilityManager accessibilityManager = (AccessibilityManager) context
                .getSystemService(Context.ACCESSIBILITY_SERVICE);

        List<AccessibilityServiceInfo> serviceInfos = accessibilityManager
                .getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK);

        for (int index = 0; index < serviceInfos.size(); index++) {
            AccessibilityServiceInfo info = serviceInfos.get(index);

            String id = info.getResolveInfo().serviceInfo.packageName;

            if (id.equals(context.getPackageName())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Both setMasterMute signatures are always tried, and the result is true if either invoke
     * succeeds. For example, if the two-argument call throws and the one-argument call succeeds,
     * the result is true and one EXCEPTION event is logged. When setting_android10 is on, audio
     * routing is also applied with mute true, and its outcome does not change the result.
     */
    public static boolean mute(Context context) {
        boolean isMute = false;
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        try {
            Method method = am.getClass().getMethod("setMasterMute", boolean.class, int.class);
            method.invoke(am, true, 0);
            isMute = true;
        } catch (Exception e) {
            LogUtil.logError("Class Exception: " + e.toString());
            AnalyticsTracker.getInstance(context)
                    .logEvent("EXCEPTION", e.toString(), "", 0);
        }

        try {
            // Second attempt uses the older one-argument signature of AudioManager.
            Class<?> audioManager = Class.forName("android.media.AudioManager");
            Method method = audioManager.getMethod("setMasterMute", boolean.class);
            method.invoke(am, true);
            isMute = true;
        } catch (Exception e) {
            LogUtil.logError("Class Exception: " + e.toString());
            AnalyticsTracker.getInstance(context)
                    .logEvent("EXCEPTION", e.toString(), "", 0);
        }


        // Routing errors have their own catch, so they are logged without affecting isMute from
        // the calls above.
        try {

            if (PrefsStore.getInstance(context).getBoolean(R.string.setting_android10, false)) {
                new AudioDeviceRouter(context).applyAudioRouting(context, true);
            }

        } catch (Exception e) {
            LogUtil.logError("Class Exception: " + e.toString());
            AnalyticsTracker.getInstance(context)
                    .logEvent("EXCEPTION", e.toString(), "", 0);
        }

        return isMute;
    }


    /**
     * Resolves which activity would handle an image-capture intent and returns its label. If none
     * resolves, resolveActivity returns null, the resulting exception is caught, and "unknown" is
     * returned. With several camera apps and no default, the resolved activity can be the system
     * chooser rather than a camera.
     */
    public static String getCameraAppName(Context context) {

        Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            PackageManager packageManager = context.getPackageManager();
            ActivityInfo activityInfo = packageManager.resolveActivity(i, 0).activityInfo;
            return activityInfo.loadLabel(packageManager).toString();
        } catch (Exception e) {
            LogUtil.logInfo("Unable to search camera: " + e);
        }
        return "unknown";
    }

    /**
     * Same lookup as getCameraAppName but returns the package name, and also reports a failure as
     * an EXCEPTION event.
     */
    public static String getCameraPackageName(Context context) {

        Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            PackageManager packageManager = context.getPackageManager();
            ActivityInfo activityInfo = packageManager.resolveActivity(i, 0).activityInfo;
            return activityInfo.packageName;
        } catch (Exception e) {
            LogUtil.logInfo("Unable to search camera: " + e);
            AnalyticsTracker.getInstance(context)
                    .logEvent("EXCEPTION", e.toString(), "", 0);
        }
        return "unknown";
    }

    /**
     * Returns this app's versionName, which is null if the manifest sets none, or "" when the
     * package lookup fails.
     */
    public static String getAppVersionName(Context context) {
        String version = "";
        try {
            PackageInfo pInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            version = pInfo.versionName;

        } catch (PackageManager.NameNotFoundException e) {
        }

        return version;

    }

    /**
     * Opens the notification shade through hidden StatusBarManager methods called by reflection:
     * expandNotificationsPanel on API 17 and later, expand before that. Any failure, such as a
     * missing method or permission, is ignored, so the call may do nothing.
     */
    public static void expandStatusBar(Context context) {
        try {
            Object service = context.getSystemService("statusbar");

            Class<?> statusbarManager = Class.forName("android.app.StatusBarManager");

            Method expand = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                expand = statusbarManager.getMethod("expandNotificationsPanel");
            } else {
                expand = statusbarManager.getMethod("expand");
            }
            expand.invoke(service);
        } catch (Exception e) {
            //do nothing
        }

    }

    /**
     * Mirrors mute with false passed throughout: both setMasterMute signatures are tried, true is
     * returned if either succeeds, and routing is applied with false when setting_android10 is on.
     * Each failure is logged and sent as an EXCEPTION event.
     */
    public static boolean unmute(Context context) {
        boolean isUnmute = false;
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        try {
            Method method = am.getClass().getMethod("setMasterMute", boolean.class, int.class);
            method.invoke(am, false, 0);
            isUnmute = true;

        } catch (Exception e) {
            LogUtil.logError("Class Exception: " + e.toString());
            AnalyticsTracker.getInstance(context)
                    .logEvent("EXCEPTION", e.toString(), "", 0);
        }

        try {
            Class<?> audioManager = Class.forName("android.media.AudioManager");
            Method method = audioManager.getMethod("setMasterMute", boolean.class);
            method.invoke(am, false);
            isUnmute = true;

        } catch (Exception e) {
            LogUtil.logError("Class Exception: " + e.toString());
            AnalyticsTracker.getInstance(context)
                    .logEvent("EXCEPTION", e.toString(), "", 0);
        }


        try {

            if (PrefsStore.getInstance(context).getBoolean(R.string.setting_android10, false)) {
                new AudioDeviceRouter(context).applyAudioRouting(context, false);
            }
        } catch (Exception e) {
            LogUtil.logError("Class Exception: " + e.toString());
            AnalyticsTracker.getInstance(context)
                    .logEvent("EXCEPTION", e.toString(), "", 0);
        }


        return isUnmute;
    }

}
