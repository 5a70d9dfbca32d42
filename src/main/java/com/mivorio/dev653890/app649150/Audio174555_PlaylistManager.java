package com.mivorio.dev653890.app649150;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread. Each
 * status change is also written to shared preferences, so other components can read it through
 * readStatus without holding this service.
 */
public class Audio174555_PlaylistManager extends IntentService
{
  private static final String BROADCAST_PLAYLIST_ERROR;
  private static final String BROADCAST_PLAYLIST_SAVED;
  /**
   * Static, so the loaded or expanded playlist outlives this service instance and is shared across
   * the process.
   */
  private static Playlist currentPlaylist;
  private android.support.v4.content.LocalBroadcastManager broadcaster;
  /**
   * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
   * reads these fields on the worker thread.
   */
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistLoader loader;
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
   * A max age of 0 turns off the staleness check in loadPlaylist. Without this extra the load
   * would default to 24 hours.
   */
  static Intent buildLoadIntent(Context paramContext, String paramString)
  {
    Intent localIntent = new Intent("com.mivorio.dev653890.app649150.Audio174555.PlaylistManager.action.LOAD", null, paramContext, Audio174555_PlaylistManager.class);
    localIntent.putExtra("com.mivorio.dev653890.app649150.PlaylistManager.extra.FILENAME", paramString);
    localIntent.putExtra("com.mivorio.dev653890.app649150.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return localIntent;
  }

  /**
   * Returns null when the file is missing, stale or unreadable, or when the loader ends cancelled
   * or failed. In the last two cases the status stays whatever the caller set.
   */
  private Playlist loadPlaylist(String paramString, long paramLong)
  {
    this.loader = new Playlist.PlaylistLoader();
    Playlist.PlaylistLoader localLoader = this.loader;
    Playlist localPlaylist = null;
    if (localLoader != null)
    {
      PlaylistStatus localPlaylistStatus;
      try
      {
        // Taken before the read, so age is measured from when loading began.
        long l = System.currentTimeMillis();
        this.loader.load(this, paramString);
        if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
        {
          // For example, with a max age of 86400000 (24 h), a file saved 90000000 ms before the
          // read started is over the limit and is marked STALE.
          long localAge = l - this.loader.timestamp;
          // A positive max age rejects files saved too long ago or in the future
          if ((paramLong > 0L) && ((localAge < 0L) || (localAge > paramLong)))
          {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
          localPlaylist = this.loader.createPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService is told about the playlist before onHandleIntent stores it in
          // currentPlaylist.
          AudioService.onPlaylistLoaded(localPlaylist);
          return localPlaylist;
        }
        return localPlaylist;
      }
      catch (FileNotFoundException localFileNotFoundException)
      {
        localPlaylistStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
        localPlaylistStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(localPlaylistStatus);
    }
    return localPlaylist;
  }

  private void broadcastError(String paramString1, String paramString2)
  {
    Intent localIntent = new Intent();
    localIntent.setAction(BROADCAST_PLAYLIST_ERROR);
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.mivorio.dev653890.app649150.PlaylistManager.extra.STATUS", this.status.name());
    if (paramString1 != null)
      localIntent.putExtra("com.mivorio.dev653890.app649150.PlaylistManager.extra.FILENAME", paramString1);
    if (paramString2 != null)
      localIntent.putExtra("com.mivorio.dev653890.app649150.PlaylistManager.extra.PLAYLIST_ID", paramString2);
    this.broadcaster.sendBroadcast(localIntent);
  }

  public static String getActionPrefix()
  {
    return "com.mivorio.dev653890.app649150.Audio174555.PlaylistManager.";
  }

  static Playlist getPlaylist()
  {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    return readStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }

  /**
   * A missing key gives UNKNOWN. A stored name that is not a PlaylistStatus constant makes valueOf
   * throw IllegalArgumentException.
   */
  static PlaylistStatus readStatus(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.mivorio.dev653890.app649150.Audio174555.PlaylistManager", 0);
    if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS")))
      localPlaylistStatus = PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return localPlaylistStatus;
  }

  /**
   * A null playlist or a null or empty file name skips writing and ends as ERROR_SAVING with an
   * error intent, the same as an IOException.
   */
  private void savePlaylist(Playlist paramPlaylist, String paramString)
  {
    if ((paramPlaylist != null) && (paramString != null) && (!"".equals(paramString)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(paramPlaylist);
      if (this.loader == null)
        return;
      try
      {
        this.loader.save(this, paramString);
        setStatus(PlaylistStatus.SAVED);
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("com.mivorio.dev653890.app649150.PlaylistManager.extra.FILENAME", paramString);
        this.broadcaster.sendBroadcast(localIntent);
        return;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(paramString, null);
  }

  /**
   * Keeps the field and the stored copy in step. commit writes synchronously, so a readStatus
   * right after returns the new value.
   */
  private void setStatus(PlaylistStatus paramPlaylistStatus)
  {
    this.status = paramPlaylistStatus;
    SharedPreferences localSharedPreferences = getSharedPreferences("com.mivorio.dev653890.app649150.Audio174555.PlaylistManager", 0);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString("STATUS", paramPlaylistStatus.name());
        localEditor.commit();
      }
    }
  }

  static void setPlaylist(Playlist paramPlaylist)
  {
    currentPlaylist = paramPlaylist;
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
    // While status is SAVING the loader is left alone; otherwise an active read or write is marked
    // cancelled.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning())))
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning())))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent paramIntent)
  {
    if (paramIntent != null)
    {
      String action = paramIntent.getAction();
      if ("com.mivorio.dev653890.app649150.Audio174555.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String fileName = paramIntent.getStringExtra("com.mivorio.dev653890.app649150.PlaylistManager.extra.FILENAME");
        // Defaults to 86400000 ms (24 hours) when the extra is absent.
        long maxAge = paramIntent.getLongExtra("com.mivorio.dev653890.app649150.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((fileName != null) && (!"".equals(fileName)))
        {
          Playlist localPlaylist = loadPlaylist(fileName, maxAge);
          // Cancellation from any source wins over a result, so even a loaded playlist is reported
          // as CANCELLED_LOADING.
          if ((!this.cancelled) && ((this.loader == null) || (!this.loader.isCancelled())) && ((this.expander == null) || (!this.expander.isCancelled())))
          {
            if (localPlaylist != null)
            {
              if (localPlaylist != null)
              {
                Intent localIntent = new Intent();
                localIntent.setAction("com.mivorio.dev653890.app649150.Audio174555.PlaylistManager.broadcast.PLAYLIST_LOADED");
                localIntent.addCategory("android.intent.category.DEFAULT");
                // Assigned before broadcaster gets the intent, so a receiver calling getPlaylist
                // sees the new playlist.
                currentPlaylist = localPlaylist;
                localIntent.putExtra("com.mivorio.dev653890.app649150.PlaylistManager.extra.FILENAME", fileName);
                localIntent.putExtra("com.mivorio.dev653890.app649150.PlaylistManager.extra.PLAYLIST_ID", localPlaylist.id);
                this.broadcaster.sendBroadcast(localIntent);
              }
              return;
            }
            // No playlist and no cancellation; the status extra tells why, for example NOT_FOUND
            // or STALE.
            Intent localIntent = new Intent();
            localIntent.setAction("com.mivorio.dev653890.app649150.Audio174555.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            localIntent.addCategory("android.intent.category.DEFAULT");
            localIntent.putExtra("com.mivorio.dev653890.app649150.PlaylistManager.extra.STATUS", this.status.name());
            localIntent.putExtra("com.mivorio.dev653890.app649150.PlaylistManager.extra.FILENAME", fileName);
            this.broadcaster.sendBroadcast(localIntent);
            return;
          }
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(fileName, null);
          return;
        }
        // Reached only for a null or empty file name.
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(fileName, null);
        return;
      }
      if ("com.mivorio.dev653890.app649150.Audio174555.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // Local snapshot, so the whole expansion and its notifications use one playlist even if
        // setPlaylist runs meanwhile.
        Playlist localCurrent = currentPlaylist;
        if (localCurrent != null)
        {
          String playlistId = localCurrent.id;
          // These ids default to 0, which getStringArray rejects with Resources.NotFoundException,
          // so callers must supply all four.
          int filesResId = paramIntent.getIntExtra("com.mivorio.dev653890.app649150.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = paramIntent.getIntExtra("com.mivorio.dev653890.app649150.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = paramIntent.getIntExtra("com.mivorio.dev653890.app649150.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = paramIntent.getIntExtra("com.mivorio.dev653890.app649150.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String fileName = paramIntent.getStringExtra("com.mivorio.dev653890.app649150.PlaylistManager.extra.FILENAME");
          boolean saveAfterExpanding = false;
          // Saving is only considered for a non-empty name. A null name can still request it, and
          // savePlaylist then ends as ERROR_SAVING.
          if (!"".equals(fileName))
            saveAfterExpanding = paramIntent.getBooleanExtra("com.mivorio.dev653890.app649150.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
          Playlist localExpanded;
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, localCurrent.id);
            localExpanded = null;
            return;
          }
          else if (localCurrent != null)
          {
            Resources localResources = getResources();
            if (localResources != null)
            {
              this.expander = new Playlist.PlaylistExpander(localCurrent.id, localCurrent.title);
              if (this.expander != null)
              {
                String[] arrayOfFiles = localResources.getStringArray(filesResId);
                String[] arrayOfTitles = localResources.getStringArray(titlesResId);
                String[] arrayOfDescriptions = localResources.getStringArray(descriptionsResId);
                String[] arrayOfTrackTypes = localResources.getStringArray(trackTypesResId);
                Playlist.PlaylistExpander localExpander = this.expander;
                // Playlist-level metadata is copied onto the expander so the expanded playlist
                // keeps it.
                localExpander.author = localCurrent.author;
                localExpander.imageUrl = localCurrent.imageUrl;
                localExpander.album = localCurrent.album;
                localExpander.genre = localCurrent.genre;
                localExpanded = localExpander.expand(arrayOfFiles, arrayOfTitles, arrayOfDescriptions, arrayOfTrackTypes).build();
              }
              else
              {
                localExpanded = null;
              }
            }
            else
            {
              localExpanded = null;
            }
          }
          else
          {
            localExpanded = null;
          }
          // Checked after expansion, so a cancel during expand discards the result.
          if ((this.expander != null) && (this.expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          if (localExpanded != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(localExpanded);
            if (localExpanded != null)
            {
              Intent localIntent = new Intent();
              localIntent.setAction("com.mivorio.dev653890.app649150.Audio174555.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              localIntent.addCategory("android.intent.category.DEFAULT");
              currentPlaylist = localExpanded;
              localIntent.putExtra("com.mivorio.dev653890.app649150.PlaylistManager.extra.PLAYLIST_ID", localExpanded.id);
              this.broadcaster.sendBroadcast(localIntent);
            }
            // The save moves status on from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
            if (saveAfterExpanding)
            {
              savePlaylist(localExpanded, fileName);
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
        // There is no current playlist to expand.
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      if ("com.mivorio.dev653890.app649150.Audio174555.PlaylistManager.action.SAVE".equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, paramIntent.getStringExtra("com.mivorio.dev653890.app649150.PlaylistManager.extra.FILENAME"));
        return;
      }
      "com.mivorio.dev653890.app649150.Audio174555.PlaylistManager.action.CANCEL".equals(action);
    }
  }

  /**
   * CANCEL is acted on here, on the main thread, because onHandleIntent runs intents in order and
   * would reach it only after the running job. The cancelled flag is never reset in this instance.
   */
  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    if ((paramIntent != null) && ("com.mivorio.dev653890.app649150.Audio174555.PlaylistManager.action.CANCEL".equals(paramIntent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null)
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      stopSelf();
    }
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }
}
