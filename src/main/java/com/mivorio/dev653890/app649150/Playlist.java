/*
 * items holds the tracks in list order. currentIndex is an index into items, while order is a
 * permutation of those indexes that sets the play order only in SHUFFLE mode. advance and previous
 * convert the cursor to a play position through playPosition, step it and map it back through
 * itemAt. setItems always resets order to the identity, so shuffle must follow it.
 * PlaylistExpander fills items from resource arrays or RSS feeds and builds the list.
 * PlaylistLoader writes the list, its order and cursor included, as JSON and reads it back.
 */
package com.mivorio.dev653890.app649150;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a play order, a cursor and the shuffle and repeat modes. A screen and the
 * AudioService share one instance.
 */
public class Playlist
{
	public enum ShuffleMode
	{
		SEQUENTIAL, SHUFFLE
	}

	public enum RepeatMode
	{
		OFF, ONE_TRACK, ALL_TRACKS
	}

	/**
	 * AUTOMATIC: the asset folder is taken from the storage key; NONE: no folder.
	 */
	public enum PlaylistMode
	{
		AUTOMATIC, NONE
	}

	/**
	 * MANUAL: the user asked for the next track; COMPLETED: the track ended.
	 */
	public enum AdvanceReason
	{
		MANUAL, COMPLETED
	}

	/**
	 * One generator shared by every shuffle.
	 */
	private static final Random RANDOM = new Random();

	/** Class name of the screen that built the list. */
	public String id;
	/** Storage key, e.g. "Audio174557/playlist_649150_653890_174557". */
	public String title;
	/** Asset folder of the ASSET tracks, "" if none. */
	public String folder = "";
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
	/** Resume position in ms. */
	public int position;
	public String description;
	public String author;
	public String imageUrl;
	public String link;
	public String album;
	public String genre;
	/** Epoch ms when the content was built or expanded; saved as savedAt. */
	long timestamp;

	private final List<AudioItem> items = new ArrayList<>();
	/** Play order used while shuffling: a permutation of the item indexes. */
	private int[] order = new int[0];
	/**
	 * -1 means no current track. Otherwise this is an item index, not a position in order.
	 */
	private int currentIndex = -1;

	Playlist()
	{
	}

	/**
	 * Nothing to prepare; kept for the screens that call it before comparing playlists.
	 */
	public static void loadStatic()
	{
	}

	/**
	 * True if any of the track types names an expandable type (FEED).
	 */
	public static boolean isExpandable(Context c, int typesRes, int filesRes)
	{
		Resources resources = c.getResources();
		String[] types = resources.getStringArray(typesRes);
		String[] files = resources.getStringArray(filesRes);
		// Only indexes present in both arrays are checked, so types past the end of files are
		// ignored.
		int count = Math.min(types.length, files.length);
		for (int i = 0; i < count; i++)
		{
			if (AudioItem.TrackType.parse(types[i]) == AudioItem.TrackType.FEED)
				return true;
		}
		return false;
	}

	public int size()
	{
		return items.size();
	}

	public boolean isValidIndex(int i)
	{
		return i >= 0 && i < items.size();
	}

	/**
	 * The item at i, null when i is not a valid index.
	 */
	public AudioItem getItem(int i)
	{
		return isValidIndex(i) ? items.get(i) : null;
	}

	public int getCurrentIndex()
	{
		return currentIndex;
	}

	/**
	 * Moves the cursor to i if it is valid or -1; any other value is ignored.
	 */
	public void setCurrentIndex(int i)
	{
		// For example, with 3 items setCurrentIndex(5) leaves the cursor unchanged, and -1 clears
		// it.
		if (i == -1 || isValidIndex(i))
			currentIndex = i;
	}

	public AudioItem getCurrentItem()
	{
		return getItem(currentIndex);
	}

	public boolean isCurrentIndex(int i)
	{
		return i == currentIndex;
	}

	/**
	 * The url of item i (its cache key), null if i is not valid.
	 */
	public String getUri(int i)
	{
		AudioItem item = getItem(i);
		return item != null ? item.url : null;
	}

	public int indexOf(AudioItem item)
	{
		for (int i = 0; i < items.size(); i++)
		{
			if (items.get(i).isSameTrack(item))
				return i;
		}
		return -1;
	}

	public int indexOfUri(String url)
	{
		for (int i = 0; i < items.size(); i++)
		{
			// A null url never matches, not even an item whose url is null.
			if (url != null && url.equals(items.get(i).url))
				return i;
		}
		return -1;
	}

