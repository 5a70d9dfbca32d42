/*
 * Plays one Playlist's current track in a single MediaPlayer and keeps screens informed with local
 * broadcasts. Start intents carry PLAY, PAUSE, STOP, PREVIOUS and NEXT. A PLAY for a list other
 * than the one held fires the manager's load PendingIntent and waits; the static hooks then reach
 * the running instance through the instance field on the main thread. startTrack builds a fresh
 * player, picks the cached file, the asset or the url, and prepares it asynchronously. From there
 * the prepared, completion and error listeners drive playback. Every state change goes through
 * setPlayerState, which mirrors the state into the playlist, broadcasts it and keeps the service
 * in the foreground while preparing or playing.
 */
package com.mivorio.dev653890.app649150;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The player. It holds one Playlist, the very instance the screens hand over, and plays its current track
 * with one MediaPlayer: from the cached file when the cache has one, else from the APK assets, else from
 * the network. Screens start it with the actions below and bind to it for the rest. It runs in the
 * foreground, with a notification that opens the playing screen, while it plays.
 */
public class AudioService extends Service
{
	/**
	 * What the player is doing. The names are parsed with valueOf from the STATE extra and stored by name,
	 * so they must stay as they are.
	 */
	public enum PlayerState
	{
		Preparing, Playing, Paused, Stopped
	}

	private static final String PREFIX = "com.mivorio.dev653890.app649150.";

	public static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	public static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	public static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	public static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
	public static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";

	public static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
	public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
	public static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
	public static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
	public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

	public static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
	public static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
	public static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
	public static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
	public static final String EXTRA_STATE = PREFIX + "extra.STATE";
	public static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
	public static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
	public static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

	/** The extra the notification's tap puts on the playing screen's intent. */
	public static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

	private static final String CACHE_FILENAME = "audio_cache.dat";
	private static final String NOTIFICATION_CHANNEL = "audio_player";

	/** The running service, for the static hooks. Main thread only. */
	private static AudioService instance;

	/** Start offset in ms of the next track start; reset once used. */
	public int startIndex;

	/**
	 * The screens' own object, so cursor moves and repeat mode set here are seen by them too.
	 */
	private Playlist playlist;
	/**
	 * When set, setPlaylist starts the new list's current track at once.
	 */
	private boolean autoStart;
	private PlayerState playerState = PlayerState.Stopped;
	/**
	 * Taken from the last PLAY intent (0 if absent) and echoed in every state broadcast.
	 */
	private int playerType;

	private MediaPlayer mediaPlayer;
	/** The track in the MediaPlayer, playing or paused; null when stopped. */
	private AudioItem currentItem;
	/**
	 * True from onPrepared until releasePlayer; duration, position and pause are read from the
	 * MediaPlayer only while it is set.
	 */
	private boolean prepared;
	private boolean streaming;

	/**
	 * Drawn once in onCreate and reused by every startForeground, so updates replace the same
	 * notification.
	 */
	private int notificationId;

	/** A PLAY for a playlist that is still being loaded: the list's id, the track and the manager's receiver. */
	private String pendingPlaylistId;
	private int pendingTrackIndex;
	private BroadcastReceiver pendingReceiver;

