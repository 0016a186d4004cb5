/*
 * Callback for a tapped dashboard tile, given the view and its holder.
 */
package com.mivorio.dev295341.app794002;

import android.view.View;

public interface DashboardItemClickListener {
    void onItemClick(View view, BindingViewHolder holder);
}
