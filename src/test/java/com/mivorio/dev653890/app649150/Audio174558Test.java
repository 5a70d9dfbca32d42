/*
 * Drives the second screen, Audio174558, through its views and its option and context menus, with
 * AppHost running the real services. Rows: an asset, a served file and a live stream. Each test
 * calls launch itself, so it can first set metadata, permissions, storage or an HTTP server. The
 * media server starts only in the status-page tests and serves the default folder directly.
 * playRow and most checks wait AppHost.PREPARE_MILLIS so playback has begun. cleanUp clears the
 * DataSource mapping and stops a server only if one was started.
 */
package com.mivorio.dev653890.app649150;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;

import stubs.MediaStubServer;

/**
 * The jobs of the screen Audio174558, driven through its views and menus with the real services
 * behind it (AppHost). Its tracks: Bell (asset), Episode 2 (file), Stub Radio (live stream).
 */
@RunWith(RobolectricTestRunner.class)
public class Audio174558Test
{
	/**
	 * Row 1's title, compared with both the player's current item and the track title view.
	 */
	private static final String EPISODE = "Episode 2: Falling Tones";

	/**
	 * Created with the test instance, so tests that build their own activity still reach the
	 * player.
	 */
	private final AppHost host = new AppHost();
	/**
	 * Stays null in tests that never start a server. cleanUp stops it only when set.
	 */
	private MediaStubServer server;
	private ActivityController<Audio174558> controller;
	private Audio174558 screen;

	private void startServer() throws Exception
	{
		MediaStubServer started = new MediaStubServer();
		AppStart.startServer(started, new File(MediaStubServer.DEFAULT_FOLDER));
		// Assigned only after a successful start, so cleanUp never stops a server that did not
		// start.
		server = started;
	}

	@After
	public void cleanUp()
	{
		DataSource.reset();
		if (server != null)
		{
			server.stop();
		}
	}

	private void launch()
	{
		controller = host.launch(Audio174558.class);
		screen = controller.get();
	}

	private View row(int index)
	{
		RecyclerView list = screen.findViewById(R.id.recycler);
		// Unlike Audio174557Test's row, this does not advance the clock first, and a position that
		// is not laid out gives a NullPointerException.
		return list.findViewHolderForAdapterPosition(index).itemView;
	}

