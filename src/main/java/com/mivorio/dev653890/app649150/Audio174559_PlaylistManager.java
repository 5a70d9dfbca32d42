/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, one intent at a
 * time, with the intent's action choosing the job and its extras carrying the filename, age limit
 * and resource IDs. Each job records its progress as a status name in private SharedPreferences,
 * which the static is-helpers read back from any component, and reports its outcome through a
 * local broadcast. A loaded or expanded playlist is kept in one static field, and expand and save
 * read their input from that field, so it must be filled first by a load, an expansion or
 * setSharedPlaylist. A cancel intent is handled in onStartCommand on the main thread, where it
 * flags the service and stops the current loader or expander; the volatile fields let the worker
 * thread see those changes.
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

import com.mivorio.dev653890.app649150.Playlist.PlaylistExpander;
import com.mivorio.dev653890.app649150.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio174559_PlaylistManager
    extends IntentService
{
    // IntentService Actions
    private static final String ACTION_PREFIX = "com.mivorio.dev653890.app649150.Audio174559.PlaylistManager.";
    /**
     * Matched against the incoming intent's action in onHandleIntent to pick the job.
     */
    private static final String ACTION_LOAD  = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND  = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL  = ACTION_PREFIX + "action.CANCEL";
    // IntentService Extras
    private static final String EXTRA_PREFIX = "com.mivorio.dev653890.app649150.PlaylistManager.extra.";
    /**
     * Package-visible so callers can build request intents and receivers can read the extras of
     * result broadcasts.
     */
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    // Local Broadcast Actions
    private static final String LOCAL_BROADCAST_PREFIX = "com.mivorio.dev653890.app649150.Audio174559.PlaylistManager.broadcast.";
    /**
     * Each job ends with one of these broadcasts; the status extra on error and not-loaded
     * broadcasts tells receivers the reason.
     */
    static final String LOCAL_BROADCAST_PLAYLIST_LOADED = LOCAL_BROADCAST_PREFIX + "PLAYLIST_LOADED";
    static final String LOCAL_BROADCAST_PLAYLIST_NOT_LOADED = LOCAL_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    static final String LOCAL_BROADCAST_PLAYLIST_EXPANDED = LOCAL_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    static final String LOCAL_BROADCAST_ERROR = LOCAL_BROADCAST_PREFIX + "ERROR";
    static final String LOCAL_BROADCAST_PLAYLIST_SAVED = LOCAL_BROADCAST_PREFIX + "PLAYLIST_SAVED";
    // SharedPreferences file holding the status
    private static final String PREFS_NAME = "com.mivorio.dev653890.app649150.Audio174559.PlaylistManager";

    /**
     * Static so the playlist outlives a single service instance; load and expand broadcasts write
     * it, and expand and save read it.
     */
    private static Playlist sharedPlaylist;
    // Keep track of status using SharedPreferences
    private volatile PlaylistStatus status;
    /**
     * Written on the main thread by a cancel intent and read on the worker thread; nothing in this
     * class sets it back to false.
     */
    private volatile boolean cancelled;
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;

    private LocalBroadcastManager broadcastManager;

    /**
     * The name labels the worker thread; the initial UNKNOWN status lives only in memory until
     * setStatus first writes preferences.
     */
    public Audio174559_PlaylistManager()
    {
        super("Audio174559_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    // builds an intent that loads the given playlist in the background
    static Intent createLoadIntent(final Context context, final String playlistFilename)
    {
        // An explicit intent, so only this service receives it.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio174559_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        // A max age of 0 skips the age check in loadPlaylist, whereas an intent without this extra
        // gets the one-day default.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);   // allow cached playlist to be returned
        return intent;
    }

    /**
     * Returns the loaded playlist, or null when it is stale, missing, unreadable, cancelled or
     * failed; every outcome except cancel or failure records its own status.
     */
    private Playlist loadPlaylist(String filename, final long maxAgeMillis)
    {
        Playlist result = null;
        loader = new PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // Taken before load so the time spent loading does not count toward the playlist's
                // age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed loader sets no status here, so it stays LOADING and the
                // caller decides which broadcast to send.
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    // With the one-day limit of 86400000 ms and a timestamp two days old, age is
                    // 172800000 ms, which exceeds the limit and marks the playlist STALE; a
                    // timestamp in the future gives a negative age and is also stale.
                    long ageMillis = now - loader.timestamp;
                    if (maxAgeMillis > 0
                            && (ageMillis < 0 || ageMillis > maxAgeMillis))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        result = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service gets the playlist before the loaded broadcast goes out
                        // from onHandleIntent.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            }
            catch (FileNotFoundException fnf)
            {
                // Must be caught before IOException, its superclass, or missing files would be
                // reported as load errors.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;  // when done or error
    }

    /**
     * Lets other components read the last status written by setStatus, without needing a service
     * instance.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;   // default when nothing is stored

        SharedPreferences sp = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS"))
        {
            // The stored value is the enum constant's name, as written by setStatus.
            status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * An expansion also counts as loading.
     */
    static boolean isLoading(final ContextWrapper contextWrapper )
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper)
    {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * An expansion counts as saving too, since it can save its result when asked.
     */
    static boolean isSaving(final ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getSharedPlaylist()
    {
        return sharedPlaylist;
    }

    static void setSharedPlaylist(Playlist p)
    {
        sharedPlaylist = p;
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Created before any intent is handled; every broadcast method depends on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A save in progress is left to finish; only a running or pending load is marked
        // cancelled.
        if (status != PlaylistStatus.SAVING
                && loader != null && (loader.isRunning() || loader.isPending()))
        {
            loader.state = PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            String intentAction = intent.getAction();

            if (ACTION_LOAD.equals(intentAction))
            {
                // Written first so status readers see the load at once, even before the filename
                // is checked.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // DAY_IN_MILLIS is 86400000 ms = 24 × 60 × 60 × 1000, which is one day.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                Playlist playlist = null;
                // A null or empty filename fails right away with ERROR_LOADING and a broadcast
                // that carries no filename extra.
                if (filename != null && !"".equals(filename))
                {
                    playlist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation wins over a result: even a non-null playlist is discarded once
                    // any cancel signal is set.
                    if (cancelled
                        || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null)
                    {
                        broadcastLoaded(filename, playlist);
                    }
                    else
                    {
                        // Reached for stale, missing or unreadable files and for a failed loader;
                        // the status extra tells these cases apart.
                        broadcastNotLoaded(filename);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(intentAction))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once so the whole job works on the same playlist even if the static field
                // changes meanwhile.
                Playlist contextPlaylist = sharedPlaylist;
                if (contextPlaylist != null)
                {
                    boolean saveAfterExpanding = false;
                    String filename = "";
                    String contextId = contextPlaylist.id;
                    // Missing resource ID extras default to 0.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    Playlist expandedPlaylist = null;

                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving is requested only by the boolean extra; a null filename passes the
                    // empty test here, and savePlaylist then reports ERROR_SAVING.
                    saveAfterExpanding = !"".equals(filename)
                                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before this intent's turn stops the job before any
                    // resources are read.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, contextPlaylist.id);
                        return;
                    } else if (contextPlaylist != null)
                    {
                        Resources res = getResources();
                        if (res != null)
                        {
                            // The expander carries over the source playlist's id, title and
                            // metadata, and the four string arrays supply the tracks added by
                            // expand.
                            expander = new PlaylistExpander(contextPlaylist.id, contextPlaylist.title);
                            if (expander != null)
                            {
                                String[] filenames = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.description = contextPlaylist.description;
                                expander.imageUrl = contextPlaylist.imageUrl;
                                expander.author = contextPlaylist.author;
                                expander.link = contextPlaylist.link;
                                expandedPlaylist = expander.expand(filenames, titles,
                                                                            descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // Checked after expanding, since a cancel from onStartCommand or onDestroy can
                    // land while expand runs.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, contextId);
                    } else if (expandedPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        broadcastExpanded(expandedPlaylist);

                        // The save runs only after the expanded broadcast, so receivers hear of
                        // the expansion before any saved or error broadcast.
                        if (saveAfterExpanding)
                        {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, contextId);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(intentAction))
            {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever the shared field holds; if it is null, savePlaylist reports
                // ERROR_SAVING.
                Playlist playlist = sharedPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(intentAction))
            {
                // cancelling is handled in onStartCommand and onDestroy
            }
        }
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING; otherwise writes the
     * file and broadcasts saved or error.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        // see if it will save
        if (playlist == null
            || filename == null
            || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else
        {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the loader field so onStartCommand can reach the loader during a save, while
            // onDestroy leaves it alone because the status is SAVING.
            loader = new PlaylistLoader(playlist);
            if (loader != null)
            {
                try
                {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Updates the field and the stored copy together; commit writes synchronously, so readStatus
     * in another component sees the new value right after this returns.
     */
    private void setStatus(PlaylistStatus status)
    {
        // Broadcast methods read this field for the status extra, so callers set the status before
        // broadcasting.
        this.status = status;
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null)
        {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null)
            {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra tells receivers why nothing was loaded, such as STALE or NOT_FOUND.
     */
    private void broadcastNotLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(LOCAL_BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
                EXTRA_STATUS,
                status.name());
        intent.putExtra(
                EXTRA_FILENAME,
                filename);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastLoaded(
            String filename,
            Playlist playlist)
    {
        if (playlist != null)
        {
            Intent intent = new Intent();
            intent.setAction(LOCAL_BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Stored before sending so a receiver that calls getSharedPlaylist gets this playlist.
            sharedPlaylist = playlist;
            intent.putExtra(
                    EXTRA_FILENAME,
                    filename);
            intent.putExtra(
                    EXTRA_PLAYLIST_ID,
                    playlist.id);

            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastExpanded(Playlist playlist)
    {
        Intent intent = new Intent();
        intent.setAction(LOCAL_BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (playlist != null)
        {
            // Stored before sending, as on load, so receivers and a later save see the expanded
            // playlist.
            sharedPlaylist = playlist;
            intent.putExtra(
                    EXTRA_PLAYLIST_ID,
                    playlist.id);
        }

        broadcastManager.sendBroadcast(intent);
    }


    /**
     * Filename and playlist id are optional; a failed expansion passes only the id, so its
     * broadcast has a status and a playlist id but no filename.
     */
    private void broadcastError(
            String filename,
            String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(LOCAL_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
                EXTRA_STATUS,
                status.name());

        if (filename != null)
        {
            intent.putExtra(
                    EXTRA_FILENAME,
                    filename);
        }
        if (playlistId != null)
        {
            intent.putExtra(
                    EXTRA_PLAYLIST_ID,
                    playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(LOCAL_BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
                EXTRA_FILENAME,
                filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches a job already
     * running on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String intentAction = intent.getAction();
            if (ACTION_CANCEL.equals(intentAction))
            {
                cancelled = true;
                if (loader != null)
                {
                    // The loader's state is set directly; the expander offers a cancel method
                    // instead.
                    loader.state = PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        // The cancel intent is still passed on and queued, and onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
}
