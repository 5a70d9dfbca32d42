package com.mivorio.dev653890.app649150;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a
{
	@Override
	public final void a(GlideBuilder builder)
	{
		// ARGB_8888 keeps 8 bits per channel, costing four bytes per pixel.
		builder.g = DecodeFormat.PREFER_ARGB_8888;
	}
}
