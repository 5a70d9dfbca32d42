/*
 * Runs playlist loading, expanding and saving as queued requests on the IntentService worker
 * thread, one intent at a time, and reports each outcome as a local broadcast. Load reads a file
 * through a PlaylistLoader and keeps the result in the static currentPlaylist. Expand rebuilds
 * that playlist from string-array resources through a PlaylistExpander, and can then save it. Save
 * writes currentPlaylist out. Every step is recorded in SharedPreferences by setStatus, so other
 * components can query progress through readStatus. Cancel requests are handled on the main thread
 * in onStartCommand by flagging the volatile loader, expander and cancelled fields that the worker
 * thread checks.
 */
package com.mivorio.dev653890.app649150;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio174560_PlaylistManager extends IntentService {

	// Playlist Manager actions
	public static final String ACTION_LOAD_PLAYLIST = "com.mivorio.dev653890.app649150.Audio174560.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev653890.app649150.Audio174560.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE_PLAYLIST = "com.mivorio.dev653890.app649150.Audio174560.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL_PLAYLIST = "com.mivorio.dev653890.app649150.Audio174560.PlaylistManager.action.CANCEL";

	// Playlist Manager extras
	public static final String EXTRA_PARAM_FILENAME = "com.mivorio.dev653890.app649150.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PARAM_MAX_AGE_MILLISECS = "com.mivorio.dev653890.app649150.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PARAM_FILES_RES_ID = "com.mivorio.dev653890.app649150.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_PARAM_TITLES_RES_ID = "com.mivorio.dev653890.app649150.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_PARAM_DESCRIPTIONS_RES_ID = "com.mivorio.dev653890.app649150.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_PARAM_TRACK_TYPES_RES_ID = "com.mivorio.dev653890.app649150.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PARAM_SAVE_AFTER_EXPANDING = "com.mivorio.dev653890.app649150.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_RESULT_PLAYLIST_ID = "com.mivorio.dev653890.app649150.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_RESULT_STATUS = "com.mivorio.dev653890.app649150.PlaylistManager.extra.STATUS";

	// Playlist Manager broadcast events
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev653890.app649150.Audio174560.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev653890.app649150.Audio174560.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev653890.app649150.Audio174560.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev653890.app649150.Audio174560.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev653890.app649150.Audio174560.PlaylistManager.broadcast.ERROR";

	/**
	 * Replaced by each load or save and read from the main thread by onStartCommand and onDestroy,
	 * which is why it is volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel request and never cleared, so it stays true for the rest of this
	 * service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Assigned in onCreate, which runs before any intent reaches onHandleIntent.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * In-memory copy of the last status; the persisted copy in PREF_FILE is what readStatus
	 * returns to other components.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private static final String PREF_FILE = "com.mivorio.dev653890.app649150.Audio174560.PlaylistManager";
	/**
	 * Static, so it outlives service instances; load, expand and setCurrentPlaylist replace it,
	 * and save reads it.
	 */
	private static Playlist currentPlaylist;

	public Audio174560_PlaylistManager() {
		super("Audio174560_PlaylistManager");
	}

	/**
	 * Return an Intent to load a playlist.
	 * @param context   Context to use
	 * @param filename  Playlist file name
	 * @return Intent
     */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio174560_PlaylistManager.class);
		i.putExtra(EXTRA_PARAM_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, whereas an intent without
		// this extra gets one day.
		i.putExtra(EXTRA_PARAM_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	/**
	 * Load a playlist.
	 * @param playlistFilename Playlist file name
	 * @param maxAgeMilliSecs Maximum age in milliseconds before the playlist is considered stale
	 * @return Playlist, or null
     */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMilliSecs) {

		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null)
			return playlist;

		try {
			long startTimestamp = System.currentTimeMillis();
			// If the loader is cancelled or fails, null comes back without a new status, so the
			// status stays LOADING.
			loader.load(this, playlistFilename);
			if (loader.isCancelled() || loader.hasFailed())
				return null;

			// Age is measured from the time loading began. For example, a timestamp 100,000,000 ms
			// old against a one-day limit of 86,400,000 ms is STALE. A negative age, meaning the
			// timestamp lies in the future, is also treated as stale.
			long playlistAgeMilliSecs = startTimestamp - loader.timestamp;
			if (maxAgeMilliSecs > 0 && (playlistAgeMilliSecs < 0 || playlistAgeMilliSecs > maxAgeMilliSecs)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			} else {
				playlist = loader.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// Inform the audio service it has a new playlist.
				AudioService.onPlaylistLoaded(playlist);
			}
		} catch (FileNotFoundException e) {
			// A missing file is reported as NOT_FOUND, which is kept apart from read errors so
			// receivers can tell them apart.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/**
	 * Read the last known status of the playlist manager.
	 * @param context Context
	 * @return Current status
     */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS"))
				result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * Get the action prefix.
	 * @return Action prefix
     */
	public static String getActionPrefix() {
		// Matches the start of every ACTION_ and BROADCAST_ constant, but not the EXTRA_ keys,
		// which lack the Audio174560 segment.
		return "com.mivorio.dev653890.app649150.Audio174560.PlaylistManager.";
	}

	/**
	 * Set the current playlist.
	 * @param playlist Playlist
     */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Save the playlist to a file.
	 * @param playlist Playlist
	 * @param filename File name to save the playlist as
     */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
		// broadcast, before any loader is made.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Stored in the field so that onDestroy can see it; onDestroy leaves the loader alone
		// while the status is SAVING.
		this.loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null)
			return;

		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent i = new Intent();
			i.setAction(BROADCAST_PLAYLIST_SAVED);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.putExtra(EXTRA_PARAM_FILENAME, filename);
			broadcastManager.sendBroadcast(i);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Updates the in-memory status and persists it; commit writes synchronously, so the stored
	 * value is in place before any broadcast that follows.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status name, so receivers learn which step failed. The filename and
	 * playlist id are added only when not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_RESULT_STATUS, status.name());
		if (filename != null)
			i.putExtra(EXTRA_PARAM_FILENAME, filename);

		if (playlistId != null)
			i.putExtra(EXTRA_RESULT_PLAYLIST_ID, playlistId);

		broadcastManager.sendBroadcast(i);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		// Goes by the persisted status, so it works from any component without a reference to the
		// service.
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading here.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING also counts as saving, since an expand may end with a save.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
    public void onDestroy() {
		// An active save is not interrupted; otherwise a pending or running loader is marked
		// cancelled.
		if (this.status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning())
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		// A pending or running expander is always cancelled when the service is destroyed.
		if (expander != null) {
			if (expander.isPending() || expander.isRunning())
				expander.cancel();
		}

        super.onDestroy();
    }

	/**
	 * Handle intents.
	 * @param intent Intent
     */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;

		final String action = intent.getAction();

		if (ACTION_LOAD_PLAYLIST.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String playlistFilename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
			// An intent without a max-age extra treats playlists older than one day as stale.
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_PARAM_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

			Playlist playlist = null;
			if (playlistFilename == null || "".equals(playlistFilename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(playlistFilename, null);
			} else {
				playlist = loadPlaylist(playlistFilename, maxAgeMillisecs);

				// If we were cancelled, or the loader or expander was cancelled, forget the playlist
				if (cancelled || (this.loader != null && this.loader.isCancelled()) ||
                        (this.expander != null && this.expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(playlistFilename, null);
					return;
				}

				if (playlist != null) {
					// Intent to broadcast completion of playlist and store the result to the UI
					if (playlist != null) {
						Intent complete = new Intent();
						complete.setAction(BROADCAST_PLAYLIST_LOADED);
						complete.addCategory(Intent.CATEGORY_DEFAULT);
						// The loaded playlist becomes current only here, after the cancellation
						// check has passed.
						currentPlaylist = playlist;
						complete.putExtra(EXTRA_PARAM_FILENAME, playlistFilename);
						complete.putExtra(EXTRA_RESULT_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(complete);
					}
				}
				else {
					// Intent to broadcast that the attempt to load a playlist failed
					Intent notLoaded = new Intent();
					notLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the status set by loadPlaylist, such as STALE, NOT_FOUND or
					// ERROR_LOADING, so receivers can react to the cause.
					notLoaded.putExtra(EXTRA_RESULT_STATUS, this.status.name());
					notLoaded.putExtra(EXTRA_PARAM_FILENAME, playlistFilename);
					broadcastManager.sendBroadcast(notLoaded);
				}
			}
		} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = currentPlaylist;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// Kept so that errors after expansion can still name the playlist being expanded.
			final String currentPlaylistId = playlist.id;

			Playlist expandedPlaylist = null;

			// Get parameters
			final int filesResId = intent.getIntExtra(EXTRA_PARAM_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_PARAM_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_PARAM_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_PARAM_TRACK_TYPES_RES_ID, 0);
			final String expandedFilename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
			// Only an empty string disables saving here. A null filename with the flag set reaches
			// savePlaylist, which reports ERROR_SAVING.
			final boolean saveIt = !"".equals(expandedFilename) &&
                    intent.getBooleanExtra(EXTRA_PARAM_SAVE_AFTER_EXPANDING, false);

			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else {
				Resources res = getResources();
				if (res != null) {
					expander = new Playlist.PlaylistExpander(playlist.id,
                            playlist.title);
					if (expander != null) {

						// Load playlist contents from resources
						final String[] files = res.getStringArray(filesResId);
						final String[] titles = res.getStringArray(titlesResId);
						final String[] desc = res.getStringArray(descriptionsResId);
						final String[] trackTypes = res.getStringArray(trackTypesResId);

						// Set items in the expander object so it knows about the current playlist
						expander.description = playlist.description;
						expander.imageUrl = playlist.imageUrl;
						expander.author = playlist.author;
						expander.link = playlist.link;
						expandedPlaylist = expander.expand(files, titles, desc, trackTypes).build();
					}
				}
			}

			// The expander can be cancelled from the main thread while it is expanding, so the
			// result is dropped even if one was built.
			if ((this.expander != null && this.expander.isCancelled())
				) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, currentPlaylistId);
				return;
			}

			if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// The audio service is told before the UI broadcast goes out and before
				// currentPlaylist is replaced.
				AudioService.onPlaylistExpanded(expandedPlaylist);
				// Intent to broadcast completion of playlist to the UI
				if (expandedPlaylist != null) {
					Intent complete = new Intent();
					complete.setAction(BROADCAST_PLAYLIST_EXPANDED);
					complete.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expandedPlaylist;
					complete.putExtra(EXTRA_RESULT_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(complete);
				}

				// Save the playlist, if necessary
				if (saveIt)
					savePlaylist(expandedPlaylist, expandedFilename);
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, currentPlaylistId);
			}
        } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			final String playlistFilename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
			// Saves whatever playlist is current at this moment, which may be a loaded one or an
			// expanded one.
			savePlaylist(getCurrentPlaylist(), playlistFilename);
        } else if (ACTION_CANCEL_PLAYLIST.equals(action)) {
			// Cancellation is handled in onStartCommand
        }
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL_PLAYLIST.equals(action)) {
				// Runs on the main thread at once, rather than waiting behind queued intents. This
				// lets the worker thread see the cancel while a load or expand is still in
				// progress.
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				// Stopping the service leads to onDestroy, which cancels any pending or running
				// expander and any loader that is not saving.
				stopSelf();
			}
		}
		// The cancel intent is still passed on, so it also reaches onHandleIntent, where it has no
		// effect.
		return super.onStartCommand(intent, flags, startId);
    }
}
