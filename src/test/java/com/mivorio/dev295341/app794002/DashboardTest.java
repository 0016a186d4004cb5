/*
 * Checks the launcher dashboard. The manifest's launcher must be Dashboard_000, showing one tile
 * per entry of activity_000_titles, and each tapped tile must fire the right outgoing intent. tap
 * builds a fresh dashboard and clicks a tile by adapter position; the other tests use it for the
 * Email tile at 0 and the store tile at 34. Results are read from Robolectric's record of started
 * activities and the latest toast. The store test also changes the reported manufacturer and the
 * store sublink resource, to check each store URI and the failure toast.
 */
package com.mivorio.dev295341.app794002;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    /** Starts the launcher activity as Android would and taps the tile at that position. */
    static Dashboard_000 tap(int position) {
        Dashboard_000 dashboard = Robolectric.buildActivity(Dashboard_000.class).setup().get();
        RecyclerView recycler = dashboard.findViewById(R.id.recycler);
        // The scroll comes first and then an explicit measure and layout into a 320 by 480 box.
        // This is needed because findViewHolderForAdapterPosition only returns holders of laid-out
        // rows, and position 34 lies beyond the first screen.
        recycler.scrollToPosition(position);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 320, 480);
        // Idling after layout and after the click runs posted work, so a started activity or toast
        // is recorded before the caller reads it.
        shadowOf(Looper.getMainLooper()).idle();
        recycler.findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dashboard;
    }

    @Test
    public void launcherShowsOneTilePerTitleInOrder() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The launch intent comes from the package manager, so the manifest's launcher entry is
        // tested rather than assumed.
        assertEquals(Dashboard_000.class.getName(), launch.getComponent().getClassName());

        Dashboard_000 dashboard = Robolectric.buildActivity(Dashboard_000.class, launch).setup().get();
        assertEquals("Mivorio", dashboard.getSupportActionBar().getTitle().toString());
        // The dashboard is a top-level screen, so its action bar must not show the up arrow.
        assertFalse((dashboard.getSupportActionBar().getDisplayOptions() & android.support.v7.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);
        RecyclerView recycler = dashboard.findViewById(R.id.recycler);
        String[] titles = dashboard.getResources().getStringArray(R.array.activity_000_titles);
        assertEquals(44, titles.length);
        assertEquals(44, recycler.getAdapter().getItemCount());
        // Each title is checked by creating and binding a holder through the adapter directly.
        // This does not depend on which rows the RecyclerView has laid out.
        for (int i = 0; i < titles.length; i++) {
            BindingViewHolder holder = (BindingViewHolder) recycler.getAdapter().createViewHolder(recycler, 0);
            recycler.getAdapter().bindViewHolder(holder, i);
            assertEquals(titles[i], ((TextView) holder.itemView.findViewById(R.id.item_title)).getText().toString());
        }
        assertEquals("Email", titles[0]);
        assertEquals("Page 644525", titles[43]);
    }

    @Test
    public void emailTileSendsTheMailOrToastsWithoutMailApp() {
        // The first tap must start a SENDTO intent with a mailto address, a subject and a body
        // text.
        Intent sent = shadowOf(tap(0)).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sent.getAction());
        assertEquals("mailto:info@example.com", sent.getDataString());
        assertEquals("Hello", sent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Sent from the Mivorio app.", sent.getStringExtra(Intent.EXTRA_TEXT));

        // With activity checking on, a started intent that no installed activity handles is not
        // recorded as started. The tile then starts nothing and shows the toast asserted below.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertNull(shadowOf(tap(0)).getNextStartedActivity());
        assertEquals("No email clients configured.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void storeTileOpensTheStoreOfTheDevice() {
        Intent play = shadowOf(tap(34)).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("market://details?id=com.mivorio.dev295341.app794002", play.getDataString());

        // ShadowBuild settings stay in force for later taps in the same test, so each tap sees the
        // manufacturer set just before it.
        ShadowBuild.setManufacturer("Amazon");
        assertEquals("amzn://apps/com.mivorio.dev295341.app794002", shadowOf(tap(34)).getNextStartedActivity().getDataString());

        ShadowBuild.setManufacturer("samsung");
        assertEquals("samsungapps://ProductDetail/com.mivorio.dev295341.app794002",
                shadowOf(tap(34)).getNextStartedActivity().getDataString());

        // On Amazon a sublink that names no package opens nothing.
        ShadowBuild.setManufacturer("Amazon");
        // Two overrides make sure runIntent sees the altered sublink whichever context it uses. A
        // Resources subclass returns a sublink without a package for Market245744_sublink and
        // defers every other id. A ContextWrapper returns that Resources from getResources and
        // itself from getApplicationContext.
        final Dashboard_000 dashboard = Robolectric.buildActivity(Dashboard_000.class).setup().get();
        final Resources base = dashboard.getResources();
        final Resources noPackage = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String getString(int id) {
                return id == R.string.Market245744_sublink ? "developer?name=Mivorio" : super.getString(id);
            }
        };
        new Market245744().runIntent(new ContextWrapper(dashboard) {
            @Override
            public Context getApplicationContext() {
                return this;
            }

            @Override
            public Resources getResources() {
                return noPackage;
            }
        });
        assertNull(shadowOf(dashboard).getNextStartedActivity());
        assertEquals("Unable to open the store link.", ShadowToast.getTextOfLatestToast());
    }
}
