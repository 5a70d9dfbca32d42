/*
 * Screen that lists a playlist of audio tracks, drives playback through a bound AudioService, and
 * keeps the list, seek bar, time texts and title in step with the player. The playlist is built
 * from resource arrays, or it is loaded, expanded and saved as JSON by
 * Audio174558_PlaylistManager; the results come back as local broadcasts to
 * PlaylistManagerReceiver. AudioServiceReceiver applies player state, position and now-playing
 * text only while the player uses this screen's playlist. Each track has a context menu that can
 * set it as a system sound (after write-settings and storage permission), share it, show a track
 * info dialog filled by background fetchers, or manage its cached download. Shuffle and repeat
 * modes live in shared preferences. onStart binds the service and registers the receivers, and
 * onStop undoes both and saves the playlist.
 */
package com.mivorio.dev653890.app649150;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio174558 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnTrackContextMenuListener {
	private static boolean debugEnabled = true;
	/**
	 * Request code (1 ringtone, 2 notification, 3 alarm) and track index held across the
	 * permission dialogs and system screens, so the dialog callbacks, onActivityResult and
	 * onRequestPermissionsResult can resume the right action; -1 in either means nothing is
	 * pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private PlayerMode playerType = PlayerMode.STREAM;
	/**
	 * A single Toast, made on first use by showToast and then reused, so a new message replaces
	 * the text of the current toast.
	 */
	private Toast toast = null;

	private int toolbarColor;
	/**
	 * Tint colors for the player controls. They keep this starting value until applyThemeColors
	 * sets them from the toolbar theme or the palette swatch.
	 */
	private int accentColor = -536870913;
	private int inactiveColor = -536870913;
	/**
	 * Static, so every instance of this screen shares one checker; isParentReachable uses it.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	/**
	 * Last text passed to setTrackTitle. It is kept even when no title view exists, saved in the
	 * instance state, and compared with the no_track string to decide whether the title should be
	 * replaced.
	 */
	private String statusText;
	/**
	 * serviceBinding turns true as soon as bindService is called and serviceBound once the
	 * connection arrives. onStart binds only when both are false, which prevents a second bind
	 * while one is pending; onStop clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Player service taken from the binder in audioConnection. It is null until the service
	 * connects and again after onDestroy, so every use checks it.
	 */
	private AudioService audioService;
	private boolean cacheBound;
	/**
	 * Cache service set only by cacheConnection. While it is null, the cache actions fall back to
	 * starting AudioCacheService with DOWNLOAD or DELETE intents.
	 */
	private AudioCacheService audioCacheService;
	/**
	 * Feature switches. The first four control which entries onCreateTrackContextMenu adds and
	 * which context actions onContextItemSelected carries out; shareMenuEnabled keeps or removes
	 * the share action in the options menu.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Receivers registered with the local broadcast manager in onStart and unregistered in onStop;
	 * a null value means not registered.
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Cache reconciliation task. onStop cancels it and clears this field.
	 */
	private CacheSyncTask cacheTask;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Visibility the blinking current-time text gets on the next timeBlinker tick; each tick flips
	 * it.
	 */
	private boolean timeVisible = false;
	/**
	 * Handler on the main thread, used to move dialog work from fetch callbacks onto the UI
	 * thread.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;

    /**
     * This screen's playlist. It is replaced by the player's own instance when the two match on
     * connect, and by the manager's playlist after a load or an expand.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True when the options menu should keep the refresh action, which is the case for an
     * expandable playlist. It is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Set when a refresh spinner was requested before the menu existed; onCreateOptionsMenu shows
     * it once refreshItem is found.
     */
    private boolean progressWhenReady;
    private MenuItem refreshItem;
    /**
     * True when the track arrays describe a playlist that the manager must expand. In that case
     * the list comes from the manager service instead of being built here.
     */
    private boolean playlistExpandable;

	/**
	 * Auto-play requests: autoPlayTrack comes from the "AutoPlayTrack" intent extra (-1 for none),
	 * and autoPlayPending asks for track 0. They are served once both the service and the playlist
	 * are ready.
	 */
	private boolean autoPlayPending;
	private int autoPlayTrack = -1;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Track info dialog state. These fields are saved in onSaveInstanceState and restored in
	 * onCreate, so an open dialog or a running fetch can be rebuilt after recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * Item whose info is being fetched while the progress dialog is up. onPrepareDialog reads it
	 * to start the fetch, and it is cleared when the result arrives or the fetch is cancelled.
	 */
	AudioItem pendingItem;
	/**
	 * Running info fetcher. Cancelling the progress dialog cancels it, and so does onDestroy.
	 */
	TrackInfoTask currentTask;
	/**
	 * Texts shown in the track info dialog's sections. An empty or null value hides that section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * URL compared by hasNewHtml. It is declared volatile so that a write made on another thread
	 * is seen here, and it is saved and restored with the instance state.
	 */
	volatile String lastBadHtml;
	private View trackInfoView;
	/**
	 * Ids passed to showDialog and handled in onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Request code for the system write-settings screen. It differs from the permission codes 1 to
	 * 3, so onActivityResult can tell it apart.
	 */
	private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private PlaylistState cacheHelper;

	/**
	 * Views looked up lazily and cached. onStop clears seekBar and trackTitleView, so they are
	 * found again after the screen restarts.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * String resource id of the app name, fetched in onCreate while it is still -1, and used as
	 * the share text fallback.
	 */
	int appNameId = -1;

	/**
	 * Builds share text from an item. For example, title "Song", artist "A" and album "B" give
	 * "Song (A, B)". If the item has a shareable URI, a space and the URI follow. The result is
	 * wrapped in the listening_to string, or empty when there is nothing to share.
	 */
	private String buildShareText(AudioItem item) {
		// Stays empty for a null item, so the method returns "" and callers substitute the app
		// name.
		String title = "";

		if (item != null) {
			title = item.title;
			// An untitled item falls back to its URL alone, with no artist, album or year added
			// and no second copy of the URL.
			if (title == null || title.length() <= 0) {
				final String url = item.url;
				if (url != null && url.length() > 0) {
					title = item.url;
				} else {
					title = "";
				}
			} else {
				final String artist = item.artist;
				final String album = item.album;
				final String year = item.year;
				final boolean hasArtist = artist != null && artist.length() > 0;
				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasYear = year != null && year.length() > 0;
				// The details are joined with ", " in the order artist, album, year, skipping
				// empty ones. For example, artist "A" and year "1999" with no album give "Song (A,
				// 1999)".
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += (", " + album);
						}
						if (hasYear) {
							title += (", " + year);
						}
					} else if (hasAlbum) {
						title += album;
						if (hasYear) {
							title += (", " + year);
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				// A stream also gets its URL after a space. A stream titled "Song" with no details
				// becomes "Song" followed by a space and the URL.
				if (item.isStream()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.url;
				}
			}
		}
		return title.length() > 0 ? getString(R.string.listening_to, title) : "";
	}

	/**
	 * Sets a track as a system sound once external storage write permission is held. Without the
	 * permission, the request goes to the system (after a rationale dialog when Android asks for
	 * one), and the answer arrives in onRequestPermissionsResult under the same code. With the
	 * permission, codes 1, 2 and 3 map to the ringtone, notification and alarm types. Any other
	 * code does nothing, and the pending values are cleared.
	 */
	private void setSoundWithPermission(final int requestCode, final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		final String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
		if (android.support.v4.content.ContextCompat.checkSelfPermission(Audio174558.this,
				permission) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(Audio174558.this,
					permission)) {
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Reads the field instead of the parameter; both hold the same
								// code, which onRequestPermissionsResult then receives.
								ActivityCompat.requestPermissions(Audio174558.this,
										new String[]{permission}, pendingRequestCode);
								break;
							// The Cancel button shares this listener, so any answer other than OK
							// drops the pending request.
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				// No rationale is needed, so the system permission prompt is shown directly.
				ActivityCompat.requestPermissions(Audio174558.this,
						new String[]{permission}, requestCode);
			}
		} else {
			switch (requestCode) {
				case 1:
					startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved playlist JSON, giving up on a file older
	 * than maxAge milliseconds (0 when a track info dialog is being restored).
	 * PlaylistManagerReceiver handles the outcome: PLAYLIST_LOADED adopts the list, and
	 * PLAYLIST_NOT_LOADED falls back to expandPlaylist.
	 */
	private void loadPlaylist(long maxAge) {
		Intent i = new Intent("com.mivorio.dev653890.app649150.Audio174558.PlaylistManager.action.LOAD",
				null, Audio174558.this, Audio174558_PlaylistManager.class);
		i.putExtra("com.mivorio.dev653890.app649150.PlaylistManager.extra.FILENAME",
				"Audio174558_playlist.json");
		i.putExtra("com.mivorio.dev653890.app649150.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge);
		startService(i);
	}

	/**
	 * Shows the track info dialog for a live stream from a metadata result. The fetch state is
	 * cleared at once, and the dialog work is posted to the main handler because the caller may
	 * run elsewhere. Artist, album and year are blanked: a stream shows only its title, the stream
	 * status block and its description. The fields set here are put into the views by
	 * onPrepareDialog.
	 */
	void showTrackInfo(final AudioItem item, final ItemResult result) {
		currentTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					// The comparison with ItemResult.empty() is by identity. A null result or that
					// object shows only the item's title and hides the status section.
					if (result == null || result == ItemResult.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						// Builds the status section one line each: online or offline, current and
						// unique listeners, peak, maximum and bitrate. The song title from the
						// result goes under the item title after a blank line.
						final String newline = System.getProperty("line.separator");
						final String description = result.getSongTitle();
						if (description.length() > 0) {
							trackInfoTitle = item.title + newline + newline + description;
						} else {
							trackInfoTitle = item.title;
						}

						// A nonzero streamStatus counts as online.
						String status = getString(result.streamStatus != 0 ?
								R.string.metadata_status_online :
								R.string.metadata_status_offline);
						String shoutcast = status + newline;

						String currentListeners = Audio174558.this.getString(
								R.string.metadata_current_listeners,
								result.currentListeners, result.uniqueListeners);
						shoutcast += (currentListeners + newline);

						String peakListeners = Audio174558.this.getString(
								R.string.metadata_peak_listeners, result.peakListeners);
						shoutcast += (peakListeners + newline);

						String maxListeners = Audio174558.this.getString(
								R.string.metadata_max_listeners, result.maxListeners);
						shoutcast += (maxListeners + newline);

						String bitrate = Audio174558.this.getString(
								R.string.metadata_bitrate, result.bitrate);
						shoutcast += bitrate;
						trackInfoShoutcast = shoutcast;
					}

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					hasNewHtml(item.url);
				}
			});
		}
	}

	// Clears the fetch state before a track info dialog is shown.
	void clearTrackInfo() {
		currentTask = null;
		pendingItem = null;
	}

	// A new track info dialog opens scrolled to the top.
	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}

	// Nothing to prepare between setting the fields and showing the dialog.
	void prepareTrackInfo() {
	}

	/**
	 * Applies the shuffle mode to this list and to the player's list, updates the indicator,
	 * stores the mode name under PLAYLIST_MODE (which getShuffleMode reads back), and shows the
	 * optional toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist playerPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (playerPlaylist != null) {
			playerPlaylist.shuffleMode = mode;
			// Only make a new play order if the player's playlist differs from this one.
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// With no local playlist, the player's list always counts as different and gets
				// its own shuffle.
				boolean differentPlaylist = playlist != null ? !playerPlaylist.sharesOrderWith(playlist) : true;
				if (differentPlaylist) {
					playerPlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit() writes synchronously, so a getShuffleMode call right after sees the new
				// value.
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Only the SHUFFLE mode uses the accent color. Every other mode resets the plain shuffle
	 * drawable and uses the inactive color.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			int color;
			switch (mode) {
				case SEQUENTIAL:
					shuffle.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				case SHUFFLE:
					color = accentColor;
					break;
				default:
					shuffle.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
			}
			shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * OFF shows the plain icon in the inactive color. ONE_TRACK switches to the repeat-one icon
	 * and ALL_TRACKS keeps the plain icon, both in the accent color.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			int color;
			switch (mode) {
				case OFF:
					repeat.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
				case ONE_TRACK:
					repeat.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_one_black_24dp));
					color = accentColor;
					break;
				case ALL_TRACKS:
					repeat.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(ThemeUtils.getAttrColor(Audio174558.this,
							R.attr.colorPrimary));
					color = accentColor;
					break;
				default:
					repeat.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
			}
			repeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the repeat mode to the player first and then to this list, updates the icon, and
	 * stores the mode name under REPEAT_MODE, which getRepeatMode reads back.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIcon(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * OK and Cancel share one click listener, so that listener must check which button was
	 * pressed. The cancel listener covers Back or a touch outside the dialog.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener onCancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(onCancelListener);
		builder.create().show();
	}

	/**
	 * The pause button shows only while the player is playing this screen's list; otherwise the
	 * play button shows. Exactly one of the two is visible.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean showPause = isPlaying && isPlayingCurrentPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True for any non-null URL other than lastBadHtml. A null lastBadHtml lets every non-null URL
	 * through.
	 */
	private boolean hasNewHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * A negative index is ignored; any other index starts that track through playTrackAt.
	 */
	@Override
	public void onItemClick(int index) {
		if (index < 0) {
			return;
		}

		playTrackAt(index);
		getAnalyticsEvent();
		getActivityTitleForAnalytics();
	}

	/**
	 * Explains the need for write-settings access. On OK, it opens the system screen for this
	 * package. The result comes back to onActivityResult under REQUEST_WRITE_SETTINGS_PERMISSION,
	 * which resumes the stored request.
	 */
	private void requestSettingsPermission(final int requestCode, final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent permissionIntent = new Intent(
								"android.settings.action.MANAGE_WRITE_SETTINGS");
						permissionIntent.setData(Uri.parse("package:" +
								"com.mivorio.dev653890.app649150"));
						startActivityForResult(permissionIntent,
								REQUEST_WRITE_SETTINGS_PERMISSION);
						break;
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Each entry's item id is the track index, and its group id selects the action that
	 * onContextItemSelected carries out: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share. An
	 * invalid index gives an empty menu, and the ringtone entry needs telephony.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio174558_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Uses the shared static checker with the "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Only the write-settings request is handled here. If access was granted and both pending
	 * values are set, the storage permission step runs next; otherwise the pending request is
	 * dropped. Every request code still reaches super.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_WRITE_SETTINGS_PERMISSION:
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
						setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
					}
				} else {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Dispatches the player control buttons by view id. Play, pause and stop do nothing until the
	 * service is bound. Play hands this playlist to the player and starts at its current index, or
	 * at 0 without a playlist.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		Intent i;
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				i = new Intent(audioService.getPlayAction(), null,
						Audio174558.this, audioService.getClass());
				int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				i.putExtra("com.mivorio.dev653890.app649150.extra.TRACK_INDEX", trackIndex);
				i.putExtra("com.mivorio.dev653890.app649150.extra.PLAYER_TYPE", 0);
				startService(i);
			} else {
				return;
			}

			getAnalyticsEvent();
			getActivityTitleForAnalytics();
		} else if (id == R.id.pause) {
			if (audioService != null) {
				i = new Intent(audioService.getPauseAction(), null,
						Audio174558.this, audioService.getClass());
				startService(i);
			} else {
				return;
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				i = new Intent(audioService.getStopAction(), null,
						Audio174558.this, audioService.getClass());
				startService(i);
			} else {
				return;
			}
		} else if (id == R.id.prev) {
			// Also guarantees that audioService is non-null for the calls below.
			if (isPlayingCurrentPlaylist()) {
				i = new Intent(audioService.getPreviousAction(), null, Audio174558.this,
						audioService.getClass());
				startService(i);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(Audio174558.this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				return;
			}
		} else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				i = new Intent(audioService.getNextAction(), null,
						Audio174558.this, audioService.getClass());
				startService(i);
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(Audio174558.this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				return;
			}
		} else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between sequential and shuffle, with a toast for each.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
			Playlist.RepeatMode mode = getRepeatMode();
			switch (mode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
			}
		}
	}

	/**
	 * The item id carries the track index and the group id carries the action. An id of -1 or an
	 * unknown group goes to super. Most groups return true directly; only the play groups and a
	 * started download-and-play reach the analytics lines at the end.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int group;
		final int trackIndex = item.getItemId();
		if (trackIndex != -1) {
			group = item.getGroupId();
			switch (group) {
				// Groups 1 to 3 need write-settings access first. With it, they go straight to the
				// storage permission step; without it, the settings screen is requested and the
				// flow resumes in onActivityResult.
				case 1: // Ringtone.
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							setSoundWithPermission(1, trackIndex);
						} else {
							requestSettingsPermission(1, trackIndex);
						}
					}
					return true;
				case 2: // Notification.
					if (notificationEnabled) {
						if (canWriteSettings()) {
							setSoundWithPermission(2, trackIndex);
						} else {
							requestSettingsPermission(2, trackIndex);
						}
					}
					return true;
				case 3: // Alarm.
					if (alarmEnabled) {
						if (canWriteSettings()) {
							setSoundWithPermission(3, trackIndex);
						} else {
							requestSettingsPermission(3, trackIndex);
						}
					}
					return true;
				case 4: // Share track.
					if (shareEnabled) {
						Intent i;
						AudioItem shareItem;
						if (playlist != null) {
							shareItem = playlist.getItem(trackIndex);
							if (shareItem != null) {
								String title = buildShareText(shareItem);

								// An empty share text is replaced with the listening_to string
								// formatted with the app name.
								if (title.length() == 0) {
									title = getString(R.string.listening_to,
											AppInfo.getName(Audio174558.this, appNameId));
								}

								i = new Intent(Intent.ACTION_SEND);
								i.setType("text/plain");
								i.putExtra(Intent.EXTRA_TEXT, title);
							} else {
								i = null;
								Toast.makeText(Audio174558.this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							i = null;
							Toast.makeText(Audio174558.this, R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}
						if (i != null) {
							startActivity(i);
						}
					}
					return true;
				// Stores the item and opens the progress dialog; onPrepareDialog starts the fetch
				// and shows the info dialog when it finishes.
				case 6: // Get track info.
					if (playlist != null) {
						AudioItem infoItem = playlist.getItem(trackIndex);
						if (infoItem != null) {
							infoItem.type.isLiveStream();
							pendingItem = infoItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					return true;
				// Download and play applies only to cacheable items that are not live streams. It
				// builds a PendingIntent that plays this track on AudioService, carrying the
				// playlist id, the manager key prefix, the title and a second PendingIntent that
				// reloads the playlist JSON. The cache service is handed this PendingIntent with
				// the download.
				case 11: // Download and play.
					if (playlist != null) {
						final AudioItem playItem = playlist.getItem(trackIndex);
						if (playItem != null && playItem.isCacheable() && !playItem.type.isLiveStream()) {
							final Intent playerIntent;
							// Each PendingIntent gets a fresh request code from NotificationIds,
							// so a later download does not reuse or replace an earlier one.
							int requestCode = NotificationIds.nextId();
							final Playlist stablePlaylist = playlist;
							final String title = playItem.title;
							playerIntent = new Intent("com.mivorio.dev653890.app649150.audio.action.PLAY",
									null, Audio174558.this, AudioService.class);
							playerIntent.putExtra("com.mivorio.dev653890.app649150.extra.TRACK_INDEX", trackIndex);
							playerIntent.putExtra("com.mivorio.dev653890.app649150.extra.PLAYER_TYPE", 0);

							if (stablePlaylist != null) {
								playerIntent.putExtra("com.mivorio.dev653890.app649150.extra.PLAYLIST_ID",
										stablePlaylist.id);
							}
							playerIntent.putExtra("com.mivorio.dev653890.app649150.extra.PLAYLIST_MANAGER_PREFIX",
									Audio174558_PlaylistManager.getKeyPrefix());
							if (title != null && !title.isEmpty()) {
								playerIntent.putExtra("com.mivorio.dev653890.app649150.extra.TITLE", title);
							}

							Intent i = Audio174558_PlaylistManager.createLoadIntent(
									Audio174558.this, "Audio174558_playlist.json");
							playerIntent.putExtra("com.mivorio.dev653890.app649150.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(Audio174558.this,
											NotificationIds.nextId(), i, 0));

							PendingIntent pi = PendingIntent.getService(Audio174558.this,
									requestCode, playerIntent, 0);
							if (pi != null) {
								// Without a bound cache service, the same download goes through an
								// intent with AUTOPLAY true and the PendingIntent.
								if (audioCacheService != null) {
									audioCacheService.download(playItem.url, false, true, pi);
								} else {
									i = new Intent("com.mivorio.dev653890.app649150.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(),
											AudioCacheService.class);
									i.putExtra("com.mivorio.dev653890.app649150.extra.FROM_URI",
											playItem.url);
									i.putExtra("com.mivorio.dev653890.app649150.extra.AUTOPLAY", true);
									i.putExtra("com.mivorio.dev653890.app649150.extra.AUTOPLAY_INTENT", pi);
									startService(i);
								}
							} else {
								Toast.makeText(Audio174558.this,
										R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
								return true;
							}
							break;
						}
					}
					return true;
				// Download only: it is the same cacheability check as group 11, without autoplay.
				case 12: // Download.
					if (playlist != null) {
						AudioItem cacheItem = playlist.getItem(trackIndex);
						if (cacheItem != null && cacheItem.isCacheable() && !cacheItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.downloadFile(cacheItem.url);
							} else {
								String url = cacheItem.url;
								Intent i = new Intent("com.mivorio.dev653890.app649150.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);
								i.putExtra("com.mivorio.dev653890.app649150.extra.FROM_URI", url);
								i.putExtra("com.mivorio.dev653890.app649150.extra.AUTOPLAY", false);
								startService(i);
							}
						}
					}
					return true;
				case 13: // Cancel download.
					if (playlist != null && audioCacheService != null) {
						AudioItem cancelItem = playlist.getItem(trackIndex);
						if (cancelItem != null) {
							audioCacheService.cancelDownload(cancelItem.url);
						}
					}
					return true;
				// Both play groups fall through to playTrackAt and then record analytics.
				case 14: // Play.
				case 15: // Play.
					playTrackAt(trackIndex);
					break;
				// Pause and stop act only when the player is on this list and the chosen track is
				// its current one; otherwise they do nothing.
				case 16: // Pause.
					if (audioService != null && playlist != null) {
						boolean isPlaying;
						isPlaying = playlist.isSameAs(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(trackIndex);
						if (isPlaying) {
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							Intent i = new Intent(audioService.getPauseAction(), null,
									Audio174558.this, audioService.getClass());
							startService(i);
						}
					}
					return true;
				case 17: // Stop.
					if (audioService != null && playlist != null) {
						boolean isPlaying;
						isPlaying = playlist.isSameAs(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(trackIndex);
						if (isPlaying) {
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							Intent i = new Intent(audioService.getStopAction(), null,
									Audio174558.this, audioService.getClass());
							startService(i);
						}
					}
					return true;
				// Start over seeks the current track to 0 and resets its saved cache progress. For
				// any other track, only the cache progress is reset, and only when the cache
				// service is bound. The rows are redrawn when either step happened.
				case 18: // Start over.
					if (audioService != null && playlist != null) {
						boolean isPlaying;
						isPlaying = playlist.isSameAs(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(trackIndex);
						if (isPlaying) {
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress(
										playlist.getUri(trackIndex), 0);
							}
							isPlaying = true;
						} else if (audioCacheService != null) {
							audioCacheService.setProgress(
									playlist.getUri(trackIndex), 0);
							isPlaying = true;
						} else {
							isPlaying = false;
						}
						if (isPlaying) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					return true;
				case 19: // Delete download.
					if (playlist != null) {
						AudioItem deleteItem = playlist.getItem(trackIndex);
						if (deleteItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(deleteItem.url);
							} else {
								Intent i = new Intent("com.mivorio.dev653890.app649150.AudioCache.action.DELETE",
										null, getApplicationContext(),
										AudioCacheService.class);
								i.putExtra("com.mivorio.dev653890.app649150.extra.FROM_URI",
										deleteItem.url);
								startService(i);
							}
						}
					}
					return true;
				default:
					return super.onContextItemSelected(item);
			}

			getAnalyticsEvent();
			getActivityTitleForAnalytics();

			return true;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Sets up the screen. The music controls are inflated and the buttons wired, track info state
	 * is restored from the bundle, and the auto-play request is read from the intent. Then the
	 * playlist is started: a load or expand through the manager, or a list built here from
	 * resource arrays. The service and the receivers are connected later, in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio174558_activity_title);

		// The stub is inflated before the buttons are looked up, so buttons from the
		// music_controls layout can be found.
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// View.NO_ID leaves the inflated root with the id from the music_controls layout.
			// onToolbarSwatchReady finds it by R.id.music_controls.
			viewStub.setInflatedId(View.NO_ID);
			if (viewStub.inflate() == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// The layout must contain R.id.recycler; the next call would fail without it.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameId == -1) {
			appNameId = AppInfo.getNameId(this);
		}

		boolean trackInfoPending = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// True when the dialog was open or a fetch was running; this changes the maximum age
			// used to load the playlist below.
			trackInfoPending = showingTrackInfo || pendingItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// Load the saved playlist if it's not too old, else build it from the resources.
		if (!Audio174558_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio174558_track_types, R.array.Audio174558_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The maximum age is one day. A zero maximum age is passed while
				// a track info dialog is being restored.
				long maxAge = !showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L;
				loadPlaylist(maxAge);
			} else {
				// The list is not expandable, so it is built from the track arrays with the stored
				// shuffle and repeat modes and the class name as its id, then shown right away.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.key = "Audio174558/playlist_649150_653890_174558";
				Playlist.PlaylistExpander trackBuilder = builder.addTracks(this,
						R.array.Audio174558_track_files,
						R.array.Audio174558_track_titles,
						R.array.Audio174558_track_descriptions,
						R.array.Audio174558_track_types);
				trackBuilder.mode = Playlist.PlaylistMode.AUTOMATIC;
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = getRepeatMode();
				trackBuilder.id = getClass().getName();
				playlist = trackBuilder.build();
				refreshPlaylistView();
			}
		} else {
			// The manager is already loading. The expandable flag is worked out only on a fresh
			// start (after a restore, the bundle holds it), and its result arrives through
			// PlaylistManagerReceiver.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio174558_track_types, R.array.Audio174558_track_files);
				needRefreshAction = playlistExpandable;
			}

			boolean serviceExpanding = Audio174558_PlaylistManager.isExpanding(this);
			if (serviceExpanding) {
				showRefreshProgress();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		final LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.showAd(this, adLayout);

		Display display = ((WindowManager) getSystemService(
				Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 means the colors come from the toolbar theme until a palette swatch arrives.
		applyThemeColors(-1);
	}

	/**
	 * The info dialog's view is kept in trackInfoView for onPrepareDialog and onSaveInstanceState.
	 * Closing the dialog in either way clears showingTrackInfo, so it is not restored later.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_TRACK_INFO:
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
				LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info,
                        null);
                builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								showingTrackInfo = false;
							}
						}
				).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}
				);
				return builder.create();
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				// Cancelling the progress dialog stops the fetch only when a task is running; its
				// result is then never shown.
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (currentTask != null) {
							currentTask.cancel(true);
							currentTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				return dialog;
			default:
				break;
		}
		return super.onCreateDialog(id);
	}

	/**
	 * The refresh item is kept only when needRefreshAction is set, and refreshItem remembers it so
	 * showRefreshProgress can put a spinner on it. A spinner requested earlier appears here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		final LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.showAd(this, adLayout);
	}

	/**
	 * Cancels a running fetch so its callback cannot open dialogs later, and drops the player
	 * reference; unbinding is done in onStop.
	 */
	@Override
	protected void onDestroy() {
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Unhandled items and the shuffle items, which set the mode but report false, go on to super.
	 * The repeat items count as handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			// Saves the scroll position first, then asks the manager to rebuild the list and shows
			// a spinner until PLAYLIST_EXPANDED or an expand error arrives.
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.share:
				String title = "";
				// Share text comes from the player's now-playing text when prepared, otherwise
				// from this list's current item. The fallback is the app name when both are
				// empty.
				if (audioService != null && audioService.hasTrack()) {
					String nowPlayingText = audioService.getNowPlayingText();
					if (nowPlayingText != null && nowPlayingText.length() > 0 &&
							!nowPlayingText.equals(getString(R.string.no_track))) {
						title = getString(R.string.listening_to, nowPlayingText);
					}
					// A stream being played also gets its URL after the now-playing text.
					AudioItem shareItem = audioService.getCurrentItem();
					if (shareItem != null && shareItem.isStream()) {
						if (title.length() > 0) {
							title += " ";
						}
						title += shareItem.url;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					title = buildShareText(playlist.getCurrentItem());
				}

				if (title.length() == 0) {
					title = getString(R.string.listening_to,
							AppInfo.getName(Audio174558.this, appNameId));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, title);
				startActivity(shareIntent);
				handled = true;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent i = new Intent(audioService.getStopAction(), null,
							Audio174558.this, audioService.getClass());
					startService(i);
				}
				handled = true;
				break;

			default:
				handled = false;
		}

		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}

		return true;
	}

	/**
	 * Saves the scroll position, player state and current index, so refreshPlaylistView can
	 * restore the scroll position.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}

	/**
	 * Runs each time a dialog is shown. For the info dialog, it fills the title (with a fallback
	 * string) and shows each of the artist, album, year, status and description sections, with
	 * heading, divider and text, only when its field is non-empty. For the progress dialog, it
	 * starts the right fetcher for the pending item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView t = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (t != null) {
					String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
							trackInfoTitle : getString(R.string.track_has_no_title);
					t.setText(title);
				}

				View v = trackInfoView.findViewById(R.id.artist_heading);
				View divider = trackInfoView.findViewById(R.id.artist_line);
				t = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (v != null) {
						v.setVisibility(View.VISIBLE);
					}
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					if (t != null) {
						t.setText(trackInfoArtist);
						t.setVisibility(View.VISIBLE);
					}
				} else {
					if (v != null) {
						v.setVisibility(View.GONE);
					}
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					if (t != null) {
						t.setVisibility(View.GONE);
					}
				}

				v = trackInfoView.findViewById(R.id.album_heading);
				divider = trackInfoView.findViewById(R.id.album_line);
				t = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (v != null) {
						v.setVisibility(View.VISIBLE);
					}
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					if (t != null) {
						t.setText(trackInfoAlbum);
						t.setVisibility(View.VISIBLE);
					}
				} else {
					if (v != null) {
						v.setVisibility(View.GONE);
					}
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					if (t != null) {
						t.setVisibility(View.GONE);
					}
				}

				v = trackInfoView.findViewById(R.id.year_heading);
				divider = trackInfoView.findViewById(R.id.year_line);
				t = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (v != null) {
						v.setVisibility(View.VISIBLE);
					}
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					if (t != null) {
						t.setText(trackInfoYear);
						t.setVisibility(View.VISIBLE);
					}
				} else {
					if (v != null) {
						v.setVisibility(View.GONE);
					}
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					if (t != null) {
						t.setVisibility(View.GONE);
					}
				}

				v = trackInfoView.findViewById(R.id.shoutcast_heading);
				divider = trackInfoView.findViewById(R.id.shoutcast_line);
				t = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (v != null) {
						v.setVisibility(View.VISIBLE);
					}
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					if (t != null) {
						t.setText(trackInfoShoutcast);
						t.setVisibility(View.VISIBLE);
					}
				} else {
					if (v != null) {
						v.setVisibility(View.GONE);
					}
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					if (t != null) {
						t.setVisibility(View.GONE);
					}
				}

				v = trackInfoView.findViewById(R.id.description_heading);
				divider = trackInfoView.findViewById(R.id.description_line);
				t = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (v != null) {
						v.setVisibility(View.VISIBLE);
					}
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					if (t != null) {
						t.setText(trackInfoDescription);
						t.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)
								trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the saved scroll offset is applied after the new
							// description text has been laid out.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (v != null) {
						v.setVisibility(View.GONE);
					}
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					if (t != null) {
						t.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			final AudioItem item = pendingItem;
			if (item != null) {
				// Live streams use ItemInfoFetcher and show their dialog through
				// TrackInfoLoadCallback. When hasNewHtml rejects the URL, the dialog shows at once
				// from an empty result, with the title only.
				if (item.type.isLiveStream()) {
					if (hasNewHtml(item.url)) {
						pendingItem = item;
						ItemInfoFetcher.LoadCallback callback = new TrackInfoLoadCallback(
								Audio174558.this, item);

						ItemInfoFetcher fetcher = new ItemInfoFetcher(
								callback);
						currentTask = fetcher;
						fetcher.execute(item.url);
					} else {
						showTrackInfo(item, ItemResult.empty());
					}
				} else {
					pendingItem = item;
					// Files report title, artist, album and year through this callback. An empty
					// title falls back to the item's own title, and the status section stays
					// hidden.
					ItemCallback callback = new ItemCallback() {
						@Override
						public void onTrackInfo(String title, String artist,
								String album, String year) {
							currentTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							trackInfoTitle = title != null && title.length() > 0 ?
									title : item.title;
							trackInfoArtist = artist;
							trackInfoAlbum = album;
							trackInfoYear = year;
							trackInfoShoutcast = "";
							trackInfoDescription = item.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(DIALOG_TRACK_INFO);
						}
					};

					// Assets are read through a file descriptor from the APK; any other file is
					// fetched by its URL.
					if (item.isAsset()) {
						AssetInfoFetcher fetcher = new AssetInfoFetcher(
								callback);
						currentTask = fetcher;
						try {
							String uri = item.url;
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								uri = folder + "/" + uri;
							}
							// Asset paths are relative to the playlist folder. For example, folder
							// "audio" with uri "a.mp3" opens "audio/a.mp3". An empty or null
							// folder, or no playlist yet, leaves the uri as is.
							AssetFileDescriptor assetFd = getAssets().openFd(uri);
							fetcher.execute(assetFd);
						} catch (IOException e) {
							e.printStackTrace();

							currentTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										showTrackInfo(item, null);
									}
								});
							}
						}
					} else {
						HtmlInfoFetcher fetcher = new HtmlInfoFetcher(
								callback);
						currentTask = fetcher;
						fetcher.execute(item.url);
					}
				}
			} else {
				// No pending item, for example after a restore without one, so the progress dialog
				// is removed after this call returns.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
			}
		}
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes. Unknown modes
	 * check the off entries.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				int id;
				switch (getShuffleMode()) {
					case SHUFFLE:
						id = R.id.shuffle_mode_on;
						break;
					case SEQUENTIAL:
						id = R.id.shuffle_mode_off;
						break;
					default:
						id = R.id.shuffle_mode_off;
				}
				item = subMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				int id;
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
					case OFF:
						id = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						id = R.id.repeat_mode_off;
				}
				item = subMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1 to 3 come from setSoundWithPermission and use the stored track index. The pending
	 * values are cleared after any code, including ones passed to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		switch (requestCode) {
			case 1:
				// Only continue if the request was granted.
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(
							pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(
							pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(
							pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * For an expandable list, rereads the manager's status when coming back. EXPANDED starts a
	 * fresh expand, SAVED reloads the file if it is less than a day old, and other statuses change
	 * nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.resume();
			PlaylistStatus status = Audio174558_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// Load the saved playlist if it hasn't expired.
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Marks that the instance is being kept for a configuration change; onPause clears the mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the keys that onCreate reads back, so the track info dialog, the title, the spinner
	 * request and the expandable flag survive recreation.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog shows; otherwise no
		// offset is saved and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Reads the player mode preference, binds AudioService unless a bind is done or pending,
	 * registers the three local receivers once each, and draws the idle or playing state. The
	 * controls stay idle until onServiceConnected refreshes them.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerMode(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent i = new Intent("com.mivorio.dev653890.app649150.audio.action.START", null,
					Audio174558.this, AudioService.class);
			i.putExtra("com.mivorio.dev653890.app649150.extra.PLAYER_TYPE", 0);
			bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev653890.app649150.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev653890.app649150.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev653890.app649150.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev653890.app649150.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev653890.app649150.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev653890.app649150.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev653890.app649150.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev653890.app649150.Audio174558.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev653890.app649150.Audio174558.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev653890.app649150.Audio174558.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev653890.app649150.Audio174558.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev653890.app649150.Audio174558.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		updatePlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless a save is already running, cancels the cache task,
	 * unbinds the service, unregisters the receivers, drops the cached views and removes any
	 * spinner.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio174558_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinds a made or pending connection, and clears both flags so the next onStart binds
		// again.
		if (serviceBound || serviceBinding) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		hideRefreshProgress();
	}

	/**
	 * A background color of -1 leaves the bar as it is. The swatch text color becomes the accent
	 * for the controls.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor,
			int swatchTextColor) {
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;

			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(swatchTextColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * A color of -1 takes the accent from the toolbar theme; when no toolbar theme is set, the
	 * previous accent stays. The inactive color starts as the accent and is replaced by the
	 * theme's accent when a toolbar theme exists. Play, pause, previous, next, the title and the
	 * times get the accent color; the shuffle and repeat indicators get the inactive color until
	 * their update methods recolor them by mode.
	 */
	private void applyThemeColors(int color) {
		if (color != -1) {
			accentColor = color;
		} else {
			int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				color = ThemeUtils.getColorFromTheme(ThemeUtils.getThemeContext(this, toolbarTheme));
				accentColor = color;
			}
		}

		inactiveColor = accentColor;

		int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			inactiveColor = ThemeUtils.getAccentFromTheme(
					ThemeUtils.getThemeContext(this, toolbarTheme), accentColor);
		}

		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(accentColor);
		}
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(accentColor);
		}
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView indicatorShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null) {
			indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null) {
			indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(accentColor);
		}
	}
	/**
	 * Connection to the audio player service.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		// Takes the service from the binder, marks it bound and refreshes the controls, blinking
		// the time if the player is paused on this list. It then syncs lists. If the player holds
		// a non-empty list that matches this one, this screen adopts that instance so both share
		// one current index. If the player holds none or an empty list, it gets this one. Last, a
		// waiting auto-play is served.
		@Override
		public final void onServiceConnected(
				ComponentName name, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			// serviceBinding stays true here; onStop clears both flags together.
			serviceBound = true;
			updatePlaybackUi();
			if (audioService != null && isPlayingCurrentPlaylist()) {
				if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
					if (timeBlinker != null) {
						timeBlinker.start();
					}
				}
			}

			if (playlist != null && audioService != null) {
				Playlist p = audioService.getPlaylist();
				if (p != null && p.size() != 0) {
					// When the player holds a different non-empty list, neither list is changed.
					if (playlist.isSameAs(p)) {
						playlist = p;

						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(p);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				}

				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else {
					if (autoPlayPending) {
						playTrackAt(0);
						autoPlayPending = false;
					}
				}
			}

			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		// Only the bound flag is cleared; audioService keeps its last reference.
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};
	/**
	 * Connection to the audio cache service.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		// Selects the shared cache file and merges this screen's own cache file into it.
		@Override
		public final void onServiceConnected(
				ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio174558_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheHelper = null;
		}
	};
	/**
	 * Each tick shows or hides the current time and flips timeVisible, so ticks alternate between
	 * visible and hidden. Nothing happens before the time view has been looked up.
	 */
	private BlinkHelper timeBlinker = new BlinkHelper(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(
						timeVisible ? View.VISIBLE : View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}
	});
	/**
	 * Reads the player position into the seek bar and time text, and reposts itself every 1000 ms
	 * while playing. A position of -1 shows "0:00". The loop stops when playback stops or when
	 * onStop clears seekBar.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Builds an empty template with this list's key, modes and id, stores it as the manager's
	 * current playlist before the service starts, and asks the manager to expand the four track
	 * arrays and save the result to the JSON file. The spinner shown here is hidden by
	 * PLAYLIST_EXPANDED or ERROR_EXPANDING.
	 */
	private void expandPlaylist() {
		Intent i = new Intent("com.mivorio.dev653890.app649150.Audio174558.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio174558_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio174558/playlist_649150_653890_174558";
		expander.mode = Playlist.PlaylistMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = getClass().getName();

		Audio174558_PlaylistManager.setCurrentPlaylist(expander.build());

		i.putExtra("com.mivorio.dev653890.app649150.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio174558_track_files);
		i.putExtra("com.mivorio.dev653890.app649150.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio174558_track_titles);
		i.putExtra("com.mivorio.dev653890.app649150.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio174558_track_descriptions);
		i.putExtra("com.mivorio.dev653890.app649150.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio174558_track_types);
		i.putExtra("com.mivorio.dev653890.app649150.PlaylistManager.extra.FILENAME",
				"Audio174558_playlist.json");
		i.putExtra("com.mivorio.dev653890.app649150.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(i);

		showRefreshProgress();
	}

	/**
	 * Creates the adapter the first time and afterwards swaps its list, then scrolls to the saved
	 * first row. When the player is ready, it serves auto-play.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_audio174558));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int firstItem = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(firstItem);
			}
		}

		if (playlist != null && audioService != null) {
			// Start playback if requested.
			if (autoPlayTrack >= 0) {
				// A request plays only when the player is stopped, or paused on another list. For
				// example, autoPlayTrack 3 while paused on this list plays nothing, yet the
				// request is still cleared.
				boolean playerOnPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !playerOnPlaylist)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean playerOnPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !playerOnPlaylist)) {
					playTrackAt(0);
				}
			} else {
				// No request is waiting, so autoPlayPending is left unchanged.
				return;
			}
			autoPlayPending = false;
		}
	}

	private static String getAnalyticsEvent() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Label for a RingtoneManager type, used in the error toasts; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		int stringResId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				stringResId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				stringResId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				stringResId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(stringResId);
	}

	/**
	 * Private preferences file holding PLAYLIST_MODE and REPEAT_MODE; it is separate from the
	 * per-activity preferences used for the scroll position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev653890.app649150.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * With preferences present, the stored name (OFF by default) decides, and valueOf throws on an
	 * unknown name. The playlist, the player or OFF are used only when no preferences object is
	 * returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String s = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(s);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Same lookup as getRepeatMode, using PLAYLIST_MODE and defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String s = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(s);
		}

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Saves the first fully visible row as listIndex, plus the playlist's player state and current
	 * index. Nothing is saved before the layout manager exists.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION means no row is fully visible; 0 is saved instead.
			if (firstItem == RecyclerView.NO_POSITION) {
				firstItem = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstItem);

					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	// Return true if the player is using this activity's playlist.
	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null &&
				playlist != null &&
				playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * A missing telephony manager counts as having telephony. Only PHONE_TYPE_NONE, as on a device
	 * without a phone radio, returns false.
	 */
	private boolean hasTelephony() {
		TelephonyManager manager =
				(TelephonyManager) getSystemService(
						TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Below API 23 there is no runtime write-settings check, so access counts as granted.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Puts a ProgressBar on the refresh item when it exists; otherwise it records the request so
	 * onCreateOptionsMenu can show it later.
	 */
	private void showRefreshProgress() {
		boolean startWhenReady = true;
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, new android.widget.ProgressBar(this));
			startWhenReady = false;
		}
		progressWhenReady = startWhenReady;
	}

	/**
	 * Clears the spinner and any recorded request.
	 */
	private void hideRefreshProgress() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
		}

		progressWhenReady = false;
	}

	/**
	 * When the player uses this list, enables the seek bar, sets its range to the track duration,
	 * shows the position, duration and now-playing text, starts the one-second polling while
	 * playing, and installs the seek listener. Otherwise, it resets everything to the idle "no
	 * track" state and redraws the rows so no row appears active.
	 */
	private void updatePlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					// The title is taken from the player when no title view is cached yet, nothing
					// was set, or the no_track text is showing. playTrackAt clears the cached view
					// to force this.
					if (trackTitleView == null || statusText == null ||
							statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// Only changes made by the user seek the player, and only while it plays this
				// list; changes made by code just move the thumb.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(
							SeekBar seekbar, int progress, boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingCurrentPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekbar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekbar) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());

				return;
			}

			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");

			setTrackTitle(getString(R.string.no_track));

			stopTimeBlink();

			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Hands the current list to the manager and asks it to write the JSON file.
	 */
	private void savePlaylist() {
		Intent i = new Intent("com.mivorio.dev653890.app649150.Audio174558.PlaylistManager.action.SAVE", null,
				this, Audio174558_PlaylistManager.class);
		i.putExtra("com.mivorio.dev653890.app649150.PlaylistManager.extra.FILENAME",
				"Audio174558_playlist.json");
		Audio174558_PlaylistManager.setCurrentPlaylist(playlist);
		startService(i);
	}

	/**
	 * After stopping, the time is left visible, so it never stays hidden by a blink.
	 */
	private void stopTimeBlink() {
		if (timeBlinker != null && currentTimeView != null) {
			timeBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Sets the list's current index first, so the list handed to the player points at the track.
	 * With no adapter item at that index, or no service, only the index changes.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoStart(false);
				Intent i = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				i.putExtra("com.mivorio.dev653890.app649150.extra.TRACK_INDEX", index);
				startService(i);

				// Cleared so the next updatePlaybackUi takes the title from the player.
				trackTitleView = null;
				// When not bound yet, the same play intent is used to bind. onServiceConnected
				// then refreshes the screen.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
				} else {
					updatePlaybackUi();
				}
			}
		}
	}

	/**
	 * Records the text even without a view, so it is saved and can be shown later.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setCurrentTimeText(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTimeText(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Validates the request before handing it to SetRingtoneService. External storage must be
	 * mounted, a playlist must exist, the index must be valid and the item must not be a live
	 * stream; a ringtone also needs telephony. Each failure shows its own toast. The service's
	 * outcome comes back as the RINGTONE_SET or ERROR broadcast.
	 */
	private void startSetRingtone(final int trackIndex, final int type) {
		final String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			String message = getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(type));
			Toast.makeText(Audio174558.this, message, Toast.LENGTH_LONG).show();
		} else if (playlist != null) {
			AudioItem selectedItem;
			if (playlist.isValidIndex(trackIndex)) {
				selectedItem = playlist.getItem(trackIndex);
			} else {
				selectedItem = null;
			}
			if (selectedItem != null) {
				if (selectedItem.type.isLiveStream()) {
					String message = getString(R.string.unable_to_set_live_stream,
							getSoundTypeName(type));
					Toast.makeText(Audio174558.this, message, Toast.LENGTH_LONG).show();
				} else {
					if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(Audio174558.this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent i = new Intent(Audio174558.this, SetRingtoneService.class);
						i.putExtra("com.mivorio.dev653890.app649150.SetRingtoneService.AUDIO_ITEM", selectedItem);
						i.putExtra("com.mivorio.dev653890.app649150.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						i.putExtra("com.mivorio.dev653890.app649150.SetRingtoneService.RINGTONE_TYPE", type);
						startService(i);
					}
				}
			} else {
				String message = getString(R.string.error_could_not_get_selected_item);
				Toast.makeText(Audio174558.this, message, Toast.LENGTH_LONG)
						.show();
			}
		} else {
			String message = getString(R.string.error_no_playlist);
			Toast.makeText(Audio174558.this, message, Toast.LENGTH_LONG)
					.show();
		}
	}

	// Hands the new playlist to the player, keeping the player's current track where possible.
	private void applyPlaylistToService(Playlist newPlaylist) {
		// Callers assign the playlist field before calling, so the comparison below is with the
		// new list itself. A player list that differs from it and is not the same list leaves the
		// player on its own list.
		if (audioService != null && newPlaylist != null) {
			Playlist p = audioService.getPlaylist();
			if (p != null) {
				Playlist.loadStatic();
				if (!p.isEqualTo(playlist)) {
					if (!p.isSameAs(newPlaylist)) {
						return;
					}
					// The player's index is kept when the item there is the service's current
					// item. Otherwise the item is searched for in the new list, first by item and
					// then by URL. For example, if the current item moved from index 2 to index 5,
					// the new list's current index becomes 5.
					int index = p.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(p.getItem(index),
							audioService.getCurrentItem())) {
						AudioItem curItem = audioService.getCurrentItem();
						if (curItem != null) {
							index = newPlaylist.indexOf(curItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(curItem.url);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				// Copies the player's state onto the new list, so its rows show the right playing
				// state.
				newPlaylist.playerState = audioService.getPlayerState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Handles the manager's outcomes. A loaded or expanded list replaces this screen's list, keeps
	 * the stored modes, is handed to the player and redrawn. A missing saved file triggers an
	 * expand, and an expand error hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev653890.app649150.Audio174558.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the list is replaced: true when there is no player, or when the
				// player is on another list. A player that was following this list is handed the
				// new one again below.
				final boolean detached = audioService == null ||
						(audioService.getPlaylist() != null &&
								!audioService.getPlaylist().isSameAs(playlist));
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();

				final Playlist newPlaylist = Audio174558_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					applyPlaylistToService(playlist);

					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// Writes the loaded list back through the manager.
					savePlaylist();

					if (!detached) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updatePlaybackUi();
					if (audioService != null && isPlayingCurrentPlaylist()) {
						if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
							if (timeBlinker != null) {
								timeBlinker.start();
							}
						}
					}
				}
			} else if ("com.mivorio.dev653890.app649150.Audio174558.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev653890.app649150.Audio174558.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				final boolean detached = audioService == null ||
						(audioService.getPlaylist() != null &&
								!audioService.getPlaylist().isSameAs(playlist));
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();

				final Playlist newPlaylist = Audio174558_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					applyPlaylistToService(playlist);

					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (!detached) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				hideRefreshProgress();
			} else if ("com.mivorio.dev653890.app649150.Audio174558.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				;
			} else if ("com.mivorio.dev653890.app649150.Audio174558.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String statusString = intent.getStringExtra(
						"com.mivorio.dev653890.app649150.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws when the status name is unknown.
					final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Registered in onStart for the set and error broadcasts from SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev653890.app649150.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev653890.app649150.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Background pass that brings each playlist item's cache record in line with the files on disk
	 * and with the player, and returns whether any record changed; onPostExecute then redraws the
	 * rows. The activity field must be set before execute. The loops stop early once the task is
	 * cancelled.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio174558 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			boolean allowSave;
			boolean allowQueue;

			final Playlist playlist = activity.playlist;
			if (playlist != null && activity.audioCacheService != null) {
				// allowSave requires Wi-Fi and takes part in the file check below; allowQueue
				// requires a network connection and lets queued downloads restart.
				allowSave = NetworkChecker.isOnWifi();
				allowQueue = NetworkChecker.isOnline();

				boolean playerOnPlaylist;
				AudioItem playerItem;
				if (activity.audioService != null) {
					Playlist playerPlaylist = activity.audioService.getPlaylist();
					playerOnPlaylist = playlist.isSameAs(playerPlaylist);
					playerItem = playerOnPlaylist ?
							activity.audioService.getCurrentItem() : AudioItem.empty();
					int length = playlist.size();
					for (int i = 0; i < length && !isCancelled(); ++i) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String url = item.url;
							boolean currentTrack = item.isSameTrack(playerItem);
							// Untracked URLs are skipped. A cached record whose file check fails
							// is marked not downloaded, and a DOWNLOADED record not flagged cached
							// becomes downloaded or NONE, depending on the same check.
							if (activity.audioCacheService.isTracked(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								if (cacheItem.cached) {
									boolean downloaded = allowSave &&
											activity.audioCacheService != null &&
											cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0 &&
											new File(activity.audioCacheService.getFilePath(
													cacheItem.fileName)).exists();
									if (!downloaded) {
										// Fix up missing files.
										activity.audioCacheService.setDownloaded(url, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean downloaded = allowSave &&
											activity.audioCacheService != null &&
											cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0 &&
											new File(activity.audioCacheService.getFilePath(
													cacheItem.fileName)).exists();
									// Fix up missing files.
									if (downloaded) {
										activity.audioCacheService.setDownloaded(url, true);
									} else {
										activity.audioCacheService.setStatus(url,
												CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								// When queued downloads cannot restart, or the state is not
								// QUEUED, a PLAYING or STREAMING record that is not the player's
								// current track on this list becomes STOPPED. A QUEUED record
								// restarts only when online and the item is a cacheable
								// non-stream.
								CacheItem.CacheState state = cacheItem.state;
								if (!allowQueue || state != CacheItem.CacheState.QUEUED) {
									if (state == CacheItem.CacheState.PLAYING ||
											state == CacheItem.CacheState.STREAMING) {
										if (!playerOnPlaylist || !currentTrack) {
											activity.audioCacheService.setStatus(url,
													CacheItem.CacheState.STOPPED);
											changed = true;
										}
									}
								} else {
									// Restart queued downloads.
									if (item.isCacheable() && !item.type.isLiveStream()) {
										activity.audioCacheService.downloadFile(item.url);
									}
								}
							}

							// The player's current track on this list gets STREAMING, PLAYING or
							// PAUSED from the live player state, even when its URL is not tracked.
							if (playerOnPlaylist) {
								if (currentTrack) {
									if (activity.audioService.isPlaying()) {
										if (activity.audioService.isStreaming()) {
											activity.audioCacheService.setStatus(url,
													CacheItem.CacheState.STREAMING);
										} else {
											activity.audioCacheService.setStatus(url,
													CacheItem.CacheState.PLAYING);
										}
										changed = true;
									} else if (activity.audioService.isPaused()) {
										activity.audioCacheService.setStatus(
												url, CacheItem.CacheState.PAUSED);
										changed = true;
									}
								}
							}
						}
					}
				} else {
					// Without a player, only the file checks run.
					int length = playlist.size();
					for (int i = 0; i < length && !isCancelled(); ++i) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String url = item.url;
							if (activity.audioCacheService.isTracked(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								if (cacheItem.cached) {
									boolean downloaded = allowSave &&
											activity.audioCacheService != null &&
											cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0 &&
											new File(activity.audioCacheService.getFilePath(
													cacheItem.fileName)).exists();
									if (!downloaded) {
										// Fix up missing files.
										activity.audioCacheService.setDownloaded(url, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean downloaded = allowSave &&
											activity.audioCacheService != null &&
											cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0 &&
											new File(activity.audioCacheService.getFilePath(
													cacheItem.fileName)).exists();
									// Fix up missing files.
									if (downloaded) {
										activity.audioCacheService.setDownloaded(url, true);
									} else {
										activity.audioCacheService.setStatus(url,
												CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				if (activity.audioCacheService != null) {
					;
				}
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Redraws only when the pass reported a change and was not cancelled.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean)result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Applies player broadcasts only while the player is on this list; any other list's events are
	 * ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String stateString;

			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.mivorio.dev653890.app649150.broadcast.STATE_CHANGED".equals(action)) {
				stateString = intent.getStringExtra("com.mivorio.dev653890.app649150.extra.STATE");
				intent.getIntExtra(
						"com.mivorio.dev653890.app649150.extra.PLAYER_TYPE", 0);
				// A missing or unknown state name makes valueOf throw.
				AudioService.PlayerState state =
						AudioService.PlayerState.valueOf(stateString);
				switch (state) {
					// Playing refreshes the whole control area, which also restarts polling.
					// Preparing shows the now-playing text and the pause button and zeros the
					// time. Paused shows play and blinks the time. Stopped zeros everything and
					// blanks the title unless it already reads no_track.
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopTimeBlink();
						break;
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTimeBlink();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");

						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (timeBlinker != null) {
							timeBlinker.start();
						}
						break;
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopTimeBlink();
						if (statusText != null &&
								!statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev653890.app649150.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position extra defaults to 0 when it is missing.
					int seekPosition = intent.getIntExtra(
							"com.mivorio.dev653890.app649150.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.mivorio.dev653890.app649150.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("com.mivorio.dev653890.app649150.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. When the player is stopped and a real title is
				// showing, the title is blanked instead.
				if (title == null || title.length() == 0) {
					title = getString(R.string.no_track);
				} else if (audioService != null &&
						audioService.getPlayerState() == AudioService.PlayerState.Stopped &&
						statusText != null &&
						!statusText.equals(getString(R.string.no_track))) {
					title = "";
				}
				setTrackTitle(title);
			} else if ("com.mivorio.dev653890.app649150.broadcast.TRACK_CHANGED".equals(action)) {
				;
			} else if ("com.mivorio.dev653890.app649150.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev653890.app649150.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}
}
