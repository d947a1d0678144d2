/*
 * Shows each installed package as a switch row and builds the list off the main thread. onCreate
 * attaches an empty AppListAdapter and starts LoadAppsTask. The task marks the packages already in
 * SelectAppDao, sorts the list, then hides the spinner and hands the list to the adapter.
 * onDestroy cancels a task that is still running, so its result never reaches a finished screen.
 */
package com.calsatec.mute.activity;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.calsatec.mute.R;
import com.calsatec.mute.adapter.AppListAdapter;
import com.calsatec.mute.apps.SelectAppDao;
import com.calsatec.mute.model.AppEntry;
import com.calsatec.mute.util.LogUtil;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AppListActivity extends BaseActivity {

    private AppListAdapter adapter;
    private FastScrollRecyclerView recyclerView;
    private View progressView;

    private LoadAppsTask loadTask;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_select_app);

        Toolbar toolbar = this.findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        this.progressView = this.findViewById(R.id.circular_progress);
        this.recyclerView = this.findViewById(R.id.list);

        recyclerView.setLayoutManager(new LinearLayoutManager(this.getApplicationContext()));
        // The adapter starts with null items, which getItemCount turns into zero rows until
        // setData runs.
        this.adapter = new AppListAdapter(this.getApplicationContext(), null);
        recyclerView.setAdapter(adapter);
        if (loadTask == null) {
            loadTask = new LoadAppsTask();
            loadTask.execute();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // cancel(true) interrupts the worker. A cancelled AsyncTask calls onCancelled instead of
        // onPostExecute, so the views of a destroyed activity are not touched.
        if (loadTask != null && !loadTask.isCancelled()) {
            loadTask.cancel(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The toolbar up arrow closes this screen; every other item goes to the default handling.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the rows on a background thread. The Integer progress type is declared, but progress
     * is never published.
     */
    private class LoadAppsTask extends AsyncTask<Void, Integer, ArrayList<AppEntry>> {

        @Override
        protected ArrayList<AppEntry> doInBackground(final Void... params) {
            SelectAppDao selectionStore = SelectAppDao.getInstance(AppListActivity.this.getApplicationContext());
            ArrayList<AppEntry> list = new ArrayList<>();

            final PackageManager pm = AppListActivity.this.getApplicationContext().getPackageManager();

            // Each package the package manager returns becomes one entry; none is filtered out
            // here.
            final List<PackageInfo> packages = pm.getInstalledPackages(PackageManager.GET_META_DATA);

            for (PackageInfo packageInfo : packages) {
                final ApplicationInfo appInfo = packageInfo.applicationInfo;
                AppEntry entry = new AppEntry();
                entry.packageName = appInfo.packageName;
                // If the label lookup throws, the entry is still added with title and label left
                // null.
                try {
                    entry.title = pm.getApplicationLabel(appInfo).toString();

                    // selected apps are grouped under "#"
                    if (selectionStore.exists(entry.packageName)) {
                        // For example, a selected app titled "Maps" gets the label "#Maps", so
                        // getSectionName returns "#" for its row.
                        entry.label = "#" + entry.title;
                    } else {
                        entry.label = entry.title;
                    }
                } catch (Exception e) {
                    // keep the entry without a label
                }
                list.add(entry);
            }
            // Uses AppEntry's own ordering, so the adapter receives a finished list.
            Collections.sort(list);
            return list;
        }

        @Override
        protected void onPostExecute(ArrayList<AppEntry> appEntries) {
            super.onPostExecute(appEntries);
            if (AppListActivity.this.getApplicationContext() == null) return;
            AppListActivity.this.progressView.setVisibility(View.GONE);

            LogUtil.logDebug("onPostExecute setData >> " + appEntries.size());

            // Replaces the adapter's list and redraws all rows.
            adapter.setData(appEntries);
        }
    }
}
