package com.calsatec.mute.widget;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import com.calsatec.mute.R;
import com.calsatec.mute.util.PrefsStore;

public class WidgetStyle1Provider extends AppWidgetProvider {
    private static WidgetUpdateReceiver receiver;

    /**
     * Builds a complete RemoteViews each time, which replaces whatever the widget showed before.
     */
    public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {

        PendingIntent contentIntent;
        //Setting Information;
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout);

        PrefsStore prefs = PrefsStore.getInstance(context);

        //메인
        if (prefs.getBoolean(R.string.force_use)) {
            remoteViews.setImageViewResource(R.id.image, R.drawable.ic_volume_off_black_24dp);
        } else {
            remoteViews.setImageViewResource(R.id.image, R.drawable.ic_volume_up_black_24dp);
        }


        if(prefs.getBoolean(R.string.use_widget_txt)){
            remoteViews.setViewVisibility(R.id.text, View.VISIBLE);
        }else{
            // INVISIBLE keeps the text's space, so the icon does not shift when the text is
            // hidden.
            remoteViews.setViewVisibility(R.id.text, View.INVISIBLE);
        }

        // Request code 0 and an identical Intent give every widget instance the same
        // PendingIntent.
        contentIntent = PendingIntent.getActivity(context, 0, new Intent("android.intent.action.VIEW",Uri.parse("calsatec://mute/toggle")), 0);
        remoteViews.setOnClickPendingIntent(R.id.layout,contentIntent);

        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    }

    @SuppressLint("NewApi")
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);

        // Redraws through updateWidget, so the icon and the text visibility follow the stored
        // settings and are not reset to what the layout defines.
        updateWidget(context, appWidgetManager, appWidgetId);
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        // The system makes a new provider object for each broadcast, so one receiver is kept for
        // the process and registered once.
        if(receiver == null){
            receiver = new WidgetUpdateReceiver();

            final IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.calsatec.mute.action.data.update");
            intentFilter.addAction("com.calsatec.mute.action.tile.update");
            // The update receiver is registered with the application context. This makes data or
            // tile updates redraw the widget while the process lives.
            context.getApplicationContext().registerReceiver(receiver, intentFilter);
        }

    }

    /**
     * Refreshes every placed instance of this widget; the given ids are not used.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        int widgetIds[] = appWidgetManager.getAppWidgetIds(new ComponentName(context,
                WidgetStyle1Provider.class));

        // One RemoteViews build per placed instance. With no instances placed, nothing is drawn.
        for(int i=0; i<widgetIds.length; i++){
            updateWidget(context, appWidgetManager, widgetIds[i]);
        }


    }

    public class WidgetUpdateReceiver extends  BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            AppWidgetManager m = AppWidgetManager.getInstance(context);
            // The ids passed here are ignored, because onUpdate looks up this provider's own ids
            // and redraws every instance.
            onUpdate(context,m,m.getAppWidgetIds(new ComponentName(context, WidgetUpdateReceiver.class)));
        }
    }

}
