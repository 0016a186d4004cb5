package com.mivorio.dev295341.app794002;

import android.support.constraint.ConstraintLayout;
import android.view.View;
import android.view.ViewGroup;

/**
 * Binding helpers the grid adapters share.
 */
public abstract class ItemBindingUtils {

    /**
     * Gives a view inside a ConstraintLayout the aspect ratio, e.g. "16:9".
     */
    public void applyAspectRatio(View view, String aspectRatio) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params instanceof ConstraintLayout.LayoutParams) {
            ((ConstraintLayout.LayoutParams) params).dimensionRatio = aspectRatio;
            view.setLayoutParams(params);
        }
    }
}
