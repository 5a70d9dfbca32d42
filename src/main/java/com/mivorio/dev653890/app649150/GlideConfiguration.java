/*
 * Glide module that sets the decode format to prefer ARGB_8888 bitmaps and registers no extra
 * components.
 */
package com.mivorio.dev653890.app649150;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements GlideModule
{
	@Override
	public final void applyOptions(android.content.Context context, GlideBuilder builder)
	{
		builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
	}

	@Override
	public final void registerComponents(android.content.Context context, com.bumptech.glide.Glide glide)
	{
	}
}
