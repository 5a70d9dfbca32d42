/*
 * Runs the screen for one playlist of audio tracks: it lists the tracks, shows transport controls
 * and drives playback through a bound AudioService. The playlist comes either from resource arrays
 * built in onCreate, or from Audio174561_PlaylistManager, which is started with LOAD, EXPAND or
 * SAVE intents and answers with local broadcasts that PlaylistManagerReceiver turns into a new
 * playlist shared with the service. onStart binds the player and registers the receivers, and
 * onStop saves the playlist, unbinds and unregisters, so the two must stay paired. Shuffle and
 * repeat modes live in shared preferences and are copied onto both the activity's and the
 * service's playlist. Setting a ringtone, notification or alarm sound runs a chain of permission
 * steps tied together by pendingRequestCode and pendingTrackIndex.
 */
package com.mivorio.dev653890.app649150;

import android.Manifest;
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
import android.support.v4.content.ContextCompat;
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

/**
 * The activity is its own click listener for the transport buttons, and its own row-click and
 * context-menu listener for the adapter, which it passes as `this` when it builds the
 * PlaylistAdapter in refreshList.
 */
public class Audio174561 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnTrackContextMenuListener {

	private static boolean initialized = true;
	/**
	 * True when the track arrays need the playlist manager to expand them. onCreate sets it or
	 * restores it from saved state, and it decides whether onStop saves the playlist and whether
	 * onRestart reloads or re-expands it.
	 */
	private boolean playlistExpandable;
	protected RecyclerView recyclerView;
	/**
	 * Static, so all instances of the activity share one checker; isParentReachable asks it with
	 * the key "material".
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	protected LinearLayoutManager layoutManager;
	/**
	 * The list shown in the recycler. It is replaced by the manager's loaded or expanded playlist,
	 * or by the service's own instance when onServiceConnected finds the service holding the same
	 * playlist, so afterwards both sides work on one object.
	 */
	private Playlist playlist;
	/**
	 * Null until onCreateOptionsMenu finds the refresh item, and null again when refresh is
	 * removed from the menu; showRefreshIcon relies on that to know whether a spinner can be shown
	 * yet.
	 */
	private MenuItem refreshMenuItem;
	private TextView titleView;

	private AudioService audioService;
	/**
	 * serviceBinding is set before bindService is called, so onStop can unbind a connection that
	 * is still pending; serviceBound becomes true only in onServiceConnected. onStop clears both,
	 * which lets the next onStart bind again.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private ImageButton playButton, pauseButton;
	/**
	 * These flags gate which entries onCreateTrackContextMenu adds and which actions
	 * onContextItemSelected carries out; all start true and nothing shown here changes them.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * -1 means the app name (its string id) has not been looked up yet. onCreate fills it in.
	 */
	int appNameId = -1;
	/**
	 * autoPlayTrack comes from the launch intent extra "AutoPlayTrack", and -1 means none. It is
	 * used by refreshList or onServiceConnected, whichever first has both a playlist and a
	 * service, and then reset so the track does not start a second time.
	 */
	private boolean autoPlayPending;
	private int autoPlayTrack = -1;
	private boolean blinkVisible = false;
	/**
	 * Text for the track-info dialog (id 2). It is filled by showTrackInfo or the non-stream fetch
	 * callback, read by onPrepareDialog and kept across recreation by onSaveInstanceState.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoView;
	/**
	 * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean retainingInstance;

	/**
	 * Background pass that brings the cache entries of every playlist track in line with the files
	 * on disk and with what the player is doing, then refreshes the list rows if any entry
	 * changed.
	 */
	final class CacheSyncTask extends AsyncTask<Object,Void,Boolean> {
		/**
		 * Every read in doInBackground goes through this reference without a null check, so it has
		 * to be assigned before execute is called.
		 */
		Audio174561 activity;
		
