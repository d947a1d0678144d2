/*
 * Drives ShortCutActivity through Robolectric with view links and checks the stored force_use
 * flag, the service started or stopped, the broadcasts sent and the logged event. Each link builds
 * a fresh activity, and the tests assume force_use starts false, so every assertion depends on the
 * links sent before it.
 */
package com.calsatec.mute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.calsatec.mute.activity.ShortCutActivity;
import com.calsatec.mute.service.NotificationService;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

public class ShortCutActivityTest extends AppTestBase {

    /**
     * Only create() runs, so the checks see what the activity does in onCreate.
     */
    private static ShortCutActivity run(Intent intent) {
        return Robolectric.buildActivity(ShortCutActivity.class, intent).create().get();
    }

    private static ShortCutActivity link(String uri) {
        return run(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
    }

    @Test
    public void toggleLinkFlipsForceUseStartsServiceBroadcastsLogsAndFinishes() {
        ShortCutActivity activity = link("calsatec://mute/toggle");
        assertTrue(activity.isFinishing());
        assertTrue(prefs().getBoolean(R.string.force_use));
        assertEquals(NotificationService.class.getName(),
                shadowOf(app()).getNextStartedService().getComponent().getClassName());
        // Both update actions must appear among the broadcasts, in any order.
        List<String> actions = new ArrayList<>();
        for (Intent sent : shadowOf(app()).getBroadcastIntents()) {
            actions.add(sent.getAction());
        }
        assertTrue(actions.contains("com.calsatec.mute.action.data.update"));
        assertTrue(actions.contains("com.calsatec.mute.action.tile.update"));
        assertTrue(events().contains("SHORT_CUT"));

        // A link without the toggle path, then an intent with no data, also toggle: true becomes
        // false, then true again.
        link("calsatec://mute");
        assertFalse(prefs().getBoolean(R.string.force_use));
        run(new Intent());
        assertTrue(prefs().getBoolean(R.string.force_use));
    }

    @Test
    public void onAndOffActOnlyOnAChange() {
        // Pops a queued stop, if any, so the null check shows that off while already off stops
        // nothing.
        shadowOf(app()).getNextStoppedService();
        link("calsatec://mute/off");
        assertNull(shadowOf(app()).getNextStoppedService());
        link("calsatec://mute/on");
        assertTrue(prefs().getBoolean(R.string.force_use));
        // Discards the start from the first on link, so the next null check proves a repeated on
        // starts nothing.
        shadowOf(app()).getNextStartedService();
        link("calsatec://mute/on");
        assertNull(shadowOf(app()).getNextStartedService());
        link("calsatec://mute/off");
        assertFalse(prefs().getBoolean(R.string.force_use));
        // Another scheme is ignored and the flag stays false.
        link("other://mute/toggle");
        assertFalse(prefs().getBoolean(R.string.force_use));
    }
}
