/*
 * A Glide module that changes one global option, asking Glide to decode images as 32-bit ARGB_8888
 * bitmaps, and registers no extra components.
 */
package com.mivorio.dev453956.app849486;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {

    /**
     * Applies the Glide builder options.
     */
    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        // Prefer ARGB_8888 decoding.
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * Keeps Glide's default components.
     */
    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
