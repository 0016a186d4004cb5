/*
 * Binds one dashboard tile. inflate builds the tile's view tree, attaches it to the parent only
 * when asked, and wraps the result. Callers then reach the root layout and its title text through
 * the two public fields.
 */
package com.mivorio.dev295341.app794002.databinding;

import android.databinding.ViewDataBinding;
import android.support.constraint.ConstraintLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivorio.dev295341.app794002.R;

/**
 * The binding of layout dashboard_item.
 */
public class DashboardItemBinding extends ViewDataBinding {
    public final ConstraintLayout itemRoot;
    public final TextView itemTitle;

    /**
     * Only inflate calls this. The cast in inflate assumes the layout's root is a
     * ConstraintLayout. itemTitle stays null if the layout has no item_title view.
     */
    private DashboardItemBinding(ConstraintLayout root) {
        super(root);
        itemRoot = root;
        itemTitle = (TextView) root.findViewById(R.id.item_title);
    }

    public static DashboardItemBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflated unattached, as an attached inflate returns the parent instead of the item.
        View root = inflater.inflate(R.layout.dashboard_item, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return new DashboardItemBinding((ConstraintLayout) root);
    }
}
