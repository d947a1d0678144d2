/*
 * Mutes the device while a user-selected app or a camera app has the front window, and unmutes it
 * when a different full-screen window replaces that app. onAccessibilityEvent handles only window
 * state changes. It goes on only when the accessibility setting is on and forced mode (force_use)
 * is off, then hands the event to checkPackage, which makes the decision. The static
 * currentPackage records which app caused the current mute, so repeat events for that app do
 * nothing and only another app's window undoes it. onInterrupt clears that record and unmutes.
 */
package com.calsatec.mute.service;

import android.text.TextUtils;
import android.view.accessibility.AccessibilityEvent;

import com.calsatec.mute.R;
import com.calsatec.mute.apps.IgnoreAppDao;
import com.calsatec.mute.apps.SelectAppDao;
import com.calsatec.mute.util.LogUtil;
import com.calsatec.mute.util.MuteUtils;
import com.calsatec.mute.util.PrefsStore;

import java.util.LinkedList;

public class AccessibilityService extends android.accessibilityservice.AccessibilityService {

    /**
     * Fixed camera package names, checked only when the default-camera setting is on, which it is
     * unless stored otherwise.
     */
    private static LinkedList<String> cameraPackages = new LinkedList<>();
    /**
     * Package whose window caused the current mute, or null when this service has nothing to undo;
     * being static, it outlives a single service instance within the process.
     */
    private static String currentPackage;

    static {
        cameraPackages.add("com.sec.android.app.camera");
        cameraPackages.add("com.lge.camera");
        cameraPackages.add("com.google.android.GoogleCamera");
    }

    /**
     * Cached result of MuteUtils.getCameraPackageName; while it stays empty, the lookup is
     * repeated on each non-listed package.
     */
    private String defaultCameraPackage = "";

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {

        if(event == null){
            return;
        }

        // Without a package name the event cannot be matched against any list, so it is dropped
        // before logging or lookups.
        if(event.getPackageName() == null){
            return;
        }

        if(LogUtil.debug) {
            LogUtil.logError("Catch Event : " + event.toString());
            LogUtil.logError("Catch Event Package Name : " + event.getPackageName());
            LogUtil.logError("Catch Event TEXT : " + event.getText());
            LogUtil.logError("Catch Event ContentDescription  : " + event.getContentDescription());

            LogUtil.logError("Catch Event getSource : " + event.getSource());

            LogUtil.logError("=========================================================================");

        }

        // Exceptions from settings, DAO or mute calls are caught and dropped, so the callback
        // always returns normally.
        try {
            switch (event.getEventType()) {
                case AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED:
                    //Is Enable?
                    if (!PrefsStore.getInstance(getApplicationContext()).getBoolean(R.string.setting_acc)) {
                        return;
                    }

                    //Is Foreground?
                    if (PrefsStore.getInstance(getApplicationContext()).getBoolean(R.string.force_use)) {
                        return;
                    }

                    checkPackage(event);
                    break;
            }
        }catch (Exception ig){}
    }


    @Override
    public void onInterrupt() {
        LogUtil.logDebug("onInterrupt");
        currentPackage = null;
        MuteUtils.unmute(getApplicationContext());
    }

    /**
     * Checks run in a fixed order: the system package, the ignore list, the selected-app list,
     * then (if enabled) the fixed camera list and the device's default camera. The first two
     * return without any change.
     */
    private synchronized void checkPackage(AccessibilityEvent event){
        final String packageName = event.getPackageName().toString();
        if(TextUtils.isEmpty(packageName)){
            return;
        }

        LogUtil.logInfo("checkPackage =================================== " + packageName);

        // Windows of the system package "android" are skipped, so they neither mute nor unmute.
        if(packageName.equals("android")){
            return;
        }

        // Windows of apps on the ignore list neither mute nor unmute either.
        if(IgnoreAppDao.getInstance(getApplicationContext()).exists(packageName)){
            return;
        }

        boolean enableMute = false;


        // A selected app mutes whether or not the default-camera setting is on.
        if(SelectAppDao.getInstance(getApplicationContext()).exists(packageName)){
            enableMute = true;
            LogUtil.logDebug("추가 앱 선택이 된 앱이다.");
        }

        //Default 설정
        if(!enableMute &&
                PrefsStore.getInstance(getApplicationContext()).getBoolean(R.string.setting_acc_default_cammera_app, true)){

            //사진찍는
            if(cameraPackages.contains(packageName)){
                enableMute = true;
                LogUtil.logDebug("지정된 기본 카메라 앱 이다.");

            }else{
                if(TextUtils.isEmpty(defaultCameraPackage)){
                    defaultCameraPackage = MuteUtils.getCameraPackageName(this.getApplicationContext());
                }

                // Example: if the lookup returned "com.example.cam" and that package's window
                // appears, the device mutes; an empty lookup never matches.
                if(!TextUtils.isEmpty(defaultCameraPackage) && defaultCameraPackage.equals(packageName)){
                    enableMute = true;
                    LogUtil.logDebug("기본 카메라 앱 이다.");
                }
            }
        }

        if (enableMute) {
            LogUtil.logDebug("무음 전환을 시도해라.");
            // Repeated window changes inside the same muted app, such as moving between its
            // screens, neither re-mute nor show another toast.
            if (packageName.equals(currentPackage)) {
                LogUtil.logDebug("이미 무음 전환된 앱이다.");
                return;
            }
            // Recorded before mute is tried, so the app counts as muted even when MuteUtils.mute
            // returns false.
            currentPackage = packageName;

            if (MuteUtils.mute(getApplicationContext())) {
                if (PrefsStore.getInstance(getApplicationContext()).getBoolean(R.string.setting_acc_toast, true)) {
                    MuteUtils.showToggleToast(getApplicationContext(), true, packageName);
                }
            }
            LogUtil.logDebug("ON ===============");
        } else{
            // Windows that are not full screen leave both the mute state and currentPackage
            // untouched.
            if(!event.isFullScreen()){
                LogUtil.logDebug("풀 화면");
                return;
            }

            LogUtil.logDebug("무음 해지를 시도해라.");
            if(currentPackage == null){
                LogUtil.logDebug("이전에 전환된 앱은 없다.");
                return;
            }

            // Example: the camera was muted (currentPackage is the camera) and a launcher window
            // opens full screen; the names differ, so the record is cleared and the device
            // unmutes.
            if (!packageName.equals(currentPackage)) {
                LogUtil.logDebug("OFF ============== ");
                currentPackage = null;

                if (MuteUtils.unmute(getApplicationContext())) {
                    if (PrefsStore.getInstance(getApplicationContext()).getBoolean(R.string.setting_acc_toast, true)) {
                        MuteUtils.showToggleToast(this, false, packageName);
                    }
                }
            }
        }
    }
}
