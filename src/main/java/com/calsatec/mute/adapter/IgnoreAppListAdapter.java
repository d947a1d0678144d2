/*
 * Adapter for the ignore-list screen. Like AppListAdapter, it shows one switch row per AppEntry,
 * but the switch state lives in IgnoreAppDao, and one optional package is shaded grey. A lambda
 * listener set once per holder reads the row's entry from the tag that bind sets. It adds or
 * removes that entry in IgnoreAppDao and logs an IGNORE_APP_SELECT event. Fast-scroll section
 * letters come from the first character of each label.
 */
package com.calsatec.mute.adapter;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.calsatec.mute.R;
import com.calsatec.mute.apps.IgnoreAppDao;
import com.calsatec.mute.model.AppEntry;
import com.calsatec.mute.util.AnalyticsTracker;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class IgnoreAppListAdapter extends RecyclerView.Adapter<IgnoreAppListAdapter.IgnoreAppViewHolder> implements FastScrollRecyclerView.SectionedAdapter {

    private Context context;
    private IgnoreAppDao ignoreStore;
    private List<AppEntry> items;
    /**
     * The package to shade; a null or empty value means no row is shaded.
     */
    private String highlightedPackage = "";

    public IgnoreAppListAdapter(Context context, List<AppEntry> items, String highlightedPackage) {
        this.context = context;
        this.items = items;
        this.highlightedPackage = highlightedPackage;
        this.ignoreStore = IgnoreAppDao.getInstance(context);
    }

    @Override
    public int getItemCount() {
        if (items == null) {
            return 0;
        }
        return items.size();
    }

    /* Popup text */
    @Override
    public String getSectionName(final int position) {
        // Same rule as AppListAdapter: the first character of the label, or an empty string when
        // the label is null or empty.
        final AppEntry item = items.get(position);
        if (item == null || TextUtils.isEmpty(item.label)) {
            return "";
        }
        return item.label.substring(0, 1);
    }

    @Override
    public void onBindViewHolder(final IgnoreAppViewHolder holder, final int position) {
        if (items == null) return;
        final AppEntry item = items.get(position);
        holder.bind(item);
    }

    public void setData(ArrayList<AppEntry> items) {
        this.items = items;
        this.notifyDataSetChanged();
    }

    @Override
    public IgnoreAppViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_appinfo_item, parent, false);
        return new IgnoreAppViewHolder(view);
    }

    public class IgnoreAppViewHolder extends RecyclerView.ViewHolder {

        public final View rowView;
        public final SwitchCompat switchView;
        public final TextView nameView;
        public final ImageView iconView;

        public IgnoreAppViewHolder(final View itemView) {
            super(itemView);
            // R.id.view is the row container whose background marks the highlighted package.
            this.rowView = itemView.findViewById(R.id.view);
            this.switchView = itemView.findViewById(R.id.sw);
            this.nameView = itemView.findViewById(R.id.name);
            this.iconView = itemView.findViewById(R.id.icon);

            switchView.setOnCheckedChangeListener((buttonView, isChecked) -> {
                // checkbox <-> data (1:1)
                final AppEntry entry = (AppEntry) buttonView.getTag();
                if (isChecked) {
                    // When checked, the title is stored along with the package name; unchecking
                    // removes the entry by package name only.
                    IgnoreAppListAdapter.this.ignoreStore.add(entry.packageName, entry.title);
                } else {
                    IgnoreAppListAdapter.this.ignoreStore.remove(entry.packageName);
                }

                // analytics
                AnalyticsTracker.getInstance(IgnoreAppListAdapter.this.context)
                    .logEvent("IGNORE_APP_SELECT", entry.packageName, isChecked ? "ON" : "OFF", -1);
            });
        }

        public void bind(AppEntry item) {
            nameView.setText(item.title);
            final Uri packageUri = Uri.parse(item.packageName);
            // The package name is passed to Picasso as a URI, and the singleton installed at
            // application start is left to turn it into an icon.
            Picasso.get().load(packageUri).into(iconView);

            // Set before setChecked, because setChecked may fire the listener, which reads the tag
            // to know which package to add or remove.
            switchView.setTag(item);
            if (ignoreStore.exists(item.packageName)) {
                switchView.setChecked(true);
            } else {
                switchView.setChecked(false);
            }
            // Both branches set a color because holders are reused. Without the white branch, a
            // row shown in a holder that once held the highlighted package would keep the grey
            // background.
            if (!TextUtils.isEmpty(highlightedPackage) &&
                highlightedPackage.equals(item.packageName)) {
                rowView.setBackgroundColor(Color.parseColor("#EEEEEE"));
            } else {
                rowView.setBackgroundColor(Color.WHITE);
            }
        }
    }
}
