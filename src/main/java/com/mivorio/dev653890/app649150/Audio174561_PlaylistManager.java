/*
 * Runs playlist loading, expanding and saving as an IntentService, so each request is handled in
 * turn on a background worker thread and each outcome is reported as a local broadcast. Each step
 * records its status in a field and also writes it to private shared preferences, so the static
 * helpers can read the state from any context without a service instance. The last loaded or
 * expanded playlist is kept in a static field that callers read and set directly. A CANCEL request
 * is handled in onStartCommand on the main thread: it sets a flag and marks the active loader or
 * expander cancelled, and onHandleIntent checks these after the work returns.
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

public class Audio174561_PlaylistManager extends IntentService
{
  /**
   * Volatile because onStartCommand and onDestroy touch these tasks on the main thread while
   * onHandleIntent creates and runs them on the worker thread.
   */
  private volatile Playlist.PlaylistLoader loadTask;
  private volatile Playlist.PlaylistExpander expandTask;

  private LocalBroadcastManager broadcaster;

  /**
   * Set by a CANCEL request on the main thread and read by the worker thread between steps.
   */
  private volatile boolean cancelled;

  /**
   * Holds the last value passed to setStatus; broadcasts send it as their STATUS extra.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Static, so it outlives a single service instance and is shared with getCurrentPlaylist and
   * setCurrentPlaylist.
   */
  private static Playlist currentPlaylist;

  public Audio174561_PlaylistManager()
  {
    super("Audio174561_PlaylistManager");
  }

  static Intent createLoadIntent(Context context, String filename)
  {
    Intent ret;

    // A max age of 0 turns off the age check in loadPlaylist. A LOAD intent without this extra
    // gets the one-day default instead.
    ret = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio174561_PlaylistManager.class);
    ret.putExtra("com.mivorio.dev653890.app649150.PlaylistManager.extra.FILENAME", filename);
    ret.putExtra("com.mivorio.dev653890.app649150.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);

    return(ret);
  }

  /**
   * Returns null when the loader is cancelled or fails, when the saved data is too old, or when an
   * exception is thrown. Success sets FRESH and hands the playlist to AudioService before
   * returning it. A cancel or failure without an exception leaves the status unchanged.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillisecs)
  {
    PlaylistStatus error;
    Playlist ret;
    long now, age;

    ret = null;

    loadTask = new Playlist.PlaylistLoader();

    if (loadTask != null)
    {
      try
      {
        // The time is taken before loading, so the load's own duration adds to the measured age.
        now = System.currentTimeMillis();
        loadTask.load(this, fileName);

        if ((!loadTask.isCancelled()) && (!loadTask.hasFailed()))
        {
          age = now - loadTask.timestamp;

          // a saved playlist older than the allowed age is not used
          if ((maxAgeMillisecs > 0l) && ((age < 0l) || (age > maxAgeMillisecs)))
          {
            setStatus(PlaylistStatus.STALE);
            return(null);
          }

          ret = loadTask.createPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(ret);
        }

        return(ret);
      }
      catch (FileNotFoundException e)
      {
        // FileNotFoundException is a subclass of IOException, so it must be caught first. A
        // missing file gives NOT_FOUND and prints no stack trace.
        error = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        error = PlaylistStatus.ERROR_LOADING;
      }

      setStatus(error);
    }

    return(ret);
  }

  static PlaylistStatus getStatus(ContextWrapper context)
  {
    SharedPreferences prefs;

    prefs = context.getSharedPreferences("com.mivorio.dev653890.app649150.Audio174561.PlaylistManager", Context.MODE_PRIVATE);

    // Returns UNKNOWN when no status has been written yet. Other values come back as the enum
    // constant named by the stored string.
    return((prefs != null) && prefs.contains("STATUS") ? PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())) : PlaylistStatus.UNKNOWN);
  }

  public static String getActionPrefix()
  {
    // Shared prefix for every action and broadcast name this service uses.
    return("com.mivorio.dev653890.app649150.Audio174561.PlaylistManager.");
  }

  static void setCurrentPlaylist(Playlist currentPlaylist)
  {
    Audio174561_PlaylistManager.currentPlaylist = currentPlaylist;
  }

  private void savePlaylist(Playlist playlist, String filename)
  {
    Intent intent;

    // A null playlist, or a null or empty filename, skips saving and falls through to ERROR_SAVING
    // and an error broadcast. An IOException during save takes the same path.
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      loadTask = new Playlist.PlaylistLoader(playlist);

      if (loadTask == null)
        return;
      try
      {
        loadTask.save(this, filename);
        setStatus(PlaylistStatus.SAVED);

        intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev653890.app649150.PlaylistManager.extra.FILENAME", filename);
        // The return prevents the error status and error broadcast below.
        broadcaster.sendBroadcast(intent);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }

    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  private void setStatus(PlaylistStatus status)
  {
    SharedPreferences prefs;
    SharedPreferences.Editor editor;

    // The field is set first, so the STATUS extra in broadcastError matches. commit writes
    // synchronously, so a later getStatus call sees the new value.
    this.status = status;

    prefs = getSharedPreferences("com.mivorio.dev653890.app649150.Audio174561.PlaylistManager", Context.MODE_PRIVATE);

    if (prefs != null)
    {
      editor = prefs.edit();

      if (editor != null)
      {
        editor.putString("STATUS", status.name());
        editor.commit();
      }
    }
  }

  /**
   * Sends the current status field, so each caller sets the status before calling this.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent intent;

    intent = new Intent();
    intent.setAction(getActionPrefix() + "broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.mivorio.dev653890.app649150.PlaylistManager.extra.STATUS", status.name());

    if (fileName != null)
      intent.putExtra("com.mivorio.dev653890.app649150.PlaylistManager.extra.FILENAME", fileName);

    if (playlistId != null)
      intent.putExtra("com.mivorio.dev653890.app649150.PlaylistManager.extra.PLAYLIST_ID", playlistId);

    broadcaster.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist()
  {
    return(currentPlaylist);
  }

  static boolean isExpanding(ContextWrapper context)
  {
    return(getStatus(context) == PlaylistStatus.EXPANDING);
  }

  static boolean isLoading(ContextWrapper context)
  {
    PlaylistStatus status;

    status = getStatus(context);

    // EXPANDING also counts as loading here, and in isSaving below.
    return((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
  }

  static boolean isSaving(ContextWrapper context)
  {
    PlaylistStatus status;

    status = getStatus(context);

    return((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // onCreate runs before any intent is delivered, so the broadcaster is set before the worker
    // uses it.
    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // While saving, the loader is left running. Otherwise a pending or running loader is marked
    // cancelled, and so is an expander.
    if ((status != PlaylistStatus.SAVING) && (loadTask != null))
      if (loadTask.isPending() || loadTask.isRunning())
        loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

    if (expandTask != null)
      if (expandTask.isPending() || expandTask.isRunning())
        expandTask.cancel();

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    Intent reply;
    Playlist playlist, sourcePlaylist;
    String action, fileName, playlistId;
    long maxAgeInMilliSeconds;
    int playlistFilesResId, playlistTitlesResId, playlistDescriptionResId, playlistTypeResId;
    boolean saveAfterExpanding;
    Resources res;

    if (intent != null)
    {
      action = intent.getAction();

      if ((getActionPrefix() + "action.LOAD").equals(action))
      {
        setStatus(PlaylistStatus.LOADING);

        fileName = intent.getStringExtra("com.mivorio.dev653890.app649150.PlaylistManager.extra.FILENAME");
        // The default, when no extra is present, is 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
        maxAgeInMilliSeconds = intent.getLongExtra("com.mivorio.dev653890.app649150.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);

        if ((fileName == null) || "".equals(fileName))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
        }
        else
        {
          playlist = loadPlaylist(fileName, maxAgeInMilliSeconds);

          // Cancellation is checked before the null result, so a cancelled load reports
          // CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
          if (cancelled || ((loadTask != null) && loadTask.isCancelled()) || ((expandTask != null) && expandTask.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(fileName, null);
          }
          else if (playlist == null)
          {
            reply = new Intent();
            reply.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
            reply.addCategory("android.intent.category.DEFAULT");
            // The status tells receivers why nothing was loaded: STALE, NOT_FOUND, ERROR_LOADING,
            // or still LOADING if the loader failed without an exception.
            reply.putExtra("com.mivorio.dev653890.app649150.PlaylistManager.extra.STATUS", status.name());
            reply.putExtra("com.mivorio.dev653890.app649150.PlaylistManager.extra.FILENAME", fileName);
            broadcaster.sendBroadcast(reply);
          }
          else
          {
            if (playlist != null)
            {
              reply = new Intent();
              reply.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
              reply.addCategory("android.intent.category.DEFAULT");
              // Stored before broadcasting, so receivers that call getCurrentPlaylist get the new
              // playlist.
              currentPlaylist = playlist;
              reply.putExtra("com.mivorio.dev653890.app649150.PlaylistManager.extra.FILENAME", fileName);
              reply.putExtra("com.mivorio.dev653890.app649150.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              broadcaster.sendBroadcast(reply);
            }
          }
        }
      }
      else if ((getActionPrefix() + "action.EXPAND").equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);

        // Expanding works on the current playlist, so a successful LOAD or a setCurrentPlaylist
        // call must come first.
        sourcePlaylist = currentPlaylist;

        if (sourcePlaylist == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
        else
        {
          playlistId = sourcePlaylist.id;

          // Callers must supply all four string-array resource ids. getStringArray throws
          // Resources.NotFoundException for an id that does not exist, such as the default of 0.
          playlistFilesResId = intent.getIntExtra("com.mivorio.dev653890.app649150.PlaylistManager.extra.FILES_RES_ID", 0);
          playlistTitlesResId = intent.getIntExtra("com.mivorio.dev653890.app649150.PlaylistManager.extra.TITLES_RES_ID", 0);
          playlistDescriptionResId = intent.getIntExtra("com.mivorio.dev653890.app649150.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          playlistTypeResId = intent.getIntExtra("com.mivorio.dev653890.app649150.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          fileName = intent.getStringExtra("com.mivorio.dev653890.app649150.PlaylistManager.extra.FILENAME");
          // An empty filename turns saving off. A null filename passes this check, but
          // savePlaylist then rejects it and reports ERROR_SAVING.
          saveAfterExpanding = ((!"".equals(fileName)) && intent.getBooleanExtra("com.mivorio.dev653890.app649150.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

          playlist = null;

          if (cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, sourcePlaylist.id);
            return;
          }
          else
          {
            res = getResources();

            if (res != null)
            {
              // The expander takes its id, title, position, image, description and repeat mode
              // from the source, so the expanded playlist keeps them.
              expandTask = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);

              if (expandTask != null)
              {
                expandTask.position = sourcePlaylist.position;
                expandTask.imageUrl = sourcePlaylist.imageUrl;
                expandTask.description = sourcePlaylist.description;
                expandTask.repeatMode = sourcePlaylist.repeatMode;
                playlist = expandTask.expand(res.getStringArray(playlistFilesResId), res.getStringArray(playlistTitlesResId), res.getStringArray(playlistDescriptionResId), res.getStringArray(playlistTypeResId)).build();
              }
            }
          }

          // Checked before the null result, so a cancelled expansion reports CANCELLED_EXPANDING
          // even if expand returned a playlist.
          if ((expandTask != null) && expandTask.isCancelled())
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if (playlist == null)
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
          else
          {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService is notified before the broadcast and before any save.
            AudioService.onPlaylistExpanded(playlist);

            if (playlist != null)
            {
              reply = new Intent();
              reply.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
              reply.addCategory("android.intent.category.DEFAULT");
              // Replaces the shared playlist before broadcasting and before saving, so later SAVE
              // or EXPAND requests use the expanded version.
              currentPlaylist = playlist;
              reply.putExtra("com.mivorio.dev653890.app649150.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              broadcaster.sendBroadcast(reply);
            }

            if (saveAfterExpanding)
              savePlaylist(playlist, fileName);
          }
        }
      }
      else if ((getActionPrefix() + "action.SAVE").equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever playlist is current. If there is none, savePlaylist reports ERROR_SAVING.
        savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev653890.app649150.PlaylistManager.extra.FILENAME"));
      }
      else if ((getActionPrefix() + "action.CANCEL").equals(action))
      {
        // cancelling is done in onStartCommand
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    String action;

    if (intent != null)
    {
      action = intent.getAction();

      // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
      // effect while the worker is still busy with an earlier request.
      if ((getActionPrefix() + "action.CANCEL").equals(action))
      {
        cancelled = true;

        if (loadTask != null)
          loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        if (expandTask != null)
          expandTask.cancel();

        stopSelf();
      }
    }

    // The superclass queues every intent for onHandleIntent, CANCEL included, and returns its
    // restart mode.
    return(super.onStartCommand(intent, flags, startId));
  }
}
