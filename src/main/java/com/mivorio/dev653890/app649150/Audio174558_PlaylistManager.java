/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus in the
 * status field and in private shared preferences, so the static isLoading, isExpanding and
 * isSaving checks can read progress from any context. A successful load or expand stores its
 * playlist in a static field, and later expand and save requests work on that playlist, so one of
 * those steps, or setCurrentPlaylist, must run first. A cancel intent is caught in onStartCommand
 * on the main thread, which flags the loader or expander that the worker thread is running.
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

public class Audio174558_PlaylistManager extends IntentService
{
	private static final String ACTION_LOAD = "com.mivorio.dev653890.app649150.Audio174558.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev653890.app649150.Audio174558.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev653890.app649150.Audio174558.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev653890.app649150.Audio174558.PlaylistManager.action.CANCEL";

	/**
	 * Sent through LocalBroadcastManager, so only receivers registered with it in this process get
	 * them.
	 */
	private final static String BROADCAST_ERROR = "com.mivorio.dev653890.app649150.Audio174558.PlaylistManager.broadcast.ERROR";
	private final static String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev653890.app649150.Audio174558.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private final static String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev653890.app649150.Audio174558.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private final static String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev653890.app649150.Audio174558.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private final static String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev653890.app649150.Audio174558.PlaylistManager.broadcast.PLAYLIST_SAVED";

	private static final String EXTRA_FILENAME = "com.mivorio.dev653890.app649150.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev653890.app649150.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev653890.app649150.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev653890.app649150.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev653890.app649150.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev653890.app649150.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev653890.app649150.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev653890.app649150.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev653890.app649150.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Name of the private preferences file that holds the status under the PREF_STATUS key.
	 */
	private static final String PREFERENCES_NAME = "com.mivorio.dev653890.app649150.Audio174558.PlaylistManager";