	/**
	 * True for the same logical list: same owner id and storage key.
	 */
	public boolean isSameAs(Playlist o)
	{
		// equal lets null ids or keys match each other.
		return o != null && equal(id, o.id) && equal(title, o.title);
	}

	/**
	 * True for this list, or the same logical list with the same tracks in the same order.
	 */
	public boolean isEqualTo(Playlist o)
	{
		if (this == o)
			return true;
		if (!isSameAs(o) || o.size() != size())
			return false;
		for (int i = 0; i < size(); i++)
		{
			// Only urls are compared, so tracks that differ in title or description still count as
			// equal.
			if (!equal(getUri(i), o.getUri(i)))
				return false;
		}
		return true;
	}

	/**
	 * True when both lists use the same play order, so shuffling one shuffles both.
	 */
	public boolean sharesOrderWith(Playlist o)
	{
		// Reference equality. It lasts only until either list calls shuffle or setItems, since
		// both assign a new array.
		return o != null && o.order == order;
	}

	/**
	 * Makes a new random play order that starts with the current item, which stays current.
	 */
	public void shuffle()
	{
		// Worked example: 4 items with currentIndex 2 gives the indexes [0,1,3], shuffled for
		// instance to [3,0,1], then 2 is put in front to give order [2,3,0,1]. With no cursor, all
		// indexes are shuffled. The order is built even in SEQUENTIAL mode, but it is read only
		// while SHUFFLE is on.
		List<Integer> indexes = new ArrayList<>();
		for (int i = 0; i < items.size(); i++)
		{
			if (i != currentIndex)
				indexes.add(i);
		}
		Collections.shuffle(indexes, RANDOM);
		if (currentIndex != -1)
			indexes.add(0, currentIndex);
		int[] newOrder = new int[indexes.size()];
		for (int i = 0; i < newOrder.length; i++)
			newOrder[i] = indexes.get(i);
		order = newOrder;
	}

	/**
	 * Moves to the next item in play order. A completed track repeats with ONE_TRACK (a MANUAL advance
	 * goes on); ALL_TRACKS wraps at the end; otherwise the cursor stays at the end and false is returned.
	 */
	public boolean advance(AdvanceReason r)
	{
		if (items.isEmpty())
			return false;
		// The cursor is left in place and true tells the caller to play the same track again.
		if (repeatMode == RepeatMode.ONE_TRACK && r == AdvanceReason.COMPLETED && currentIndex != -1)
			return true;
		// With no cursor playPosition gives -1, so next is 0, the first track in play order. With
		// 3 items at position 2, next is 3: OFF returns false with the cursor left on 2, and
		// ALL_TRACKS goes to 0.
		int next = playPosition() + 1;
		if (next >= items.size())
		{
			if (repeatMode != RepeatMode.ALL_TRACKS)
				return false;
			next = 0;
		}
		currentIndex = itemAt(next);
		return true;
	}

	/**
	 * Moves back in play order; wraps to the end only with ALL_TRACKS.
	 */
	public boolean previous()
	{
		if (items.isEmpty())
			return false;
		// With no cursor previous is -2. OFF then returns false, and ALL_TRACKS jumps to the last
		// play position.
		int previous = playPosition() - 1;
		if (previous < 0)
		{
			if (repeatMode != RepeatMode.ALL_TRACKS)
				return false;
			previous = items.size() - 1;
		}
		currentIndex = itemAt(previous);
		return true;
	}

	/**
	 * Position of the cursor in play order, -1 when there is none.
	 */
	private int playPosition()
	{
		// In SEQUENTIAL mode the play position equals the item index.
		if (currentIndex == -1 || shuffleMode != ShuffleMode.SHUFFLE)
			return currentIndex;
		for (int p = 0; p < order.length; p++)
		{
			if (order[p] == currentIndex)
				return p;
		}
		return -1;
	}

	/**
	 * The item index at a play-order position.
	 */
	private int itemAt(int p)
	{
		// p must lie in 0..size-1, which advance and previous keep by wrapping or returning first.
		return shuffleMode == ShuffleMode.SHUFFLE ? order[p] : p;
	}

	private void setItems(List<AudioItem> newItems)
	{
		items.clear();
		items.addAll(newItems);
		// Any shuffled order is lost here. currentIndex is not touched, so callers set it
		// afterwards.
		order = new int[items.size()];
		for (int i = 0; i < order.length; i++)
			order[i] = i;
	}