		/**
		 * Returns true when at least one cache entry was rewritten, which tells onPostExecute to
		 * redraw the rows. It works only when both a playlist and a bound cache service exist;
		 * otherwise it returns false at once.
		 */
		@Override
		protected final Boolean doInBackground(Object... args) {
			boolean changed = false;
			if ((activity.playlist != null) && (activity.audioCacheService != null)) {
				// The network state is sampled once per run, so a change while the loop runs is
				// not seen until the next pass.
				boolean onWifi = NetworkChecker.isOnWifi();
				boolean connected = NetworkChecker.isOnline();
				AudioItem currentItem = null;
				boolean useCurrentItem = false;
				if (activity.audioService != null) {
					// The service's current item takes part only when the service is playing this
					// same playlist; otherwise the loop compares against AudioItem.empty(), and
					// every playback-status update below depends on useCurrentItem.
					useCurrentItem = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					currentItem = useCurrentItem ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int playlistSize = activity.playlist.size();
					// isCancelled is checked for each item, so the cancel(true) in onStop ends the
					// loop between tracks rather than at the end.
					for (int i = 0; i < playlistSize && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.url;
							boolean sameItem = item.isSameTrack(currentItem);
							if (activity.audioCacheService.isTracked(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// A cached entry loses its cached mark when the device is off
								// Wi-Fi, has no file name, or its file is gone. For example, with
								// onWifi false the entry is demoted even though its file still
								// exists.
								if (cacheItem.cached) {
									if (!onWifi || (activity.audioCacheService == null) || (cacheItem.fileName == null) || (cacheItem.fileName.length() <= 0) || !new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
										activity.audioCacheService.setDownloaded(uri, false);
										changed = true;
									}
								} else {
									// An entry in the DOWNLOADED state that is not marked cached
									// is promoted back to cached when its file exists on Wi-Fi;
									// otherwise its state is reset to NONE. Both outcomes count as
									// a change.
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										if (onWifi && (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
											activity.audioCacheService.setDownloaded(uri, true);
										} else {
											activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
										}
										changed = true;
									}
								}
								CacheItem.CacheState cacheItemState = cacheItem.state;
								// QUEUED entries start downloading only while online, and live
								// streams or uncacheable items are left queued.
								if (connected && (cacheItemState == CacheItem.CacheState.QUEUED)) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										activity.audioCacheService.downloadFile(item.url);
									}
								} else if ((cacheItemState == CacheItem.CacheState.PLAYING) || (cacheItemState == CacheItem.CacheState.STREAMING)) {
									if (!useCurrentItem || !sameItem) {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The current track's status mirrors the player: STREAMING or PLAYING
							// while playing, PAUSED while paused. In any other player state,
							// `continue` skips the update and leaves changed as it was.
							if (useCurrentItem && sameItem) {
								if (activity.audioService.isPlaying()) {
									activity.audioCacheService.setStatus(uri, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
								} else {
									continue;
								}
								changed = true;
							}
						}
					}
				} else {
					// Without a player service only the file checks run. Each `continue` skips an
					// entry that needs no rewrite, so changed is set just for entries that were
					// actually updated.
					int playlistSize = activity.playlist.size();
					for (int i = 0; i < playlistSize && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.url;
							if (activity.audioCacheService.isTracked(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// Same rule as the branch above: the cached mark survives only on
								// Wi-Fi with a named file that exists.
								if (cacheItem.cached) {
									if (!onWifi || (activity.audioCacheService == null) || (cacheItem.fileName == null) || (cacheItem.fileName.length() <= 0) || !new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
										activity.audioCacheService.setDownloaded(uri, false);
									} else {
										continue;
									}
								} else {
									// Only DOWNLOADED entries that are not marked cached need work
									// here; every other state is left alone.
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (onWifi && (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
										activity.audioCacheService.setDownloaded(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			return changed;
		}
		
		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Boolean result) {
			// A cancelled task does not touch the views, and the rows are redrawn only when
			// doInBackground reported a change.
			if (!isCancelled()) {
				if (result && (activity.recyclerView != null)) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
		
	}
	private CacheSyncTask cacheSyncTask;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	/**
	 * -1 means no ringtone request is pending. Codes 1, 2 and 3 mean ringtone, notification and
	 * alarm, and pendingTrackIndex is the playlist index they apply to. Both are held while the
	 * permission dialogs are open and cleared once the request ends.
	 */
	private int pendingRequestCode = -1; 
	private int pendingTrackIndex = -1;
	private PlaylistState pendingCacheItem;
    private int toolbarColor;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerMode streamType = PlayerMode.STREAM;
    /**
     * One Toast is reused, so a new shuffle or repeat message replaces the one on screen instead
     * of queueing behind it.
     */
    private Toast toast = null;
    private int primaryColor = -536870913;
	private int activeTint = -536870913;

    /**
     * Builds the share text. A title with album, artist and year gives "Song (Album, Artist,
     * 1999)". Without an album it gives "Song (Artist, 1999)". With only a year it gives "Song
     * (1999)". A link item then gets a space and its URI. An item with no title falls back to its
     * URI. The result is wrapped in `listening_to`, or empty when the item is null or has neither.
     */
    private String describeItem(AudioItem item) {
		String description = "";
		if (item != null) {
			String title =  item.title;
			if ((title != null) && (title.length() > 0)) {
				String artistName = item.artist;
				String albumName = item.album;
				String year = item.year;
				boolean hasArtist = ((artistName != null) && (artistName.length() > 0));
				boolean hasAlbum = ((albumName) != null && (albumName.length() > 0));
				boolean hasYear = ((year) != null && (year.length() > 0));
				if (hasArtist || hasAlbum || hasYear) {
					description += title;
					if (hasAlbum) {
						description += " (";
						description += albumName;
						if (hasArtist) {
							description += ", ";
							description += artistName;
						}
						if (hasYear) {
							description += ", ";
							description += year;
						}
						description += ")";
					} else if (hasArtist) {
						description += " (";
						description += artistName;
						if (hasYear) {
							description += ", ";
							description += year;
						}
						description += ")";
					} else if (hasYear) {
						description += " (";
						description += year;
						description += ")";
					}
				} else {
					description = title;
				}
				// Stream items also get their URL after the text built above, even when only a
				// title was present.
				if (item.isStream()) {
					if (description.length() > 0) {
						description += " ";
					}
					description += item.url;
				}
			} else {
				// With no title, the item's URL alone becomes the description; if that is empty
				// too, the method returns "".
				String fromUri = item.url;
				if ((fromUri != null) && (fromUri.length() > 0)) {
					description = item.url;
				}
			}
		}
		return description.length() > 0 ? getString(R.string.listening_to, description) : "";
	}

	/**
	 * Second step of the ringtone flow, taken once system settings can be written. Codes 1, 2 and
	 * 3 map to ringtone, notification and alarm. With storage permission already granted it
	 * applies the sound at once and clears the pending values. Otherwise it asks, first through a
	 * rationale dialog if Android wants one, and onRequestPermissionsResult finishes the job with
	 * the stored index.
	 */
	private void ensureWritePermissionAndSet(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		// The pending values are stored before this check, so the dialog callbacks and
		// onRequestPermissionsResult can read them after this method has returned.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String msg = getString(R.string.file_save_permission_request);
				showConfirmDialog(msg, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Request permission from the user.
								ActivityCompat.requestPermissions(Audio174561.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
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
				// Request permission from the user.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			// A code outside 1 to 3 applies nothing, but the pending values are still cleared
			// below.
			switch (requestCode) {
				case 1:
					setRingtoneFor(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtoneFor(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtoneFor(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager to load the saved JSON playlist if it is no older than
	 * maxAgeMilliseconds; 0 asks for a fresh build. The answer comes back as a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast, and the latter leads to expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMilliseconds) {
		Intent loadIntent = new Intent("com.mivorio.dev653890.app649150.Audio174561.PlaylistManager.action.LOAD", null, this, Audio174561_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev653890.app649150.PlaylistManager.extra.FILENAME", "Audio174561_playlist.json");
		loadIntent.putExtra("com.mivorio.dev653890.app649150.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(loadIntent);
	}

	/**
	 * Ends a track-info fetch and shows its result. The fetch state is cleared right away, but the
	 * dialog work is posted to the handler, so a callback from another thread still swaps dialog 3
	 * for dialog 2 on the UI thread.
	 */
	void showTrackInfo(final AudioItem item, final ItemResult info) {
		currentTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(3);
					String shoutcast;
					// A null result or ItemResult.empty() leaves only the item title and an empty
					// stream section, which onPrepareDialog then hides.
					if ((info != null) && (info != ItemResult.empty())) {
						String separator = System.getProperty("line.separator");
						// A non-empty song title is placed under the item title after a blank
						// line, for example "Station", an empty line, then "Song".
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + separator + separator + info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// Builds the stream section as five lines: online or offline status,
						// current and unique listeners, peak, maximum and bitrate.
						shoutcast = getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator + getString(R.string.metadata_peak_listeners, info.peakListeners) + separator + getString(R.string.metadata_max_listeners, info.maxListeners) + separator + getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = item.title;
						shoutcast = "";
					}
					trackInfoShoutcast = shoutcast;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					hasChangedHtml(item.url);
				}
			});
		}
	}

	/**
	 * SEQUENTIAL shows the shuffle icon in activeTint and SHUFFLE tints it with primaryColor. Any
	 * other value resets the icon and returns early with activeTint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			int tintColor;
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					tintColor = activeTint;
					break;
				case SHUFFLE:
					tintColor = primaryColor;
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies a shuffle mode to both playlists, redraws the indicator, stores the mode under
	 * "PLAYLIST_MODE", where getShuffleMode reads it, and shows the message if there is one.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		// The service's copy is reshuffled only when it does not already share its order with the
		// activity's playlist. When both are the same object, which onServiceConnected arranges,
		// it is shuffled once and not twice.
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null) {
					if (!servicePlaylist.sharesOrderWith(playlist)) {
						servicePlaylist.shuffle();
					}
				} else {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);
		// commit writes synchronously, so a getShuffleMode call right after this sees the new
		// value.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * OFF shows the plain repeat icon in activeTint and returns early; ONE_TRACK swaps in the
	 * repeat-one icon, and both ONE_TRACK and ALL_TRACKS end up tinted with primaryColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			int tintColor;
			switch (repeatMode) {
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(Audio174561.this, R.attr.colorPrimary));
					tintColor = primaryColor;
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					tintColor = primaryColor;
					break;
				case OFF:
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					tintColor = activeTint;
					repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sets the repeat mode on the service and on the activity's playlist, redraws the indicator
	 * and stores the mode under "REPEAT_MODE" for getRepeatMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * OK and Cancel share one click listener, so callers switch on `which`; dismissing with back
	 * or a tap outside goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
	}

	/**
	 * The pause button shows only when the service is playing and is playing this playlist;
	 * otherwise play shows. When both views exist exactly one is visible, and the views are looked
	 * up the first time they are needed.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean doPlay = isPlaying && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (doPlay) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (doPlay) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	int trackInfoScrollY;
	/**
	 * Volatile because the fetch failure callback writes it. Holding a stream URL here makes
	 * hasChangedHtml false for that URL, so the stream info fetch is not tried again for it.
	 */
	volatile String lastBadHtml;
	/**
	 * The item whose info is being fetched for the progress dialog (id 3). It survives recreation
	 * through the "GettingTrackInfo" key.
	 */
	AudioItem pendingItem;
	/**
	 * The fetch in progress. It is cancelled when the progress dialog is cancelled and in
	 * onDestroy.
	 */
	TrackInfoTask currentTask;

	private boolean hasChangedHtml(String url) {
		return (url != null) && !url.equals(lastBadHtml);
	}

	// Moves the service over to a reloaded playlist, keeping the current track selected.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Runs only when both a service and a new playlist exist. When the service has no
		// playlist, the new one is handed over without any index mapping.
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.loadStatic();
				// When the service still holds the playlist the activity showed, the new list is
				// handed over with its own current index and no remapping.
				if (!servicePlaylist.isEqualTo(playlist)) {
					// If the service is playing some other playlist, it is left untouched and the
					// method returns.
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The service's index is kept only if it still points at the item being
					// played. Otherwise the current item is looked up in the new list, first as an
					// item and then by URI. For example, if the service is at index 4 on track X
					// and the new list holds X at 2, the new list's current index becomes 2; if X
					// is not found, the index is left as it is.
					int index = servicePlaylist.getCurrentIndex();
					if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.url);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copies the player state onto the new list before the service switches to it, so
				// the list reflects what the service is doing.
				newPlaylist.playerState = audioService.getPlayerState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Null or empty messages are ignored. The Toast is built once with empty text and then reused.
	 */
	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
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
	 * First step of the ringtone flow when system settings are not writable: a confirm dialog,
	 * then the system write-settings screen for this package. That screen returns with request
	 * code 50, and onActivityResult picks up the stored request.
	 */
	private void requestWriteSettingsAndSet(final int requestCode, final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		String msg = getString(R.string.write_settings_permission_request);
		showConfirmDialog(msg, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.mivorio.dev653890.app649150"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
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

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * A swatch of -1 means the color is taken from the toolbar theme; if the theme attribute is
	 * missing, primaryColor keeps its previous value. activeTint starts as primaryColor and
	 * becomes the theme accent when a toolbar theme exists. Buttons and times get primaryColor,
	 * while the shuffle and repeat indicators get activeTint.
	 */
	private void applyToolbarColors(int swatchColor) {
        if (swatchColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(Audio174561.this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = swatchColor = ThemeUtils.getColorFromTheme(ThemeUtils.getThemeContext(Audio174561.this, toolbarTheme));
            }
        } else {
            primaryColor = swatchColor;
        }
		// activeTint has to be derived after primaryColor is settled, because it falls back to
		// that value.
		activeTint = primaryColor;
		int toolbarTheme = ThemeUtils.getAttrResourceId(Audio174561.this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			activeTint = ThemeUtils.getAccentFromTheme(ThemeUtils.getThemeContext(Audio174561.this, toolbarTheme), primaryColor);
		}

		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(primaryColor);
		}
		TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null) {
			timeCurrentView.setTextColor(primaryColor);
		}
		ImageView prevButton = (ImageView) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView indicatorShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null) {
			indicatorShuffle.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null) {
			indicatorRepeat.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotalView = (TextView) findViewById(R.id.time_total);
		if (timeTotalView != null) {
			timeTotalView.setTextColor(primaryColor);
		}
	}

	/**
	 * Needs mounted external storage, a playlist and a valid index. Each failure shows its own
	 * toast, for example error_no_playlist when there is no list. A live stream cannot be set, and
	 * a phone ringtone needs telephony, but notification and alarm sounds do not.
	 */
	private void setRingtoneFor(int trackIndex, int ringtoneType) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				if (item != null) {
					// The work itself is done by SetRingtoneService, which gets the item, the
					// playlist folder and the sound type; its answers are broadcasts received by
					// SetRingtoneReceiver.
					if (item.type.isLiveStream()) {
						Toast.makeText(Audio174561.this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
					} else {
						if (hasTelephony() || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
							Intent intent = new Intent(Audio174561.this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev653890.app649150.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev653890.app649150.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev653890.app649150.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						} else {
							Toast.makeText(Audio174561.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
					return;
				} else {
					Toast.makeText(Audio174561.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					return;
				}
			} else {
				Toast.makeText(Audio174561.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String m = getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType));
			Toast.makeText(Audio174561.this, m, Toast.LENGTH_LONG).show();
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * Starts a track chosen by index. The playlist cursor moves even when the service is not bound
	 * yet, but playback starts only with a bound service and an item at that adapter position.
	 * recyclerView is used without a null check, so onCreate must have found it.
	 */
	private void playTrack(final int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem item = null;
		// The item is read from the adapter, not from the playlist, so an index the adapter does
		// not hold stops here without playing.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			item = adapter.getItem(trackIndex);
		}
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoStart(false);
				Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio174561.this, audioService.getClass());
				playIntent.putExtra("com.mivorio.dev653890.app649150.extra.TRACK_INDEX", trackIndex);
				startService(playIntent);
				// Clearing the cached title view makes the next setTrackTitle look it up again.
				titleView = null;
				// When not bound, binding with the same play intent lets onServiceConnected
				// refresh the controls; when bound, they are refreshed now.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
				} else {
                        updateControls();
                }
            }
		}
	}

	/**
	 * Returns "audio_event": the lowercased category with "_event" added.
	 */
	private static String getEventName() {
		String eventCategory = "Audio";
		return eventCategory.toLowerCase() + "_event";
	}

	/**
	 * Maps the three RingtoneManager types to their labels and throws IllegalArgumentException for
	 * any other type. Every call here passes one of the three.
	 */
	private String getTypeLabel(int ringtoneType) {
		int label;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				label = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				label = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				label = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(label);
	}

	/**
	 * statusText keeps the last title shown; updateControls and the receivers compare it with the
	 * no_track string to decide whether to replace it.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}


	/**
	 * Asks the manager to rebuild the playlist from the track resource arrays and save it
	 * afterwards. An empty template carrying the key, id and current modes is set as the manager's
	 * current playlist before the EXPAND intent is sent. The refresh spinner stays until
	 * PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.mivorio.dev653890.app649150.Audio174561.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio174561_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.key = "Audio174561/playlist_649150_653890_174561";
		builder.mode = Playlist.PlaylistMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		Audio174561_PlaylistManager.setCurrentPlaylist(builder.build());
		expandIntent.putExtra("com.mivorio.dev653890.app649150.PlaylistManager.extra.FILES_RES_ID", R.array.Audio174561_track_files);
		expandIntent.putExtra("com.mivorio.dev653890.app649150.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio174561_track_titles);
		expandIntent.putExtra("com.mivorio.dev653890.app649150.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio174561_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev653890.app649150.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio174561_track_types);
		expandIntent.putExtra("com.mivorio.dev653890.app649150.PlaylistManager.extra.FILENAME", "Audio174561_playlist.json");
		expandIntent.putExtra("com.mivorio.dev653890.app649150.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		showRefreshIcon();
	}

	/**
	 * Binds the playlist to the list: the adapter is created on first use and later only given the
	 * new playlist. The scroll position saved by savePlaybackState is restored, and any pending
	 * auto-play is handled.
	 */
	private void refreshList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio174561);
				recyclerView.setAdapter(adapter);
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				// Reads "listIndex" from the activity's own preferences, which are separate from
				// those of getPrefs, so scroll position and player modes are stored apart.
				int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			if (playlist != null) {
				if (audioService != null) {
					if (autoPlayTrack >= 0) {
						boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
						// Auto-play starts only when the service is stopped, or paused on another
						// playlist, so a service that is playing, or paused on this list, is not
						// taken over. For example, launched with AutoPlayTrack 3 while the service
						// is paused on this list: nothing plays, but the request is still cleared.
						if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
							playTrack(autoPlayTrack);
						}
						autoPlayTrack = -1;
						autoPlayPending = false;
					} else if (autoPlayPending) {
						boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
						if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
							playTrack(0);
						}
						autoPlayPending = false;
					}
				}
			}
		}
	}

	/**
	 * Shared preferences file holding "PLAYLIST_MODE" and "REPEAT_MODE".
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev653890.app649150.AudioActivity", MODE_PRIVATE);
	}


	/**
	 * Returns the stored repeat mode, OFF if none is stored. The fallback chain below runs only
	 * when the preferences are null, since a stored name is always turned into a value, and
	 * valueOf throws IllegalArgumentException for a name the enum does not contain.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String repeatModeText = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeText);
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same lookup for shuffle, with SEQUENTIAL as the default and the same valueOf rule.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String shuffleModeText = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeText);
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Saves the scroll position and the playlist's player state and index to the activity's
	 * preferences. It is skipped entirely before the layout manager exists.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			// NO_POSITION, where no row is fully visible, is saved as 0, so refreshList scrolls
			// back to the top.
			int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstIndex == RecyclerView.NO_POSITION) {
				firstIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingThisPlaylist() {
		return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Before API 23 settings need no runtime grant, so the check returns true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE blocks the
	 * ringtone entries.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * If the menu is not ready yet, refreshAnimating is left true so onCreateOptionsMenu shows the
	 * spinner once the item exists.
	 */
	private void showRefreshIcon() {
		refreshAnimating = (refreshMenuItem == null);
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));
		}
	}

	private void hideRefreshIcon() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		refreshAnimating = false;
	}

	/**
	 * Syncs the seek bar, times, title and play or pause buttons with the service. The live values
	 * are shown only when the service plays this playlist; otherwise everything resets to the
	 * no_track state. The seek bar is looked up on every call because onStop clears it.
	 */
	private void updateControls() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null) && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The service's now-playing text replaces the title only when no title is
					// shown yet or the title reads no_track, so a title set by a broadcast is
					// kept.
					if ((titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getPosition();
					String current;
					// A position or duration of -1 is shown as "0:00".
					if (position != -1) {
						seekBar.setProgress(position);
						current = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
						current = "0:00";
					}
                    setCurrentTime(current);

					int duration = audioService.getDuration();
					String total;
					if (duration != -1) {
						total = TimeFormatter.format(duration);
					} else {
						total = "0:00";
					}
					setTotalTime(total);
					// While playing, progressRunnable takes over and updates the time once a
					// second.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// Only user drags seek, and the service is asked to seek only when it plays this
				// playlist; progress set by code does not seek.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar seekBar,	int progress, boolean fromUser) {
						if (fromUser && (audioService != null)) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {}
				
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {}
				
				});

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTimeBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Puts the playlist in the manager's static slot first, because the SAVE intent carries only
	 * the file name.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.mivorio.dev653890.app649150.Audio174561.PlaylistManager.action.SAVE", null, this, Audio174561_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev653890.app649150.PlaylistManager.extra.FILENAME", "Audio174561_playlist.json");
		Audio174561_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Runs only after the time view has been looked up, and makes it visible again so blinking
	 * cannot leave it hidden.
	 */
	private void stopTimeBlinking() {
		if ((progressBlinker != null) && (currentTimeView != null)) {
			progressBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Negative positions are ignored; any other index goes to playTrack.
	 */
	@Override
	public final void onItemClick(int index) {		
		if (index >= 0) {	
			playTrack(index);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Each entry's group id is the action and its item id is the track index, which
	 * onContextItemSelected decodes. The track-info entry is added only when the item exists, and
	 * the ringtone entry also needs telephony.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
		if (playlist != null) {
			if (playlist.isValidIndex(index)) {
				AudioItem item = playlist.getItem(index);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					menu.add(MENU_SHOW_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (ringtoneEnabled && hasTelephony()) {
					menu.add(MENU_SET_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
				}
				if (notificationEnabled) {
					menu.add(MENU_SET_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmEnabled) {
					menu.add(MENU_SET_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareEnabled) {
					menu.add(MENU_SHARE, index, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
    protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio174561_activity_title);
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

    @Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

	/**
	 * Code 50 is the return from the write-settings screen. If writing is now allowed, the stored
	 * request moves on to the storage permission step; otherwise it is dropped. The result is
	 * passed to the superclass in every case.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
					ensureWritePermissionAndSet(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the transport buttons and the two indicators; play, pause and stop are sent to the
	 * service as intents.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if ((id) == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio174561.this, audioService.getClass());
					// Play starts at the playlist's current index, or at 0 when there is no
					// playlist, after handing the playlist to the service.
					int fromIndex = 0;
					if (playlist != null) {
						fromIndex = playlist.getCurrentIndex();
					}

					playIntent.putExtra("com.mivorio.dev653890.app649150.extra.TRACK_INDEX", fromIndex);
					playIntent.putExtra("com.mivorio.dev653890.app649150.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else {
				if ((id) == R.id.pause) {
					if (audioService != null) {
						startService(new Intent(audioService.getPauseAction(), null, Audio174561.this, audioService.getClass()));
					}

				} else {
					if ((id) == R.id.stop) {
						if (audioService != null) {
							startService(new Intent(audioService.getStopAction(), null, Audio174561.this, audioService.getClass()));
						}

					} else {
						// Previous and next go to the service when it plays this playlist.
						// Otherwise only the local playlist cursor moves and the rows are redrawn.
						if ((id) == R.id.prev) {
							if (isPlayingThisPlaylist()) {
								startService(new Intent(audioService.getPreviousAction(), null, Audio174561.this, audioService.getClass()));
							} else if (playlist != null) {
								playlist.previous();
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
							} else {
								Toast.makeText(Audio174561.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							}
						} else {
							if ((id) == R.id.next) {
								if (isPlayingThisPlaylist()) {
									startService(new Intent(audioService.getNextAction(), null, Audio174561.this, audioService.getClass()));
								} else if (playlist != null) {
									playlist.advance(Playlist.AdvanceReason.MANUAL);
									RecyclerView.Adapter adapter = recyclerView.getAdapter();
									if (adapter != null) {
										adapter.notifyDataSetChanged();
									}
								} else {
									Toast.makeText(Audio174561.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
								}
							} else {
								if ((id) == R.id.indicator_shuffle) {
									Playlist.ShuffleMode shuffleMode = getShuffleMode();
									if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
										setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
									} else {
										setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
									}
								} else {
									if ((id) == R.id.indicator_repeat) {
										Playlist.RepeatMode repeatMode = getRepeatMode();
										// Each tap moves to the next repeat mode: OFF, then
										// ONE_TRACK, then ALL_TRACKS, then back to OFF.
										switch (repeatMode) {
											case OFF:
												setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
												break;
											case ONE_TRACK:
												setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
												break;
											case ALL_TRACKS:
												setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
												break;
											default:
												break;
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}


	/**
	 * Context menu group ids, which name the action. onCreateTrackContextMenu adds groups 1, 2, 3,
	 * 4 and 6; onContextItemSelected also handles the playback and cache groups.
	 */
	private static final int MENU_SET_RINGTONE 				= 1;
	private static final int MENU_SET_NOTIFICATION_SOUND 	= 2;
	private static final int MENU_SET_ALARM_SOUND 			= 3;
	private static final int MENU_SHARE 					= 4;
	private static final int MENU_SHOW_TRACK_INFO 			= 6;
	private static final int MENU_CACHE_ONCE 				= 11;
	private static final int MENU_CACHE_DOWNLOAD 			= 12;
	private static final int MENU_CACHE_CANCEL 				= 13;
	private static final int MENU_CACHE_PLAY 				= 14;
	private static final int MENU_PLAY 						= 15;
	private static final int MENU_PAUSE 					= 16;
	private static final int MENU_STOP 						= 17;
	private static final int MENU_REWIND 					= 18;
	private static final int MENU_CACHE_DELETE 				= 19;

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the track index and the group id is the action, as set up in
		// onCreateTrackContextMenu. An id of -1 is not a track and goes to the superclass.
		int which = item.getItemId();
		if (which != -1) {
			int groupId = item.getGroupId();
			// Track info only sets pendingItem and opens the progress dialog; onPrepareDialog for
			// id 3 starts the fetch.
			if (groupId == MENU_SHOW_TRACK_INFO) {
				if (playlist != null) {
					AudioItem fromItem = playlist.getItem(which);
					if (fromItem != null) {
						fromItem.type.isLiveStream();
						pendingItem = fromItem;
						showDialog(3);
					}
				}
				return true;
			}
			boolean played = false;
			switch (groupId) {
				case MENU_SET_ALARM_SOUND:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							ensureWritePermissionAndSet(3, which);
						} else {
							requestWriteSettingsAndSet(3, which);
						}
					}
					break;
				// Rewind seeks the service to 0 when this row is the service's current track of
				// this playlist; the stored cache progress is reset to 0 in both cases.
				case MENU_REWIND:
					if ((audioService != null) && (playlist != null)) {
						boolean updateAdapter = false;
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(which)) {
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(which), 0);
							}
							updateAdapter = true;
						} else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(which), 0);
							updateAdapter = true;
						}
						if (updateAdapter) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				// Pause and stop act only on the row the service is currently playing from this
				// playlist; any other row is ignored.
				case MENU_PAUSE:
					if ((audioService != null) && (playlist != null)) {
						if (playlist.isSameAs(audioService.getPlaylist())) {
							if (playlist.isCurrentIndex(which)) {
								audioService.startIndex = 0;
								audioService.setAutoStart(false);
								Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio174561.this, audioService.getClass());
								startService(pauseIntent);
							}
						}
					}
					break;
				case MENU_STOP:
					if ((audioService != null) && (playlist != null)) {
						if (playlist.isSameAs(audioService.getPlaylist())) {
							if (playlist.isCurrentIndex(which)) {
								audioService.startIndex = 0;
								audioService.setAutoStart(false);
								Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio174561.this, audioService.getClass());
								startService(stopIntent);
							}
						}
					}
					break;
				case MENU_PLAY:
				case MENU_CACHE_PLAY:
					playTrack(which);
					played = true;
					break;
				case MENU_CACHE_DELETE:
					if (playlist != null) {
						AudioItem fromItem = playlist.getItem(which);
						if (fromItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(fromItem.url);
							} else {
								Intent deleteIntent = new Intent("com.mivorio.dev653890.app649150.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.mivorio.dev653890.app649150.extra.FROM_URI", fromItem.url);
								startService(deleteIntent);
							}
						}
					}
					break;
				case MENU_CACHE_CANCEL:
					if ((playlist != null) && (audioCacheService != null)) {
						AudioItem fromItem = playlist.getItem(which);
						if (fromItem != null) {
							audioCacheService.cancelDownload(fromItem.url);
						}
					}
					break;
				// Downloads an item once and plays it when done. A PendingIntent for the service's
				// PLAY action carries the track index, playlist id, manager prefix, title and a
				// pending load intent for the playlist file. Each PendingIntent takes a fresh
				// request code from NotificationIds so it does not reuse an earlier one.
				case MENU_CACHE_ONCE: {
					if (playlist != null) {
                        AudioItem fromItem = playlist.getItem(which);
						if ((fromItem != null) && fromItem.isCacheable() && !fromItem.type.isLiveStream()) {
							int requestCode = NotificationIds.nextId();
							Playlist currentPlaylist = playlist;
							String title = fromItem.title;
							Intent servicePlayIntent = new Intent("com.mivorio.dev653890.app649150.audio.action.PLAY", null, this, AudioService.class);
							servicePlayIntent.putExtra("com.mivorio.dev653890.app649150.extra.TRACK_INDEX", which);
							servicePlayIntent.putExtra("com.mivorio.dev653890.app649150.extra.PLAYER_TYPE", 0);
							if (currentPlaylist != null) {
								servicePlayIntent.putExtra("com.mivorio.dev653890.app649150.extra.PLAYLIST_ID", currentPlaylist.id);
							}
							servicePlayIntent.putExtra("com.mivorio.dev653890.app649150.extra.PLAYLIST_MANAGER_PREFIX", Audio174561_PlaylistManager.getActionPrefix());
							if ((title != null) && !title.isEmpty()) {
								servicePlayIntent.putExtra("com.mivorio.dev653890.app649150.extra.TITLE", title);
							}
							Intent loadIntent = Audio174561_PlaylistManager.createLoadIntent(this, "Audio174561_playlist.json");
							servicePlayIntent.putExtra("com.mivorio.dev653890.app649150.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, NotificationIds.nextId(), loadIntent, 0));
							PendingIntent playIntent = PendingIntent.getService(this, requestCode, servicePlayIntent, 0);
							if (playIntent != null) {
								// The bound cache service is used directly when there is one;
								// otherwise the same download is requested by intent, with the
								// autoplay extras set.
								if (audioCacheService != null) {
									audioCacheService.download(fromItem.url, false, true, playIntent);
								} else {
									Intent cacheIntent = new Intent("com.mivorio.dev653890.app649150.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.mivorio.dev653890.app649150.extra.FROM_URI", fromItem.url);
									cacheIntent.putExtra("com.mivorio.dev653890.app649150.extra.AUTOPLAY", true);
									cacheIntent.putExtra("com.mivorio.dev653890.app649150.extra.AUTOPLAY_INTENT", playIntent);
									startService(cacheIntent);
								}
								played = true;
							} else {
								Toast.makeText(Audio174561.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								return true;
							}
						}
					}
				}
				break;
				case MENU_CACHE_DOWNLOAD: {
					if (playlist != null) {
						AudioItem fromItem = playlist.getItem(which);
						if ((fromItem != null) && fromItem.isCacheable() && !fromItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.downloadFile(fromItem.url);
							} else {
								Intent cacheIntent = new Intent("com.mivorio.dev653890.app649150.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev653890.app649150.extra.FROM_URI", fromItem.url);
								cacheIntent.putExtra("com.mivorio.dev653890.app649150.extra.AUTOPLAY", false);
								startService(cacheIntent);
							}
						}
					}
				}
				break;
				case MENU_SET_NOTIFICATION_SOUND:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							ensureWritePermissionAndSet(2, which);
						} else {
							requestWriteSettingsAndSet(2, which);
						}
					}
					break;
				case MENU_SET_RINGTONE:
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							ensureWritePermissionAndSet(1, which);
						} else {
							requestWriteSettingsAndSet(1, which);
						}
					}
					break;
				// Shares the text built by describeItem; when it is empty, "listening to" the app
				// name is shared instead.
				case MENU_SHARE:
					if (shareEnabled) {
						Intent shareIntent = null;
						String shareText;
						if (playlist != null) {
							AudioItem fromItem = playlist.getItem(which);
							if (fromItem != null) {
								shareText = describeItem(fromItem);
								if (shareText.length() == 0) {
									String shareTitle = AppInfo.getName(this, appNameId);
									shareText = getString(R.string.listening_to, shareTitle);
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
							} else {
								Toast.makeText(Audio174561.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(Audio174561.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			if (played) {
				getEventName();
				getActivityTitleForAnalytics();
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Sets up the views, restores saved state, reads the auto-play request and picks how the
	 * playlist is obtained. Service binding and receivers are left to onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio174561_activity_title);
		// The music controls are inflated from a stub; if inflation gives nothing, the stub is
		// hidden.
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			controlsStub.setInflatedId(View.NO_ID);
			if (controlsStub.inflate() == null) {
				controlsStub.setVisibility(View.GONE);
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
		ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null) {
			indicatorShuffle.setOnClickListener(this);
		}
		ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null) {
			indicatorRepeat.setOnClickListener(this);
		}

		// The layout must contain the recycler, since it is used without a null check here and in
		// later methods.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean waitForExpander = false;
		if (appNameId == -1) {
			appNameId = AppInfo.getNameId(this);
		}
		// A non-null pendingItem means a track-info fetch was running before recreation, which
		// forces a fresh playlist load below.
		if (savedInstanceState != null) {

			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				waitForExpander = true;
			}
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
			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if (intent != null) {
			// -1 when the launch intent has no "AutoPlayTrack" extra.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// A load already running in the manager is not started again; its broadcast will bring the
		// playlist.
		boolean playlistLoading = Audio174561_PlaylistManager.isLoading(this);
		if (!playlistLoading) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio174561_track_types, R.array.Audio174561_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				long maxAge;
				// A pending or visible track-info dialog forces a reload with max age 0. Otherwise
				// a saved list up to one day old is reused.
				if (showingTrackInfo || waitForExpander) {
					maxAge = 0;
				} else {
					maxAge = DateUtils.DAY_IN_MILLIS;
				}
				loadPlaylist(maxAge);
			} else {
				// Arrays that need no expansion are built directly into the playlist, with no
				// manager round trip.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(Audio174561.this);
				builder.key = "Audio174561/playlist_649150_653890_174561";
				builder = builder.addTracks(Audio174561.this, R.array.Audio174561_track_files, R.array.Audio174561_track_titles, R.array.Audio174561_track_descriptions, R.array.Audio174561_track_types);
				builder.mode = Playlist.PlaylistMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.id = getClass().getName();
				playlist = builder.build();
				refreshList();
			}
		} else {
			// While a load is running, the expandable flag is computed only on a fresh start,
			// because saved state has already restored it.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio174561_track_types, R.array.Audio174561_track_files);
				needRefresh = playlistExpandable;
			}
			if (Audio174561_PlaylistManager.isExpanding(this)) {
				showRefreshIcon();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.showAd(this, adLayout);
		// The window's current rotation is stored in displayRotation.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		applyToolbarColors(-1);
	}

	/**
	 * Created while the activity is constructed on the main thread, so runnables posted from fetch
	 * callbacks run on the UI thread.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;

	/**
	 * Id 3 is the indeterminate progress dialog shown while info is fetched; cancelling it cancels
	 * the fetch. Id 2 is the info dialog, whose view is kept in trackInfoView for onPrepareDialog,
	 * and closing it with OK or cancel clears showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result;
		switch (id) {
			case 3:
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						if (currentTask != null) {
							currentTask.cancel(true);
							currentTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				result = progress;
				break;
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				result = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,	int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			default:
				result = super.onCreateDialog(id);
				break;
		}
		return result;
	}

	/**
	 * The share action is pinned to the toolbar. Refresh appears only when needRefresh is set, and
	 * a spinner requested before the menu existed is shown now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshAnimating) {
				showRefreshIcon();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.showAd(this, adLayout);
	}

	/**
	 * Cancels any running info fetch and drops the service reference; unbinding is done in onStop.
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
	 * Refresh saves the scroll position and expands the playlist again. The shuffle items, and the
	 * repeat items when there is no playlist, also fall through to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean defaultBehavior = false;
		switch (item.getItemId()) {
			case R.id.refresh:
				{
					savePlaybackState();
					expandPlaylist();
					getEventName();
					getActivityTitleForAnalytics();
				}
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				defaultBehavior = true;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				defaultBehavior = true;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					defaultBehavior = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					defaultBehavior = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					defaultBehavior = true;
				}
				break;
			// Share prefers the service's now-playing text, with a stream's URL added; without a
			// service track it describes the playlist's current item, and otherwise falls back to
			// the app name.
			case R.id.share:
				String message = "";
				if ((audioService != null) && audioService.hasTrack()) {
					String shareText = audioService.getNowPlayingText();
					if ((shareText != null) && (shareText.length() > 0)) {
						if (!shareText.equals(getString(R.string.no_track))) {
							message = getString(R.string.listening_to, shareText);
						}
					}
					AudioItem fromItem = audioService.getCurrentItem();
					if ((fromItem != null) && fromItem.isStream()) {
						if (message.length() > 0) {
							message += " ";
						}
						message += fromItem.url;
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					AudioItem fromItem = playlist.getCurrentItem();
					message = describeItem(fromItem);
				}
				if (message.length() == 0) {
					String shareTitle = AppInfo.getName(this, appNameId);
					message = getString(R.string.listening_to, shareTitle);
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(shareIntent);
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, Audio174561.this, audioService.getClass()));
				}
                break;
			case R.id.goto_current_track:
				Toast.makeText(Audio174561.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			default:
				defaultBehavior = true;
				break;
		}
		if (defaultBehavior) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}
		return true;
	}

    /**
     * Saves the scroll position each time the screen leaves the foreground.
     */
    @Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}

	/**
	 * Id 2 fills the info dialog from the trackInfo fields; id 3 starts the fetch for pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					String title;
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
						title = trackInfoTitle;
					} else {
						title = getString(R.string.track_has_no_title);
					}
					titleView.setText(title);
				}
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after layout; earlier, the text would
						// not yet have a height to scroll to.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// A null pendingItem means nothing is waiting, so the progress dialog is just removed.
			final AudioItem item = pendingItem;
			if (item != null) {
				// Streams use ItemInfoFetcher unless their URL failed before, in which case the
				// empty result is shown at once.
				if (item.type.isLiveStream()) {
					if (hasChangedHtml(item.url)) {
						pendingItem = item;
						ItemInfoFetcher fetcher = new ItemInfoFetcher(new ItemInfoFetcher.LoadCallback() {

							@Override
							public void taskStarted(Context context) {
							}

							@Override
							public void taskCancelled(Context context) {
								currentTask = null;
							}

							@Override
							public void taskCompleted(Context context, ItemResult info) {
								showTrackInfo(item, info);
							}

							@Override
							public void taskFailed(Context context, String reason) {
								// The failed URL is recorded before the empty result is shown, so
								// opening the dialog again does not fetch it again.
								lastBadHtml = item.url;
								showTrackInfo(item, ItemResult.empty());
							}
						});
						currentTask = fetcher;
						fetcher.execute(new String[] {item.url});
					} else {
						showTrackInfo(item, ItemResult.empty());
					}
				} else {
					pendingItem = item;
					ItemCallback listener = new ItemCallback() {

						@Override
						public void taskStarted(Context context) {
						}

						@Override
						public void taskCancelled(Context context) {
							currentTask = null;
						}

						@Override
						public void taskCompleted(Context context, final ItemInfo info) {
							currentTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									public void run() {
										removeDialog(3);
										trackInfoTitle = info.title != null && info.title.length() > 0 ? info.title : item.title;
										trackInfoArtist = info.artist;
										trackInfoAlbum = info.album;
										trackInfoYear = info.year;
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}

						@Override
						public void taskFailed(Context context, String reason) {
							showTrackInfo(item, ItemResult.empty());
						}
					};
					// Assets are read through a file descriptor, and other items are fetched by
					// URL.
					if (item.isAsset()) {
						AssetInfoFetcher assetFetcher = new AssetInfoFetcher(listener);
						currentTask = assetFetcher;
						try {
                            String assetPath = item.url;
                            String folder = playlist != null ? playlist.folder : null;
                            // A non-empty playlist folder goes before the asset name; for example
                            // folder "audio" and URL "a.mp3" give "audio/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                assetPath = folder + "/" + assetPath;
                            }
							assetFetcher.execute(new AssetFileDescriptor[] {getAssets().openFd(assetPath)});
						} catch (IOException e) {
							e.printStackTrace();
							currentTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									public void run() {
										showTrackInfo(item, ItemResult.empty());
									}
								});
							}
						}
					} else {
						HtmlInfoFetcher htmlFetcher = new HtmlInfoFetcher(listener);
						currentTask = htmlFetcher;
						htmlFetcher.execute(new String[] {item.url});
					}
				}
			} else if (handler != null) {
				handler.post(new Runnable() {
					public void run() {
						removeDialog(3);
					}
				});
			}
		}
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes, so the menu
	 * reflects the preferences.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int selectedItem = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem selectedMenuItem = submenu.findItem(selectedItem);
				if (selectedMenuItem != null) {
					selectedMenuItem.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int selectedItem = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						selectedItem = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						selectedItem = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem selectedMenuItem = submenu.findItem(selectedItem);
				if (selectedMenuItem != null) {
					selectedMenuItem.setChecked(true);
				}
			}
		}

        return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1 to 3 set the sound when granted, using the stored track index. The pending values
	 * are cleared whatever the outcome; other codes go to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtoneFor(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtoneFor(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtoneFor(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * For an expandable playlist, an EXPANDED manager status leads to a new expansion, and SAVED
	 * reloads a file up to one day old.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.resume();
			PlaylistStatus loadStatus = Audio174561_PlaylistManager.getStatus(Audio174561.this);
			if (loadStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			} else if (loadStatus == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	private boolean refreshAnimating;
	private boolean needRefresh;
	private TextView currentTimeView;
	private TextView totalTimeView;

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Records that a configuration change is retaining the instance.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the keys onCreate reads back. The dialog's scroll offset is captured only while the
	 * info dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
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
		outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds to the player service unless a binding exists or is pending, registers each receiver
	 * only if it is not already registered, and refreshes the controls.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		streamType = PodcastPreferences.getPlayerMode(this);
		// The START action is sent with player type 0; onServiceConnected completes the setup.
		if (!(serviceBound || serviceBinding)) {
			serviceBinding = true;
			Intent startServiceIntent = new Intent("com.mivorio.dev653890.app649150.audio.action.START", null, Audio174561.this, AudioService.class);			
			startServiceIntent.putExtra("com.mivorio.dev653890.app649150.extra.PLAYER_TYPE", 0);
			bindService(startServiceIntent, playerConnection, BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter receiverFilter = new IntentFilter("com.mivorio.dev653890.app649150.broadcast.STATE_CHANGED");
			receiverFilter.addAction("com.mivorio.dev653890.app649150.broadcast.NOW_PLAYING_TEXT_CHANGED");
			receiverFilter.addAction("com.mivorio.dev653890.app649150.broadcast.POSITION_CHANGED");
			receiverFilter.addAction("com.mivorio.dev653890.app649150.broadcast.TRACK_CHANGED");
			receiverFilter.addAction("com.mivorio.dev653890.app649150.broadcast.ERROR");
			receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, receiverFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter ringtoneReceiverFilter = new IntentFilter("com.mivorio.dev653890.app649150.SetRingtoneService.RINGTONE_SET");
			ringtoneReceiverFilter.addAction("com.mivorio.dev653890.app649150.SetRingtoneService.ERROR");
			ringtoneReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneReceiverFilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter playlistReceiverFilter = new IntentFilter("com.mivorio.dev653890.app649150.Audio174561.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistReceiverFilter.addAction("com.mivorio.dev653890.app649150.Audio174561.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistReceiverFilter.addAction("com.mivorio.dev653890.app649150.Audio174561.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistReceiverFilter.addAction("com.mivorio.dev653890.app649150.Audio174561.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistReceiverFilter.addAction("com.mivorio.dev653890.app649150.Audio174561.PlaylistManager.broadcast.ERROR");
			playlistReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, playlistReceiverFilter);
			}
		}
		updateControls();
	}
	
	/**
	 * Undoes onStart in reverse: saves an expandable playlist unless the manager is already
	 * saving, cancels the cache pass, unbinds, and unregisters the receivers.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable) {
			if (!Audio174561_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Cached views are cleared so updateControls and setTrackTitle look them up again after
		// restart.
		titleView = null;
		seekBar = null;
		hideRefreshIcon();
	}

	/**
	 * A valid swatch colors the controls background. The toolbar color, not the swatch, is what
	 * applyToolbarColors receives.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int toolbarColor) {
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColors(toolbarColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * True while the info dialog is open; it is saved across recreation and makes onCreate reload
	 * the playlist with max age 0.
	 */
	boolean showingTrackInfo;

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
		}
		
	}

	private String statusText;

	// Blinks the current time while playback is paused.
	private BlinkHelper progressBlinker = new BlinkHelper(new Runnable() {
		@Override
		public void run() {
			// Each run flips the time view between visible and invisible, which makes it blink
			// while paused.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	private SeekBar seekBar;

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev653890.app649150.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev653890.app649150.SetRingtoneService.ERROR".equals(action)) {
			}
		}

	}

	/**
	 * Updates progress and time once a second and stops rescheduling itself once the service is no
	 * longer playing.
	 */
	private Runnable progressRunnable = new Runnable() {
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));						
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");						
					}
                    if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	/**
	 * Turns the service's local broadcasts into UI changes. Broadcasts are ignored unless the
	 * service plays this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean isThisPlaylist = isPlayingThisPlaylist();
			if (!isThisPlaylist) {
				return;
			}
			if ("com.mivorio.dev653890.app649150.broadcast.STATE_CHANGED".equals(action)) {
				String stateCode = intent.getStringExtra("com.mivorio.dev653890.app649150.extra.STATE");
				intent.getIntExtra("com.mivorio.dev653890.app649150.extra.PLAYER_TYPE", 0);
				// valueOf throws if the state extra is missing or names no PlayerState.
				AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(stateCode);
				switch (playerState) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTimeBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopTimeBlinking();
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					// Paused starts the time blinking; the other states stop it.
					case Paused:
						updatePlayPauseButtons(false);
						if (progressBlinker != null) {
							progressBlinker.start();
						}
						break;
					case Playing:
						updateControls();
						updatePlayPauseButtons(true);
						stopTimeBlinking();
						break;
					default:
						break;
				}
				// Rows are redrawn after every state change so the playing marker follows the
				// player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev653890.app649150.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev653890.app649150.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev653890.app649150.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Empty text shows no_track. While the player is stopped, new text is blanked if a
				// real title is already shown.
				final String text = intent.getStringExtra("com.mivorio.dev653890.app649150.extra.NOW_PLAYING_TEXT");
				String title;
				if ((text == null) || (text.length() == 0)) {
					title = getString(R.string.no_track);
				} else {
					title = text;
					if (audioService != null) {
						if (audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
							if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
								title = "";
							}
						}
					}
				}
				setTrackTitle(title);
			} else if ("com.mivorio.dev653890.app649150.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev653890.app649150.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev653890.app649150.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Points the cache service at the shared "audio_cache.dat" and merges in this screen's own
	 * cache file.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio174561_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			pendingCacheItem = null;
		}
	};

	/**
	 * On connection it refreshes the controls, resumes blinking if paused, reconciles playlists
	 * and runs any pending auto-play.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			updateControls();
			if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getPlayerState() == AudioService.PlayerState.Paused)) {
				if (progressBlinker != null) {
					progressBlinker.start();
				}
			}
			if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // When the service holds the same non-empty playlist, the activity adopts the
                // service's instance; when the service holds none, it gets the activity's list.
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                // The track from the launch intent is played once and then cleared.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * Handles manager results: a load or expansion brings a new playlist, and a missing file leads
	 * to an expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			boolean sameAsCurrent;
			final String action = intent.getAction();
			if ("com.mivorio.dev653890.app649150.Audio174561.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the playlist is replaced: true when the service has no
				// playlist or holds the one being shown.
				sameAsCurrent = ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist))));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist currentPlaylist = Audio174561_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					// The stored modes are written onto the loaded list, so the preferences win
					// over what the file held.
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The loaded playlist is saved back right away.
					savePlaylist();
					if (sameAsCurrent) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateControls();
					if ((audioService != null) && isPlayingThisPlaylist()) {
						if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
							if (progressBlinker != null) {
								progressBlinker.start();
							}
						}
					}
				}
			} else if ("com.mivorio.dev653890.app649150.Audio174561.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev653890.app649150.Audio174561.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same as a load, but with no save here, since the EXPAND intent asked the manager
				// to save after expanding.
				sameAsCurrent = ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist))));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist currentPlaylist = Audio174561_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (sameAsCurrent) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				hideRefreshIcon();
			} else if ("com.mivorio.dev653890.app649150.Audio174561.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev653890.app649150.Audio174561.PlaylistManager.broadcast.ERROR".equals(action)) {

                // Only ERROR_EXPANDING needs UI work, to hide the spinner; valueOf throws on an
                // unknown status string.
                final String status = intent.getStringExtra("com.mivorio.dev653890.app649150.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus loadStatus = PlaylistStatus.valueOf(status);
                    switch (loadStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshIcon();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
		}
	}

	/** Clears the pending track-info fetch. */
	void clearTrackInfo() {
		currentTask = null;
		pendingItem = null;
	}

	/** Starts the track-info dialog at its top. */
	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}

	/** Nothing to prepare before the track-info dialog shows. */
	void prepareTrackInfo() {
	}

}