	/**
	 * Set on the main thread by onStartCommand and read on the worker thread, hence volatile;
	 * nothing shown clears it while this instance lives.
	 */
	private volatile boolean cancelled;
	/**
	 * Published before each load or save starts, so onStartCommand and onDestroy can reach the
	 * running loader from another thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Mirrors the persisted status for this instance; broadcastError and the not-loaded broadcast
	 * copy its name into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	private final static String PREF_STATUS = "STATUS";
	/**
	 * Static, so the playlist outlives a single service instance and is shared by load, expand,
	 * save and outside callers.
	 */
	private static Playlist currentPlaylist = null;
	public Audio174558_PlaylistManager()
	{
		super("Audio174558_PlaylistManager");
	}
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	static boolean isExpanding(ContextWrapper oContext)
	{
		return (PlaylistStatus.EXPANDING ==  readStatus(oContext));
	}
	static boolean isLoading(ContextWrapper oContext)
	{
		PlaylistStatus oCurrentStatus = readStatus(oContext);
		// EXPANDING also counts as loading.
		return ((oCurrentStatus == PlaylistStatus.LOADING) || (oCurrentStatus == PlaylistStatus.EXPANDING));
	}
	static boolean isSaving(ContextWrapper oContext)
	{
		PlaylistStatus oCurrentStatus = readStatus(oContext);
		// EXPANDING also counts as saving, since an expand can end in a save.
		return ((oCurrentStatus == PlaylistStatus.SAVING) || (oCurrentStatus == PlaylistStatus.EXPANDING));
	}
	static Intent createLoadIntent( Context context, String sFileName )
	{
		final Intent intent;

		// Explicit intent aimed at this service class, to be passed to startService.
		intent = new Intent(ACTION_LOAD, null, context, Audio174558_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, sFileName);
		// A maximum age of 0 turns off the age check in loadPlaylist, which only runs when the
		// maximum is above 0, so this overrides the 24-hour default in onHandleIntent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	/**
	 * Returns the loaded playlist, or null with status STALE, NOT_FOUND or ERROR_LOADING. It also
	 * returns null if the loader reports cancelled or failed, and in that case the status is left
	 * as it was.
	 */
	private Playlist loadPlaylist(String sFileName, long lMaxAgeMillisecs)
	{
		long lCurrentTimeMillis;
		long lLoadedTimeMillis;
		long lLoadedAgeMillisecs;
		Playlist oPlaylist;

		oPlaylist = null;

		// If the File cannot be found, or if some other I/O error occurs,
		// then return null.
		loader = new Playlist.PlaylistLoader();
		if(null == loader)
		{
			return oPlaylist;
		}
		try
		{
			// Record the current time so that the age of the playlist can be
			// checked.
			lCurrentTimeMillis = System.currentTimeMillis();
			// The loader is already in the field, so a cancel from the main thread can mark it
			// during this blocking call.
			loader.load(this, sFileName);
			// If the loading of the playlist was interrupted or cancelled, then simply
			// return.
			if(loader.isCancelled() || loader.hasFailed())
			{
				return oPlaylist;
			}
			// Calculate the age of the loaded playlist
			lLoadedTimeMillis = loader.timestamp;
			lLoadedAgeMillisecs = lCurrentTimeMillis - lLoadedTimeMillis;
			// If the age of the loaded playlist is not within the allowable range
			// then assume that it is stale.
			if(0 < lMaxAgeMillisecs)
			{
				// Example: a max of 86,400,000 ms (24 hours) and a timestamp 25 hours old give an
				// age of 90,000,000 ms, which is too old. A timestamp later than the current time
				// gives a negative age, which is also treated as stale.
				if((0 > lLoadedAgeMillisecs) || (lLoadedAgeMillisecs > lMaxAgeMillisecs))
				{
					// Update the status to STALE, to indicate that although a playlist was
					// successfully loaded, it is too old.
					setStatus(PlaylistStatus.STALE);
					return oPlaylist;
				}
			}
			// AudioService is notified here, before onHandleIntent stores the playlist as current
			// and sends the loaded broadcast.
			oPlaylist = loader.createPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(oPlaylist);
		}
		catch(FileNotFoundException oError)
		{
			// This catch must stay ahead of the IOException one because FileNotFoundException is a
			// subclass of IOException.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException oError)
		{
			oError.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return oPlaylist;
	}
	/**
	 * Gives UNKNOWN when the key has never been written. valueOf throws IllegalArgumentException
	 * if the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper oContext)
	{
		PlaylistStatus oStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences;
		final String sValue;
		preferences = oContext.getSharedPreferences(PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		if(null != preferences && preferences.contains(PREF_STATUS))
		{
			sValue = preferences.getString(PREF_STATUS,
					PlaylistStatus.UNKNOWN.name());
			oStatus = PlaylistStatus.valueOf(sValue);
		}
		return oStatus;
	}
	public static String getKeyPrefix()
	{
		return "com.mivorio.dev653890.app649150.Audio174558.PlaylistManager.";
	}
	static void setCurrentPlaylist( Playlist current )
	{
		currentPlaylist = current;
	}
	/**
	 * Writes the playlist to the named file. A null playlist, a null or empty name, or an
	 * IOException all end in ERROR_SAVING plus an error broadcast. Success returns early after
	 * setting SAVED and broadcasting the file name.
	 */
	private void savePlaylist( final Playlist toSave, final String sFileName )
	{
		if (toSave != null)
		{
			if(null != sFileName)
			{
				if(!"".equals(sFileName))
				{
					setStatus(PlaylistStatus.SAVING);
					// Keeping the save loader in the field lets onDestroy see it; the SAVING
					// status set just above stops onDestroy from cancelling it.
					loader = new Playlist.PlaylistLoader(toSave);
					if(null == loader)
					{
						return;
					}
					try
					{
						loader.save(this, sFileName);
						setStatus(PlaylistStatus.SAVED);
						final Intent intent;
						// Report that the playlist has been saved
						intent = new Intent();
						intent.setAction(BROADCAST_PLAYLIST_SAVED);
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.putExtra(EXTRA_FILENAME, sFileName);
						broadcastManager.sendBroadcast(intent);
						return;

					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(sFileName, null);
	}
	/**
	 * Updates the field and the persisted copy, so the static readers in other components see the
	 * same value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		final SharedPreferences preferences;
		final SharedPreferences.Editor editor;
		preferences = getSharedPreferences(PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		if(null != preferences)
		{
			editor = preferences.edit();
			if(null != editor)
			{
				editor.putString(PREF_STATUS, status.name());
				// commit writes synchronously, so the new status can be read as soon as this
				// returns.
				editor.commit();
			}
		}
	}
	/**
	 * Copies the current status field into the broadcast, so callers must call setStatus before
	 * this.
	 */
	private void broadcastError( String sFileName, String sPlaylistId )
	{
		final Intent intent;
		intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if(null != sFileName)
		{
			intent.putExtra(EXTRA_FILENAME, sFileName);
		}
		if(null != sPlaylistId)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, sPlaylistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Created before any intent is handled, since every broadcast path depends on it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	@Override
	public void onDestroy()
	{
		// A loader that is saving is not marked cancelled, so a save in progress can finish.
		// Pending or running loads and expands are cancelled.
		if(status != PlaylistStatus.SAVING)
		{
			if(null != loader)
			{
				if((loader.isPending()) || (loader.isRunning()))
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if((null != expander) && ((expander.isPending()) || (expander.isRunning())))
		{
			expander.cancel();
		}
		super.onDestroy();
	}
	@Override
	protected void onHandleIntent(Intent oIntent)
	{
		final boolean bSaveAfterExpanding;
		final int cnFilesResId;
		final int cnTitlesResId;
		final int cnDescriptionsResId;
		final int cnTrackTypesResId;
		final String[] asFiles;
		final String[] asTitles;
		final String[] asDescriptions;
		final String[] asTrackTypes;
		final Playlist oPlaylist;
		final String sPlaylistId;
		final long lMaxAgeMillisecs;
		final long lNominalAgeMilliseconds = 1000L * 60L * 60L * 24L; // 24 hours

		final String sPlaylistFile;

		if(null != oIntent)
		{
			final String sIntentAction = oIntent.getAction();
			if (ACTION_LOAD.equals(sIntentAction))
			{
				setStatus(PlaylistStatus.LOADING);

				// If no maximum age has been specified within the Intent,
				// then default to 24 hours.
				lMaxAgeMillisecs = oIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, lNominalAgeMilliseconds);
				// A missing or empty file name fails right away with ERROR_LOADING, before any
				// loader is created.
				sPlaylistFile = oIntent.getStringExtra(EXTRA_FILENAME);
				if((null == sPlaylistFile) || ("".equals(sPlaylistFile)))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(sPlaylistFile, null);
					return;
				}
				oPlaylist = loadPlaylist(sPlaylistFile, lMaxAgeMillisecs);
				// The cancel check comes before the null check, so a cancelled load reports
				// CANCELLED_LOADING as an error instead of a not-loaded broadcast.
				if ((cancelled) || ((null != loader) && (loader.isCancelled())) || ((null != expander) && (expander.isCancelled())))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(sPlaylistFile, null);
					return;
				} else if(null == oPlaylist)
				{
					final Intent intent;
					// Report that the playlist could not be loaded
					intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here comes from loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING,
					// or still LOADING if the loader reported cancelled or failed.
					intent.putExtra(EXTRA_STATUS, status.name());
					intent.putExtra(EXTRA_FILENAME, sPlaylistFile);
					broadcastManager.sendBroadcast(intent);
					return;
				}
				if (null != oPlaylist)
				{
					final Intent intent;
					// Report that the playlist has been loaded
					intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_LOADED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					// The current playlist is replaced before the broadcast, so receivers that
					// call getCurrentPlaylist see the new one.
					currentPlaylist = oPlaylist;
					intent.putExtra(EXTRA_FILENAME, sPlaylistFile);
					intent.putExtra(EXTRA_PLAYLIST_ID, oPlaylist.id);
					broadcastManager.sendBroadcast(intent);
				}
			} else if (ACTION_EXPAND.equals(sIntentAction))
			{
				setStatus(PlaylistStatus.EXPANDING);

				final Playlist oOriginalPlaylist;

				// Expanding works on the static current playlist, so a load must have succeeded
				// earlier or this branch fails with ERROR_EXPANDING.
				oOriginalPlaylist = currentPlaylist;
				if(null == oOriginalPlaylist)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				sPlaylistId = oOriginalPlaylist.id;
				// A missing resource-id extra gives 0.
				cnFilesResId = oIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				cnTitlesResId = oIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				cnDescriptionsResId = oIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				cnTrackTypesResId = oIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				sPlaylistFile = oIntent.getStringExtra(EXTRA_FILENAME);
				// An empty file name forces no save. A null name keeps the flag, in which case
				// savePlaylist ends with ERROR_SAVING.
				bSaveAfterExpanding = ("".equals(sPlaylistFile)) ? false : oIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if(cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oOriginalPlaylist.id);
					oPlaylist = null;
					return;
				} else if(null != oOriginalPlaylist)
				{
					final Resources oResources;
					oResources = getResources();

					if(null == oResources)
					{
						oPlaylist = null;
					} else
					{
						// Stored in the field before expand runs, so a cancel from onStartCommand
						// can reach it.
						expander = new Playlist.PlaylistExpander(oOriginalPlaylist.id, oOriginalPlaylist.title);
						if(null == expander)
						{
							oPlaylist = null;
						} else
						{
							// Retrieve the lists of files, titles, descriptions and track types from the resources
							asFiles = oResources.getStringArray(cnFilesResId);
							asTitles = oResources.getStringArray(cnTitlesResId);
							asDescriptions = oResources.getStringArray(cnDescriptionsResId);
							asTrackTypes = oResources.getStringArray(cnTrackTypesResId);
							// The new expander gets the original playlist's metadata, with key set
							// to the original title.
							expander.key = oOriginalPlaylist.title;
							expander.author = oOriginalPlaylist.author;
							expander.description = oOriginalPlaylist.description;
							expander.imageUrl = oOriginalPlaylist.imageUrl;
							oPlaylist = expander.expand(asFiles, asTitles, asDescriptions, asTrackTypes).build();
						}
					}
				} else
				{
					oPlaylist = null;
				}
				if((null != expander) && ((expander.isCancelled())))
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null,  sPlaylistId);
					return;
				} else if(null != oPlaylist)
				{
					setStatus(PlaylistStatus.EXPANDED);
					// Order: AudioService is notified, then the playlist becomes current and is
					// broadcast, then an optional save runs on it. The save replaces EXPANDED with
					// SAVING and then SAVED or ERROR_SAVING.
					AudioService.onPlaylistExpanded(oPlaylist);
					if (null != oPlaylist)
					{
						final Intent intent;
						// Report that the playlist has been expanded
						intent = new Intent();
						intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = oPlaylist;
						intent.putExtra(EXTRA_PLAYLIST_ID, oPlaylist.id);
						broadcastManager.sendBroadcast(intent);
					}
					if(bSaveAfterExpanding)
					{
						savePlaylist(oPlaylist, sPlaylistFile);
					}
				}	else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,  sPlaylistId);
				}
			} else if (ACTION_SAVE.equals(sIntentAction))
			{
				// savePlaylist sets SAVING again, then sets the final status.
				setStatus(PlaylistStatus.SAVING);

				sPlaylistFile = oIntent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, sPlaylistFile);
			} else if (ACTION_CANCEL.equals(sIntentAction))
			{
				// Cancellation is handled in onStartCommand
			}
		}
	}
	@Override
	public int onStartCommand( Intent oIntent, int nFlags, int nStartId)
	{
		if(null != oIntent)
		{
			final String sIntentAction = oIntent.getAction();
			if (ACTION_CANCEL.equals(sIntentAction))
			{
				cancelled = true;
				if (null != loader)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (null != expander)
				{
					expander.cancel();
				}
				// The cancel intent still reaches super and is queued, and onHandleIntent then
				// does nothing with it.
				stopSelf();
			}
		}
		return super.onStartCommand(oIntent, nFlags, nStartId);
	}
}
