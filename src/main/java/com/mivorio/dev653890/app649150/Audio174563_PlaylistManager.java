/*
 * Runs playlist loading, expanding and saving as queued background jobs, and reports each outcome
 * in two ways: as a status stored in private shared preferences and as a local broadcast.
 * onHandleIntent handles intents one at a time on a worker thread. A cancel intent is caught
 * earlier, in onStartCommand on the main thread, where it marks the active loader and expander
 * cancelled. Loaded or expanded playlists become the static current playlist, which a later expand
 * or save intent works on, and AudioService is told about each new one. Other components follow
 * progress through readStatus and the static status helpers.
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

public class Audio174563_PlaylistManager extends IntentService {

    /**
     * Action names share this prefix, which getActionPrefix exposes; extras use a separate prefix.
     */
    private static final String ACTION_BASE_NAME = "com.mivorio.dev653890.app649150.Audio174563.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_BASE_NAME + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_BASE_NAME + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_BASE_NAME + "action.CANCEL";
    private static final String ACTION_EXPAND = ACTION_BASE_NAME + "action.EXPAND";

    private static final String EXTRA_BASE_NAME = "com.mivorio.dev653890.app649150.PlaylistManager.";

    private static final String EXTRA_FILES_RESID = EXTRA_BASE_NAME + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RESID = EXTRA_BASE_NAME + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RESID = EXTRA_BASE_NAME + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RESID = EXTRA_BASE_NAME + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE_NAME + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILENAME = EXTRA_BASE_NAME + "extra.FILENAME";
    /**
     * Holds a long. Zero or less turns off the age check, and when the extra is absent the load
     * handler uses one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE_NAME + "extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE_NAME + "extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_BASE_NAME + "extra.STATUS";

    private static final String PREF_FILE_NAME = "com.mivorio.dev653890.app649150.Audio174563.PlaylistManager";
    private static final String STATUS = "STATUS";

    /**
     * All result broadcasts use this prefix. Receivers must match these exact action strings.
     */
    private static final String BROADCAST_BASE_NAME = ACTION_BASE_NAME + "broadcast.";

    private static final String ERROR = BROADCAST_BASE_NAME + "ERROR";
    private static final String PLAYLIST_LOADED = BROADCAST_BASE_NAME + "PLAYLIST_LOADED";
	private static final String PLAYLIST_SAVED = BROADCAST_BASE_NAME + "PLAYLIST_SAVED";
	private static final String PLAYLIST_NOT_LOADED = BROADCAST_BASE_NAME + "PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED = BROADCAST_BASE_NAME + "PLAYLIST_EXPANDED";

    /**
     * Volatile because onHandleIntent assigns these on the worker thread, while onStartCommand and
     * onDestroy read them on the main thread to cancel.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Mirrors the last value written by setStatus; broadcastError and the not-loaded broadcast
     * send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;

    /**
     * Static, so it survives between service instances; an expand or save intent works on whatever
     * the last load, expand or setCurrentPlaylist left here.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    public Audio174563_PlaylistManager() {
        super("Audio174563_PlaylistManager");
    }

    /**
     * Returns a playlist only when the loader finished without cancel or failure and the file is
     * fresh enough; otherwise returns null. The status becomes STALE, NOT_FOUND or ERROR_LOADING,
     * or stays as the caller set it when the loader was cancelled or failed without throwing.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        try {
            loader = new Playlist.PlaylistLoader();
            if (loader != null) {
                // Taken before load, so the time spent reading the file does not add to the file's
                // age.
                long currentTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long difference = currentTime - loader.timestamp;
                    // Example: a maxAgeMillis of 86400000 and a timestamp two days old give a
                    // difference of 172800000, so the file is stale. A timestamp later than now is
                    // also stale, and a maxAgeMillis of zero is never stale.
                    boolean isStale = maxAgeMillis > 0 && (difference < 0 || difference > maxAgeMillis);
                    if (isStale) {
                        setStatus(PlaylistStatus.STALE);

                        playlist = null;
                    } else {
                        playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

                        // AudioService hears of the playlist here, before onHandleIntent may set
                        // currentPlaylist and broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
        }
        catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
		return playlist;
    }

    /**
     * Creates an intent that makes this service load the given playlist file, whatever its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio174563_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero disables the staleness test in loadPlaylist, so the file loads whatever its
        // timestamp.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    /**
     * Returns the status of the playlist loading/saving operation, as stored in the private preferences.
     *
     * @param context The Context
     * @return The status of the playlist loading operation
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		// Only setStatus writes this key, and it stores enum names, so valueOf gets a name it can
		// parse; a missing key yields UNKNOWN.
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			String readStatus = PlaylistStatus.UNKNOWN.name();
			if (sharedPreferences.contains(STATUS)) {
				readStatus = sharedPreferences.getString(STATUS, readStatus);
				playlistStatus = PlaylistStatus.valueOf(readStatus);
			}
		}
		return playlistStatus;
	}

    public static String getActionPrefix() { return ACTION_BASE_NAME; }

    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    /**
     * Sets SAVED and broadcasts PLAYLIST_SAVED only when the loader's save returns normally. A
     * null playlist, a null or empty filename, or an IOException leads to ERROR_SAVING and an
     * error broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                boolean saved = false;
                try {
                    loader.save(this, filename);
                    // The flag is set only after save returns, so an IOException leaves it false
                    // and the check below reports the failure.
                    saved = true;

                    setStatus(PlaylistStatus.SAVED);

                    Intent playlistSaved = new Intent();

                    playlistSaved.setAction(PLAYLIST_SAVED);
                    playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
                    playlistSaved.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(playlistSaved);
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
                if (!saved) {
                    setStatus(PlaylistStatus.ERROR_SAVING);

                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * commit writes synchronously, so once this returns, readStatus in any component of the app
     * sees the new value; the field copy feeds the broadcasts.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPreferences = getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status field, so callers set the failure status first; filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent error = new Intent();

        error.setAction(ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            error.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(error);
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * These read the stored status, so they report the last recorded step rather than whether the
     * service is alive.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created here so it exists before onHandleIntent or savePlaylist sends anything.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is not marked cancelled while status is SAVING, so a save in progress runs on
        // when the service is destroyed.
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread, one intent at a time in arrival order.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Intents from createLoadIntent carry zero here; an intent lacking the extra gets
                // a one-day limit.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                Playlist playlist = null;
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);
                }
                else {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // Any cancellation wins over a loaded result, which is then dropped. This
                    // covers the flag set by onStartCommand and the loader or expander state.
                    if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            Intent playlistLoaded = new Intent();

                            playlistLoaded.setAction(PLAYLIST_LOADED);
                            playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            playlistLoaded.putExtra(EXTRA_FILENAME, filename);
                            playlistLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(playlistLoaded);
                        }
                    }
                    else {
                        // Reached for stale, missing or unreadable files and for other loads that
                        // returned null; the status extra tells receivers which.
                        Intent playlistNotLoaded = new Intent();

                        playlistNotLoaded.setAction(PLAYLIST_NOT_LOADED);
                        playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        playlistNotLoaded.putExtra(EXTRA_STATUS, status.name());
                        playlistNotLoaded.putExtra(EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(playlistNotLoaded);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = currentPlaylist;
				Playlist resultPlaylist = null;
				String playlistId;
                if (playlist != null) {
	                playlistId = playlist.id;
	                // Each id must name a string array resource; the four arrays are handed to the
	                // expander in this order.
	                int filesResId = intent.getIntExtra(EXTRA_FILES_RESID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RESID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs both the flag and a filename that is not empty. A null filename
					// still passes this test, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
							false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Metadata is copied from the source playlist so the expanded
								// playlist keeps its author, album, image and genre.
								expander.author  = playlist.author;
								expander.album   = playlist.album;
								expander.imageUrl = playlist.imageUrl;
								expander.genre   = playlist.genre;
								resultPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
	                }
					// Cancellation during expand is checked after expand returns, and wins over
					// any result it produced.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, playlistId);
					}
					else if (resultPlaylist != null) {
						// Status goes to EXPANDED before the broadcast, then to SAVING and then
						// SAVED or ERROR_SAVING if saving follows.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(resultPlaylist);

						if (resultPlaylist != null) {
                            Intent playlistExpanded = new Intent();

                            playlistExpanded.setAction(PLAYLIST_EXPANDED);
                            playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = resultPlaylist;
                            playlistExpanded.putExtra(EXTRA_PLAYLIST_ID, resultPlaylist.id);

                            broadcastManager.sendBroadcast(playlistExpanded);
                        }

						if (saveAfterExpanding) {
							savePlaylist(resultPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);

						broadcastError(null, playlistId);
					}
                }
                else {
					// No current playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					// Neither a filename nor a playlist id exists here, so the broadcast carries
					// only the status.
					broadcastError(null, null);
				}
            }
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again, or replaces it with ERROR_SAVING when there is
				// no playlist or filename.
				setStatus(PlaylistStatus.SAVING);

				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a cancel reaches
	 * running work at once instead of waiting behind it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// The load and expand handlers check this flag. stopSelf asks the system to stop
				// the service, after which onDestroy cancels what is still pending or running.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued to onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

}
