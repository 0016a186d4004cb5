/*
 * Configures a grid dashboard by returning fixed values from DashboardActivity hooks, and opens
 * the screen for a tapped item. A tap's position indexes two string arrays, activity_000_classes
 * and activity_000_titles, to get a class name and a title. When transitions are on, the method
 * builds shared-element pairs from the tapped item's binding, the system bars and the toolbar. It
 * then hands everything to ActivityLauncher and resets NavigationState. Item binding helpers are
 * held in a static field that is created lazily and shared by every instance.
 */
package com.mivorio.dev295341.app794002;

import android.content.Context;
import android.content.Intent;
import android.databinding.ViewDataBinding;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.mivorio.dev295341.app794002.databinding.DashboardItemBinding;

import java.util.ArrayList;

public class Dashboard_000 extends DashboardActivity implements ItemBindingHost, DashboardItemClickListener {

    /**
     * Because this is true, isParentReachable returns false before themeHelper is ever consulted.
     */
    private final static boolean rootDashboard = true;

    /**
     * Static, so one checker is shared by all instances. It is only used by isParentReachable on
     * the non-root path.
     */
    private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();
    /**
     * Create an intent for this activity.
     *
     * @param context Context to use when creating the intent.
     * @return Intent that can be passed to startActivity to start the dashboard.
     */
    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, Dashboard_000.class);
        // With CLEAR_TOP, an existing instance in the task is brought forward and the activities
        // above it are finished, instead of a second dashboard being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    /**
     * Static and lazily created by getItemBindingUtils, so the first call from any instance
     * creates it and every later call reuses it.
     */
    private static DashboardBindingUtils itemBindingUtils;

    private boolean clickInProgress = false;
    private boolean enabled = true;

    // Releases drawable callbacks and child views of the given view tree.
    private void unbindDrawables(View view) {
        if (view != null) {
            if (view.getBackground() != null) {
                view.getBackground().setCallback(null);
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                // Children are visited depth-first. removeAllViews runs only after the loop, so
                // getChildCount and the child indices stay stable while recursing.
                for (int i = 0; i < group.getChildCount(); i++) {
                    unbindDrawables(group.getChildAt(i));
                }
                group.removeAllViews();
            }
        }
    }

    @Override
    protected boolean isRootDashboard() {
        return rootDashboard;
    }

    @Override
    protected int getDecorationType() {
        return 1;
    }

    @Override
    protected int getLayoutStyle() {
        return 0;
    }

    @Override
    protected int getLayoutColumns() {
        return 4;
    }

    @Override
    protected float getDecorationSize() {
        return 4.0f;
    }

    @Override
    protected boolean getShowAdsOnDashboard() {
        return false;
    }

    @Override
    protected int getLayoutMaxSpansPortrait() {
        return 4;
    }

    @Override
    protected int getLayoutMaxSpansLandscape() {
        return 5;
    }

    @Override
    protected float getLayoutMinSpanSize() {
        return 180.0f;
    }

    @Override
    protected float getLayoutMaxSpanSize() {
        return 0.0f;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Dashboard";
    }

    @Override
    protected boolean isShareActionEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Reads the same array as getClassNamesArray and onItemClick, so parent and child class
        // lists are identical. This one uses the activity's own resources rather than a passed
        // context.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public String[] getClassNamesArray(Context context) {
        return context.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected int getBackgroundImageDrawableId() {
        return 0;
    }

    @Override
    protected boolean getBackgroundImageEnabled() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    @Override
    protected boolean isHiddenActivity() { return false; }
    @Override
    protected boolean isParentReachable() {
        // A root dashboard has no parent to return to, so the theme check is skipped.
        if (isRootDashboard()) {
            return false;
        }
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.material_dashboard_vertical_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the same string resource that getActivityTitleForAnalytics reports.
        setToolbarTitle(R.string.Dashboard_000_activity_title);
    }

    /**
     * <p>Getter for the field <code>itemBindingUtils</code>.</p>
     *
     * @return a {@link ItemBindingUtils} object.
     */
    @Override
    public ItemBindingUtils getItemBindingUtils() {
        if (itemBindingUtils == null) {
            itemBindingUtils = new DashboardBindingUtils();
        }
        return itemBindingUtils;
    }

    public DashboardItemBinding getBinding(ViewDataBinding binding) {
        // Class.cast throws ClassCastException when the binding is not a DashboardItemBinding, and
        // returns null for a null binding.
        return DashboardItemBinding.class.cast(binding);
    }

    public Class<DashboardItemBinding> getItemBindingClass() {
        return DashboardItemBinding.class;
    }

    /** {@inheritDoc} */
    @Override
    protected DashboardAdapter createAdapter() {
        // This activity fills both of the first two arguments, since it implements both
        // ItemBindingHost and DashboardItemClickListener.
        return new DashboardAdapter(this, this,"16:9");
    }

    /** {@inheritDoc} */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Dashboard_000_activity_title);
    }

    @Override
    protected int getLayoutMinSpans() {
        return 4;
    }

    @Override
    protected boolean getLayoutMatchNaturalSpanSize() {
        return true;
    }

    @Override
    public void onItemClick(View view, BindingViewHolder holder) {
        // Forwards the holder's adapter position unchecked. A negative position is dropped by the
        // range check in the overload below.
        onItemClick(view, holder.getAdapterPosition(), holder.getItemId(), holder.binding);
    }

    public void onItemClick(View view, int position, long id, ViewDataBinding binding) {
        // Both arrays are reloaded from resources on every tap.
        String[] titlesArray = getResources().getStringArray(R.array.activity_000_titles);
        String[] classNamesArray = getResources().getStringArray(R.array.activity_000_classes);

        // Taps with no position or past the end of the class list do nothing. Titles use the same index, so the titles
        // array must be at least as long as the classes array.
        if (position >= 0 && position < classNamesArray.length) {
            String className = classNamesArray[position];
            String title = null;
            Pair[] sharedElements;
            final boolean hasTitle;
            if (useTransitions) {
                // Resolves the theme the target class would use and reads its app_bar_layout
                // attribute. Either collapsing layout means the target has a collapsing toolbar,
                // so the tapped title is matched to "collapsing_toolbar"; any other layout matches
                // it to "toolbar".
                int appbarLayout = StyleUtils.resolveResourceId(StyleUtils.themeFor(this, className), R.attr.app_bar_layout);
                switch (appbarLayout) {
                    case R.layout.collapsing_app_bar_with_image:
                    case R.layout.collapsing_app_bar_no_image:
                        hasTitle = true;
                        break;
                    default:
                        hasTitle = false;
                }

                // Define the shared element transition.
                DashboardItemBinding itemBinding = (DashboardItemBinding) binding;

                ConstraintLayout root = itemBinding.itemRoot;
                if (root != null) {
                    // Appending the item id makes the name unique per item; for example, id 7
                    // gives "item_root_7".
                    ViewCompat.setTransitionName(root, "item_root_" + id);
                }

                // The status bar and navigation bar backgrounds are included in the transition.
                View statusBar = findViewById(android.R.id.statusBarBackground);
                View navigationBar = findViewById(android.R.id.navigationBarBackground);
                ArrayList<Pair> sharedElementArrayList = new ArrayList<>(8);

                TextView title1 = itemBinding.itemTitle;
                if (title1 != null) {
                    // Same id-based naming as the root, e.g. "item_title_7".
                    ViewCompat.setTransitionName(title1, "item_title_" + id);
                    sharedElementArrayList.add(Pair.create(title1, hasTitle ? "collapsing_toolbar" : "toolbar"));
                }

                sharedElementArrayList.add(Pair.create(statusBar, Window.STATUS_BAR_BACKGROUND_TRANSITION_NAME));
                sharedElementArrayList.add(Pair.create(navigationBar, Window.NAVIGATION_BAR_BACKGROUND_TRANSITION_NAME));
                sharedElementArrayList.add(Pair.create(toolbar, "toolbar"));
                Pair[] sharedElementsArray = new Pair[sharedElementArrayList.size()];
                // toArray fills the presized array in insertion order: title (when present),
                // status bar, navigation bar, toolbar.
                sharedElements = sharedElementArrayList.toArray(sharedElementsArray);

                className = classNamesArray[position];
                title = titlesArray[position];
            } else {
                className = classNamesArray[position];
                title = titlesArray[position];
                // An empty array makes the launch go ahead without shared elements.
                sharedElements = new Pair[0];
            }
            ActivityLauncher.launch(this, className, title, sharedElements);
            // The navigation state is reset only after launch returns, and only for taps that
            // passed the range check.
            NavigationState.active = false;
            NavigationState.index = 0;

        }
    }


}
