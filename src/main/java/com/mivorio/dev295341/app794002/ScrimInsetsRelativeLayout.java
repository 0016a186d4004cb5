/*
 * A RelativeLayout that paints a scrim drawable over the system window inset bands, on top of its
 * children. fitSystemWindows records a copy of the insets and enables drawing when a scrim exists,
 * and draw then fills the top, bottom, left and right bands. The drawable is connected to the view
 * only between attach and detach.
 */
package com.mivorio.dev295341.app794002;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ScrimInsetsRelativeLayout extends RelativeLayout {
    private Drawable scrim;
    private Rect insets;
    private Rect scrimBounds = new Rect();
    private InsetsCallback insetsCallback;

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);
        initAttributes(context, attrs, defaultStyle);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        // The scrim comes from index 0 of the ScrimInsetsFrameLayout styleable and stays null if
        // the layout gives none.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (a != null) {
            scrim = a.getDrawable(0);
            a.recycle();

            // Drawing is disabled until insets arrive; fitSystemWindows re-enables it when there
            // is a scrim.
            setWillNotDraw(true);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // Children are drawn before the scrim, so the bands overlay them.
        super.draw(canvas);

        int width = getWidth();
        int height = getHeight();
        if (insets != null && scrim != null) {
            int sc = canvas.save();
            // Translating by the scroll offset keeps the bands fixed to the view's visible edges
            // instead of the scrolled content.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            scrimBounds.set(0, 0, width, insets.top);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            // Bottom
            scrimBounds.set(0, height - insets.bottom, width, height);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            // Left
            scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            // Right
            scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            canvas.restoreToCount(sc);
        }
    }

   @Override
    protected boolean fitSystemWindows(Rect insets) {
        // A private copy is kept so later changes to the passed Rect do not change the stored
        // bands; returning true consumes the insets for this layout.
        this.insets = new Rect(insets);
        setWillNotDraw(scrim == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);

        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The view becomes the drawable's callback so the drawable can ask for redraws; the
        // callback is cleared on detach to release the view.
        if (scrim != null) {
            scrim.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrim != null) {
            scrim.setCallback(null);
        }
    }

    public void setOnInsetsCallback(InsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

    public interface InsetsCallback {
    }
}
