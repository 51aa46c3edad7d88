package net.mivorio.dev260045.app408352;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

/**
 * Sets the default Glide configuration options.
 */
public class GlideConfiguration implements GlideModule {
    @Override
    public final void a(GlideBuilder builder) {
        // PREFER_ARGB_8888 favours full 32-bit colour over smaller bitmap formats.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
