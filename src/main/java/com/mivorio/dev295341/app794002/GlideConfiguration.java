/*
 * Glide module that makes decoded bitmaps prefer ARGB_8888, four bytes per pixel with alpha.
 */
package com.mivorio.dev295341.app794002;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

/**
 * <p>GlideConfiguration class.</p>
 *
 * Prefers the ARGB_8888 decode format.
 */
public class GlideConfiguration implements GlideModule {

    /** {@inheritDoc} */
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * Left empty, so Glide keeps its default loaders and decoders.
     */
    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
