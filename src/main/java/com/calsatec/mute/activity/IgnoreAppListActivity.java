/*
 * Follows the same load-and-show flow as AppListActivity, but the switches edit IgnoreAppDao. The
 * screen can also be opened for one package, passed in the "packageName" extra. That package goes
 * to the adapter for row shading, and IgnoreLoadAppsTask puts it under the "#" section together
 * with the ignored packages. The task starts in onCreate, fills the adapter when done, and is
 * cancelled in onDestroy if it is still running.
 */
package com.calsatec.mute.activity;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.calsatec.mute.R;
import com.calsatec.mute.adapter.IgnoreAppListAdapter;
import com.calsatec.mute.apps.IgnoreAppDao;
import com.calsatec.mute.model.AppEntry;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class IgnoreAppListActivity extends BaseActivity {

    private IgnoreAppListAdapter adapter;
    private FastScrollRecyclerView recyclerView;
    private View progressView;

    private IgnoreLoadAppsTask loadTask;

    /**
     * An empty or null value both mean there is no target package. The checks below use
     * TextUtils.isEmpty, which treats the two alike.
     */
    String targetPackage = "";

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent receivedIntent = getIntent();
        // getStringExtra returns null when the extra is absent, so targetPackage may be null from
        // here on.
        targetPackage = receivedIntent.getStringExtra("packageName");

        this.setContentView(R.layout.activity_select_app);

        Toolbar toolbar = this.findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        this.progressView = this.findViewById(R.id.circular_progress);
        this.recyclerView = this.findViewById(R.id.list);

        recyclerView.setLayoutManager(new LinearLayoutManager(this.getApplicationContext()));
        // Starts with no items, so the adapter shows zero rows until the task calls setData.
        this.adapter = new IgnoreAppListAdapter(this.getApplicationContext(), null, targetPackage);
        recyclerView.setAdapter(adapter);
        if (loadTask == null) {
            loadTask = new IgnoreLoadAppsTask();
            loadTask.execute();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A cancelled task skips onPostExecute, so the spinner and adapter of a destroyed activity
        // are left alone.
        if (loadTask != null && !loadTask.isCancelled()) {
            loadTask.cancel(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    private class IgnoreLoadAppsTask extends AsyncTask<Void, Integer, ArrayList<AppEntry>> {

        @Override
        protected ArrayList<AppEntry> doInBackground(final Void... params) {
            IgnoreAppDao ignoreStore = IgnoreAppDao.getInstance(IgnoreAppListActivity.this.getApplicationContext());
            ArrayList<AppEntry> list = new ArrayList<>();

            final PackageManager pm = IgnoreAppListActivity.this.getApplicationContext().getPackageManager();

            // Each package the package manager returns becomes one entry; none is skipped.
            final List<PackageInfo> packages = pm.getInstalledPackages(PackageManager.GET_META_DATA);

            for (PackageInfo packageInfo : packages) {
                final ApplicationInfo appInfo = packageInfo.applicationInfo;
                AppEntry entry = new AppEntry();
                entry.packageName = appInfo.packageName;
                try {
                    // If this lookup throws, the entry is still added with title and label left
                    // null.
                    entry.title = pm.getApplicationLabel(appInfo).toString();

                    // ignored apps and the target app are grouped under "#"
                    if (ignoreStore.exists(entry.packageName) ||
                        (!TextUtils.isEmpty(targetPackage) && targetPackage.equals(entry.packageName))) {
                        // The target app gets the "#" label even when it is not ignored. For
                        // example, a target titled "Maps" that is not yet ignored still becomes
                        // "#Maps" and shares the "#" section with the ignored apps.
                        entry.label = "#" + entry.title;
                    } else {
                        entry.label = entry.title;
                    }
                } catch (Exception e) {
                    // keep the entry without a label
                }
                list.add(entry);
            }
            // Sorted with AppEntry's own ordering before the list goes back to the main thread.
            Collections.sort(list);
            return list;
        }

        @Override
        protected void onPostExecute(ArrayList<AppEntry> appEntries) {
            super.onPostExecute(appEntries);
            if (IgnoreAppListActivity.this.getApplicationContext() == null) return;
            IgnoreAppListActivity.this.progressView.setVisibility(View.GONE);
            // Replaces the adapter's null list and redraws all rows.
            adapter.setData(appEntries);
        }
    }
}