	private static boolean equal(Object a, Object b)
	{
		return a == null ? b == null : a.equals(b);
	}

	private static String at(String[] array, int i, String missing)
	{
		// Lets the parallel arrays be shorter than files. A missing title, for example, becomes
		// the given default instead of an exception.
		return i < array.length ? array[i] : missing;
	}

	/**
	 * The screens' builder and the playlist managers' expander: collects the tracks from the four parallel
	 * track arrays, fetching the episodes of FEED entries in expand, and builds the Playlist.
	 */
	public static class PlaylistExpander
	{
		private static final int PENDING = 0;
		private static final int RUNNING = 1;
		private static final int FINISHED = 2;
		/**
		 * Milliseconds, used both for connecting to a feed and for each read.
		 */
		private static final int TIMEOUT_MILLIS = 15000;

		/** Storage key; becomes Playlist.title. */
		public String key;
		public PlaylistMode mode = PlaylistMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		/** Owner id; becomes Playlist.id. */
		public String id;
		public int currentIndex = -1;
		public int position;
		public String description;
		public String author;
		public String imageUrl;
		public String link;
		public String album;
		public String genre;

		private final List<AudioItem> items = new ArrayList<>();
		/**
		 * volatile so that cancel on one thread and the phase set by expand on another are seen by
		 * both.
		 */
		private volatile boolean cancelled;
		private volatile int phase = PENDING;
		/**
		 * Counted by expand so build can tell when every feed failed.
		 */
		private int feeds;
		private int feedsFetched;

		/**
		 * An empty builder for a screen.
		 */
		public PlaylistExpander(Context c)
		{
		}

		/**
		 * An expander for a manager, for the list with this owner id and storage key.
		 */
		public PlaylistExpander(String id, String key)
		{
			this.id = id;
			this.key = key;
		}

		/**
		 * Adds one track per entry of the four parallel string arrays, as they are (no network).
		 */
		public PlaylistExpander addTracks(Context c, int filesRes, int titlesRes, int descriptionsRes, int typesRes)
		{
			Resources resources = c.getResources();
			String[] files = resources.getStringArray(filesRes);
			String[] titles = resources.getStringArray(titlesRes);
			String[] descriptions = resources.getStringArray(descriptionsRes);
			String[] types = resources.getStringArray(typesRes);
			for (int i = 0; i < files.length; i++)
				items.add(plainItem(files, titles, descriptions, types, i));
			return this;
		}

		/**
		 * Adds the tracks on a worker thread: each FEED entry is replaced by the audio episodes of its RSS
		 * feed, or skipped when it cannot be fetched; other entries are added as they are. Stops at the next
		 * entry or read once cancelled.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types)
		{
			phase = RUNNING;
			// Cancellation is checked once per entry. Tracks added before it stay in items.
			for (int i = 0; i < files.length && !isCancelled(); i++)
			{
				if (AudioItem.TrackType.parse(at(types, i, null)) == AudioItem.TrackType.FEED)
				{
					feeds++;
					// Blocks on the network on the calling thread.
					List<AudioItem> episodes = fetchFeed(files[i]);
					// A feed that fails or is cancelled is skipped, but it still counts in feeds.
					if (episodes != null)
					{
						feedsFetched++;
						items.addAll(episodes);
					}
				}
				else
					items.add(plainItem(files, titles, descriptions, types, i));
			}
			// Set even after a cancel, so build still sees FINISHED.
			phase = FINISHED;
			return this;
		}

		/**
		 * The playlist, or null when expand found feeds and could fetch none of them.
		 */
		public Playlist build()
		{
			// Example: two feeds that both fail plus three plain entries gives null despite the
			// plain tracks. A builder filled only by addTracks never gets here.
			if (phase == FINISHED && feeds > 0 && feedsFetched == 0)
				return null;
			Playlist playlist = new Playlist();
			// setItems copies the builder's tracks into the playlist's own list.
			playlist.setItems(items);
			playlist.id = id;
			playlist.title = key;
			int slash = key != null ? key.lastIndexOf('/') : -1;
			// The part before the last slash: a key "a/b/c" gives folder "a/b". A key without a
			// slash, or mode NONE, gives "".
			playlist.folder = mode == PlaylistMode.AUTOMATIC && slash != -1 ? key.substring(0, slash) : "";
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.position = position;
			playlist.description = description;
			playlist.author = author;
			playlist.imageUrl = imageUrl;
			playlist.link = link;
			playlist.album = album;
			playlist.genre = genre;
			// An out-of-range cursor falls back to the first track. For example currentIndex 7
			// with 3 items gives 0, and an empty list gives -1.
			playlist.currentIndex = playlist.isValidIndex(currentIndex) ? currentIndex : (items.isEmpty() ? -1 : 0);
			// Shuffled after the cursor is set, so the current track comes first in the new order.
			if (shuffleMode == ShuffleMode.SHUFFLE)
				playlist.shuffle();
			playlist.timestamp = System.currentTimeMillis();
			return playlist;
		}

