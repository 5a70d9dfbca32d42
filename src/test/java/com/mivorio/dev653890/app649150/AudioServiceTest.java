/*
 * Drives AudioService under Robolectric by calling onStartCommand directly and idling the main
 * looper. Every local broadcast it sends is recorded as one string: "error" if it carries an error
 * message, else its now-playing text, else its state. Each test gives the service a playlist, or a
 * load intent, sends actions, and compares the recorded sequence through assertHeard. The shadow
 * MediaPlayer setup gives every track a length of 1000 ms, so advancing the looper clock by that
 * much finishes a track.
 */
package com.mivorio.dev653890.app649150;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
	/**
	 * The class name the notification's content intent must target; it is also the playlist id
	 * given to the expander and to the load intent.
	 */
	private static final String SCREEN = "com.mivorio.dev653890.app649150.Audio174557";

	/**
	 * Filled by the receiver on the main looper, so it only grows during send or an explicit idle;
	 * assertHeard reads and clears it.
	 */
	private final List<String> heard = new ArrayList<>();
	private AudioService service;

	@Before
	public void setUp()
	{
		// Every data source is a one-second track that prepares at once
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// Only create() runs here; start commands are delivered by hand in send, so no start
		// intent reaches the service at build time.
		service = Robolectric.buildService(AudioService.class).create().get();
		IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
		filter.addAction(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		filter.addAction(AudioService.BROADCAST_ERROR);
		// The filter needs the DEFAULT category because an intent is delivered only if the filter
		// lists every category the intent carries.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				String text = intent.getStringExtra(AudioService.EXTRA_NOW_PLAYING_TEXT);
				String error = intent.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE);
				// Precedence is error, then text, then state. An error broadcast yields "error"
				// whatever else it holds. A stop is heard as "Stopped" followed by "", which is
				// the empty now-playing text.
				heard.add(error != null ? "error" : text != null ? text : intent.getStringExtra(AudioService.EXTRA_STATE));
			}
		}, filter);
	}

	/** Two asset tracks, "One" and "Two", of the 174557 screen's folder. */
	private static Playlist assetPlaylist()
	{
		// expand takes parallel arrays of files, titles, descriptions (an empty array here) and
		// track types, and build returns the finished list.
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(SCREEN, "Audio174557/playlist");
		String[] files = { "chime.mp3", "chime.mp3" };
		return builder.expand(files, new String[] { "One", "Two" }, new String[0], new String[] { "ASSET", "ASSET" }).build();
	}

	private void send(String action, int trackIndex)
	{
		// The tests pass -1 as the index when no particular track is meant. The start id is 1 on
		// every call. The idle that follows runs the posted work, so the broadcasts are in heard
		// when send returns.
		service.onStartCommand(new Intent(action).putExtra(AudioService.EXTRA_TRACK_INDEX, trackIndex), 0, 1);
		ShadowLooper.idleMainLooper();
	}

	private void assertHeard(String... expected)
	{
		// Because the list is cleared after each check, each call sees only what arrived since the
		// previous one; a call with no arguments asserts that nothing was broadcast.
		assertEquals(java.util.Arrays.asList(expected), heard);
		heard.clear();
	}

	@Test
	public void playsMovesPausesAndStopsAsTheModesSay()
	{
		Playlist playlist = assetPlaylist();
		service.setPlaylist(playlist);
		send(AudioService.ACTION_PLAY, 0);
		// A fresh track is heard as the state Preparing, then its title, then Playing once the
		// zero-delay preparation completes.
		assertHeard("Preparing", "One", "Playing");
		assertEquals("One", service.getNowPlayingText());
		assertEquals(AudioService.PlayerState.Playing, playlist.playerState);
		// The 1000 ms comes from the media info provider set in setUp.
		assertEquals(1000, service.getDuration());

		// The notification opens the list's own screen
		Notification notification = shadowOf(service).getLastForegroundNotification();
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(SCREEN, tap.getComponent().getClassName());
		assertTrue(tap.getBooleanExtra(AudioService.EXTRA_FROM_NOTIFICATION, false));

		send(AudioService.ACTION_NEXT, -1);
		assertHeard("Preparing", "Two", "Playing");
		// At the last track under the default repeat mode, NEXT does nothing and broadcasts
		// nothing.
		send(AudioService.ACTION_NEXT, -1);
		assertHeard();
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		// Under ALL_TRACKS, NEXT wraps from index 1 to 0, and PREVIOUS then wraps from 0 back to
		// 1.
		send(AudioService.ACTION_NEXT, -1);
		assertHeard("Preparing", "One", "Playing");
		send(AudioService.ACTION_PREVIOUS, -1);
		assertHeard("Preparing", "Two", "Playing");

		send(AudioService.ACTION_PAUSE, -1);
		assertHeard("Paused");
		// PLAY with -1 resumes the paused track without preparing it again: only "Playing" is
		// heard, and the index stays 1.
		send(AudioService.ACTION_PLAY, -1);
		assertHeard("Playing");
		assertEquals(1, playlist.getCurrentIndex());

		send(AudioService.ACTION_STOP, -1);
		// STOP broadcasts the Stopped state and then an empty now-playing text, clears the current
		// item, and stops the service itself.
		assertHeard("Stopped", "");
		assertNull(service.getCurrentItem());
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void aPauseWhileTheTrackPreparesHoldsItUntilPlay()
	{
		// A 100 ms preparation delay keeps track One in preparation when PAUSE arrives.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 100));
		service.setPlaylist(assetPlaylist());
		send(AudioService.ACTION_PLAY, 0);
		send(AudioService.ACTION_PAUSE, -1);
		// The pause is broadcast even though preparation has not finished.
		assertHeard("Preparing", "One", "Paused");

		// When preparation completes 100 ms later, nothing is broadcast: the track stays paused
		// instead of starting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertHeard();
		send(AudioService.ACTION_PLAY, -1);
		assertHeard("Playing");
	}

	@Test
	public void aFinishedTrackAdvancesRepeatsOrStops()
	{
		Playlist playlist = assetPlaylist();
		service.setPlaylist(playlist);
		send(AudioService.ACTION_PLAY, 0);
		// Drops the start-up broadcasts so that the checks below see only what follows the end of
		// a track.
		heard.clear();

		// Advancing 1000 ms reaches the end of the one-second track One, and the default mode
		// moves on to Two.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertHeard("Preparing", "Two", "Playing");

		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		// ONE_TRACK replays Two from preparation instead of advancing.
		assertHeard("Preparing", "Two", "Playing");

		service.setRepeatMode(Playlist.RepeatMode.OFF);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		// With repeat OFF, the end of the last track stops playback, and the index stays on that
		// track, 1.
		assertHeard("Stopped", "");
		assertEquals(1, playlist.getCurrentIndex());
	}

	/**
	 * Builds a PLAY for track 1 while the service holds no list. The playlist id, the manager's
	 * action prefix and a PendingIntent wrapping the manager's load intent for the JSON file give
	 * the service what it needs to request loading.
	 */
	private Intent playUnloaded()
	{
		Intent load = Audio174557_PlaylistManager.createLoadIntent(service, "Audio174557_playlist.json");
		return new Intent(AudioService.ACTION_PLAY)
			.putExtra(AudioService.EXTRA_TRACK_INDEX, 1)
			.putExtra(AudioService.EXTRA_PLAYLIST_ID, SCREEN)
			.putExtra(AudioService.EXTRA_PLAYLIST_MANAGER_PREFIX, Audio174557_PlaylistManager.getActionPrefix())
			.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(service, 1, load, 0));
	}

	@Test
	public void playOfAListNotLoadedLoadsItFirst()
	{
		service.onStartCommand(playUnloaded(), 0, 1);
		// The service fires the pending intent, which Robolectric records as a started service
		// carrying the manager's LOAD action and the file name.
		Intent started = shadowOf(service.getApplication()).getNextStartedService();
		assertEquals(Audio174557_PlaylistManager.ACTION_LOAD, started.getAction());
		assertEquals("Audio174557_playlist.json", started.getStringExtra(Audio174557_PlaylistManager.EXTRA_FILENAME));

		Playlist loaded = assetPlaylist();
		// Handing a list to the static onPlaylistLoaded completes the held PLAY, which starts
		// track 1, "Two".
		AudioService.onPlaylistLoaded(loaded);
		ShadowLooper.idleMainLooper();
		// This is an identity check: the service keeps the very instance it was handed.
		assertTrue(loaded == service.getPlaylist());
		assertHeard("Preparing", "Two", "Playing");
	}

	@Test
	public void playOfAListThatCannotBeLoadedIsDropped()
	{
		service.onStartCommand(playUnloaded(), 0, 1);
		// Sends the manager's not-loaded broadcast with the DEFAULT category that receivers match
		// on.
		LocalBroadcastManager.getInstance(service).sendBroadcast(
			new Intent(Audio174557_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED).addCategory(Intent.CATEGORY_DEFAULT));
		ShadowLooper.idleMainLooper();
		// The failure is reported once, as an error broadcast.
		assertHeard("error");

		// After the failure no PLAY is pending, so a later load is ignored: no list is taken and
		// nothing is broadcast.
		AudioService.onPlaylistLoaded(assetPlaylist());
		ShadowLooper.idleMainLooper();
		assertNull(service.getPlaylist());
		assertHeard();
	}
}
