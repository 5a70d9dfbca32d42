/*
 * Binds a three-track playlist to PlaylistAdapter inside a real RecyclerView and checks each row.
 * The title shows, or the URI when the title is empty, and an empty description is hidden. The
 * state icon shows only on the current row and follows the player state, and taps are reported by
 * index. The row layout is passed in, so the ids checked here must exist in it.
 */
package com.mivorio.dev653890.app649150;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest
{
	@Test
	public void rowsShowTitleDescriptionAndThePlayerStateAtTheCurrentTrackAndReportTaps()
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Playlist playlist = new Playlist.PlaylistExpander("id", "Audio174557/list")
				.expand(new String[] { "a.mp3", "https://example.org/b.mp3", "c.mp3" },
						new String[] { "A", "", "C" }, new String[] { "", "Bee", "Sea" },
						new String[] { "ASSET", "FILE", "ASSET" })
				.build();
		// With current index 1 and state Playing, the second row should show the play icon.
		playlist.setCurrentIndex(1);
		playlist.playerState = AudioService.PlayerState.Playing;
		final List<Integer> taps = new ArrayList<>();
		PlaylistAdapter adapter = new PlaylistAdapter(activity, new PlaylistAdapter.ItemClickListener()
		{
			@Override
			public void onItemClick(int index)
			{
				taps.add(index);
			}
		}, new PlaylistAdapter.OnTrackContextMenuListener()
		{
			@Override
			public void onCreateTrackContextMenu(ContextMenu menu, int index)
			{
			}
		}, null, R.layout.audio_list_row_audio174561);
		RecyclerView recycler = new RecyclerView(activity);
		recycler.setLayoutManager(new LinearLayoutManager(activity));
		recycler.setAdapter(adapter);
		activity.setContentView(recycler);
		// The data arrives only after the adapter is attached; the idle lets the layout pass
		// create the rows.
		adapter.setPlaylist(playlist);
		ShadowLooper.idleMainLooper();

		View first = recycler.getChildAt(0);
		View second = recycler.getChildAt(1);
		assertEquals("A", text(first, R.id.row_title));
		assertEquals(View.GONE, first.findViewById(R.id.row_description).getVisibility());
		// The first row is not the current track, so it shows no state icon.
		assertEquals(View.GONE, first.findViewById(R.id.row_state).getVisibility());
		// Its title is "", so the row falls back to the file URI.
		assertEquals("https://example.org/b.mp3", text(second, R.id.row_title));
		assertEquals("Bee", text(second, R.id.row_description));
		// Playing shows the play arrow, and Paused below shows the pause icon.
		assertEquals(R.drawable.ic_play_arrow_black_24dp, stateIcon(second));

		playlist.playerState = AudioService.PlayerState.Paused;
		// The state lives on the playlist, so the adapter must be told to rebind before the icon
		// changes.
		adapter.notifyDataSetChanged();
		ShadowLooper.idleMainLooper();
		assertEquals(R.drawable.ic_pause_black_24dp, stateIcon(recycler.getChildAt(1)));

		recycler.getChildAt(2).performClick();
		// The listener receives the index of the tapped row, here the third.
		assertEquals(2, (int) taps.get(0));
	}

	private static String text(View row, int id)
	{
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static int stateIcon(View row)
	{
		ImageView state = (ImageView) row.findViewById(R.id.row_state);
		assertEquals(View.VISIBLE, state.getVisibility());
		// getCreatedFromResId returns the resource the drawable was loaded from, so icons are
		// compared by id.
		return Shadows.shadowOf(state.getDrawable()).getCreatedFromResId();
	}
}