		/**
		 * Asks a running expand to stop.
		 */
		public void cancel()
		{
			cancelled = true;
		}

		public boolean isCancelled()
		{
			return cancelled;
		}

		/**
		 * True while expand has not started.
		 */
		public boolean isPending()
		{
			return phase == PENDING;
		}

		public boolean isRunning()
		{
			return phase == RUNNING;
		}

		private static AudioItem plainItem(String[] files, String[] titles, String[] descriptions, String[] types, int i)
		{
			return new AudioItem(files[i], at(titles, i, ""), at(descriptions, i, ""), AudioItem.TrackType.parse(at(types, i, null)));
		}

		/**
		 * The items of an RSS feed that have an audio enclosure, as FILE tracks; null when the feed cannot be
		 * fetched or read, or expand is cancelled meanwhile.
		 */
		private List<AudioItem> fetchFeed(String feedUrl)
		{
			HttpURLConnection connection = null;
			try
			{
				// A malformed feed URL throws MalformedURLException, an IOException, so it lands
				// in the catch below.
				connection = (HttpURLConnection) new URL(feedUrl).openConnection();
				connection.setConnectTimeout(TIMEOUT_MILLIS);
				connection.setReadTimeout(TIMEOUT_MILLIS);
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
					return null;
				InputStream in = connection.getInputStream();
				try
				{
					return parseFeed(in);
				}
				finally
				{
					in.close();
				}
			}
			catch (IOException | XmlPullParserException e)
			{
				return null;
			}
			finally
			{
				if (connection != null)
					connection.disconnect();
			}
		}

