/*
 * Feeds a RecyclerView from a Playlist that can be swapped later through setPlaylist, which
 * redraws every row. onCreateViewHolder wires each row once to the two listeners, and
 * onBindViewHolder fills the row's texts and the state icon on every bind. Row clicks and context
 * menus read the holder's adapter position at the moment they happen, so a recycled holder reports
 * the row it currently shows. The state icon and the activated look appear only on the row at the
 * playlist's current index.
 */
package com.mivorio.dev653890.app649150;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of a playlist screen: title, description, and at the current track an icon for the
 * player's state. A tap and a row's context menu go to the screen with the row's index.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder>
{
	public interface ItemClickListener
	{
		/**
		 * The tapped row's index; may be {@code RecyclerView.NO_POSITION}.
		 */
		void onItemClick(int index);
	}

	public interface OnTrackContextMenuListener
	{
		/**
		 * Builds a row's context menu; the pick goes to the activity's onContextItemSelected.
		 */
		void onCreateTrackContextMenu(ContextMenu menu, int index);
	}

	/**
	 * Looks up the three child views once per inflated row, so binding does not search the row
	 * layout again.
	 */
	public static class ViewHolder extends RecyclerView.ViewHolder
	{
		final ImageView state;
		final TextView title;
		final TextView description;

		ViewHolder(final View itemView)
		{
			super(itemView);
			state = (ImageView) itemView.findViewById(R.id.row_state);
			title = (TextView) itemView.findViewById(R.id.row_title);
			description = (TextView) itemView.findViewById(R.id.row_description);
		}
	}

	private final LayoutInflater inflater;
	private final ItemClickListener clickListener;
	private final OnTrackContextMenuListener menuListener;
	private final int rowLayout;
	/**
	 * Not final because setPlaylist replaces it; null means an empty list.
	 */
	private Playlist playlist;

	/**
	 * @param playlist may be null (no rows)
	 */
	public PlaylistAdapter(final Context context, final ItemClickListener clickListener,
			final OnTrackContextMenuListener menuListener, final Playlist playlist, @LayoutRes final int rowLayout)
	{
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	/**
	 * The item at a position; null without a playlist or for an invalid position.
	 */
	public AudioItem getItem(final int position)
	{
		return playlist != null ? playlist.getItem(position) : null;
	}

	public void setPlaylist(final Playlist playlist)
	{
		this.playlist = playlist;
		// The whole list is rebound because the new playlist may differ in size, order, current
		// index and player state.
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount()
	{
		// Null gives zero rows, so onBindViewHolder is never reached without a playlist.
		return playlist == null ? 0 : playlist.size();
	}

	@Override
	public ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType)
	{
		final ViewHolder holder = new ViewHolder(inflater.inflate(rowLayout, parent, false));
		// Attached once per holder and not per bind; the position is read at tap time, so it stays
		// right after rows move or the holder is recycled.
		holder.itemView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				clickListener.onItemClick(holder.getAdapterPosition());
			}
		});
		// A long press is what brings up the context menu built by the listener below.
		holder.itemView.setLongClickable(true);
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
		{
			@Override
			public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo)
			{
				menuListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(final ViewHolder holder, final int position)
	{
		// Safe from a null playlist only because getItemCount returned 0 in that case.
		AudioItem item = playlist.getItem(position);
		// An item without a title shows its url instead, so no row is blank.
		holder.title.setText(TextUtils.isEmpty(item.title) ? item.url : item.title);
		if (TextUtils.isEmpty(item.description))
		{
			// GONE rather than INVISIBLE, so a row without a description takes up no room for it.
			holder.description.setVisibility(View.GONE);
		}
		else
		{
			holder.description.setText(item.description);
			holder.description.setVisibility(View.VISIBLE);
		}

		// Only the current row can show an icon; for any other player state it stays hidden, as
		// the final branch does.
		boolean current = position == playlist.getCurrentIndex();
		if (current && playlist.playerState == AudioService.PlayerState.Playing)
		{
			holder.state.setImageResource(R.drawable.ic_play_arrow_black_24dp);
			holder.state.setVisibility(View.VISIBLE);
		}
		else if (current && playlist.playerState == AudioService.PlayerState.Paused)
		{
			holder.state.setImageResource(R.drawable.ic_pause_black_24dp);
			holder.state.setVisibility(View.VISIBLE);
		}
		else
		{
			holder.state.setVisibility(View.GONE);
		}
		// Set on every bind so a recycled holder loses the highlight of the row it showed before.
		holder.itemView.setActivated(current);
	}
}
