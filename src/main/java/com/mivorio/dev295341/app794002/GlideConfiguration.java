package com.mivorio.dev295341.app794002;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

/**
 * <p>GlideConfiguration class.</p>
 *
 * Prefers the ARGB_8888 decode format.
 */
public class GlideConfiguration implements a {

    /** {@inheritDoc} */
    @Override
    public final void a(GlideBuilder builder) {
        // PREFER_ARGB_8888 is a preference; when it is honoured, each pixel takes four bytes.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
