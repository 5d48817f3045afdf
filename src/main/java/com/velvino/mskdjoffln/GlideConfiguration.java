package com.velvino.mskdjoffln;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {

    @Override
    public final void a(GlideBuilder builder) {
        // Images decode preferring ARGB_8888, which keeps alpha and full colour at four bytes per
        // pixel.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
