package com.mivorio.dev295341.app794002;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * A RecyclerView that drops its adapter when it leaves the window.
 */
public class DetachingRecyclerView extends RecyclerView {

    /**
     * <p>Constructor for DetachingRecyclerView.</p>
     *
     * @param context a {@link android.content.Context} object.
     */
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    /**
     * <p>Constructor for DetachingRecyclerView.</p>
     *
     * @param context a {@link android.content.Context} object.
     * @param attrs a {@link android.util.AttributeSet} object.
     */
    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * <p>Constructor for DetachingRecyclerView.</p>
     *
     * @param context a {@link android.content.Context} object.
     * @param attrs a {@link android.util.AttributeSet} object.
     * @param defStyle a int.
     */
    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Swap in a null adapter to clear the item/view bindings.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true removes and recycles the current item views. The adapter stays null, so it
        // must be set again if the view is reattached.
        swapAdapter(null, true);
    }
}
