/*
 * Checks that DetachingRecyclerView keeps its adapter while attached and has none once its parent
 * removes it. The view sits in a real activity window, so the attach and detach callbacks actually
 * fire. The adapter is an empty stub, since only its presence matters.
 */
package com.mivorio.dev653890.app649150;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DetachingRecyclerViewTest
{
	@Test
	public void dropsItsAdapterWhenRemovedFromTheWindow()
	{
		// setup() takes the activity through to resumed, so views added to its content view are
		// attached to a window.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FrameLayout root = new FrameLayout(activity);
		activity.setContentView(root);
		DetachingRecyclerView view = new DetachingRecyclerView(activity);
		view.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>()
		{
			@Override
			public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
			{
				return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
			}

			@Override
			public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
			{
			}

			@Override
			public int getItemCount()
			{
				return 0;
			}
		});
		root.addView(view);
		assertNotNull(view.getAdapter());

		// Removing the view from its attached parent is what triggers the detach under test.
		root.removeView(view);
		assertNull(view.getAdapter());
	}
}
