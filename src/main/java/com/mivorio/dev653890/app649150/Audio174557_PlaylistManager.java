/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Every status change goes through setStatus,
 * which keeps it in a field and also commits it to shared preferences, so the static readStatus,
 * isLoading, isSaving and isExpanding helpers can query it from another component. The last loaded
 * or expanded playlist is held in a static field. EXPAND and SAVE read that field as their source,
 * and setCurrentPlaylist can replace it. Cancel requests are caught in onStartCommand on the main
 * thread, where they flag the running loader or expander and set the cancelled field that the
 * worker checks.
 */
package com.mivorio.dev653890.app649150;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio174557_PlaylistManager extends IntentService {
	/**
	 * The prefix comes from a static method, which these initializers may call, and it keeps every
	 * action and broadcast name under one string.
	 */
	public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

	public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	public static final String EXTRA_FILENAME = "com.mivorio.dev653890.app649150.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev653890.app649150.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RESOURCE_ID = "com.mivorio.dev653890.app649150.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RESOURCE_ID = "com.mivorio.dev653890.app649150.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RESOURCE_ID = "com.mivorio.dev653890.app649150.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RESOURCE_ID = "com.mivorio.dev653890.app649150.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev653890.app649150.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.mivorio.dev653890.app649150.PlaylistManager.extra.STATUS";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev653890.app649150.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Name of the private preferences file whose PREF_STATUS entry is written by setStatus and
     * read by readStatus.
     */
    public static final String PREFERENCES = "com.mivorio.dev653890.app649150.Audio174557.PlaylistManager";

    public static final String PREF_STATUS = "STATUS";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, which fits in an int before widening to long;
     * LOAD uses it when the intent has no max-age extra.
     */
    public static final long DEFAULT_MAX_PLAYLIST_AGE_MILLISECS = 24 * 60 * 60 * 1000;

    // Most recently loaded or expanded playlist
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
     * other components see the copy kept in preferences instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Assigned on the worker thread but read by onStartCommand and onDestroy on the main thread,
     * hence volatile; savePlaylist also reuses playlistLoader for writing.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Set by a CANCEL request in onStartCommand and checked after a load and before an expansion;
     * once set, it stays true for the life of this service instance.
     */
    private volatile boolean cancelled = false;

    public Audio174557_PlaylistManager() {
		super("Audio174557_PlaylistManager");
	}

    /**
     * Builds a LOAD request with max age 0, which turns off the age check in loadPlaylist, so a
     * readable saved playlist is accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio174557_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

	/**
	 * Returns null if the loader was cancelled or failed, the file is missing or unreadable, or
	 * the saved copy is too old. The exception paths record NOT_FOUND or ERROR_LOADING, while a
	 * cancelled or failed loader leaves the status as the caller set it.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                long timeNow = System.currentTimeMillis();
                playlistLoader.load(this, fileName);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long loadedAge = timeNow - playlistLoader.timestamp;
                    // Stale when the age check is on and the saved timestamp is in the future or
                    // older than the limit. With the default limit of 86,400,000 and a timestamp
                    // 90,000,000 ms before now, the age exceeds the limit, so the status becomes
                    // STALE and null is returned.
                    if (maxAgeMilliSecs > 0 && (loadedAge < 0 || loadedAge > maxAgeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    } else {
                        playlist = playlistLoader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the new playlist here, before onHandleIntent sets
                        // currentPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
	}

	/**
	 * Reads the status last committed by setStatus and returns UNKNOWN when none has been stored
	 * yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            if (sharedPrefs.contains(PREF_STATUS)) {
                status = PlaylistStatus.valueOf(sharedPrefs.getString(PREF_STATUS,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

	public static String getActionPrefix() {
		return "com.mivorio.dev653890.app649150.Audio174557.PlaylistManager.";
	}

    /**
     * Replaces the source that later EXPAND and SAVE requests read; with null, the next EXPAND
     * reports ERROR_EXPANDING and the next SAVE reports ERROR_SAVING.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves only with a non-null playlist and a non-empty file name. Any other input, or an
     * IOException while writing, ends as ERROR_SAVING plus an error broadcast that carries the
     * file name; success sets SAVED and broadcasts PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        boolean saved = false;
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // playlistLoader is replaced by a loader that wraps this playlist, so a later cancel
            // or onDestroy sees the save loader rather than an earlier load.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, fileName);
                    saved = true;
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(broadcast);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * commit() writes synchronously, so once this returns, readStatus in another component already
     * sees the new value; the field copy serves this instance.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences sharedPrefs = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PREF_STATUS, status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Error broadcasts always carry the current status name, which tells receivers which step
     * failed or was cancelled; the file name and playlist id are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcast.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

	// Returns the current Playlist
	static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

	// True while the stored status is EXPANDING
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

    /**
     * EXPANDING also counts, so callers see one busy state across both ways of producing a new
     * playlist.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING  || status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as saving as well, because an expand request with
     * EXTRA_SAVE_AFTER_EXPANDING goes on to savePlaylist.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

	/**
	 * Set in onCreate, which runs before any onHandleIntent, so every broadcast path can use it.
	 */
	private LocalBroadcastManager broadcastManager;

	@Override
	public void onCreate() {
		super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}

    /**
     * Runs on the main thread and may arrive while the worker is still busy, so it flags the
     * loader and the expander to stop. A loader is left alone while the status is SAVING, so a
     * save in progress is not cut off.
     */
    @Override
    public void onDestroy() {
        // Stop any load or expansion that is still running
        if (status != PlaylistStatus.SAVING && playlistLoader != null &&
            (playlistLoader.isPending() || playlistLoader.isRunning())) {
            // The loader is cancelled by setting its state directly, the same way onStartCommand
            // does.
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * IntentService calls this on its single worker thread for one queued intent at a time, so
     * requests never overlap; a CANCEL intent that reaches here has already done its work in
     * onStartCommand.
     */
    @Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means the one-day default; createLoadIntent passes 0, which
                // turns off the age check.
                final long maxAgeMilliSecs =
                    intent.getLongExtra(Audio174557_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);

                // A null or empty name is rejected before any file access, with ERROR_LOADING and
                // an error broadcast.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMilliSecs);
                    // Cancellation is checked after the load finishes and overrides its result:
                    // even a loaded playlist is not broadcast, and the status becomes
                    // CANCELLED_LOADING.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist changes only on a successful, uncancelled load.
                                currentPlaylist = playlist;
                                broadcast.putExtra(EXTRA_FILENAME, fileName);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                        } else {
                            // Playlist missing, stale or unreadable
                            Intent broadcast = new Intent();
                            // The status extra lets receivers tell the reasons apart, such as
                            // STALE, NOT_FOUND or ERROR_LOADING as set by loadPlaylist.
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(Audio174557_PlaylistManager.EXTRA_STATUS, status.name());
                            broadcast.putExtra(Audio174557_PlaylistManager.EXTRA_FILENAME, fileName);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                }
			} else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
				// The static field is copied once, so a setCurrentPlaylist call during expansion
				// does not change the source partway through.
				final Playlist sourcePlaylist = currentPlaylist;

				if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
				} else {
                    // Kept for the error broadcasts, which name the playlist that failed to
                    // expand.
                    String oldPlaylistId = sourcePlaylist.id;

                    // Resource ids of the four string arrays passed to expand; each defaults to 0
                    // when the intent lacks it.
                    final int filesResId =
                        intent.getIntExtra(EXTRA_FILES_RESOURCE_ID, 0);
                    final int titlesResId =
                        intent.getIntExtra(EXTRA_TITLES_RESOURCE_ID, 0);
                    final int descriptionsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);
                    final int trackTypesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RESOURCE_ID, 0);

                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving follows only when it is asked for and the name is not empty; a null
                    // name still passes here, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = ! "".equals(fileName) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel seen before work starts returns at once with CANCELLED_EXPANDING
                    // and skips the resource reads.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null) {
                        final Resources resources = getResources();

                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                            if (playlistExpander != null) {
                                String[] paths = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Playback state is copied from the source, so the expanded
                                // playlist keeps its index, repeat and shuffle modes and position.
                                playlistExpander.currentIndex = sourcePlaylist.getCurrentIndex();
                                playlistExpander.repeatMode = sourcePlaylist.repeatMode;
                                playlistExpander.shuffleMode = sourcePlaylist.shuffleMode;
                                playlistExpander.position = sourcePlaylist.position;

                                playlist = playlistExpander.expand(paths, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Cancellation takes priority: even a built playlist is dropped, and
                    // currentPlaylist stays the source.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told first, and currentPlaylist is replaced before the
                        // broadcast is sent, so receivers that call getCurrentPlaylist see the
                        // expanded playlist.
                        AudioService.onPlaylistExpanded(playlist);

                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcast.putExtra(Audio174557_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);

                        // The status then moves from EXPANDED to SAVING and then to SAVED or
                        // ERROR_SAVING, after the expanded broadcast has already gone out.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }
				}
			} else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds at this moment; with no playlist or no file
                // name, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist sourcePlaylist = currentPlaylist;
                final String fileName = intent.getStringExtra(Audio174557_PlaylistManager.EXTRA_FILENAME);
                savePlaylist(sourcePlaylist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
        }
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued for the worker, so a
	 * CANCEL takes effect while an earlier request is still running.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
                // The flag and the loader and expander cancel calls reach whichever work is in
                // progress; if nothing was ever started, only the flag is set.
                cancelled = true;

                if (playlistLoader != null ) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Needed to make sure service shuts down.
                stopSelf();
			}
		}

		// Every intent, CANCEL included, is still handed to IntentService, which queues it for
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
