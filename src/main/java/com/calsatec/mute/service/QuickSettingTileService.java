/*
 * A quick settings tile that turns forced-mute mode on and off. A tap flips the stored force_use
 * flag and passes the new value to MuteUtils.toggleNotificationService. It then redraws the tile,
 * sends a data-update broadcast (which the widget provider listens for) and logs an analytics
 * event. While bound, a receiver listens for the tile-update action so other code can ask the tile
 * to redraw. Every redraw reads force_use again rather than keeping its own copy.
 */
package com.calsatec.mute.service;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import com.calsatec.mute.R;
import com.calsatec.mute.util.AnalyticsTracker;
import com.calsatec.mute.util.MuteUtils;
import com.calsatec.mute.util.PrefsStore;

@TargetApi(Build.VERSION_CODES.N)
public class QuickSettingTileService extends TileService {
    /**
     * Registered on each onBind and unregistered and cleared on onUnbind; the two must stay
     * paired.
     */
    private TileUpdateReceiver tileReceiver;


    @Override
    public IBinder onBind(Intent intent) {
        if(tileReceiver == null){
            tileReceiver = new TileUpdateReceiver();
        }

        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.calsatec.mute.action.tile.update");
        registerReceiver(tileReceiver, intentFilter);

        return super.onBind(intent);
    }

    @Override
    public void onClick() {
        super.onClick();

        // The flag is flipped: a stored false becomes true, which turns forced mode on.
        final boolean bForceUse = !PrefsStore.getInstance(getApplicationContext()).getBoolean(R.string.force_use);
        PrefsStore.getInstance(getApplicationContext()).putBoolean(R.string.force_use, bForceUse);
        if(bForceUse){
            MuteUtils.toggleNotificationService(getApplicationContext(),true);
        }else {
            MuteUtils.toggleNotificationService(getApplicationContext(),false);
        }

        refreshTile();
        // Tells other components, such as the widget, that the stored state changed.
        getApplicationContext().sendBroadcast(new Intent("com.calsatec.mute.action.data.update"));

        // Logs "ON" or "OFF" for the new state, with -1 as the value.
        AnalyticsTracker.getInstance(getApplicationContext()).logEvent("TILE","ONOFF",bForceUse?"ON":"OFF",-1);

    }

    private void refreshTile(){

        Tile tile = this.getQsTile();
        // getQsTile can be null outside listening, and an unavailable tile is left as it is.
        if(tile != null && tile.getState() != Tile.STATE_UNAVAILABLE){
            final boolean bForceUse = PrefsStore.getInstance(getApplicationContext()).getBoolean(R.string.force_use);
            tile.setState(bForceUse ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
            tile.setLabel(getString(R.string.tile_title));
            tile.updateTile();
        }

    }

    @Override
    public void onStartListening() {
        refreshTile();
        super.onStartListening();
    }

    @Override
    public void onStopListening() {
        super.onStopListening();
    }

    @Override
    public void onTileAdded() {
        super.onTileAdded();
        refreshTile();
        AnalyticsTracker.getInstance(getApplicationContext()).logEvent("TILE","ADD","",-1);
    }

    @Override
    public void onTileRemoved() {
        super.onTileRemoved();

    }

    @Override
    public boolean onUnbind(Intent intent) {
        if(tileReceiver != null){
            unregisterReceiver(tileReceiver);
        }
        // Cleared so that the next onBind creates and registers a new receiver.
        tileReceiver = null;

        return super.onUnbind(intent);
    }

    /**
     * An inner, non-static class, so each broadcast redraws the tile of the service instance that
     * registered it.
     */
    public class TileUpdateReceiver  extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            refreshTile();
        }
    }
}