	private String text(int id)
	{
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private void click(int id)
	{
		screen.findViewById(id).performClick();
		host.idle();
	}

	private void menu(int id)
	{
		shadowOf(screen).clickMenuItem(id);
		host.idle();
	}

	private void rowMenu(int index, int title)
	{
		host.pickContextMenuItem(row(index), screen.getString(title));
	}

	private void playRow(int index)
	{
		row(index).performClick();
		// Waits for preparation, so the player is playing when the call returns.
		host.advance(AppHost.PREPARE_MILLIS);
	}

	private AudioService player()
	{
		return host.service(AudioService.class);
	}

	private void confirm()
	{
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
				.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.idle();
	}

	/** The text of a view of the latest dialog, or null when the view is hidden. */
	private static String dialogText(int id)
	{
		TextView view = ShadowDialog.getLatestDialog().findViewById(id);
		// Returning null for a hidden view lets assertNull check that a field with no value is
		// hidden.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	@Test
	public void theListShowsTheTracks()
	{
		launch();
		String[] titles = screen.getResources().getStringArray(R.array.Audio174558_track_titles);
		// The rows follow the string array of titles, three entries.
		assertEquals(3, titles.length);
		for (int i = 0; i < titles.length; i++)
		{
			assertEquals(titles[i], ((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
		}
	}

	@Test
	public void aRowTapPlaysThatTrackAndTheControlsShowIt()
	{
		launch();
		playRow(1);
		// 2500 ms after preparation the time reads 0:02. The seek bar is allowed to lie within 500
		// ms of 2000.
		host.advance(2500);
		assertTrue(player().isPlaying());
		assertEquals(EPISODE, player().getCurrentItem().title);
		assertEquals(EPISODE, text(R.id.track_title));
		assertEquals("3:00", text(R.id.time_total));
		assertEquals("0:02", text(R.id.time_current));
		SeekBar bar = screen.findViewById(R.id.seekbar);
		assertEquals(AppHost.TRACK_MILLIS, bar.getMax());
		assertEquals(2000, bar.getProgress(), 500);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
	}

	@Test
	public void playPlaysTheCurrentTrack()
	{
		launch();
		click(R.id.play);
		host.advance(AppHost.PREPARE_MILLIS);
		assertTrue(player().isPlaying());
		assertEquals("Bell", player().getCurrentItem().title);
		assertEquals("Bell", text(R.id.track_title));
	}

	@Test
	public void pausePausesAndPlayResumes()
	{
		launch();
		playRow(1);
		// Pause takes effect right after the click's idle, with no clock advance.
		click(R.id.pause);
		assertTrue(player().isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
		click(R.id.play);
		assertTrue(player().isPlaying());
		assertEquals(EPISODE, player().getCurrentItem().title);
	}

	@Test
	public void nextAndPreviousMoveThroughTheList()
	{
		launch();
		playRow(0);
		click(R.id.next);
		host.advance(AppHost.PREPARE_MILLIS);
		assertEquals(EPISODE, player().getCurrentItem().title);
		assertEquals(EPISODE, text(R.id.track_title));
		click(R.id.prev);
		host.advance(AppHost.PREPARE_MILLIS);
		assertEquals("Bell", player().getCurrentItem().title);
		assertTrue(player().isPlaying());
	}

	@Test
	public void draggingTheSeekBarSeeks()
	{
		launch();
		playRow(1);
		SeekBar bar = screen.findViewById(R.id.seekbar);
		// Calling the listener with fromUser true acts like a drag. 60000 ms shows as 1:00, and
		// the player may lie within 300 ms of it.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 60000, true);
		host.idle();
		assertEquals(60000, player().getPosition(), 300);
		assertEquals("1:00", text(R.id.time_current));
	}

	@Test
	public void stopFromTheMenuStops()
	{
		launch();
		playRow(1);
		menu(R.id.stop);
		assertTrue(player().isStopped());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertEquals("0:00", text(R.id.time_current));
		// After stop, the title shows the no-track string instead of the last track.
		assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
	}

	@Test
	public void shuffleAndRepeatFromTheIndicatorsAndTheMenuAreKept()
	{
		launch();
		// The same preferences file that Audio174557Test reads.
		SharedPreferences prefs = screen.getSharedPreferences("com.mivorio.dev653890.app649150.AudioActivity", 0);
		click(R.id.indicator_shuffle);
		assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
		click(R.id.indicator_repeat);
		assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
		assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
		// Menu items set fixed modes over the indicators' choices. Shuffle off writes SEQUENTIAL.
		menu(R.id.shuffle_mode_off);
		menu(R.id.repeat_mode_all);
		assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
		assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
	}

	@Test
	public void trackInfoOfALiveStreamShowsItsStatusPage() throws Exception
	{
		startServer();
		launch();
		rowMenu(2, R.string.audio_context_menu_track_info);
		assertEquals("Stub Radio\n\nepisode-1", dialogText(R.id.title_text));
		// Only the opening online line of the status text is checked.
		assertTrue(dialogText(R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));
		assertEquals("A live stream with listener status", dialogText(R.id.description_text));
	}

	@Test
	public void aFailingStatusPageGivesTheTitleOnlyAndIsNotFetchedAgain() throws Exception
	{
		// Takes the default port and answers 404 to every path, so the status page request fails.
		HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", MediaStubServer.DEFAULT_PORT), 0);
		failing.createContext("/", exchange -> {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		failing.start();
		launch();
		rowMenu(2, R.string.audio_context_menu_track_info);
		// Stopped after the dialog is filled, which frees the port for startServer.
		failing.stop(0);
		assertEquals("Stub Radio", dialogText(R.id.title_text));
		assertNull(dialogText(R.id.shoutcast_text));
		ShadowDialog.getLatestDialog().dismiss();

		// The stream's server answers now, but the status page that failed is not asked again.
		startServer();
		rowMenu(2, R.string.audio_context_menu_track_info);
		// The screen's fields show the second request reused the remembered failure: title only
		// and an empty status text.
		assertEquals("Stub Radio", screen.trackInfoTitle);
		assertEquals("", screen.trackInfoShoutcast);
	}

	@Test
	public void trackInfoOfAnAssetShowsItsTags()
	{
		// Asset descriptors map to "asset", so the tags registered below reach Bell's dialog.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
				MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bell Ringers");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
				MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
		launch();
		rowMenu(0, R.string.audio_context_menu_track_info);
		assertEquals("Bell", dialogText(R.id.title_text));
		assertEquals("Bell Ringers", dialogText(R.id.artist_text));
		// No album tag was registered, so the album field is hidden.
		assertNull(dialogText(R.id.album_text));
		assertEquals("2024", dialogText(R.id.year_text));
		assertEquals("A plucked bell, played from the app", dialogText(R.id.description_text));
	}

	@Test
	public void trackInfoOfAFileShowsItsTags()
	{
		String url = "http://127.0.0.1:8765/media/episode-2.mp3";
		// Keyed by the file's URL. The title tag replaces the list's title in the dialog.
		ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_TITLE, "Falling");
		ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
		launch();
		rowMenu(1, R.string.audio_context_menu_track_info);
		assertEquals("Falling", dialogText(R.id.title_text));
		assertEquals("Tones", dialogText(R.id.album_text));
		assertNull(dialogText(R.id.artist_text));
	}

	@Test
	public void setAsRingtoneAsksForTheSettingsPermissionFirst()
	{
		// Storage is granted up front, so write settings is the only missing permission.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		mountStorageAndMediaStore();
		AppHost.setWriteSettings(AppOpsManager.MODE_ERRORED);
		launch();
		rowMenu(0, R.string.audio_context_menu_ringtone);
		// Confirming the dialog leads to the settings screen being opened for a result.
		confirm();
		Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
		AppHost.setWriteSettings(AppOpsManager.MODE_ALLOWED);
		// The result code is 0. The sound is still set, so the screen checks the write-settings
		// state again instead of relying on the result code.
		shadowOf(screen).receiveResult(settings, 0, null);
		host.idle();
		assertDefaultSound(RingtoneManager.TYPE_RINGTONE);
	}

	@Test
	public void setAsNotificationSoundExplainsTheStoragePermission()
	{
		// With a rationale due, a dialog explains storage first. It must be confirmed before
		// request code 2 goes out.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
		mountStorageAndMediaStore();
		launch();
		rowMenu(0, R.string.audio_context_menu_notification_sound);
		confirm();
		grantStorage(2);
		assertDefaultSound(RingtoneManager.TYPE_NOTIFICATION);
	}

	@Test
	public void setAsAlarmSoundAsksForTheStoragePermission()
	{
		mountStorageAndMediaStore();
		launch();
		rowMenu(0, R.string.audio_context_menu_alarm_sound);
		// With no rationale, the request goes out at once with code 3 and needs no confirm.
		grantStorage(3);
		assertDefaultSound(RingtoneManager.TYPE_ALARM);
	}

	/** External storage mounted and MediaStore's stand-in taking the copied track as row 7. */
	private static void mountStorageAndMediaStore()
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The provider from SetRingtoneServiceTest serves as MediaStore.
		Robolectric.setupContentProvider(SetRingtoneServiceTest.Media.class, MediaStore.AUTHORITY);
	}

	private void assertDefaultSound(int type)
	{
		// Every sound type must point to the same inserted row.
		assertEquals("content://media/external/audio/media/7",
				String.valueOf(RingtoneManager.getActualDefaultRingtoneUri(screen, type)));
	}

	/** Answers the screen's storage permission request (with the given request code) with a grant. */
	private void grantStorage(int requestCode)
	{
		// Checks the request code first, so a request for another purpose fails here rather than
		// being granted.
		assertEquals(requestCode, shadowOf(screen).getLastRequestedPermission().requestCode);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		screen.onRequestPermissionsResult(requestCode, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
				new int[] { PackageManager.PERMISSION_GRANTED });
		host.idle();
	}

	@Test
	public void shareFromTheMenuAndTheRowMenu()
	{
		launch();
		menu(R.id.share);
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Listening to Bell", share.getStringExtra(Intent.EXTRA_TEXT));
		rowMenu(2, R.string.audio_context_menu_share);
		share = shadowOf(screen).getNextStartedActivity();
		// The stream's share text adds its URL. Bell's share text names only the title.
		assertEquals("Listening to Stub Radio http://127.0.0.1:8765/live", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void autoPlayTrackPlaysOnLaunch()
	{
		// An explicit class name on a MAIN intent, with AutoPlayTrack 1 selecting row 1.
		Intent intent = new Intent(Intent.ACTION_MAIN).setClassName(RuntimeEnvironment.getApplication(),
				Audio174558.class.getName()).putExtra("AutoPlayTrack", 1);
		screen = Robolectric.buildActivity(Audio174558.class, intent).setup().get();
		host.advance(AppHost.PREPARE_MILLIS);
		assertTrue(player().isPlaying());
		assertEquals(EPISODE, player().getCurrentItem().title);
		assertEquals(EPISODE, text(R.id.track_title));
	}

	@Test
	public void theScreenKeepsItsStateAcrossRecreation()
	{
		launch();
		playRow(1);
		rowMenu(0, R.string.audio_context_menu_track_info);
		// Idles before reading the views so the recreated screen can restore playback state.
		// screen is fetched again because recreate builds a new activity.
		controller.recreate();
		host.idle();
		screen = controller.get();
		assertEquals(EPISODE, text(R.id.track_title));
		assertEquals("3:00", text(R.id.time_total));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		// Robolectric does not restore managed dialogs: show it as the framework would.
		screen.showDialog(2);
		// The recreated screen kept Bell's info, so the dialog shows Bell rather than the playing
		// track.
		assertEquals("Bell", dialogText(R.id.title_text));
	}
}
