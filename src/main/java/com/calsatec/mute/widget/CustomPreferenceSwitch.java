/*
 * A SwitchPreference that gives its toggle the app's own thumb and track drawables each time its
 * row is bound. findSwitch searches the row's views depth-first and returns the first Switch in
 * child order, or null when there is none or the search throws. onBindViewHolder applies the
 * drawables only when a Switch was found; otherwise the default look stays.
 */
package com.calsatec.mute.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;

import androidx.preference.PreferenceViewHolder;
import androidx.preference.SwitchPreference;

import com.calsatec.mute.R;

public class CustomPreferenceSwitch extends SwitchPreference {
    public CustomPreferenceSwitch(Context context) {
        super(context);
    }

    public CustomPreferenceSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomPreferenceSwitch(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomPreferenceSwitch(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    private Switch findSwitch(ViewGroup viewGroup){
        try{
            // Depth-first: a nested group is searched in full before its later siblings, so the
            // first Switch in layout order wins.
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View child = viewGroup.getChildAt(i);
                if(child instanceof Switch){
                    return (Switch) child;
                }

                if(child instanceof  ViewGroup){
                    final Switch childSwitch = findSwitch((ViewGroup)child);
                    if(childSwitch != null){
                        return  childSwitch;
                    }
                }
            }
        }catch (Exception ig){}

        return null;
    }

    @Override
    public void onBindViewHolder(final PreferenceViewHolder holder) {
        // The super call goes first so the row is fully bound before the toggle is restyled.
        super.onBindViewHolder(holder);

        Switch toggle = findSwitch((ViewGroup)holder.itemView);
        if (toggle != null) {
            toggle.setThumbResource(R.drawable.switch_thumb);
            toggle.setTrackResource(R.drawable.switch_track);
        }
    }

}
