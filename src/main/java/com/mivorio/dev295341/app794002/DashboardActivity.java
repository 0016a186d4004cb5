package com.mivorio.dev295341.app794002;

import android.content.Context;

/**
 * A dashboard: a grid of tiles, one per screen of its class list.
 */
public abstract class DashboardActivity extends MivorioRecyclerActivity {

    protected abstract boolean isRootDashboard();

    public abstract String[] getClassNamesArray(Context context);

    protected abstract boolean getShowAdsOnDashboard();

    protected abstract boolean isShareActionEnabled();

    protected abstract int getBackgroundImageDrawableId();

    protected abstract boolean getBackgroundImageEnabled();

    protected abstract boolean isHiddenActivity();
}
