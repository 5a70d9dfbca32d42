/*
 * Exercises Playlist under Robolectric: building lists from resource arrays or from plain string
 * arrays through PlaylistExpander, saving and reloading them through PlaylistLoader in the app's
 * private files, the two kinds of load failure, and how advance and previous move under each
 * RepeatMode and under shuffling. The playlist helper builds fixed lists of remote URLs with no
 * titles, descriptions or types, so the movement tests depend only on the track count and the
 * repeat mode.
 */
package com.mivorio.dev653890.app649150;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
	/**
	 * Builds count URLs named 0.mp3 upward. Passing empty titles, descriptions and types arrays
	 * relies on expand accepting side arrays shorter than the file list.
	 */
	private static Playlist playlist(int count, Playlist.RepeatMode repeatMode)
	{
		String[] files = new String[count];
		for (int i = 0; i < count; i++)
			files[i] = "https://example.org/" + i + ".mp3";
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("owner", "Audio1/list");
		expander.repeatMode = repeatMode;
		// The key "Audio1/list" is what later gives the folder "Audio1", as the save test checks.
		return expander.expand(files, new String[0], new String[0], new String[0]).build();
	}

	@Test
	public void screenBuildsItsListFromTheTrackArraysUnlessItHasAFeed()
	{
		Context context = RuntimeEnvironment.getApplication();
		// Going by the test's name, isExpandable marks a screen whose list comes from a feed. The
		// 174558 screen is not expandable, so it is built straight from its track arrays below.
		assertTrue(Playlist.isExpandable(context, R.array.Audio174557_track_types, R.array.Audio174557_track_files));
		assertFalse(Playlist.isExpandable(context, R.array.Audio174558_track_types, R.array.Audio174558_track_files));
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(context);
		// The part of the key before the slash becomes list.folder, which is checked as
		// "Audio174558" below.
		builder.key = "Audio174558/playlist_649150_653890_174558";
		Playlist list = builder.addTracks(context, R.array.Audio174558_track_files, R.array.Audio174558_track_titles,
			R.array.Audio174558_track_descriptions, R.array.Audio174558_track_types).build();
		// Three tracks from resources: item 0 is an asset titled "Bell", item 1 is cacheable and
		// item 2 is a live stream. A new list starts at index 0.
		assertEquals(3, list.size());
		assertEquals(0, list.getCurrentIndex());
		assertEquals("Audio174558", list.folder);
		assertTrue(list.getItem(0).isAsset());
		assertTrue(list.getItem(1).isCacheable());
		assertTrue(list.getItem(2).type.isLiveStream());
		assertEquals("Bell", list.getItem(0).title);
	}

	@Test
	public void savedPlaylistLoadsBackWithTracksModesOrderAndTimestamp() throws IOException
	{
		Context context = RuntimeEnvironment.getApplication();
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("owner", "Audio1/list");
		expander.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		expander.currentIndex = 2;
		expander.position = 1234;
		// Four files but only three titles and one description, with type names in mixed case, so
		// the round trip also covers short side arrays.
		Playlist saved = expander.expand(new String[] { "a.mp3", "https://example.org/b.mp3", "http://radio", "d.mp3" },
			new String[] { "A", "B", "C" }, new String[] { "a" }, new String[] { "asset", "FILE", "Live", "ASSET" }).build();
		// The artist is set on the item directly rather than through the expander, so the save
		// must carry fields set after build.
		saved.getItem(1).artist = "Artist";
		// A fixed timestamp lets the reload be compared exactly, here and after the re-save.
		saved.timestamp = 1000L;
		new Playlist.PlaylistLoader(saved).save(context, "list.json");

		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(context, "list.json");
		// load only reads the file, and createPlaylist then builds the list. The saved timestamp
		// is read from the loader, not from the playlist.
		Playlist loaded = loader.createPlaylist(context);
		assertEquals(1000L, loader.timestamp);
		assertTrue(loaded.isEqualTo(saved));
		assertEquals("Audio1", loaded.folder);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
		assertEquals(1234, loaded.position);
		assertEquals(2, loaded.getCurrentIndex());
		for (int i = 0; i < saved.size(); i++)
		{
			AudioItem item = loaded.getItem(i);
			assertEquals(saved.getItem(i).type, item.type);
			assertEquals(saved.getItem(i).title, item.title);
			assertEquals(saved.getItem(i).description, item.description);
			assertEquals(saved.getItem(i).artist, item.artist);
		}
		// With SHUFFLE on, matching indices after every step show that the saved play order came
		// back, not just the mode.
		for (int step = 0; step < saved.size(); step++)
		{
			saved.advance(Playlist.AdvanceReason.MANUAL);
			loaded.advance(Playlist.AdvanceReason.MANUAL);
			assertEquals(saved.getCurrentIndex(), loaded.getCurrentIndex());
		}

		// A re-save keeps the time the playlist was built, so it still turns stale
		new Playlist.PlaylistLoader(loaded).save(context, "list.json");
		loader = new Playlist.PlaylistLoader();
		loader.load(context, "list.json");
		assertEquals(1000L, loader.timestamp);
		// A save must leave no list.json.tmp behind.
		assertFalse(context.getFileStreamPath("list.json.tmp").exists());
	}

	@Test
	public void missingFileAndMalformedFileFailDifferently() throws IOException
	{
		Context context = RuntimeEnvironment.getApplication();
		try
		{
			// A missing file must surface as FileNotFoundException.
			new Playlist.PlaylistLoader().load(context, "missing.json");
			fail();
		}
		catch (FileNotFoundException e)
		{
			// NOT_FOUND
		}
		// A truncated JSON document, so the file exists but cannot be parsed.
		FileOutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE);
		out.write("{ \"tracks\": [".getBytes("UTF-8"));
		out.close();
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		try
		{
			loader.load(context, "bad.json");
			fail();
		}
		catch (FileNotFoundException e)
		{
			// Malformed content must not be reported as FileNotFoundException, so callers can tell
			// a missing file from a broken one. On that path the loader must also report
			// hasFailed.
			fail();
		}
		catch (IOException e)
		{
			assertTrue(loader.hasFailed());
		}
	}

	@Test
	public void advanceAndPreviousFollowTheRepeatMode()
	{
		// With OFF, previous at the first track returns false. advance stops at the last track,
		// returning false and leaving the index at 2.
		Playlist off = playlist(3, Playlist.RepeatMode.OFF);
		assertFalse(off.previous());
		assertTrue(off.advance(Playlist.AdvanceReason.COMPLETED));
		assertTrue(off.advance(Playlist.AdvanceReason.COMPLETED));
		assertFalse(off.advance(Playlist.AdvanceReason.COMPLETED));
		assertEquals(2, off.getCurrentIndex());

		// With ONE_TRACK, a COMPLETED advance returns true but stays on index 0, repeating the
		// track. MANUAL advances still move on and stop at the end.
		Playlist one = playlist(3, Playlist.RepeatMode.ONE_TRACK);
		assertTrue(one.advance(Playlist.AdvanceReason.COMPLETED));
		assertEquals(0, one.getCurrentIndex());
		assertTrue(one.advance(Playlist.AdvanceReason.MANUAL));
		assertTrue(one.advance(Playlist.AdvanceReason.MANUAL));
		assertFalse(one.advance(Playlist.AdvanceReason.MANUAL));
		assertEquals(2, one.getCurrentIndex());

		// ALL_TRACKS wraps both ways: previous from 0 goes to 2, and a completed advance from 2
		// goes back to 0.
		Playlist all = playlist(3, Playlist.RepeatMode.ALL_TRACKS);
		assertTrue(all.previous());
		assertEquals(2, all.getCurrentIndex());
		assertTrue(all.advance(Playlist.AdvanceReason.COMPLETED));
		assertEquals(0, all.getCurrentIndex());
	}

	@Test
	public void shuffleKeepsTheCurrentItemAndPlaysEveryOtherOnce()
	{
		Playlist list = playlist(20, Playlist.RepeatMode.OFF);
		list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		list.setCurrentIndex(7);
		AudioItem current = list.getCurrentItem();
		// Shuffling must leave index 7 current and keep the same item object there.
		list.shuffle();
		assertEquals(7, list.getCurrentIndex());
		assertSame(current, list.getCurrentItem());

		Set<Integer> played = new HashSet<>();
		// With OFF, advance returns false once the shuffled order runs out. The other 19 indices
		// must all be reached and 7 never revisited.
		while (list.advance(Playlist.AdvanceReason.MANUAL))
			played.add(list.getCurrentIndex());
		assertEquals(19, played.size());
		assertFalse(played.contains(7));
	}
}
