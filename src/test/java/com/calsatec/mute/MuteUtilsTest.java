/*
 * Checks MuteUtils, AnalyticsTracker and the selection store directly, with audio calls answered
 * by the shadowed audio manager. Mute and unmute are checked through isMasterMute and the
 * EXCEPTION events logged for failed attempts. The Android 10 route is checked through the list of
 * device states the shadow records.
 */
package com.calsatec.mute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.AudioManager;

import com.calsatec.mute.apps.SelectAppDao;
import com.calsatec.mute.util.AnalyticsTracker;
import com.calsatec.mute.util.MuteUtils;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

public class MuteUtilsTest extends AppTestBase {

    @Test
    public void muteAndUnmuteSetMasterMuteAndReportFailures() {
        AudioManager audio = app().getSystemService(AudioManager.class);
        assertTrue(MuteUtils.mute(app()));
        assertTrue(audio.isMasterMute());
        assertTrue(MuteUtils.unmute(app()));
        assertFalse(audio.isMasterMute());
        // the one-argument attempt fails here, and each failure is reported
        assertEquals(Arrays.asList("EXCEPTION", "EXCEPTION"), events());
        // With the Android 10 setting off, no device states are recorded at all.
        assertTrue(ShadowMasterMuteAudioManager.wiredStates.isEmpty());
    }

    @Test
    public void android10SettingRoutesAudio() throws Exception {
        prefs().putBoolean(R.string.setting_android10, true);
        // The device constants are read by reflection from the hidden AudioSystem class, so the
        // expected strings follow whatever values the runtime defines.
        Class<?> system = Class.forName("android.media.AudioSystem");
        String headphone = String.valueOf(system.getField("DEVICE_OUT_WIRED_HEADPHONE").get(null));
        String speaker = String.valueOf(system.getField("DEVICE_OUT_SPEAKER").get(null));
        MuteUtils.mute(app());
        // Mute records headphone on and then speaker off, in that order.
        assertEquals(Arrays.asList(headphone + "=1", speaker + "=0"), ShadowMasterMuteAudioManager.wiredStates);
        ShadowMasterMuteAudioManager.wiredStates.clear();
        MuteUtils.unmute(app());
        // On unmute at least four states are recorded: the third sets the headphone off and the
        // fourth sets the speaker on.
        assertEquals(speaker + "=1", ShadowMasterMuteAudioManager.wiredStates.get(3));
        assertEquals(headphone + "=0", ShadowMasterMuteAudioManager.wiredStates.get(2));
    }

    @Test
    public void analyticsSendsOnlyWithDataCollectionOn() {
        AnalyticsTracker.getInstance(app()).logEvent("TILE", "ADD", "", -1);
        assertEquals(Collections.singletonList("TILE"), events());
        // Once the static flag is off, a further logEvent adds no event.
        AnalyticsTracker.dataCollectionEnabled = false;
        AnalyticsTracker.getInstance(app()).logEvent("TILE", "ADD", "", -1);
        assertEquals(1, events().size());
    }

    @Test
    public void selectionStoreKeepsOneRowPerPackage() {
        SelectAppDao dao = SelectAppDao.getInstance(app());
        // Adding the same package twice still leaves one row, and remove then makes exists false.
        dao.add("com.example.a", "A");
        dao.add("com.example.a", "A");
        assertEquals(1, dao.getCount());
        dao.remove("com.example.a");
        assertFalse(dao.exists("com.example.a"));
    }
}
