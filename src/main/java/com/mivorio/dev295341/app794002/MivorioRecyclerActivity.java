/*
 * Sets up a grid RecyclerView after the base class has set the content view and toolbar. The
 * column count comes from the subclass's settings, the orientation and the screen width in dp. An
 * optional equal spacing is added around each item. The adapter from createAdapter() is attached
 * and kept so swapCursor() can reach it later.
 */
package com.mivorio.dev295341.app794002;

import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * A screen that shows a grid of items, its columns fitted to the screen width.
 */
public abstract class MivorioRecyclerActivity extends MivorioActivity implements ItemBindingHost {

    private RecyclerView.Adapter adapter;

    protected abstract RecyclerView.Adapter createAdapter();

    protected abstract int getDecorationType();

    protected abstract float getDecorationSize();

    protected abstract int getLayoutStyle();

    protected abstract int getLayoutColumns();

    protected abstract int getLayoutMinSpans();

    protected abstract boolean getLayoutMatchNaturalSpanSize();

    protected abstract int getLayoutMaxSpansPortrait();

    protected abstract int getLayoutMaxSpansLandscape();

    protected abstract float getLayoutMinSpanSize();

    protected abstract float getLayoutMaxSpanSize();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RecyclerView recycler = (RecyclerView) findViewById(R.id.recycler);
        Configuration config = getResources().getConfiguration();
        // The cap on columns depends on orientation, so a rotation can change the count.
        int maxSpans = config.orientation == Configuration.ORIENTATION_LANDSCAPE
                ? getLayoutMaxSpansLandscape() : getLayoutMaxSpansPortrait();
        int spans;
        if (getLayoutMatchNaturalSpanSize()) {
            // Float division, truncated: 360dp wide with a 150dp minimum gives 2 columns. A zero
            // minimum gives Infinity, which the int cast turns into Integer.MAX_VALUE, and the
            // clamp below then reduces it.
            spans = (int) (config.screenWidthDp / getLayoutMinSpanSize());
            if (getLayoutMaxSpanSize() > 0) {
                // Rounds up so columns are never wider than the maximum: 360dp with a 200dp
                // maximum needs ceil(1.8) = 2.
                spans = Math.max(spans, (int) Math.ceil(config.screenWidthDp / getLayoutMaxSpanSize()));
            }
        } else {
            spans = getLayoutColumns();
        }
        // Clamped to [1, maxSpans], with 1 winning when maxSpans is below 1: 600dp over 150dp
        // gives 4, and a cap of 3 makes it 3.
        spans = Math.max(1, Math.min(spans, maxSpans));
        recycler.setLayoutManager(new GridLayoutManager(this, spans));
        if (getDecorationType() == 1) {
            // Converts dp to pixels: 4dp at density 2.0 is 8px on every side, so neighbouring
            // items end up 16px apart.
            final int space = Math.round(getDecorationSize() * getResources().getDisplayMetrics().density);
            recycler.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    outRect.set(space, space, space, space);
                }
            });
        }
        adapter = createAdapter();
        recycler.setAdapter(adapter);
    }

    /**
     * The adapter must be an AspectRatioAdapter, and this may only be called after onCreate has
     * stored it.
     */
    protected void swapCursor(Cursor cursor) {
        ((AspectRatioAdapter) adapter).swapCursor(cursor);
    }
}
