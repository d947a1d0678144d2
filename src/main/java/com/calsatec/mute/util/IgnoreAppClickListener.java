/*
 * Opens IgnoreAppListActivity for one package when the view it is attached to is tapped, passing
 * the package as the "packageName" extra.
 */
package com.calsatec.mute.util;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.calsatec.mute.activity.IgnoreAppListActivity;

final class IgnoreAppClickListener implements View.OnClickListener {

    final Context context;
    final String packageName;

    IgnoreAppClickListener(Context context, String packageName) {
        this.context = context;
        this.packageName = packageName;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(context, IgnoreAppListActivity.class);
        intent.putExtra("packageName", packageName);
        // The context may be a service rather than an activity, and starting an activity from a
        // non-activity context requires NEW_TASK.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(intent);
    }
}
