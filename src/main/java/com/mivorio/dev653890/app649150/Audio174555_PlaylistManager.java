/*
 * Runs playlist loading, expanding and saving as background jobs in an IntentService. Each outcome
 * goes out as a local broadcast, and progress is written as a status name to private shared
 * preferences so other components can poll it through the static readers. onHandleIntent
 * dispatches on the intent action. LOAD reads a file through a PlaylistLoader, EXPAND rebuilds the
 * current playlist from four string-array resources through a PlaylistExpander, and SAVE writes
 * the current playlist to a file. The current playlist sits in a static field that LOAD and EXPAND
 * replace on success. CANCEL is caught in onStartCommand, so it can flag running work before the
 * worker thread reaches the queued intent.
 */
package com.mivorio.dev653890.app649150;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio174555_PlaylistManager extends IntentService
{
  private static final String BROADCAST_PLAYLIST_ERROR;
  private static final String BROADCAST_PLAYLIST_SAVED;
  private static Playlist currentPlaylist;
  /**
   * Created in onCreate, so it is non-null for every job; broadcasts sent through it reach only
   * receivers registered inside this app process.
   */
  private android.support.v4.content.LocalBroadcastManager broadcaster;
  /**
   * Set only by a CANCEL intent and never cleared, so once true it fails every later LOAD and
   * EXPAND handled by this service instance.
   */
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistLoader loader;
  /**
   * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast report
   * this value's name.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  static
  {
    BROADCAST_PLAYLIST_ERROR = "com.mivorio.dev653890.app649150.Audio174555.PlaylistManager.broadcast.ERROR";
    BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev653890.app649150.Audio174555.PlaylistManager.broadcast.PLAYLIST_SAVED";
  }

  public Audio174555_PlaylistManager()
  {
    super("Audio174555_PlaylistManager");
  }

  /**
   * The max age is always 0 here, so a load started this way skips the staleness check in
   * loadPlaylist.
   */
  static Intent buildLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent("com.mivorio.dev653890.app649150.Audio174555.PlaylistManager.action.LOAD", null, context, Audio174555_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev653890.app649150.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("com.mivorio.dev653890.app649150.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Returns null with no status change when the loader reports cancelled or failed, so the status
   * stays at the LOADING set by onHandleIntent.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    this.loader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (this.loader != null)
    {
      PlaylistStatus errorStatus;
      try
      {
        // Taken before loading starts, so the age is measured from the start of the load and not
        // from its end.
        long now = System.currentTimeMillis();
        this.loader.load(this, fileName);
        if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
        {
          // For example, with a one-day max age of 86,400,000 ms, a file stamped two days earlier
          // gives an age of 172,800,000, which is too old and yields STALE and null.
          long age = now - this.loader.timestamp;
          // A positive max age rejects files saved too long ago or in the future
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
          playlist = this.loader.createPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService is notified here, before onHandleIntent checks for cancellation and
          // broadcasts the result.
          AudioService.onPlaylistLoaded(playlist);
          return playlist;
        }
        return playlist;
      }
      catch (FileNotFoundException e)
      {
        errorStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        errorStatus = PlaylistStatus.ERROR_LOADING;
      }
      // Reached only through a caught exception; a file that doesn't exist gives NOT_FOUND, and
      // any other IOException gives ERROR_LOADING.
      setStatus(errorStatus);
    }
    return playlist;
  }

  /**
   * Either identifier may be null and is then left out, so receivers must treat the FILENAME and
   * PLAYLIST_ID extras as optional.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_ERROR);
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.mivorio.dev653890.app649150.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null)
      intent.putExtra("com.mivorio.dev653890.app649150.PlaylistManager.extra.FILENAME", fileName);
    if (playlistId != null)
      intent.putExtra("com.mivorio.dev653890.app649150.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcaster.sendBroadcast(intent);
  }

  public static String getActionPrefix()
  {
    return "com.mivorio.dev653890.app649150.Audio174555.PlaylistManager.";
  }

  static Playlist getPlaylist()
  {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = readStatus(contextWrapper);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = readStatus(contextWrapper);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  /**
   * Reads the status persisted by setStatus, so any component can check it without binding to the
   * service; it falls back to UNKNOWN when nothing has been stored yet.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = contextWrapper.getSharedPreferences("com.mivorio.dev653890.app649150.Audio174555.PlaylistManager", Context.MODE_PRIVATE);
    if ((preferences != null) && (preferences.contains("STATUS")))
      status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return status;
  }

  /**
   * A null playlist, a null or empty file name, or an IOException all fall through to ERROR_SAVING
   * and an error broadcast carrying the file name.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null)
        return;
      try
      {
        this.loader.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev653890.app649150.PlaylistManager.extra.FILENAME", fileName);
        this.broadcaster.sendBroadcast(intent);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }

  /**
   * Uses commit rather than apply, so the new status is on disk before the next step runs and a
   * reader polling readStatus sees it right away.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    SharedPreferences preferences = getSharedPreferences("com.mivorio.dev653890.app649150.Audio174555.PlaylistManager", Context.MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("STATUS", status.name());
        editor.commit();
      }
    }
  }

  static void setPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A loader is left alone while saving, so a write in progress is not flagged CANCELLED when
    // the service is destroyed.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning())))
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning())))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.mivorio.dev653890.app649150.Audio174555.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra("com.mivorio.dev653890.app649150.PlaylistManager.extra.FILENAME");
        // A missing extra defaults to one day, but buildLoadIntent always supplies 0, which turns
        // the age check off.
        long maxAge = intent.getLongExtra("com.mivorio.dev653890.app649150.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        if ((fileName != null) && (!"".equals(fileName)))
        {
          Playlist playlist = loadPlaylist(fileName, maxAge);
          // A cancel from the service flag, the loader or the expander wins over a result, so even
          // a loaded playlist ends as CANCELLED_LOADING.
          if ((!this.cancelled) && ((this.loader == null) || (!this.loader.isCancelled())) && ((this.expander == null) || (!this.expander.isCancelled())))
          {
            if (playlist != null)
            {
              if (playlist != null)
              {
                Intent broadcast = new Intent();
                broadcast.setAction("com.mivorio.dev653890.app649150.Audio174555.PlaylistManager.broadcast.PLAYLIST_LOADED");
                broadcast.addCategory("android.intent.category.DEFAULT");
                // The shared playlist is replaced only after the cancellation check passes, so a
                // cancelled load never overwrites it.
                currentPlaylist = playlist;
                broadcast.putExtra("com.mivorio.dev653890.app649150.PlaylistManager.extra.FILENAME", fileName);
                broadcast.putExtra("com.mivorio.dev653890.app649150.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                this.broadcaster.sendBroadcast(broadcast);
              }
              return;
            }
            // Reached when loading returned null without cancellation; the STATUS extra tells
            // receivers whether it was NOT_FOUND, STALE, ERROR_LOADING, or the LOADING left behind
            // by a failed loader.
            Intent broadcast = new Intent();
            broadcast.setAction("com.mivorio.dev653890.app649150.Audio174555.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcast.addCategory("android.intent.category.DEFAULT");
            broadcast.putExtra("com.mivorio.dev653890.app649150.PlaylistManager.extra.STATUS", this.status.name());
            broadcast.putExtra("com.mivorio.dev653890.app649150.PlaylistManager.extra.FILENAME", fileName);
            this.broadcaster.sendBroadcast(broadcast);
            return;
          }
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(fileName, null);
          return;
        }
        // A null or empty file name fails at once without touching the loader.
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(fileName, null);
        return;
      }
      if ("com.mivorio.dev653890.app649150.Audio174555.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // Expansion works from whatever LOAD or setPlaylist last stored; with none, the job ends
        // as ERROR_EXPANDING with no identifiers.
        Playlist sourcePlaylist = currentPlaylist;
        if (sourcePlaylist != null)
        {
          String playlistId = sourcePlaylist.id;
          // Each resource ID extra defaults to 0 when absent and is passed to getStringArray
          // unchanged.
          int filesResId = intent.getIntExtra("com.mivorio.dev653890.app649150.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.mivorio.dev653890.app649150.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.mivorio.dev653890.app649150.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.mivorio.dev653890.app649150.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String fileName = intent.getStringExtra("com.mivorio.dev653890.app649150.PlaylistManager.extra.FILENAME");
          boolean saveAfterExpanding = false;
          // Only an empty name blocks the save flag; a null name still reads it, and savePlaylist
          // then reports ERROR_SAVING.
          if (!"".equals(fileName))
            saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev653890.app649150.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
          Playlist expandedPlaylist;
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, sourcePlaylist.id);
            expandedPlaylist = null;
            return;
          }
          else if (sourcePlaylist != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              // The expander is stored in the volatile field before it runs, so onStartCommand and
              // onDestroy can cancel it from another thread during expand.
              this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
              if (this.expander != null)
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                // Metadata is copied from the source playlist, so the expanded playlist keeps its
                // id, title, author, image, album and genre.
                this.expander.author = sourcePlaylist.author;
                this.expander.imageUrl = sourcePlaylist.imageUrl;
                this.expander.album = sourcePlaylist.album;
                this.expander.genre = sourcePlaylist.genre;
                expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
              }
              else
              {
                expandedPlaylist = null;
              }
            }
            else
            {
              expandedPlaylist = null;
            }
          }
          else
          {
            expandedPlaylist = null;
          }
          // Checked after expand returns, so a cancel that arrived mid-expansion discards the
          // result without replacing the shared playlist.
          if ((this.expander != null) && (this.expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          if (expandedPlaylist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService receives the expanded playlist before the static field is replaced and
            // the broadcast goes out.
            AudioService.onPlaylistExpanded(expandedPlaylist);
            if (expandedPlaylist != null)
            {
              Intent broadcast = new Intent();
              broadcast.setAction("com.mivorio.dev653890.app649150.Audio174555.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              broadcast.addCategory("android.intent.category.DEFAULT");
              currentPlaylist = expandedPlaylist;
              broadcast.putExtra("com.mivorio.dev653890.app649150.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
              this.broadcaster.sendBroadcast(broadcast);
            }
            if (saveAfterExpanding)
            {
              // The save runs on the same worker thread, so status moves from EXPANDED to SAVING
              // and then to SAVED or ERROR_SAVING.
              savePlaylist(expandedPlaylist, fileName);
              return;
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
          return;
        }
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      if ("com.mivorio.dev653890.app649150.Audio174555.PlaylistManager.action.SAVE".equals(action))
      {
        // savePlaylist sets SAVING again on valid input; on invalid input it goes straight to
        // ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev653890.app649150.PlaylistManager.extra.FILENAME"));
        return;
      }
      "com.mivorio.dev653890.app649150.Audio174555.PlaylistManager.action.CANCEL".equals(action);
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // IntentService runs queued intents one at a time, so a CANCEL waiting in the queue would
    // arrive only after the job it targets. It is acted on here instead, and super still queues
    // it, where onHandleIntent ignores it.
    if ((intent != null) && ("com.mivorio.dev653890.app649150.Audio174555.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null)
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
