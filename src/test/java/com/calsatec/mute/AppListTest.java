/*
 * Exercises the select and ignore app-list screens against a package manager holding two installed
 * apps, Zeta and Alpha. Each test opens a screen and waits in loadedList until the progress
 * spinner is gone. It then forces a layout so row views exist, reads the rows through small
 * helpers, and clicks their switches. Those clicks are checked against the selection and ignore
 * stores and the logged analytics events. Layout must come before any row lookup, or
 * findViewHolderForAdapterPosition returns null and the helpers throw.
 */
package com.calsatec.mute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.calsatec.mute.activity.AppListActivity;
import com.calsatec.mute.activity.IgnoreAppListActivity;
import com.calsatec.mute.apps.IgnoreAppDao;
import com.calsatec.mute.apps.SelectAppDao;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.function.BooleanSupplier;

public class AppListTest extends AppTestBase {

    @Before
    public void installApps() {
        install("com.example.zeta", "Zeta");
        install("com.example.alpha", "Alpha");
    }

    /**
     * Sets the label as nonLocalizedLabel, so the label lookup returns it without any string
     * resource.
     */
    private static void install(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app().getPackageManager()).installPackage(info);
    }

    /**
     * Polls the condition for up to ten seconds. Each round idles the main looper by 50 ms of its
     * clock and sleeps 10 ms of real time so background work can run. The closing assertTrue fails
     * the test if time ran out first, and an interrupt becomes an AssertionError.
     */
    private static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(done.getAsBoolean());
    }

    /** Waits for the list to load and lays out its rows. */
    private static FastScrollRecyclerView loadedList(Activity activity) {
        View progress = activity.findViewById(R.id.circular_progress);
        await(() -> progress.getVisibility() == View.GONE);
        FastScrollRecyclerView list = activity.findViewById(R.id.list);
        // Fixes the list at 480 by 2000 pixels so every row used below gets a bound view holder.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list;
    }

    /**
     * Throws NullPointerException if no holder is bound at that position.
     */
    private static View rowView(RecyclerView list, int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String name(RecyclerView list, int position) {
        return ((TextView) rowView(list, position).findViewById(R.id.name)).getText().toString();
    }

    private static SwitchCompat toggle(RecyclerView list, int position) {
        return rowView(list, position).findViewById(R.id.sw);
    }

    @Test
    public void appListShowsSortedAppsWithIconsAndTogglesSelection() {
        SelectAppDao.getInstance(app()).add("com.example.zeta", "Zeta");
        Activity activity = Robolectric.buildActivity(AppListActivity.class).setup().get();
        FastScrollRecyclerView list = loadedList(activity);
        FastScrollRecyclerView.SectionedAdapter sections = (FastScrollRecyclerView.SectionedAdapter) list.getAdapter();
        // Two apps give three items. Alpha leads under section "A", and the already selected Zeta
        // sits at position 2 under section "#" with its switch on.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Alpha", name(list, 0));
        assertEquals("Zeta", name(list, 2));
        assertEquals("A", sections.getSectionName(0));
        assertEquals("#", sections.getSectionName(2));
        assertTrue(toggle(list, 2).isChecked());
        ImageView icon = rowView(list, 0).findViewById(R.id.icon);
        // The icon arrives asynchronously, so the test waits for the drawable rather than reading
        // it at once.
        await(() -> icon.getDrawable() != null);

        // Each switch click writes straight to the store: turning Alpha on adds it and logs
        // APP_SELECT, and turning Zeta off removes it.
        toggle(list, 0).performClick();
        assertTrue(SelectAppDao.getInstance(app()).exists("com.example.alpha"));
        assertTrue(events().contains("APP_SELECT"));
        toggle(list, 2).performClick();
        assertFalse(SelectAppDao.getInstance(app()).exists("com.example.zeta"));

        // The toolbar's home item finishes the screen.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void ignoreListGroupsAndShadesTheAppItWasOpenedFor() {
        // The packageName extra names the app the screen was opened for. Its row is placed at
        // position 2 under "#", unchecked, with a #EEEEEE background, while other rows stay white.
        Intent intent = new Intent(app(), IgnoreAppListActivity.class).putExtra("packageName", "com.example.zeta");
        Activity activity = Robolectric.buildActivity(IgnoreAppListActivity.class, intent).setup().get();
        FastScrollRecyclerView list = loadedList(activity);
        FastScrollRecyclerView.SectionedAdapter sections = (FastScrollRecyclerView.SectionedAdapter) list.getAdapter();
        assertEquals("#", sections.getSectionName(2));
        assertFalse(toggle(list, 2).isChecked());
        assertEquals(Color.parseColor("#EEEEEE"), ((ColorDrawable) rowView(list, 2).getBackground()).getColor());
        assertEquals(Color.WHITE, ((ColorDrawable) rowView(list, 0).getBackground()).getColor());

        // Switching that row on stores Zeta as ignored and logs IGNORE_APP_SELECT.
        toggle(list, 2).performClick();
        assertTrue(IgnoreAppDao.getInstance(app()).exists("com.example.zeta"));
        assertTrue(events().contains("IGNORE_APP_SELECT"));
    }
}
