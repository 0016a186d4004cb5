/*
 * Configures one YouTube feed list screen by filling in hooks of YouTubeActivityBase: the feed URL
 * and titles come from string resources, the layout and grid values are fixed, and the adapter is
 * an AspectRatioAdapter. onCreate runs super first, then finds the swipe container and wires its
 * pull gesture to loadFeed(true). showLoadingState and hideLoadingState use only that field, so
 * they do nothing before onCreate sets it or when the layout lacks the view.
 */
package com.mivorio.dev295341.app794002;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuInflater;

public class Youtube170262 extends com.mivorio.dev295341.app794002.YouTubeActivityBase {

    /**
     * Static, so one checker is built when the class loads and is shared by every instance.
     */
    private static MivorioActivity.ParentChecker themeChecker = new MivorioActivity.ParentChecker();

    /**
     * Null until the first getItemBindingUtils call; because it is static, later instances of this
     * class reuse that object.
     */
    private static DefaultItemBindingUtils itemBindingUtils;

    private SwipeRefreshLayout swipeRefreshLayout;

    @Override
    protected final String getFeedUrl() {
        return getString(R.string.Youtube170262_youtube_feed_url);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialise toolbar.
        setToolbarTitle(R.string.Youtube170262_activity_title);

        // findViewById returns null when no view has this id, so the check below leaves the screen
        // working without pull-to-refresh.
        swipeRefreshLayout = ((SwipeRefreshLayout) findViewById(R.id.swipe_container));
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Runs on each user pull; what the true flag selects is decided by loadFeed,
                    // not here.
                    loadFeed(true);
                }
            });
        }
    }
    
    /**
     * To be executed when the activity is shown to the user after it was launched.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Uses the same resource as the toolbar title set in onCreate, so analytics and the screen
        // show the same name.
        return getString(R.string.Youtube170262_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "YouTube";
    }

    @Override
    protected float getDecorationSize() {
        return (float) 4;
    }

    @Override
    protected int getDecorationType() {
        return 1;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public ItemBindingUtils getItemBindingUtils() {
        // The first call creates the object; every later call, on any instance, returns that same
        // one.
        if (null == itemBindingUtils) {
            itemBindingUtils = new DefaultItemBindingUtils();
        }
        return itemBindingUtils;
    }

    @Override
    protected int getLayoutColumns() {
        return 2;
    }

    @Override
    protected boolean getLayoutMatchNaturalSpanSize() {
        return true;
    }

    @Override
    protected float getLayoutMaxSpanSize() {
        return (float) 0;
    }

    @Override
    protected int getLayoutMaxSpansLandscape() {
        return 5;
    }

    @Override
    protected int getLayoutMaxSpansPortrait() {
        return 4;
    }

    @Override
    protected float getLayoutMinSpanSize() {
        return (float) 180;
    }

    @Override
    protected int getLayoutMinSpans() {
        return 4;
    }

    @Override
    protected int getLayoutStyle() {
        return 1;
    }

    /**
     * Gets the class names for the parent activity.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with this activity and the fixed key "material".
        return themeChecker.isReachable(this, "material");
    }

    /**
     * Return true is the toolbar is enabled for this activity.
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Items are inflated before super runs, so the superclass sees them; its result decides
        // whether the menu is shown.
        inflater.inflate(R.menu.youtube_list_options_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * For scenario where the activity has to be reconstructed from the bundle.
     */
    @Override
    protected void onRestoreInstanceState(final Bundle onSavedInstanceState) {
        super.onRestoreInstanceState(onSavedInstanceState);
    }

    /**
     * To be executed when the activity state is saved.
     */
    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.youtube_main);
    }

    @Override
    protected final void hideLoadingState() {
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    protected final void showLoadingState() {
        // Does nothing when onCreate found no swipe container, or has not run yet.
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(true);
        }
    }

    @Override
    protected RecyclerView.Adapter createAdapter() {
        // Each item gets the same fixed ratio "16:9", whatever the feed contains.
        AspectRatioAdapter adapter = new AspectRatioAdapter(this, "16:9");
        return adapter;
    }

}
