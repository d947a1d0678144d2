/*
 * Feeds the fast-scroll app list, one switch row per AppEntry, with the checked state read from
 * SelectAppDao. bind stores the current entry in the switch tag, and AppCheckListener reads that
 * tag to update the store. Fast-scroll section letters come from each label.
 */
package com.calsatec.mute.adapter;

import android.content.Context;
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
import com.calsatec.mute.apps.SelectAppDao;
import com.calsatec.mute.model.AppEntry;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class AppListAdapter extends RecyclerView.Adapter<AppListAdapter.AppViewHolder> implements FastScrollRecyclerView.SectionedAdapter {

    /**
     * context and selectionStore are package-private so that AppCheckListener can use the same
     * store and context.
     */
    Context context;
    SelectAppDao selectionStore;
    private List<AppEntry> items;

    public AppListAdapter(Context context, List<AppEntry> items) {
        this.context = context;
        this.items = items;
        this.selectionStore = SelectAppDao.getInstance(context);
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
        // Returns the first character of the label: "#Maps" gives "#" and "Camera" gives "C". A
        // null or empty label, as left when the title lookup failed, gives an empty section.
        final AppEntry item = items.get(position);
        if (item == null || TextUtils.isEmpty(item.label)) {
            return "";
        }
        return item.label.substring(0, 1);
    }

    @Override
    public void onBindViewHolder(final AppViewHolder holder, final int position) {
        if (items == null) return;
        final AppEntry item = items.get(position);
        holder.bind(item);
    }

    public void setData(ArrayList<AppEntry> items) {
        this.items = items;
        this.notifyDataSetChanged();
    }

    @Override
    public AppViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_appinfo_item, parent, false);
        return new AppViewHolder(view);
    }

    public class AppViewHolder extends RecyclerView.ViewHolder {

        public final SwitchCompat switchView;
        public final TextView nameView;
        public final ImageView iconView;

        public AppViewHolder(final View itemView) {
            super(itemView);
            this.switchView = itemView.findViewById(R.id.sw);
            this.nameView = itemView.findViewById(R.id.name);
            this.iconView = itemView.findViewById(R.id.icon);
            // The listener is attached once per holder. It finds its data through the tag, so it
            // stays correct when the holder is reused.
            switchView.setOnCheckedChangeListener(new AppCheckListener(this, AppListAdapter.this));
        }

        public void bind(AppEntry item) {
            nameView.setText(item.title);
            // The package name becomes the image URI, and the Picasso singleton set up at
            // application start is left to resolve it into an icon.
            final Uri packageUri = Uri.parse(item.packageName);
            Picasso.get().load(packageUri).into(iconView);

            // The tag must be set before setChecked, because setChecked may fire the listener, and
            // the listener must act on this item rather than on the one this reused holder showed
            // before.
            switchView.setTag(item);
            if (selectionStore.exists(item.packageName)) {
                switchView.setChecked(true);
            } else {
                switchView.setChecked(false);
            }
        }
    }
}
