/*
 * Launches whichever activity the package manager resolves as the app's launcher entry, runs it to
 * resumed through Robolectric, and prints the settings screen as text. The toolbar title comes
 * first, then print walks the preference tree depth first, starting from the fragment held in
 * R.id.contents.
 */
package com.calsatec.mute;

import android.app.Activity;
import android.content.Intent;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.TwoStatePreference;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Starts the app as a launcher would (Robolectric is the host) and prints the settings screen:
 * the toolbar title, then each preference row with its summary and on/off state.
 */
public class StartApp extends AppTestBase {

    @Test
    public void start() throws ClassNotFoundException {
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        // The class comes from the resolved component, so the test follows the manifest rather
        // than a fixed activity class.
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start, postCreate, resume and visible, so the toolbar and fragment
        // exist before they are read.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        System.out.println("== " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.contents);
        print(fragment.getPreferenceScreen(), "");
    }

    /**
     * Each nesting level adds two spaces; a checked switch inside a category prints as "  Title
     * [on] - Summary", and a row with no summary drops the dash part.
     */
    private static void print(PreferenceGroup group, String indent) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference row = group.getPreference(i);
            String state = row instanceof TwoStatePreference
                    ? (((TwoStatePreference) row).isChecked() ? " [on]" : " [off]") : "";
            System.out.println(indent + row.getTitle() + state
                    + (row.getSummary() == null ? "" : " - " + row.getSummary()));
            if (row instanceof PreferenceGroup) {
                print((PreferenceGroup) row, indent + "  ");
            }
        }
    }
}
