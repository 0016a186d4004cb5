/*
 * Runs one YouTube feed screen as a subclass of YouTubeActivityBase, supplying through overrides
 * its feed address, grid sizing values, adapter, layout, toolbar title and analytics labels. In
 * onCreate it finds the swipe-to-refresh container and, when one exists, makes a pull gesture call
 * loadFeed(true). The two loading-state hooks turn that container's spinner on and off. A parent
 * checker and an item-binding helper live in static fields, so every instance of this class shares
 * them.
 */
package com.mivorio.dev295341.app794002;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;

/** Main class for the Youtube feed. */
public class Youtube170320
    extends YouTubeActivityBase
{
    private static MivorioActivity.ParentChecker
        parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Stays null until the first getItemBindingUtils call on any instance creates it, and that one
     * helper then serves all later instances.
     */
    private static DefaultItemBindingUtils itemBindingUtils;

    //pull to refresh functionality:
    private SwipeRefreshLayout swipeRefresh;

    @Override
    protected final String getFeedUrl() {
        return getString (R.string.Youtube170320_youtube_feed_url);
    }

    @Override
    protected final void hideLoadingState() {
        // The field is null before onCreate assigns it, or when the layout has no swipe_container,
        // so the spinner is only touched when the view exists.
        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing (false);
        }
    }

    @Override
    protected final void showLoadingState() {
        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing (true);
        }
    }

    @Override
    protected int getDecorationType () {
        return 1;
    }

    @Override
    protected boolean getHandleCustomWindowColor () {
        return false;
    }

    @Override
    protected int getLayoutColumns () {
        return 2;
    }

    @Override
    protected boolean getLayoutMatchNaturalSpanSize () {
        return true;
    }

    @Override
    protected float getLayoutMaxSpanSize () {
        return 0;
    }

    @Override
    protected int getLayoutMaxSpansLandscape () {
        return 5;
    }

    @Override
    protected int getLayoutMaxSpansPortrait () {
        return 4;
    }

    @Override
    protected float getLayoutMinSpanSize () {
        return 180;
    }

    @Override
    protected int getLayoutMinSpans () {
        return 4;
    }

    @Override
    protected int getLayoutStyle () {
        return 1;
    }

    @Override
    protected RecyclerView.Adapter createAdapter () {
        return new AspectRatioAdapter (this, "16:9");
    }

    @Override
    protected float getDecorationSize () {
        return 4;
    }

    @Override
    protected boolean isToolbarEnabled () {
        return true;
    }

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);
        setToolbarTitle (R.string.Youtube170320_activity_title);

        swipeRefresh = (SwipeRefreshLayout) findViewById (R.id.swipe_container);
        // findViewById returns null when the content view lacks this id; the listener is then
        // never attached and pull-to-refresh stays off.
        if (swipeRefresh != null) {
            swipeRefresh.setOnRefreshListener (new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public final void onRefresh () {
                    // Each pull gesture reloads through the base class's loadFeed, passing true.
                    loadFeed (true);
                }
            });
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString (R.string.Youtube170320_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "YouTube";
    }

    @Override
    public ItemBindingUtils getItemBindingUtils () {
        // Only the first call builds the helper; every later call, from this or another instance,
        // returns that same object.
        if (itemBindingUtils == null) {
            itemBindingUtils = new DefaultItemBindingUtils();
        }
        return itemBindingUtils;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable (this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView (R.layout.youtube_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources()
            .getStringArray (R.array.activity_000_classes);
    }

    /**
     * These three lifecycle overrides only delegate to the superclass, so this class adds nothing
     * of its own to the saved Bundle.
     */
    @Override protected void onResume () {
        super.onResume ();
    }

    @Override
    public void onSaveInstanceState (Bundle outState) {
        super.onSaveInstanceState (outState);
    }

    @Override
    protected void onRestoreInstanceState (Bundle savedInstanceState) {
        super.onRestoreInstanceState (savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu (Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater()
            .inflate (R.menu.youtube_list_options_menu, menu);

        // The menu is inflated before this call, so the superclass gets the filled menu, and its
        // return value decides whether the menu is shown.
        return super.onCreateOptionsMenu (menu);
    }
}
