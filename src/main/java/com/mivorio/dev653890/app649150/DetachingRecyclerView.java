package com.mivorio.dev653890.app649150;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * RecyclerView that gives up its adapter when removed from the window, so the adapter is no longer
 * referenced from a view that is gone.
 */
public class DetachingRecyclerView extends RecyclerView
{
	public DetachingRecyclerView(final Context context)
	{
		super(context);
	}

	public DetachingRecyclerView(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
	}

	public DetachingRecyclerView(final Context context, final AttributeSet attrs, final int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();

		// Detach the adapter when the view leaves the window
		// The true flag also removes and recycles the item views currently shown.
		swapAdapter(null, true);
	}
}