		private List<AudioItem> parseFeed(InputStream in) throws IOException, XmlPullParserException
		{
			XmlPullParser parser = Xml.newPullParser();
			// A null encoding lets the parser take the encoding from the XML declaration.
			parser.setInput(in, null);
			List<AudioItem> episodes = new ArrayList<>();
			boolean inItem = false;
			String title = "";
			String text = "";
			String url = null;
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next())
			{
				// Checked on every parser event. The null is treated by expand like a feed that
				// could not be fetched.
				if (isCancelled())
					return null;
				String name = parser.getName();
				// Each new item clears the values, so nothing carries over from the previous item.
				if (event == XmlPullParser.START_TAG && "item".equals(name))
				{
					inItem = true;
					title = "";
					text = "";
					url = null;
				}
				else if (event == XmlPullParser.END_TAG && "item".equals(name))
				{
					inItem = false;
					// Items without an audio enclosure are dropped.
					if (url != null)
						episodes.add(new AudioItem(url, title, text, AudioItem.TrackType.FILE));
				}
				else if (inItem && event == XmlPullParser.START_TAG && "enclosure".equals(name))
				{
					String type = parser.getAttributeValue(null, "type");
					// The first audio enclosure of an item wins, and later ones are ignored.
					if (url == null && type != null && type.startsWith("audio/"))
						url = parser.getAttributeValue(null, "url");
				}
				else if (inItem && event == XmlPullParser.START_TAG && "title".equals(name))
					title = parser.nextText().trim();
				else if (inItem && event == XmlPullParser.START_TAG && "description".equals(name))
					text = parser.nextText().trim();
			}
			return episodes;
		}
	}

	/**
	 * Reads and writes a playlist file: UTF-8 JSON in the app's private files.
	 */
	public static class PlaylistLoader
	{
		public enum LoaderState
		{
			PENDING, RUNNING, FINISHED, FAILED, CANCELLED
		}

		private static final int FORMAT = 1;

		/** Set to CANCELLED by the managers to stop a load; the loader never overwrites CANCELLED. */
		public volatile LoaderState state = LoaderState.PENDING;
		/** savedAt of the loaded file (epoch ms), 0 if absent. */
		public long timestamp;

		private final Playlist playlist;
		/**
		 * Starts empty, so createPlaylist before a successful load gives an empty list with
		 * default modes.
		 */
		private JSONObject json = new JSONObject();

		/**
		 * A reader of a playlist file.
		 */
		public PlaylistLoader()
		{
			this(null);
		}

		/**
		 * A writer of p.
		 */
		public PlaylistLoader(Playlist p)
		{
			playlist = p;
		}

		/**
		 * Reads the file. A missing file throws FileNotFoundException, any other failure (malformed JSON
		 * included) an IOException. Returns quietly when cancelled.
		 */
		public void load(Context c, String fileName) throws IOException
		{
			// Already cancelled: nothing is read and json keeps its previous content.
			if (!setState(LoaderState.RUNNING))
				return;
			StringBuilder text = new StringBuilder();
			try
			{
				// A missing file makes openFileInput throw FileNotFoundException, which is caught
				// below as an IOException, marked FAILED and rethrown.
				Reader reader = new InputStreamReader(c.openFileInput(fileName), StandardCharsets.UTF_8);
				try
				{
					char[] buffer = new char[8192];
					for (int n; (n = reader.read(buffer)) != -1; )
					{
						// Checked after each chunk of up to 8192 chars. The finally block still
						// closes the reader on this early return.
						if (isCancelled())
							return;
						text.append(buffer, 0, n);
					}
				}
				finally
				{
					reader.close();
				}
				// Parsed only once the whole file has been read.
				json = new JSONObject(text.toString());
			}
			catch (IOException e)
			{
				setState(LoaderState.FAILED);
				throw e;
			}
			catch (JSONException e)
			{
				setState(LoaderState.FAILED);
				throw new IOException("Malformed playlist file " + fileName, e);
			}
			// 0 when the file has no savedAt.
			timestamp = json.optLong("savedAt", 0);
			setState(LoaderState.FINISHED);
		}

		/**
		 * The playlist read by load.
		 */
		public Playlist createPlaylist(Context c)
		{
			Playlist p = new Playlist();
			// optText gives null both for a missing key and for JSON null.
			p.id = optText(json, "id");
			p.title = optText(json, "title");
			p.folder = json.optString("folder", "");
			// Unknown or missing names fall back to the given default instead of throwing.
			p.shuffleMode = parse(ShuffleMode.class, optText(json, "shuffleMode"), ShuffleMode.SEQUENTIAL);
			p.repeatMode = parse(RepeatMode.class, optText(json, "repeatMode"), RepeatMode.OFF);
			p.position = json.optInt("position", 0);
			p.description = optText(json, "description");
			p.author = optText(json, "author");
			p.imageUrl = optText(json, "imageUrl");
			p.link = optText(json, "link");
			p.album = optText(json, "album");
			p.genre = optText(json, "genre");
			p.timestamp = timestamp;

			List<AudioItem> tracks = new ArrayList<>();
			JSONArray array = json.optJSONArray("tracks");
			for (int i = 0; array != null && i < array.length(); i++)
			{
				JSONObject track = array.optJSONObject(i);
				if (track == null)
					continue;
				// A track with a missing or unknown type becomes FILE.
				AudioItem item = new AudioItem(optText(track, "url"), track.optString("title", ""), track.optString("description", ""),
					parse(AudioItem.TrackType.class, optText(track, "type"), AudioItem.TrackType.FILE));
				item.artist = optText(track, "artist");
				item.album = optText(track, "album");
				item.year = optText(track, "year");
				tracks.add(item);
			}
			p.setItems(tracks);
			// An index out of range for the restored tracks is ignored, leaving the cursor at -1.
			p.setCurrentIndex(json.optInt("currentIndex", -1));

			JSONArray order = json.optJSONArray("order");
			// The saved order is used only if it has one entry per track and is a permutation. For
			// example [2,0,2] repeats 2, so p is returned with the identity order from setItems.
			if (order != null && order.length() == tracks.size())
			{
				int[] newOrder = new int[order.length()];
				boolean[] seen = new boolean[newOrder.length];
				for (int i = 0; i < newOrder.length; i++)
				{
					int index = order.optInt(i, -1);
					if (index < 0 || index >= newOrder.length || seen[index])
						return p;
					seen[index] = true;
					newOrder[i] = index;
				}
				p.order = newOrder;
			}
			return p;
		}

		/**
		 * Writes the playlist to fileName + ".tmp" and renames it onto fileName. savedAt keeps the time the
		 * playlist was built.
		 */
		public void save(Context c, String fileName) throws IOException
		{
			setState(LoaderState.RUNNING);
			try
			{
				JSONObject root = new JSONObject();
				root.put("format", FORMAT);
				// A playlist with no build time gets the time of this save.
				root.put("savedAt", playlist.timestamp != 0 ? playlist.timestamp : System.currentTimeMillis());
				putText(root, "id", playlist.id);
				putText(root, "title", playlist.title);
				// Derived from folder. createPlaylist restores folder directly and does not read
				// mode.
				root.put("mode", ("".equals(playlist.folder) ? PlaylistMode.NONE : PlaylistMode.AUTOMATIC).name());
				root.put("folder", playlist.folder);
				root.put("shuffleMode", playlist.shuffleMode.name());
				root.put("repeatMode", playlist.repeatMode.name());
				root.put("currentIndex", playlist.currentIndex);
				root.put("position", playlist.position);
				putText(root, "description", playlist.description);
				putText(root, "author", playlist.author);
				putText(root, "imageUrl", playlist.imageUrl);
				putText(root, "link", playlist.link);
				putText(root, "album", playlist.album);
				putText(root, "genre", playlist.genre);
				JSONArray order = new JSONArray();
				// Written in every mode, so a shuffled order survives a restart.
				for (int index : playlist.order)
					order.put(index);
				root.put("order", order);
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.items)
				{
					JSONObject track = new JSONObject();
					putText(track, "url", item.url);
					track.put("type", item.type.name());
					putText(track, "title", item.title);
					putText(track, "description", item.description);
					putText(track, "artist", item.artist);
					putText(track, "album", item.album);
					putText(track, "year", item.year);
					tracks.put(track);
				}
				root.put("tracks", tracks);

				// Writing to a side file first means a failure while writing leaves the previous
				// fileName intact.
				String tmpName = fileName + ".tmp";
				FileOutputStream out = c.openFileOutput(tmpName, Context.MODE_PRIVATE);
				Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
				try
				{
					writer.write(root.toString());
				}
				finally
				{
					// Closing flushes the UTF-8 text, which must happen before the rename.
					writer.close();
				}
				File tmpFile = c.getFileStreamPath(tmpName);
				// A failed rename is turned into an IOException, so the state becomes FAILED.
				if (!tmpFile.renameTo(c.getFileStreamPath(fileName)))
					throw new IOException("Cannot rename " + tmpFile + " to " + fileName);
			}
			catch (IOException e)
			{
				setState(LoaderState.FAILED);
				throw e;
			}
			catch (JSONException e)
			{
				setState(LoaderState.FAILED);
				throw new IOException("Cannot write playlist " + fileName, e);
			}
			setState(LoaderState.FINISHED);
		}

		public boolean isCancelled()
		{
			return state == LoaderState.CANCELLED;
		}

		public boolean hasFailed()
		{
			return state == LoaderState.FAILED;
		}

		public boolean isPending()
		{
			return state == LoaderState.PENDING;
		}

		public boolean isRunning()
		{
			return state == LoaderState.RUNNING;
		}

		/**
		 * Sets the state unless it is CANCELLED; false when it is.
		 */
		private boolean setState(LoaderState newState)
		{
			// CANCELLED is final. A later FINISHED or FAILED is never written over it, so the
			// managers keep seeing the cancel.
			if (state == LoaderState.CANCELLED)
				return false;
			state = newState;
			return true;
		}

		private static String optText(JSONObject object, String key)
		{
			return object.isNull(key) ? null : object.optString(key);
		}

		private static void putText(JSONObject object, String key, String value) throws JSONException
		{
			// A Java null passed to put would drop the key. JSON null keeps it, and optText reads
			// it back as null.
			object.put(key, value != null ? value : JSONObject.NULL);
		}

		private static <E extends Enum<E>> E parse(Class<E> type, String name, E missing)
		{
			try
			{
				// Enum.valueOf is case-sensitive and throws IllegalArgumentException for an
				// unknown name.
				return name != null ? Enum.valueOf(type, name) : missing;
			}
			catch (IllegalArgumentException e)
			{
				return missing;
			}
		}
	}
}