	/**
	 * Called by the playlist managers on their worker thread when a list has been loaded. A PLAY that waits
	 * for this list plays it; otherwise nothing happens.
	 */
	public static void onPlaylistLoaded(final Playlist loaded)
	{
		// Posting moves the work to the main thread, where instance and the pending fields are
		// used. The id is checked there because a later PLAY may have replaced or dropped the wait
		// meanwhile.
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				AudioService service = instance;
				if (service != null && loaded != null && service.pendingPlaylistId != null
					&& service.pendingPlaylistId.equals(loaded.id))
				{
					int trackIndex = service.pendingTrackIndex;
					// Dropped before playing, so the manager's failure receiver is unregistered
					// and cannot report an error afterwards.
					service.dropPendingPlay();
					service.setPlaylist(loaded);
					service.playTrack(trackIndex);
				}
			}
		});
	}

	/**
	 * Called by the playlist managers on their worker thread with a newly expanded list. If the service
	 * plays the same list, it takes the expanded one, so the added tracks play even when no screen hands
	 * it over.
	 */
	public static void onPlaylistExpanded(final Playlist expanded)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				AudioService service = instance;
				if (service != null && expanded != null && expanded.isSameAs(service.playlist))
				{
					service.setPlaylist(expanded);
				}
			}
		});
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		instance = this;
		notificationId = NotificationIds.nextId();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A null intent matches no action, and the service only returns.
		String action = intent != null ? intent.getAction() : null;

		if (ACTION_PLAY.equals(action))
		{
			play(intent);
		}
		else if (ACTION_PAUSE.equals(action))
		{
			pause();
		}
		else if (ACTION_STOP.equals(action))
		{
			stop();
		}
		else if (ACTION_PREVIOUS.equals(action) && playlist != null)
		{
			playCurrent(playlist.previous());
		}
		else if (ACTION_NEXT.equals(action) && playlist != null)
		{
			playCurrent(playlist.advance(Playlist.AdvanceReason.MANUAL));
		}

		// After being killed, the service is not recreated by the system to redeliver a start.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy()
	{
		dropPendingPlay();
		releasePlayer();
		stopForeground(true);
		// Clears the hook only if it still points here, so a newer instance keeps its own.
		if (instance == this)
		{
			instance = null;
		}
		super.onDestroy();
	}

	public Playlist getPlaylist()
	{
		return playlist;
	}

	/**
	 * Takes the list itself, not a copy. Playback goes on if the track playing is in the new list, and stops
	 * otherwise; with auto start the list's current track starts.
	 */
	public void setPlaylist(Playlist newPlaylist)
	{
		playlist = newPlaylist;
		if (playlist != null)
		{
			// Mirrors the current state into the new list, as setPlayerState does on every change.
			playlist.playerState = playerState;
		}

		// With autoStart, playTrack goes through playCurrent(false), so a current track that
		// equals the one in the player keeps playing or resumes instead of restarting.
		if (autoStart && playlist != null)
		{
			playTrack(playlist.getCurrentIndex());
		}
		else if (currentItem != null && (playlist == null || playlist.indexOf(currentItem) < 0))
		{
			stop();
		}
	}

	public void setAutoStart(boolean autoStart)
	{
		this.autoStart = autoStart;
	}

	public String getPlayAction()
	{
		return ACTION_PLAY;
	}

	public String getPauseAction()
	{
		return ACTION_PAUSE;
	}

	public String getStopAction()
	{
		return ACTION_STOP;
	}

	public String getPreviousAction()
	{
		return ACTION_PREVIOUS;
	}

	public String getNextAction()
	{
		return ACTION_NEXT;
	}

	public Playlist.RepeatMode getRepeatMode()
	{
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode)
	{
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode()
	{
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public AudioItem getCurrentItem()
	{
		return currentItem;
	}

	public PlayerState getPlayerState()
	{
		return playerState;
	}

	/** True when a track is prepared, so its duration and position are known. */
	public boolean hasTrack()
	{
		return currentItem != null && prepared;
	}

	public int getDuration()
	{
		// -1 while nothing is prepared, also during Preparing.
		return hasTrack() ? mediaPlayer.getDuration() : -1;
	}

	public int getPosition()
	{
		return hasTrack() ? mediaPlayer.getCurrentPosition() : -1;
	}

	/** The current track's title (its url if untitled), or "no track". */
	public String getNowPlayingText()
	{
		if (currentItem == null)
		{
			return getString(R.string.no_track);
		}
		// A null or empty title falls back to the url.
		return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.url;
	}

	public boolean isPlaying()
	{
		return playerState == PlayerState.Playing;
	}

	public boolean isPaused()
	{
		return playerState == PlayerState.Paused;
	}

	public boolean isStopped()
	{
		return playerState == PlayerState.Stopped;
	}

	/** True when the current track plays from the network, not from a cached file or an asset. */
	public boolean isStreaming()
	{
		return currentItem != null && streaming;
	}

	public void seekTo(int position)
	{
		if (hasTrack())
		{
			mediaPlayer.seekTo(position);
			Intent broadcast = new Intent(BROADCAST_POSITION_CHANGED);
			// Carries the requested position, not one read back from the player.
			broadcast.putExtra(EXTRA_SEEK_POSITION, position);
			sendLocalBroadcast(broadcast);
		}
	}

	/**
	 * PLAY: plays the given track of the current list, or first has the manager load the list the intent
	 * names when the service holds another.
	 */
	private void play(Intent intent)
	{
		// Overwritten even when this PLAY then fails.
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
		// -1 when absent; playTrack then keeps the list's cursor, or picks 0 if there is none.
		int trackIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
		String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);

		// Any earlier waiting PLAY is abandoned, so only the latest one plays when its list
		// arrives.
		dropPendingPlay();
		// A null id means playing from the list already held.
		if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id)))
		{
			PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
			String managerPrefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
			// Without the load intent and the manager's broadcast prefix, the list can neither be
			// loaded nor its failure heard, so the PLAY fails at once.
			if (loadIntent == null || managerPrefix == null)
			{
				broadcastError(getString(R.string.error_no_playlist));
				return;
			}

			pendingPlaylistId = playlistId;
			pendingTrackIndex = trackIndex;
			// Either the not-loaded or the error broadcast from the manager ends the wait with an
			// error; success arrives through onPlaylistLoaded instead.
			pendingReceiver = new BroadcastReceiver()
			{
				@Override
				public void onReceive(Context context, Intent broadcast)
				{
					dropPendingPlay();
					broadcastError(getString(R.string.error_no_playlist));
				}
			};
			IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(managerPrefix + "broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			LocalBroadcastManager.getInstance(this).registerReceiver(pendingReceiver, filter);

			try
			{
				// A cancelled PendingIntent ends the wait immediately with the same error.
				loadIntent.send();
			}
			catch (PendingIntent.CanceledException e)
			{
				dropPendingPlay();
				broadcastError(getString(R.string.error_no_playlist));
			}
		}
		else
		{
			playTrack(trackIndex);
		}
	}

	private void dropPendingPlay()
	{
		if (pendingReceiver != null)
		{
			LocalBroadcastManager.getInstance(this).unregisterReceiver(pendingReceiver);
			pendingReceiver = null;
		}
		pendingPlaylistId = null;
	}

	/** Makes the track current (-1: keep the current one, or the first) and plays it. */
	private void playTrack(int trackIndex)
	{
		if (playlist == null)
		{
			broadcastError(getString(R.string.error_no_playlist));
			return;
		}
		// In a 5-track list index 3 becomes current; an index of -1 or 7 keeps the cursor, or sets
		// 0 when none is set.
		if (playlist.isValidIndex(trackIndex))
		{
			playlist.setCurrentIndex(trackIndex);
		}
		else if (playlist.getCurrentIndex() < 0)
		{
			playlist.setCurrentIndex(0);
		}
		playCurrent(false);
	}

	/**
	 * Plays the list's current track. Unless restart is set (the cursor has moved), the track already in
	 * the player resumes if paused and goes on if playing.
	 */
	private void playCurrent(boolean restart)
	{
		AudioItem item = playlist != null ? playlist.getCurrentItem() : null;
		if (item == null)
		{
			stop();
		}
		else if (!restart && mediaPlayer != null && AudioItem.areSame(item, currentItem))
		{
			// A track paused while still preparing goes back to Preparing, so onPrepared starts
			// it. A track that is Playing or Preparing is left as it is.
			if (playerState == PlayerState.Paused && !prepared)
			{
				setPlayerState(PlayerState.Preparing);
			}
			else if (playerState == PlayerState.Paused)
			{
				mediaPlayer.start();
				setPlayerState(PlayerState.Playing);
			}
		}
		else
		{
			startTrack(item);
		}
	}

	private void startTrack(AudioItem item)
	{
		// Releasing first keeps a single MediaPlayer alive and resets prepared for the new track.
		releasePlayer();
		currentItem = item;
		streaming = false;

		mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
			.setUsage(AudioAttributes.USAGE_MEDIA)
			.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
			.build());
		mediaPlayer.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
		{
			@Override
			public void onPrepared(MediaPlayer player)
			{
				prepared = true;
				// Applied once, then cleared, so later tracks start at 0.
				if (startIndex > 0)
				{
					player.seekTo(startIndex);
				}
				startIndex = 0;
				// A track paused while preparing stays paused here, prepared; a later playCurrent
				// starts it.
				if (playerState == PlayerState.Preparing)
				{
					player.start();
					setPlayerState(PlayerState.Playing);
				}
			}
		});
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
		{
			@Override
			public void onCompletion(MediaPlayer player)
			{
				// When advance reports no next track, playback stops and the service ends.
				if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED))
				{
					playCurrent(true);
				}
				else
				{
					stop();
				}
			}
		});
		mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener()
		{
			@Override
			public boolean onError(MediaPlayer player, int what, int extra)
			{
				fail();
				// Returning true marks the error handled, so the completion listener is not called
				// as well.
				return true;
			}
		});

		// Sent before the source is set, so a track that fails still announces the change before
		// the error.
		sendLocalBroadcast(new Intent(BROADCAST_TRACK_CHANGED));
		try
		{
			// A cached copy under the fixed cache file wins over both the asset and the network.
			AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILENAME);
			if (cache != null && cache.isCached(item.url))
			{
				mediaPlayer.setDataSource(cache.getFilePath(item.url));
			}
			else if (item.isAsset())
			{
				// Asset urls are relative to playlist.folder, e.g. folder "lists/a" and url
				// "t1.mp3" open "lists/a/t1.mp3".
				AssetFileDescriptor asset = getAssets().openFd(playlist.folder + "/" + item.url);
				mediaPlayer.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
				asset.close();
			}
			else
			{
				streaming = true;
				mediaPlayer.setDataSource(item.url);
			}
		}
		catch (IOException e)
		{
			// stop clears currentItem and releases the player before the error is broadcast.
			fail();
			return;
		}

		// Set before prepareAsync, so onPrepared sees Preparing and starts playback.
		setPlayerState(PlayerState.Preparing);
		broadcastNowPlayingText();
		mediaPlayer.prepareAsync();
	}

	/** Pauses the track; one that is still preparing is held, and does not start once prepared. */
	private void pause()
	{
		if (playerState == PlayerState.Playing || playerState == PlayerState.Preparing)
		{
			// A player still preparing is not paused on the MediaPlayer; the Paused state alone
			// keeps onPrepared from starting it.
			if (prepared)
			{
				mediaPlayer.pause();
			}
			setPlayerState(PlayerState.Paused);
			// Leaves foreground but keeps the notification while paused.
			stopForeground(false);
		}
	}

	/** Stops and releases the player; the service ends once no screen is bound. */
	private void stop()
	{
		releasePlayer();
		currentItem = null;
		setPlayerState(PlayerState.Stopped);
		broadcastNowPlayingText();
		stopForeground(true);
		// Ends the started state; a bound screen keeps the service alive until it unbinds.
		stopSelf();
	}

	/** The track cannot be played: stop and say so. */
	private void fail()
	{
		stop();
		broadcastError(getString(R.string.error_unable_to_start_audio_service));
	}

	private void releasePlayer()
	{
		if (mediaPlayer != null)
		{
			mediaPlayer.release();
			mediaPlayer = null;
		}
		// Reset even when there was no player.
		prepared = false;
	}

	private void setPlayerState(PlayerState state)
	{
		playerState = state;
		if (playlist != null)
		{
			playlist.playerState = state;
		}
		Intent broadcast = new Intent(BROADCAST_STATE_CHANGED);
		broadcast.putExtra(EXTRA_STATE, state.name());
		broadcast.putExtra(EXTRA_PLAYER_TYPE, playerType);
		sendLocalBroadcast(broadcast);
		// Each Preparing or Playing change reposts the notification, so its text follows the
		// current track; pause and stop handle leaving the foreground.
		if (state == PlayerState.Preparing || state == PlayerState.Playing)
		{
			startForeground(notificationId, buildNotification());
		}
	}

	private void broadcastNowPlayingText()
	{
		Intent broadcast = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		broadcast.putExtra(EXTRA_NOW_PLAYING_TEXT, currentItem != null ? getNowPlayingText() : "");
		sendLocalBroadcast(broadcast);
	}

	private void broadcastError(String message)
	{
		Intent broadcast = new Intent(BROADCAST_ERROR);
		broadcast.putExtra(EXTRA_ERROR_MESSAGE, message);
		sendLocalBroadcast(broadcast);
	}

	private void sendLocalBroadcast(Intent broadcast)
	{
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	/** The notification of the playing track; a tap opens the screen whose class name is the list's id. */
	private Notification buildNotification()
	{
		// Channels exist from Android O on; creating the same channel on each call is allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL,
				getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
		}

		Intent screen = new Intent();
		if (playlist != null && playlist.id != null)
		{
			// The playlist id is used as the screen's class name; with no id the intent names no
			// component.
			screen.setClassName(this, playlist.id);
		}
		screen.putExtra(EXTRA_FROM_NOTIFICATION, true);
		screen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

		return new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
			.setSmallIcon(android.R.drawable.ic_media_play)
			.setContentTitle(getString(R.string.app_name))
			.setContentText(getString(R.string.listening_to, getNowPlayingText()))
			.setContentIntent(PendingIntent.getActivity(this, 0, screen, PendingIntent.FLAG_UPDATE_CURRENT))
			.setOngoing(true)
			.build();
	}
}
