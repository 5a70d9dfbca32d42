/*
 * Tests Audio174561 under AppHost, with an asset "Whistle", a file "Beeps" and a live stream "Stub
 * Radio". No media server runs by default. The tests that read the stream's status page start a
 * MediaStubServer or a bare HttpServer themselves and stop it as soon as the track-info pick is
 * made, and the assertions then read the finished dialog. Every test calls launch itself, so
 * permissions, preferences or metadata can be set before the screen exists. A mounted storage and
 * a MediaStore provider are prepared for all tests, so the sound tests can insert into them.
 */
package com.mivorio.dev653890.app649150;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;

import stubs.MediaStubServer;

/**
 * The jobs of the screen Audio174561 (asset "Whistle", file "Beeps", live stream "Stub Radio"), driven
 * through its views and menus under {@link AppHost}, against the stub media server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio174561Test
{
	/**
	 * The URL the player reports for row 1; it also ends the shared text while Beeps plays.
	 */
	private static final String BEEPS = "http://127.0.0.1:8765/media/beeps.wav";

	/**
	 * JUnit builds a new instance for each test, so every test gets its own AppHost.
	 */
	private final AppHost host = new AppHost();
	private ActivityController<Audio174561> controller;
	private Audio174561 screen;

	/** Mounted storage and a MediaStore for the sound settings. */
	@Before
	public void mediaStore()
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.setupContentProvider(SetRingtoneServiceTest.Media.class, MediaStore.AUTHORITY);
	}

	private void launch()
	{
		controller = host.launch(Audio174561.class);
		screen = controller.get();
	}

	private View row(int index)
	{
		// Reads the holder without scrolling; the rows used here are the three laid out at launch.
		RecyclerView list = screen.findViewById(R.id.recycler);
		return list.findViewHolderForAdapterPosition(index).itemView;
	}

	private String text(View parent, int id)
	{
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private String text(int id)
	{
		// Searches the whole window, including the toolbar and the controls.
		return text(screen.getWindow().getDecorView(), id);
	}

	private void click(int id)
	{
		screen.findViewById(id).performClick();
		host.idle();
	}

	private void menu(int id)
	{
		Toolbar toolbar = screen.findViewById(R.id.toolbar);
		// Runs the toolbar menu item as a tap would, then lets its posted work finish.
		toolbar.getMenu().performIdentifierAction(id, 0);
		host.idle();
	}

	private void rowMenu(int index, int title)
	{
		host.pickContextMenuItem(row(index), screen.getString(title));
	}

	private AudioService player()
	{
		return host.service(AudioService.class);
	}

	/** Checks the message of the confirmation dialog on screen and presses OK. */
	private void confirm(int message)
	{
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Asserts which request is being confirmed before pressing OK, so a dialog for the wrong
		// permission fails the test.
		assertEquals(screen.getString(message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.idle();
	}

	@Test
	public void listShowsTheTracks()
	{
		launch();
		assertEquals("Whistle", text(row(0), R.id.row_title));
		assertEquals("Untagged beeps, downloaded on demand", text(row(1), R.id.row_description));
		assertEquals("Stub Radio", text(row(2), R.id.row_title));
	}

	@Test
	public void rowTapPlaysTheTrackAndTheControlsShowIt()
	{
		launch();
		row(1).performClick();
		// 2600 ms after the tap the position is at least one second, and the elapsed label must
		// match TimeFormatter's text for the seek bar's progress.
		host.advance(2600);
		assertTrue(player().isPlaying());
		assertEquals(BEEPS, player().getCurrentItem().url);
		assertEquals("Beeps", text(R.id.track_title));
		SeekBar seekBar = screen.findViewById(R.id.seekbar);
		assertEquals(AppHost.TRACK_MILLIS, seekBar.getMax());
		assertTrue(seekBar.getProgress() >= 1000);
		assertEquals(TimeFormatter.format(seekBar.getProgress()), text(R.id.time_current));
		assertEquals("3:00", text(R.id.time_total));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void playPlaysTheFirstTrack()
	{
		launch();
		click(R.id.play);
		host.advance(500);
		assertTrue(player().isPlaying());
		assertEquals("Whistle", text(R.id.track_title));
	}

	@Test
	public void pauseHoldsThePositionAndPlayResumes()
	{
		launch();
		row(1).performClick();
		// Pauses at about 3100 ms and waits 2000 more; the position must stay near 3000, within
		// 200 ms. One second after play resumes it must be near 4000.
		host.advance(3100);
		click(R.id.pause);
		host.advance(2000);
		assertTrue(player().isPaused());
		assertEquals(3000, player().getPosition(), 200);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
		click(R.id.play);
		host.advance(1000);
		assertTrue(player().isPlaying());
		assertEquals(4000, player().getPosition(), 200);
	}

	@Test
	public void nextAndPreviousChangeTheTrack()
	{
		launch();
		row(0).performClick();
		host.advance(500);
		click(R.id.next);
		host.advance(500);
		assertEquals("Beeps", text(R.id.track_title));
		assertEquals(BEEPS, player().getCurrentItem().url);
		click(R.id.prev);
		host.advance(500);
		assertEquals("Whistle", text(R.id.track_title));
	}

	@Test
	public void draggingTheSeekBarSeeks()
	{
		launch();
		row(1).performClick();
		host.advance(500);
		SeekBar seekBar = screen.findViewById(R.id.seekbar);
		// The listener is called directly as a user drag; 60000 ms must reach the player, within
		// 100 ms, and read "1:00".
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 60000, true);
		host.idle();
		assertEquals(60000, player().getPosition(), 100);
		assertEquals("1:00", text(R.id.time_current));
	}

	@Test
	public void stopFromTheMenuStops()
	{
		launch();
		row(1).performClick();
		host.advance(1000);
		menu(R.id.stop);
		assertTrue(player().isStopped());
		// Stop also clears the track title to the no_track string.
		assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
		assertEquals("0:00", text(R.id.time_current));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
	}

	private String pref(String key)
	{
		// The same preferences file Audio174560Test reads; the modes are stored as enum names.
		return screen.getSharedPreferences("com.mivorio.dev653890.app649150.AudioActivity", Activity.MODE_PRIVATE).getString(key, null);
	}

	@Test
	public void shuffleFromTheIndicatorAndTheMenuIsKept()
	{
		launch();
		click(R.id.indicator_shuffle);
		assertEquals("SHUFFLE", pref("PLAYLIST_MODE"));
		assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		// The menu's off item stores SEQUENTIAL; the on item is chosen last so the new screen must
		// show it checked.
		menu(R.id.shuffle_mode_off);
		assertEquals("SEQUENTIAL", pref("PLAYLIST_MODE"));
		menu(R.id.shuffle_mode_on);
		controller.pause().stop().destroy();
		launch();
		Toolbar toolbar = screen.findViewById(R.id.toolbar);
		assertTrue(toolbar.getMenu().findItem(R.id.shuffle_mode_on).isChecked());
	}

	@Test
	public void repeatFromTheIndicatorAndTheMenuIsKept()
	{
		launch();
		row(0).performClick();
		host.advance(500);
		// Two clicks go from OFF to ONE_TRACK and then ALL_TRACKS; the single-track menu item sets
		// ONE_TRACK again before the screen is rebuilt.
		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
		click(R.id.indicator_repeat);
		assertEquals("ALL_TRACKS", pref("REPEAT_MODE"));
		menu(R.id.repeat_mode_single);
		assertEquals("ONE_TRACK", pref("REPEAT_MODE"));
		controller.pause().stop().destroy();
		launch();
		Toolbar toolbar = screen.findViewById(R.id.toolbar);
		assertTrue(toolbar.getMenu().findItem(R.id.repeat_mode_single).isChecked());
	}

	/** The body of the screen's track-info dialog, which must be showing. */
	private View trackInfo()
	{
		// Walks from the newest dialog back and takes the first one that belongs to this screen,
		// is showing and holds the track-info scrollview. This skips confirmation and progress
		// dialogs and dialogs left by a destroyed screen.
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (int i = dialogs.size() - 1; i >= 0; i--)
		{
			Dialog dialog = dialogs.get(i);
			if (dialog.getOwnerActivity() == screen && dialog.isShowing() && dialog.findViewById(R.id.scrollview) != null)
				return dialog.findViewById(R.id.scrollview);
		}
		throw new AssertionError("no track info");
	}

	@Test
	public void trackInfoOfTheLiveStreamShowsItsStatus() throws Exception
	{
		MediaStubServer server = new MediaStubServer();
		// Serves the shared folder as it is, since this test writes nothing to it. The finally
		// block stops the server even when launch throws.
		AppStart.startServer(server, new File(MediaStubServer.DEFAULT_FOLDER));
		try
		{
			launch();
			rowMenu(2, R.string.audio_context_menu_track_info);
		}
		finally
		{
			server.stop();
		}
		View info = trackInfo();
		assertEquals("Stub Radio\n\nepisode-1", text(info, R.id.title_text));
		// Checks only for the formatted maximum of 32 listeners among the status lines.
		assertTrue(text(info, R.id.shoutcast_text).contains(screen.getString(R.string.metadata_max_listeners, 32)));
	}

	@Test
	public void trackInfoOfTheAssetShowsItsTags()
	{
		// Maps the asset's descriptor to the key "asset", so the retriever returns the artist
		// added here; album has no value and is hidden.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
		launch();
		rowMenu(0, R.string.audio_context_menu_track_info);
		View info = trackInfo();
		assertEquals("Whistle", text(info, R.id.title_text));
		assertEquals("Tone Maker", text(info, R.id.artist_text));
		assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
	}

	@Test
	public void trackInfoOfAnUntaggedFileShowsItsTitle()
	{
		launch();
		rowMenu(1, R.string.audio_context_menu_track_info);
		View info = trackInfo();
		assertEquals("Beeps", text(info, R.id.title_text));
		// An untagged file keeps the row's title and description and hides the empty tag fields.
		assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
		assertEquals("Untagged beeps, downloaded on demand", text(info, R.id.description_text));
	}

	@Test
	public void trackInfoShowsOnlyTheTitleWhenTheStatusPageFails() throws Exception
	{
		// Answers every path with 503 and no body (length -1), so the status fetch fails.
		HttpServer station = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), MediaStubServer.DEFAULT_PORT), 0);
		station.createContext("/", exchange ->
		{
			exchange.sendResponseHeaders(503, -1);
			exchange.close();
		});
		station.start();
		try
		{
			launch();
			rowMenu(2, R.string.audio_context_menu_track_info);
		}
		finally
		{
			station.stop(0);
		}
		View info = trackInfo();
		assertEquals("Stub Radio", text(info, R.id.title_text));
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
	}

	/** The whistle is now the default sound of the given type. */
	private void assertWhistleIsDefault(int type)
	{
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, type));
		// Media.inserted holds the values of the last insert into the MediaStore provider; its
		// title must be the whistle's.
		assertEquals("Whistle", SetRingtoneServiceTest.Media.inserted.getAsString(MediaStore.MediaColumns.TITLE));
	}

	@Test
	public void setAsRingtoneAsksForTheSettingsPermission()
	{
		Application app = RuntimeEnvironment.getApplication();
		// Storage is granted but WRITE_SETTINGS is refused, so only the settings dialog appears
		// before the ringtone is set.
		AppHost.setWriteSettings(AppOpsManager.MODE_ERRORED);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		launch();
		rowMenu(0, R.string.audio_context_menu_ringtone);
		confirm(R.string.write_settings_permission_request);
		ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.intent.getAction());
		AppHost.setWriteSettings(AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
		host.idle();
		assertWhistleIsDefault(RingtoneManager.TYPE_RINGTONE);
	}

	@Test
	public void setAsNotificationSoundAsksForTheStoragePermission()
	{
		launch();
		// A rationale is due for storage, so a confirmation comes before the permission request;
		// the grant is then delivered by hand.
		shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
		rowMenu(0, R.string.audio_context_menu_notification_sound);
		confirm(R.string.file_save_permission_request);
		ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
		assertArrayEquals(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, request.requestedPermissions);
		screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
		host.idle();
		assertWhistleIsDefault(RingtoneManager.TYPE_NOTIFICATION);
	}

	@Test
	public void setAsAlarmSoundWithThePermissionHeld()
	{
		// With the permission held, the pick sets the alarm sound with no dialog.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		launch();
		rowMenu(0, R.string.audio_context_menu_alarm_sound);
		assertWhistleIsDefault(RingtoneManager.TYPE_ALARM);
	}

	private String shared()
	{
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		return share.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void shareFromTheMenuAndTheRowMenu()
	{
		launch();
		row(1).performClick();
		host.advance(500);
		menu(R.id.share);
		// The playing file is shared with its URL; the asset, shared from its row, is shared with
		// its title only.
		assertEquals("Listening to Beeps " + BEEPS, shared());
		rowMenu(0, R.string.audio_context_menu_share);
		assertEquals("Listening to Whistle", shared());
	}

	@Test
	public void shareBeforeTheListIsLoadedNamesTheApp()
	{
		// A load left unfinished by an earlier run keeps the screen waiting for its list.
		RuntimeEnvironment.getApplication().getSharedPreferences("com.mivorio.dev653890.app649150.Audio174561.PlaylistManager", 0)
				.edit().putString("STATUS", PlaylistStatus.LOADING.name()).commit();
		launch();
		menu(R.id.share);
		assertEquals(screen.getString(R.string.listening_to, screen.getString(R.string.app_name)), shared());
	}

	@Test
	public void autoPlayTrackPlaysOnLaunch()
	{
		// AutoPlayTrack is a row index; 1 starts Beeps without any tap.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Audio174561.class).putExtra("AutoPlayTrack", 1);
		controller = Robolectric.buildActivity(Audio174561.class, intent).setup();
		screen = controller.get();
		host.advance(500);
		assertTrue(player().isPlaying());
		assertEquals("Beeps", text(R.id.track_title));
	}

	@Test
	public void stateSurvivesRecreation()
	{
		launch();
		row(1).performClick();
		host.advance(1000);
		// The track-info dialog of Beeps is open while the screen is recreated.
		rowMenu(1, R.string.audio_context_menu_track_info);
		controller.recreate();
		screen = controller.get();
		host.advance(1000);
		assertEquals("Beeps", text(R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		// Robolectric keeps managed dialogs out of the saved state: reopen dialog 2 as the system would.
		screen.showDialog(2);
		assertEquals("Beeps", text(trackInfo(), R.id.title_text));
	}
}
