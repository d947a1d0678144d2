/*
 * Covers the forced-mute entry points: the notification service, the quick-settings tile, and the
 * home-screen widget with its shortcut activity. The service tests create and destroy the service
 * through a ServiceController and check the notification or toasts and the mute state in between.
 * The tile and widget tests flip force_use, then send the app's update broadcasts or callbacks and
 * idle the main looper. They then check that the tile state or widget views were redrawn from the
 * stored flag.
 */
package com.calsatec.mute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.IBinder;
import android.os.Looper;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.calsatec.mute.activity.SettingsActivity;
import com.calsatec.mute.activity.ShortCutActivity;
import com.calsatec.mute.service.NotificationService;
import com.calsatec.mute.service.QuickSettingTileService;
import com.calsatec.mute.widget.WidgetStyle1Provider;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowTileService;
import org.robolectric.shadows.ShadowToast;

public class ForcedMuteTest extends AppTestBase {

    @Test
    public void notificationServicePostsOngoingNotificationAndMutesUntilDestroyed() {
        NotificationManager manager = app().getSystemService(NotificationManager.class);
        ServiceController<NotificationService> controller = Robolectric.buildService(NotificationService.class).create();
        // The ongoing notification uses id 100 on the "notification" channel in the brand colour,
        // and tapping it opens settings. The same id is passed to the foreground call.
        Notification notification = shadowOf(manager).getNotification(100);
        assertEquals("notification", notification.getChannelId());
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(ContextCompat.getColor(app(), R.color.brand), notification.color);
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(100, shadowOf(controller.get()).getLastForegroundNotificationId());
        assertTrue(muted());

        // Destroying the service removes notification 100 and lifts the mute.
        controller.destroy();
        assertNull(shadowOf(manager).getNotification(100));
        assertFalse(muted());
    }

    @Test
    public void notificationServiceShowsToastsInsteadWhenAsked() {
        // With force_use_igonre_noti on, nothing is posted: one toast shows on create and a second
        // on destroy, while the mute still follows the service's life.
        prefs().putBoolean(R.string.force_use_igonre_noti, true);
        ServiceController<NotificationService> controller = Robolectric.buildService(NotificationService.class).create();
        assertEquals(0, shadowOf(app().getSystemService(NotificationManager.class)).size());
        assertEquals(1, ShadowToast.shownToastCount());
        assertTrue(muted());
        controller.destroy();
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(muted());
    }

    /** The system's quick-settings service is not there to hand the tile over on bind. */
    @Implements(TileService.class)
    public static class ShadowBoundTileService extends ShadowTileService {
        @Implementation
        protected IBinder onBind(Intent intent) {
            return null;
        }
    }

    @Test
    @Config(shadows = ShadowBoundTileService.class)
    public void tileClickFlipsForceUseAndRedrawsOnTileUpdate() {
        // Created and bound with the shadow above in place. onTileAdded then draws an inactive
        // tile labelled tile_title, since force_use has not been stored.
        ServiceController<QuickSettingTileService> controller =
                Robolectric.buildService(QuickSettingTileService.class).create().bind();
        QuickSettingTileService tile = controller.get();
        tile.onTileAdded();
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
        assertEquals(app().getString(R.string.tile_title), tile.getQsTile().getLabel());

        // A click stores force_use true and redraws the tile as active. It also starts the
        // notification service, sends data.update as the first broadcast, and logs TILE.
        tile.onClick();
        assertTrue(prefs().getBoolean(R.string.force_use));
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());
        assertEquals(NotificationService.class.getName(),
                shadowOf(app()).getNextStartedService().getComponent().getClassName());
        assertEquals("com.calsatec.mute.action.data.update",
                shadowOf(app()).getBroadcastIntents().get(0).getAction());
        assertTrue(events().contains("TILE"));

