package com.mivorio.dev295341.app794002;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that always reports itself as focused, so that its text
 * keeps scrolling.
 */
public class ScrollingTextView extends TextView {
    public ScrollingTextView(Context context) {
        super(context);
    }

    public ScrollingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /*
     * return true to "fake" this view has having focus.
     */
    @Override
    public boolean isFocused() {
        // A TextView runs its marquee only while focused or selected. Reporting focus here keeps
        // the text moving without taking real input focus from other views.
        return true;
    }

    /*
     * Only pass focus gains on to the superclass, so a focus loss
     * does not reset this view.
     */
    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        if (focused) {
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
        }
    }

    /*
     * Only pass window focus gains on to the superclass, so a window
     * focus loss does not reset this view.
     */
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        if (hasWindowFocus) {
            super.onWindowFocusChanged(hasWindowFocus);
        }
    }
}
