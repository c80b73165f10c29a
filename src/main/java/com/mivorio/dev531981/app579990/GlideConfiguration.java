/*
 * Glide module that makes Glide prefer 32-bit ARGB_8888 when decoding images.
 */
package com.mivorio.dev531981.app579990;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.module.GlideModule {

	@Override
	public final void applyOptions(GlideBuilder builder) {
		builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888; // 32-bit rendering
	}
}
