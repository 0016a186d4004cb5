package com.mivorio.dev295341.app794002;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A layout that records the canvas's maximum bitmap size the first time it is drawn.
 */
public class MaxTextureSizeLinearLayout extends LinearLayout {

    /**
     * <p>Constructor for MaxTextureSizeLinearLayout.</p>
     *
     * @param context a {@link android.content.Context} object.
     * @param attrs a {@link android.util.AttributeSet} object.
     */
    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Makes sure onDraw runs, so the limits can be read from the canvas.
        setWillNotDraw(false);
    }

    /**
     * <p>Constructor for MaxTextureSizeLinearLayout.</p>
     *
     * @param context a {@link android.content.Context} object.
     * @param attrs a {@link android.util.AttributeSet} object.
     * @param defStyle a int.
     */
    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
    }


    /**
     * <p>onDraw.</p>
     *
     * @param canvas a {@link android.graphics.Canvas} object.
     */
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Record the maximum bitmap size supported by the hardware accelerated canvas.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && canvas.isHardwareAccelerated()) {
            TextureLimits.maxBitmapWidth = canvas.getMaximumBitmapWidth();
            TextureLimits.maxBitmapHeight = canvas.getMaximumBitmapHeight();
        }
        // To avoid unnecessary calls to onDraw(), skip future calls.
        setWillNotDraw(true);
    }
}
