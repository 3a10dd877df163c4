package com.mivorio.dev453956.app849486;

import com.bumptech.glide.f_2;

/**
 * PREFER_ARGB_8888 asks for four bytes per pixel with full alpha.
 */
public class GlideConfiguration implements com.bumptech.glide.d.a {

    /**
     * Applies the Glide builder options.
     */
    @Override
    public final void a(f_2 builder) {
        // Prefer ARGB_8888 decoding.
        builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
    }
}
