/*
 * Drives the first screen, Audio174557, under Robolectric through its real views, menus and row
 * context menus, with AppHost running the services and the player. Each test gets a fresh copy of
 * the media folder, served by a MediaStubServer that launch starts before the screen opens. Tests
 * act on the screen, then move AppHost's clock with advance or run pending work with idle. They
 * then check the AudioService player, the views, the shared preferences and the saved playlist
 * file. The helpers row and timeHides advance the clock themselves, so calling them also moves
 * playback forward.
 */
package com.mivorio.dev653890.app649150;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubs.MediaStubServer;

/**
 * The jobs of the first screen, driven through the real screen, services and player under
 * {@link AppHost}, against the stand-in media server (its feed, files, live stream and status page)
 * serving a copy of stubs/media on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio174557Test
{
	/**
	 * URL of the live stream behind row 2. Share texts for the stream end with this URL.
	 */
	private static final String LIVE = "http://127.0.0.1:8765/live";
	/**
	 * URL of the file behind row 1, compared with the player's current item after taps on row 1 or
	 * prev.
	 */
	private static final String EPISODE = "http://127.0.0.1:8765/media/episode-1.mp3";
	/**
	 * One frame of clock time. row advances by it so the list has laid out a position before its
	 * view holder is looked up.
	 */
	private static final long FRAME_MILLIS = 20;

	/**
	 * Each test gets a new folder, and it is deleted afterwards. Files that a test copies or adds
	 * therefore never reach the next test.
	 */
	@Rule
	public final TemporaryFolder temp = new TemporaryFolder();

	/**
	 * Started in launch and stopped in stopServer. The failing-status test also stops and restarts
	 * it in the middle of the test.
	 */
	private final MediaStubServer server = new MediaStubServer();
	/**
	 * Supplies strings, preferences, permission grants and the file path of the saved playlist.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Per-test copy of the media folder that the server serves. Tests add episodes here to grow
	 * the feed.
	 */
	private File media;
	private AppHost host;
	/**
	 * Replaced by relaunch. Tests destroy or recreate the screen through it.
	 */
	private ActivityController<Audio174557> controller;
	private Audio174557 screen;

	@Before
	public void launch() throws Exception
	{
		// Copies every file of the default folder, so tests can add files without changing the
		// shared folder.
		media = temp.newFolder();
		for (File file : new File(MediaStubServer.DEFAULT_FOLDER).listFiles())
			Files.copy(file.toPath(), new File(media, file.getName()).toPath());
		// The server must be running before the screen launches. The first test already expects
		// the expanded feed right after launch.
		AppStart.startServer(server, media);
		host = new AppHost();
		controller = host.launch(Audio174557.class);
		screen = controller.get();
	}

	@After
	public void stopServer()
	{
		// The asset test maps file descriptors to one data source; that mapping outlives the test.
		DataSource.reset();
		// Frees the server's fixed port so the next test's server can start.
		server.stop();
	}

	@Test
	public void listShowsTheTracksWithTheFeedExpanded()
	{
		// Six rows: the tracks with the feed expanded into its episodes. The refresh test shows
		// that episode titles come from their file names without the extension.
		assertEquals(6, list().getAdapter().getItemCount());
		assertEquals("Chime", text(row(0), R.id.row_title));
		assertEquals("Four rising notes, played from the app", text(row(0), R.id.row_description));
		assertEquals("Stub Radio", text(row(2), R.id.row_title));
		// Row 5 may lie outside the laid-out range. Scrolling first lets row find its view holder
		// after the next frame.
		list().scrollToPosition(5);
		assertEquals("episode-2", text(row(5), R.id.row_title));
	}

	@Test
	public void rowTapPlaysThatTrackAndTheControlsFollowIt()
	{
		row(1).performClick();
		// 3500 ms is enough for the player to prepare and play until the current time reads 0:03.
		host.advance(3500);
		assertEquals(EPISODE, player().getCurrentItem().url);
		assertTrue(player().isPlaying());
		assertEquals("Episode 1: Rising Tones", text(R.id.track_title));
		assertEquals("0:03", text(R.id.time_current));
		assertEquals("3:00", text(R.id.time_total));
		SeekBar seekBar = screen.findViewById(R.id.seekbar);
		// The seek bar's maximum is the track length in milliseconds, the same length shown as
		// 3:00.
		assertEquals(AppHost.TRACK_MILLIS, seekBar.getMax());
		assertTrue(seekBar.getProgress() > 0);
		assertEquals(View.VISIBLE, row(1).findViewById(R.id.row_state).getVisibility());
	}

	@Test
	public void playButtonPlaysTheCurrentTrack()
	{
		// With nothing chosen, play starts the first item, Chime.
		click(R.id.play);
		host.advance(1000);
		assertEquals("Chime", player().getCurrentItem().title);
		assertTrue(player().isPlaying());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void pauseHoldsTheTrackAndTheTimeBlinksOnlyWhilePaused()
	{
		row(1).performClick();
		host.advance(2000);
		// Each timeHides call runs two seconds of playback, so later checks see a later position.
		assertFalse(timeHides());
		click(R.id.pause);
		host.idle();
		assertTrue(player().isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		// The current time blinks while paused and stays steady again once play resumes.
		assertTrue(timeHides());
		click(R.id.play);
		host.advance(1000);
		assertTrue(player().isPlaying());
		assertFalse(timeHides());
	}

	@Test
	public void nextAndPreviousMoveThroughTheList()
	{
		row(1).performClick();
		host.advance(1000);
		// Next from row 1 moves to row 2, the stream. Prev then returns to row 1, and playback
		// continues.
		click(R.id.next);
		host.advance(1000);
		assertEquals(LIVE, player().getCurrentItem().url);
		assertEquals("Stub Radio", text(R.id.track_title));
		click(R.id.prev);
		host.advance(1000);
		assertEquals(EPISODE, player().getCurrentItem().url);
		assertTrue(player().isPlaying());
	}

	@Test
	public void seekBarMovesThePlayer()
	{
		row(1).performClick();
		host.advance(1000);
		SeekBar seekBar = screen.findViewById(R.id.seekbar);
		// Calling the listener with fromUser true acts like a drag. 90000 ms is shown as 1:30.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 90000, true);
		host.idle();
		assertEquals(90000, player().getPosition());
		assertEquals("1:30", text(R.id.time_current));
	}

	@Test
	public void stopInTheMenuStopsThePlayer()
	{
		row(1).performClick();
		host.advance(1000);
		// clickMenuItem returns false when the screen does not handle the item.
		assertTrue(shadowOf(screen).clickMenuItem(R.id.stop));
		host.idle();
		assertTrue(player().isStopped());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		// Stopping resets the shown time to 0:00 and brings back the play button.
		assertEquals("0:00", text(R.id.time_current));
	}

	@Test
	public void indicatorsSwitchShuffleAndCycleRepeatAndArePreferences()
	{
		click(R.id.indicator_shuffle);
		assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
		assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		List<String> cycle = new ArrayList<>();
		// From OFF, three taps move repeat to ONE_TRACK, then ALL_TRACKS, then back to OFF. Each
		// step records preference/player so the test fails if the two disagree.
		for (int tap = 0; tap < 3; tap++)
		{
			click(R.id.indicator_repeat);
			cycle.add(modes().getString("REPEAT_MODE", null) + "/" + player().getRepeatMode());
		}
		assertEquals("[ONE_TRACK/ONE_TRACK, ALL_TRACKS/ALL_TRACKS, OFF/OFF]", cycle.toString());
	}

	@Test
	public void menuSetsShuffleAndRepeatAndANewScreenKeepsThem()
	{
		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
		assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
		// After destroying the screen and launching a new one, the player must still hold both
		// modes. The new toolbar menu must show both modes checked.
		controller.pause().stop().destroy();
		Audio174557 next = host.launch(Audio174557.class).get();
		assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
		Menu menu = ((Toolbar) next.findViewById(R.id.toolbar)).getMenu();
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
	}

	@Test
	public void refreshExpandsTheFeedAgain() throws Exception
	{
		// A fourth file adds a third episode to the feed. Refresh must expand the feed again,
		// giving 7 rows with episode-3 last.
		Files.copy(new File(media, "episode-2.mp3").toPath(), new File(media, "episode-3.mp3").toPath());
		assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
		host.idle();
		assertEquals(7, list().getAdapter().getItemCount());
		assertEquals("episode-3", ((PlaylistAdapter) list().getAdapter()).getItem(6).title);
	}

	@Test
	public void trackInfoOfALiveStreamShowsTheStatusPage()
	{
		// Row 2 is the stream. Its title field adds the current stream title after a blank line,
		// and the status page's fields appear below.
		Dialog info = trackInfo(2);
		assertEquals("Stub Radio\n\nepisode-1", text(info, R.id.title_text));
		assertEquals("Stream is online\nListeners: 0 (0 unique)\nPeak listeners: 0\nMaximum listeners: 32\nBitrate: 32 kbps",
				text(info, R.id.shoutcast_text));
		assertEquals("A live stream with listener status", text(info, R.id.description_text));
		// A field with no value hides its heading, here the artist heading.
		assertEquals(View.GONE, info.findViewById(R.id.artist_heading).getVisibility());
	}

	@Test
	public void trackInfoOfAStreamWhoseStatusPageFailsShowsTheTitleOnlyAndIsNotFetchedAgain() throws Exception
	{
		// With the server down, the status page request fails. After the restart the second dialog
		// still shows only the title, so the failure is remembered for this item.
		server.stop();
		assertEquals("Stub Radio", text(close(trackInfo(2)), R.id.title_text));
		AppStart.startServer(server, media);
		Dialog again = trackInfo(2);
		assertEquals("Stub Radio", text(again, R.id.title_text));
		assertEquals(View.GONE, again.findViewById(R.id.shoutcast_text).getVisibility());
	}

	@Test
	public void trackInfoOfAnAssetShowsItsTags()
	{
		// Every asset file descriptor maps to the data source "asset". Metadata registered under
		// that key is what the retriever reads for Chime.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
		Dialog info = trackInfo(0);
		assertEquals("Chime", text(info, R.id.title_text));
		assertEquals("Tone Maker", text(info, R.id.artist_text));
		assertEquals("2024", text(info, R.id.year_text));
		// No album tag was registered, so the album heading is hidden.
		assertEquals(View.GONE, info.findViewById(R.id.album_heading).getVisibility());
		assertEquals("Four rising notes, played from the app", text(info, R.id.description_text));
	}

	@Test
	public void trackInfoOfAFileShowsItsTags()
	{
		// File tracks are read by their URL, so metadata keyed by EPISODE reaches row 1's dialog.
		// With no title tag, the dialog keeps the row's title.
		ShadowMediaMetadataRetriever.addMetadata(EPISODE, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Sweeps");
		Dialog info = trackInfo(1);
		assertEquals("Episode 1: Rising Tones", text(info, R.id.title_text));
		assertEquals("Sweeps", text(info, R.id.album_text));
		assertEquals(View.GONE, info.findViewById(R.id.artist_heading).getVisibility());
	}

	@Test
	public void setsRingtoneNotificationAndAlarmSoundAfterThePermissionDialogs()
	{
		// Mounted storage and the test MediaStore provider let the track be copied and inserted as
		// a sound.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.setupContentProvider(SetRingtoneServiceTest.Media.class, MediaStore.AUTHORITY);
		// Write settings start denied. After the confirm dialog, the screen must open the system
		// settings screen for a result.
		AppHost.setWriteSettings(AppOpsManager.MODE_ERRORED);
		rowMenu(0, R.string.audio_context_menu_ringtone);
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.idle();
		Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		// The grant is switched on before the result returns, so the screen moves on to the
		// storage permission request.
		AppHost.setWriteSettings(AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
		// Grants the permission in the shadow application and also answers the request callback,
		// so both the permission check and the callback show it granted.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
				new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { PackageManager.PERMISSION_GRANTED });
		host.idle();
		// With both permissions held, the notification and alarm choices need no further dialog.
		rowMenu(0, R.string.audio_context_menu_notification_sound);
		rowMenu(0, R.string.audio_context_menu_alarm_sound);
		host.idle();
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
	}

	@Test
	public void shareFromTheMenuAndTheRowMenuNamesTheTrackAndAStreamsAddress()
	{
		assertTrue(shadowOf(screen).clickMenuItem(R.id.share));
		// Sharing the current asset track names only its title. Row 1 and the stream also add
		// their URLs.
		assertEquals("Listening to Chime", sharedText());
		rowMenu(1, R.string.audio_context_menu_share);
		assertEquals("Listening to Episode 1: Rising Tones " + EPISODE, sharedText());
		// Playing row 2 makes it the current track, so the menu's share now names the stream.
		row(2).performClick();
		host.advance(1000);
		assertTrue(shadowOf(screen).clickMenuItem(R.id.share));
		assertEquals("Listening to Stub Radio " + LIVE, sharedText());
	}

	@Test
	public void autoPlayTrackPlaysThatTrackOnLaunch()
	{
		// The first screen is destroyed so the one built from the intent handles AutoPlayTrack 1,
		// row 1.
		controller.pause().stop().destroy();
		Intent intent = new Intent(app, Audio174557.class).putExtra("AutoPlayTrack", 1);
		Robolectric.buildActivity(Audio174557.class, intent).setup();
		host.advance(1000);
		assertEquals(EPISODE, player().getCurrentItem().url);
		assertTrue(player().isPlaying());
	}

	@Test
	public void keepsPlayingAndItsTrackInfoAcrossRecreation()
	{
		row(1).performClick();
		host.advance(1000);
		// Opens the stream's info dialog so the test can check it survives recreation. Playback
		// must also continue into the new screen.
		trackInfo(2);
		screen = controller.recreate().get();
		host.advance(1000);
		assertEquals("Episode 1: Rising Tones", text(R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertEquals("Stub Radio\n\nepisode-1", text(info, R.id.title_text));
	}

	@Test
	public void anAssetsTrackInfoRecreatedWhileTheListLoadsShowsItsTitle()
	{
		// the asset's info is still being fetched when the screen is recreated
		screen.pendingTrackInfoItem = ((PlaylistAdapter) list().getAdapter()).getItem(0);
		screen = controller.recreate().get();
		// the framework shows the managed progress dialog again, before the list has loaded
		screen.showDialog(3);
		// Once the list has loaded, the pending asset's dialog shows the list's title and
		// description.
		host.advance(1000);
		Dialog info = ShadowDialog.getLatestDialog();
		assertEquals("Chime", text(info, R.id.title_text));
		assertEquals("Four rising notes, played from the app", text(info, R.id.description_text));
	}

	@Test
	public void feedListIsLoadedAgainWithin24HoursAndExpandedAfter() throws Exception
	{
		// A third episode is added while a saved playlist exists. The first relaunch still shows 6
		// rows, so the saved list is reused.
		Files.copy(new File(media, "episode-2.mp3").toPath(), new File(media, "episode-3.mp3").toPath());
		controller.pause().stop().destroy();
		host.idle();
		assertEquals(6, relaunch().list().getAdapter().getItemCount());
		controller.pause().stop().destroy();
		host.idle();
		// Destroying the screen writes the playlist to this file in app storage.
		File saved = app.getFileStreamPath("Audio174557_playlist.json");
		String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
		// Takes the digits after "savedAt" from the JSON.
		long savedAt = Long.parseLong(json.replaceAll("(?s).*\"savedAt\":(\\d+).*", "$1"));
		// Moves savedAt 25 hours back. The next launch treats the saved list as too old and
		// expands the feed again, finding 7 rows.
		Files.write(saved.toPath(), json.replace("\"savedAt\":" + savedAt, "\"savedAt\":" + (savedAt - Duration.ofHours(25).toMillis())).getBytes(StandardCharsets.UTF_8));
		assertEquals(7, relaunch().list().getAdapter().getItemCount());
	}

	/**
	 * Replaces controller and screen, so later helpers act on the new screen. Returns this so
	 * calls can chain.
	 */
	private Audio174557Test relaunch()
	{
		controller = host.launch(Audio174557.class);
		screen = controller.get();
		return this;
	}

	private AudioService player()
	{
		return host.service(AudioService.class);
	}

	private SharedPreferences modes()
	{
		// Audio174558Test reads the same preferences file, named after AudioActivity.
		return app.getSharedPreferences("com.mivorio.dev653890.app649150.AudioActivity", 0);
	}

	private RecyclerView list()
	{
		return screen.findViewById(R.id.recycler);
	}

	/**
	 * The row at a list position, as drawn in the next frame.
	 */
	private View row(int index)
	{
		host.advance(FRAME_MILLIS);
		// findViewHolderForAdapterPosition returns null for a position that is not laid out, so
		// such an index ends in a NullPointerException.
		return list().findViewHolderForAdapterPosition(index).itemView;
	}

	private void click(int id)
	{
		screen.findViewById(id).performClick();
		// Idles after the click so the work it posts has run before the caller checks anything.
		host.idle();
	}

	private String text(int id)
	{
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static String text(Object parent, int id)
	{
		// Takes a Dialog or a View. Any other parent, or a view that is not a TextView, throws
		// ClassCastException.
		View view = parent instanceof Dialog ? ((Dialog) parent).findViewById(id) : ((View) parent).findViewById(id);
		return ((TextView) view).getText().toString();
	}

	/**
	 * Whether the current time hides at some moment of the next two seconds.
	 */
	private boolean timeHides()
	{
		boolean hidden = false;
		// Eight samples 250 ms apart cover two seconds. A hidden phase that falls between two
		// samples would go unseen.
		for (int tick = 0; tick < 8; tick++)
		{
			host.advance(250);
			hidden |= screen.findViewById(R.id.time_current).getVisibility() != View.VISIBLE;
		}
		return hidden;
	}

	private void rowMenu(int index, int title)
	{
		// Chooses the context menu item by its shown title, so the string resource must match the
		// menu text.
		host.pickContextMenuItem(row(index), app.getString(title));
	}

	private Dialog trackInfo(int index)
	{
		rowMenu(index, R.string.audio_context_menu_track_info);
		// Returns the latest dialog, which is the info dialog only if the choice opened one.
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * Closes a track-info dialog with its button. Robolectric prepares a managed dialog only when
	 * it creates it, so the dialog is also removed for the next request to show fresh fields.
	 */
	private Dialog close(Dialog info)
	{
		((android.support.v7.app.AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.idle();
		screen.removeDialog(2);
		return info;
	}

	private String sharedText()
	{
		// getNextStartedActivity removes the intent it returns, so each share is read once, in
		// order.
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		return share.getStringExtra(Intent.EXTRA_TEXT);
	}
}
