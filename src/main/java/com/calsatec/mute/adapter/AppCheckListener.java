/*
 * Writes a switch change into SelectAppDao and logs it. The row's AppEntry comes from the switch
 * tag that AppViewHolder.bind sets. When checked, the entry's package is added with its title;
 * when unchecked, it is removed. An APP_SELECT event records ON or OFF.
 */
package com.calsatec.mute.adapter;

import android.widget.CompoundButton;

import com.calsatec.mute.model.AppEntry;
import com.calsatec.mute.util.AnalyticsTracker;

class AppCheckListener implements CompoundButton.OnCheckedChangeListener {

    final AppListAdapter.AppViewHolder holder;
    final AppListAdapter adapter;

    AppCheckListener(final AppListAdapter.AppViewHolder holder, final AppListAdapter adapter) {
        this.holder = holder;
        this.adapter = adapter;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // checkbox <-> data (1:1)
        final AppEntry entry = (AppEntry) buttonView.getTag();
        if (isChecked) {
            adapter.selectionStore.add(entry.packageName, entry.title);

        } else {
            adapter.selectionStore.remove(entry.packageName);
        }

        // analytics
        AnalyticsTracker.getInstance(adapter.context).logEvent("APP_SELECT", entry.packageName, isChecked ? "ON" : "OFF", -1);
    }
}
