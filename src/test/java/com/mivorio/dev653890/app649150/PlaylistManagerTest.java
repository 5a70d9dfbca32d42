/*
 * Runs Audio174557_PlaylistManager's intents synchronously by calling onHandleIntent, then idles
 * the main looper so its local broadcasts land in heard. Each broadcast is recorded by its name
 * after the broadcast prefix. handle also returns the status the manager records, read back
 * through readStatus. The current playlist is static, so setUp resets it to null to keep tests
 * apart. The last test sends an EXPAND to each of the seven managers by reflection and checks that
 * the player holding that list ends up with the three expanded tracks.
 */
package com.mivorio.dev653890.app649150;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The seven managers share one state machine; this runs it through Audio174557_PlaylistManager.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
	private static final String FILE = "Audio174557_playlist.json";
	/**
	 * A broadcast action is this prefix plus a name such as PLAYLIST_LOADED; the receiver strips
	 * the prefix.
	 */
	private static final String BROADCAST = Audio174557_PlaylistManager.getActionPrefix() + "broadcast.";

	private final List<String> heard = new ArrayList<>();
	private Audio174557_PlaylistManager manager;

	@Before
	public void setUp()
	{
		manager = Robolectric.buildService(Audio174557_PlaylistManager.class).create().get();
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" })
		{
			filter.addAction(BROADCAST + name);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(manager).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				heard.add(intent.getAction().substring(BROADCAST.length()));
			}
		}, filter);
		// Without this reset, static state would leak in from the previous test.
		Audio174557_PlaylistManager.setCurrentPlaylist(null);
	}

	private PlaylistStatus handle(String action, Intent intent)
	{
		// Every intent names the same file, so EXPAND with save, SAVE and LOAD all share it.
		manager.onHandleIntent(intent.setAction(Audio174557_PlaylistManager.getActionPrefix() + "action." + action)
			.putExtra(Audio174557_PlaylistManager.EXTRA_FILENAME, FILE));
		ShadowLooper.idleMainLooper();
		return Audio174557_PlaylistManager.readStatus(manager);
	}

	/**
	 * An EXPAND's extras (the same in all seven managers). The 174558 tracks have no feed, so expanding
	 * needs no network.
	 */
	private static Intent expandTo174558Tracks()
	{
		return new Intent()
			.putExtra(Audio174557_PlaylistManager.EXTRA_FILES_RESOURCE_ID, R.array.Audio174558_track_files)
			.putExtra(Audio174557_PlaylistManager.EXTRA_TITLES_RESOURCE_ID, R.array.Audio174558_track_titles)
			.putExtra(Audio174557_PlaylistManager.EXTRA_DESCRIPTIONS_RESOURCE_ID, R.array.Audio174558_track_descriptions)
			.putExtra(Audio174557_PlaylistManager.EXTRA_TRACK_TYPES_RESOURCE_ID, R.array.Audio174558_track_types);
	}

	private void assertHeard(String... expected)
	{
		assertEquals(Arrays.asList(expected), heard);
		heard.clear();
	}

	@Test
	public void expandSavesAndLoadReadsTheFileBackFreshOrStale()
	{
		// An expander built from the manager, with its key and id set by hand, gives EXPAND an
		// empty current list to fill.
		Playlist.PlaylistExpander source = new Playlist.PlaylistExpander(manager);
		source.key = "Audio174557/playlist_649150_653890_174557";
		source.id = "com.mivorio.dev653890.app649150.Audio174557";
		Audio174557_PlaylistManager.setCurrentPlaylist(source.build());

		Intent expand = expandTo174558Tracks().putExtra(Audio174557_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
		// With EXTRA_SAVE_AFTER_EXPANDING the expand also saves. Both broadcasts are heard in
		// order, the status is SAVED, and the file exists in the app's files directory.
		assertEquals(PlaylistStatus.SAVED, handle("EXPAND", expand));
		assertHeard("PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
		assertTrue(manager.getFileStreamPath(FILE).isFile());

		// A file saved just now loads as FRESH, holding the three Audio174558 tracks.
		assertEquals(PlaylistStatus.FRESH, handle("LOAD", new Intent()));
		assertHeard("PLAYLIST_LOADED");
		assertEquals(3, Audio174557_PlaylistManager.getCurrentPlaylist().size());

		// Saved two days ago: older than the one-day default
		Audio174557_PlaylistManager.getCurrentPlaylist().timestamp = System.currentTimeMillis() - 2 * 86400000L;
		// The test relies on SAVE writing the back-dated timestamp into the file, so that the next
		// LOAD finds it STALE and broadcasts PLAYLIST_NOT_LOADED.
		assertEquals(PlaylistStatus.SAVED, handle("SAVE", new Intent()));
		// The SAVE broadcasts are not under test here.
		heard.clear();
		assertEquals(PlaylistStatus.STALE, handle("LOAD", new Intent()));
		assertHeard("PLAYLIST_NOT_LOADED");
	}

	@Test
	public void aMissingFileIsNotFoundAndNoCurrentListCannotBeExpanded()
	{
		// No file has been written in this test, so LOAD reports NOT_FOUND.
		assertEquals(PlaylistStatus.NOT_FOUND, handle("LOAD", new Intent()));
		assertHeard("PLAYLIST_NOT_LOADED");

		// setUp cleared the current list, so EXPAND has nothing to fill; it reports
		// ERROR_EXPANDING with an ERROR broadcast.
		assertEquals(PlaylistStatus.ERROR_EXPANDING, handle("EXPAND", new Intent()));
		assertHeard("ERROR");
	}

	@Test
	public void eachManagerHandsTheExpandedListToThePlayerOfItsSource() throws Exception
	{
		ServiceController<AudioService> player = Robolectric.buildService(AudioService.class).create();
		for (String screen : new String[] { "Audio174555", "Audio174557", "Audio174558", "Audio174559", "Audio174560", "Audio174561", "Audio174563" })
		{
			String prefix = "com.mivorio.dev653890.app649150." + screen;
			Class<? extends Service> type = Class.forName(prefix + "_PlaylistManager").asSubclass(Service.class);
			// Audio174559's manager keeps its list in a field named sharedPlaylist; the others use
			// currentPlaylist.
			String current = screen.equals("Audio174559") ? "sharedPlaylist" : "currentPlaylist";
			Service other = Robolectric.buildService(type).create().get();
			Playlist.PlaylistExpander source = new Playlist.PlaylistExpander(prefix, screen + "/playlist");
			Playlist playing = source.build();
			// The same instance becomes both the manager's current list and the player's list, so
			// the size check below shows the expand reached the player.
			ReflectionHelpers.setStaticField(type, current, playing);
			player.get().setPlaylist(playing);

			// The manager's type is known here only as Service, so onHandleIntent is called by
			// reflection. The action is the screen prefix plus ".PlaylistManager.action.EXPAND".
			ReflectionHelpers.callInstanceMethod(other, "onHandleIntent",
				ClassParameter.from(Intent.class, expandTo174558Tracks().setAction(prefix + ".PlaylistManager.action.EXPAND")));
			ShadowLooper.idleMainLooper();
			// Clearing the field keeps the static list from carrying into the next round or the
			// next test.
			ReflectionHelpers.setStaticField(type, current, null);

			// The screen name is the failure message, so a failure names the manager that did not
			// deliver.
			assertEquals(screen, 3, player.get().getPlaylist().size());
		}
		player.destroy();
	}
}