        // Two redraw paths are checked: the tile.update broadcast, delivered once the looper
        // idles, and onStartListening. Both take their state from the stored flag.
        prefs().putBoolean(R.string.force_use, false);
        app().sendBroadcast(new Intent("com.calsatec.mute.action.tile.update"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
        prefs().putBoolean(R.string.force_use, true);
        tile.onStartListening();
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());
    }

    /**
     * Icons are compared by one sample pixel at (24, 24), not by drawable identity. Both drawables
     * must be BitmapDrawables at least 25 pixels on each side.
     */
    private static int iconColour(View widget) {
        BitmapDrawable icon = (BitmapDrawable) ((ImageView) widget.findViewById(R.id.image)).getDrawable();
        return icon.getBitmap().getPixel(24, 24);
    }

    private static int resourceColour(int drawable) {
        return ((BitmapDrawable) ContextCompat.getDrawable(app(), drawable)).getBitmap().getPixel(24, 24);
    }

    @Test
    public void widgetShowsStateTogglesOnTapAndRedrawsOnUpdates() throws Exception {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app()));
        // Creating the widget draws it once, with force_use unset: the unmuted icon and hidden
        // text.
        int id = widgets.createWidget(WidgetStyle1Provider.class, R.layout.widget_layout);
        View widget = widgets.getViewFor(id);
        assertEquals(resourceColour(R.drawable.ic_volume_up_black_24dp), iconColour(widget));
        assertEquals(View.INVISIBLE, widget.findViewById(R.id.text).getVisibility());

        // Tapping the layout launches an intent that resolves to ShortCutActivity, and creating
        // that activity turns force_use on.
        widget.findViewById(R.id.layout).performClick();
        Intent tap = shadowOf(app()).getNextStartedActivity();
        assertEquals(ShortCutActivity.class.getName(),
                tap.resolveActivity(app().getPackageManager()).getClassName());
        Robolectric.buildActivity(ShortCutActivity.class, tap).create();
        assertTrue(prefs().getBoolean(R.string.force_use));

        // An explicit update, then a tile.update broadcast after use_widget_txt is set, redraws
        // the muted icon with visible text. The view is fetched again afterwards to see the new
        // state.
        app().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setComponent(new ComponentName(app(), WidgetStyle1Provider.class)));
        shadowOf(Looper.getMainLooper()).idle();
        prefs().putBoolean(R.string.use_widget_txt, true);
        app().sendBroadcast(new Intent("com.calsatec.mute.action.tile.update"));
        shadowOf(Looper.getMainLooper()).idle();
        widget = widgets.getViewFor(id);
        assertEquals(resourceColour(R.drawable.ic_volume_off_black_24dp), iconColour(widget));
        assertEquals(View.VISIBLE, widget.findViewById(R.id.text).getVisibility());

        // A further update through a new provider object still leaves exactly one
        // WidgetUpdateReceiver registered for tile.update.
        new WidgetStyle1Provider().onReceive(app(), new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE));
        int receivers = 0;
        for (BroadcastReceiver receiver : shadowOf(app()).getReceiversForIntent(new Intent("com.calsatec.mute.action.tile.update"))) {
            receivers += receiver instanceof WidgetStyle1Provider.WidgetUpdateReceiver ? 1 : 0;
        }
        assertEquals(1, receivers);

        // With views rebuilt on every update, the options-changed callback with null options must
        // on its own redraw the unmuted icon and hidden text.
        widgets.setAlwaysRecreateViewsDuringUpdate(true);
        prefs().putBoolean(R.string.force_use, false);
        prefs().putBoolean(R.string.use_widget_txt, false);
        widgets.getAppWidgetProviderFor(id).onAppWidgetOptionsChanged(app(), AppWidgetManager.getInstance(app()), id, null);
        assertEquals(resourceColour(R.drawable.ic_volume_up_black_24dp), iconColour(widgets.getViewFor(id)));
        assertEquals(View.INVISIBLE, widgets.getViewFor(id).findViewById(R.id.text).getVisibility());
    }
}
