/*
 * Shows one playlist of audio tracks with play, pause, previous, next, shuffle and repeat buttons
 * and a seek bar, and drives playback by sending intents to a bound AudioService rather than
 * playing audio itself. When Playlist.isExpandable says so, the Audio174560_PlaylistManager
 * service loads, expands and saves the playlist, hands it back through its static
 * getCurrentPlaylist slot, and sends a local broadcast; PlaylistManagerReceiver then swaps the
 * playlist in and syncs it with the service. Otherwise the playlist is built at once from
 * string-array resources. onStart binds the player and registers three local receivers, onStop
 * saves, unbinds and unregisters them, and onServiceConnected reconciles the activity's playlist
 * with the service's and runs any pending autoplay. Row context menus add ringtone setting behind
 * a two-step permission flow, sharing, a track info dialog filled by background fetchers, and
 * cache actions.
 */
package com.mivorio.dev653890.app649150;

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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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
 * Takes clicks from the transport buttons through View.OnClickListener. PlaylistAdapter calls back
 * into it for row taps through ItemClickListener and for row context menus through
 * OnTrackContextMenuListener, and refreshPlaylistView passes this instance to the adapter for both
 * roles.
 */
public class Audio174560 extends MivorioActivity
        implements View.OnClickListener,
            PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnTrackContextMenuListener {

    private static boolean loggingEnabled = true;

    /**
     * One static helper is shared by every instance of the activity. isParentReachable asks it
     * whether the parent screen can be reached, passing this activity and a fixed style key.
     */
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();

    /**
     * Lowercases "Audio" and appends the suffix, so it always returns "audio_event". The analytics
     * call sites discard the result.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    /**
     * The first three keys go to the activity-private preferences through getPreferences in
     * savePlaybackState, and refreshPlaylistView reads LIST_INDEX_KEY back. PLAY_MODE_KEY holds
     * the repeat mode name and PLAYLIST_MODE_KEY the shuffle mode name. Both are stored in the
     * named file from PLAYLIST_PREFERENCES_KEY.
     */
    private static final String LIST_INDEX_KEY = "listIndex";
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";
    private static final String PLAY_MODE_KEY = "REPEAT_MODE";
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    /**
     * Name of the SharedPreferences file that getPlayerPreferences opens. The shuffle and repeat
     * modes persist in it across launches of the activity.
     */
    private static final String PLAYLIST_PREFERENCES_KEY =
            "com.mivorio.dev653890.app649150.AudioActivity";

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * Created while the activity object is built, so it posts to the main thread. Fetcher
     * callbacks use it to remove dialog 3 and show dialog 2 on that thread.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Display rotation read once in onCreate. It stays -1 if no default display is returned.
     */
    private int rotation = -1;

    /**
     * Last toolbar background colour from onToolbarSwatchReady, applied to the music controls bar.
     */
    private int toolbarColor;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * The activity's own playlist. It is null until it is built from resources or delivered by the
     * playlist manager. onServiceConnected may replace it with the service's instance when
     * isSameAs matches, and the manager receiver replaces it on load or expansion.
     */
    private Playlist playlist;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerMode playerType = PlayerMode.STREAM;

    /**
     * Taken from the binder's serviceRef in onServiceConnected and cleared only in onDestroy.
     * Nearly every method checks it for null, because the bind completes asynchronously after
     * onStart.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    private boolean cacheBound;
    /**
     * Set and cleared by cacheConnection. When it is null, the cache actions fall back to starting
     * AudioCacheService with an explicit action intent.
     */
    private AudioCacheService audioCacheService;
    private CacheSyncTask cacheSyncTask;
    /**
     * Dropped when the cache service disconnects.
     */
    private PlaylistState pendingCacheTask;

    /**
     * One Toast is reused by showToast, so a new message replaces the shown text instead of
     * queueing another toast.
     */
    private Toast toast = null;

    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Tints for the transport icons and texts (primary) and for the shuffle and repeat indicators
     * in their off state (secondary). Both start from the same fixed value and are replaced by
     * applyThemeColors in onCreate and whenever the toolbar swatch arrives.
     */
    private int primaryIconColor = -536870913;
    private int secondaryIconColor = -536870913;

    /**
     * serviceBound is true only between onServiceConnected and either onServiceDisconnected or
     * onStop. serviceBindRequested is set when bindService is called, so onStart does not bind a
     * second time while a bind is still pending. onStop unbinds if either flag is set and clears
     * both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. It is consumed
     * once, either in onServiceConnected or in refreshPlaylistView, whichever finds both a
     * playlist and a service first. pendingAutoPlay asks for track 0 in the same way when no
     * explicit index is given.
     */
    private int autoPlayTrack = -1;
    private boolean pendingAutoPlay;

    /**
     * Feature switches for the row context menu. Each one gates both adding its menu entry and
     * handling its selection.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * True when the resource arrays describe a playlist that has to be expanded through the
     * playlist manager. It decides between loading and building from resources in onCreate,
     * whether onRestart resyncs, and whether onStop saves the playlist file. It is kept in the
     * instance bundle.
     */
    private boolean playlistExpandable;

    /**
     * Ringtone request carried across the permission dialogs and the system settings screen. The
     * kind is 1 for ringtone, 2 for notification and 3 for alarm, matching the context menu group
     * ids. -1 in either field means nothing is pending, and every exit path resets both.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * String resource id of the app name, looked up once in onCreate. The share actions use it
     * when a track gives no text.
     */
    int appNameRes = -1;

    /**
     * State of the track info dialog (id 2) and its fetch. The trackInfo* strings fill the
     * dialog's sections and are saved and restored with the instance bundle, so the dialog
     * survives recreation. pendingTrackItem is the item whose info is being fetched while progress
     * dialog 3 shows, and metadataTask is the running fetcher that cancel and onDestroy stop.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingTrackItem;
    TrackInfoTask metadataTask;
    /**
     * URL of the last stream whose info fetch returned no result. isNewHtml compares against it so
     * the same stream is not queried again. It is declared volatile, so a write from another
     * thread is visible to the main thread.
     */
    volatile String lastBadHtml;

    // True once onRetainCustomNonConfigurationInstance has been called, until the next pause.
    private boolean retainingInstance;

    /**
     * refreshInProgress means the refresh spinner should be showing. needRefreshAction keeps the
     * refresh item in the options menu, and refreshMenuItem is that item once the menu exists. The
     * first two flags are saved in the instance bundle.
     */
    private boolean refreshInProgress;
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;

    /**
     * If the refresh menu item exists, it shows a ProgressBar as its action view and clears the
     * flag. If the menu has not been built yet, it sets refreshInProgress to true, so
     * onCreateOptionsMenu calls this again once the item exists. For example, a refresh started in
     * onCreate before the menu is inflated shows its spinner only when the menu arrives.
     */
    private void toggleRefreshAnimation() {
        if (refreshMenuItem != null)
            MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));
        refreshInProgress = refreshMenuItem == null;
    }

    /**
     * Removes the spinner action view so the plain refresh icon returns, and clears the flag. It
     * runs on expansion success or error and in onStop.
     */
    private void resetRefreshAnimation() {
        if (refreshMenuItem != null)
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        refreshInProgress = false;
    }

    /**
     * Stores the first completely visible row, or 0 when none is fully visible (for example, an
     * empty list), so refreshPlaylistView can scroll back to it. It also stores the player state
     * name and current index of the playlist if one exists. commit writes synchronously before
     * returning. Nothing is written while the layout manager is still null.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int topView = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topView == RecyclerView.NO_POSITION) {
                topView = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_KEY, topView);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_KEY, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Binding callbacks for AudioService. The bind is started in onStart or playTrackAt and
     * released in onStop.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be a ServiceBinder whose serviceRef refers to an AudioService. Any
            // other binder makes this cast throw.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

            serviceBound = true;

            // Refreshes the controls first, so the seek bar, times and buttons match the service
            // even before the playlists are reconciled.
            updateControlsState();

            if (audioService != null) {
                // When the service is paused on this activity's playlist, the current-time text
                // starts blinking to show the paused state.
                if (isPlayingCurrentPlaylist()) {
                    if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        if (blinker != null)
                            blinker.start();
                    }
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    // Reconciles playlists. A service with no playlist, or an empty one, is given
                    // this activity's playlist without autostart. A service holding the same
                    // playlist (isSameAs) keeps its instance, which the activity and adapter
                    // adopt, so the list shows the service's current index and state. A different
                    // playlist in the service is left alone.
                    Playlist sp = audioService.getPlaylist();
                    if (sp == null || sp.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                    } else if (playlist.isSameAs(sp)) {
                        // Same playlist; use the service playlist, which preserves state.
                        playlist = sp;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter pa = (PlaylistAdapter)recyclerView.getAdapter();
                        if (pa != null)
                            pa.setPlaylist(sp);
                    }
                    // An explicit autoplay index wins over the generic request for track 0. Both
                    // are cleared after use, so a later reconnect does not start playback again.
                    if (autoPlayTrack >= 0) {
                        playTrackAt(autoPlayTrack);
                        autoPlayTrack = -1;
                        pendingAutoPlay = false;
                    } else if (pendingAutoPlay) {
                        playTrackAt(0);
                        pendingAutoPlay = false;
                    }
                }
            }

            // Icons are refreshed from the stored modes, which may differ from the service's after
            // it has been bound.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The cast rules match playerConnection: the binder must be a ServiceBinder holding an
            // AudioCacheService.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // Selects the shared cache file first and then passes the activity-specific file to
            // mergeAndDelete. The selection has to come first so the merge has a target.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio174560_cache.dat");
        }
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;

            pendingCacheTask = null;
        }
    };

    /**
     * Each run flips the current-time view between visible and invisible. BlinkHelper decides when
     * the runnable runs. stopTimeBlinking stops it and forces the view visible, so the text never
     * stays hidden.
     */
    private BlinkHelper blinker = new BlinkHelper(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Brings the seek bar, time texts, title and play/pause buttons in line with the service. The
     * seek bar is looked up again on every call because onStop sets it to null. Nothing happens
     * when the layout has no seek bar.
     */
    private void updateControlsState() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The service is absent or playing another playlist, so the controls are reset to a
            // disabled bar, "0:00" times, the no-track title and no blinking. The rows are redrawn
            // so they drop any playing state.
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);

                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                stopTimeBlinking();
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null)
                    a.notifyDataSetChanged();
            } else {
                seekBar.setEnabled(true);
                // The seek bar range is the track duration. The title is replaced with the
                // service's now-playing text only when no title view is cached or the no-track
                // placeholder is shown, so a title set by a recent broadcast is kept. A position
                // or duration of -1 means unknown and shows as "0:00".
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getPosition();
                    String t;
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        t = TimeFormatter.format(pos);
                    } else {
                        seekBar.setProgress(0);
                        t = "0:00";
                    }
                    setCurrentTimeText(t);
                    pos = audioService.getDuration();
                    setTotalTimeText((pos != -1) ? TimeFormatter.format(pos) : "0:00");
                    // While playing, the progress poll starts one second from now, and
                    // progressRunnable keeps rescheduling itself.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000);
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is installed on each call. Only user drags seek, and only when
                // the service is playing this playlist. The time text follows the thumb in either
                // case, as long as the service is bound.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                String t = TimeFormatter.format(progress);
                                setCurrentTimeText(t);
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                        // Not needed
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                        // Not needed
                    }
                });
                // Passes the service's playing flag. updatePlayPauseButtons still checks that the
                // service is on this playlist.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Views are found lazily and cached. onStop clears trackTitleView and seekBar so they are
     * found again after the activity restarts.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;

    private TextView trackTitleView;

    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Last text given to setTrackTitleText, even when no title view exists. Several places compare
     * it with the no-track string to tell the placeholder from a real title. It is saved in the
     * instance bundle.
     */
    private String statusText;

    /**
     * Polls the service's position once a second while it is playing. It stops rescheduling as
     * soon as the service reports not playing, or when the seek bar has been cleared (onStop) or
     * the service is gone.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                SeekBar seekBar = Audio174560.this.seekBar;
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    String t;
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        t = TimeFormatter.format(pos);
                    } else {
                        seekBar.setProgress(pos);
                        t = "0:00";
                    }
                    setCurrentTimeText(t);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Shows exactly one of the two buttons. Playing counts only when the service plays this
     * playlist. For example, when the service plays another activity's playlist, isPlaying becomes
     * false and the play button shows here. The buttons are looked up lazily if not cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    private boolean blinkVisible = false;

    /**
     * Runs only when both the blinker and the time view exist. Forcing VISIBLE afterwards undoes a
     * stop that happened mid-blink, while the text was hidden.
     */
    private void stopTimeBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Records statusText before the view lookup, so comparisons with the placeholder work even
     * when the layout has no title view.
     */
    private void setTrackTitleText(String title) {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    /**
     * Inflates the controls, wires the buttons and list, restores dialog and refresh state, then
     * either starts loading an expandable playlist or builds the playlist from resources.
     * setContentView has run in the base class by the time the views are looked up.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio174560_activity_title);

        // With NO_ID as the inflated id, the inflated root keeps the id from its own layout
        // instead of taking the stub's. The stub is hidden if inflating returns no view.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton btn = (ImageButton)findViewById(R.id.prev);
        if (btn != null)
            btn.setOnClickListener(Audio174560.this);

        btn = (ImageButton)findViewById(R.id.next);
        if (btn != null)
            btn.setOnClickListener(Audio174560.this);

        btn = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (btn != null)
            btn.setOnClickListener(Audio174560.this);
        btn = (ImageButton)findViewById(R.id.indicator_repeat);
        if (btn != null)
            btn.setOnClickListener(Audio174560.this);

        // The layout must contain this RecyclerView. Later code uses it without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // Create a linear layout manager.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameRes == -1)
            appNameRes = AppInfo.getNameId(this);

        boolean trackInfoRequested;
        // trackInfoRequested is true when the info dialog was showing or a fetch was in progress.
        // The playlist load below uses it to choose its maximum age. The key strings must match
        // those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            trackInfoRequested = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoRequested;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
                trackInfoRequested = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitleText(statusText);

            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoRequested = false;
        }

        // If we are autoplaying some track in particular, we'll need to continue to
        // do that even if the playlist is already loaded (i.e., we're resuming).
        // Do this regardless of whether we have a saved view instance state.
        Intent intent = getIntent();
        if (intent != null) {
            // Read on every creation, including after a configuration change, so a requested
            // autoplay still happens once the playlist and service are both ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;

        // Starts work only when the playlist manager is not already loading, for example on first
        // launch. A recreation during a load instead waits for the PLAYLIST_LOADED broadcast.
        if (!Audio174560_PlaylistManager.isLoading(this)) {
            // Start by loading the saved playlist or creating it from resources.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio174560_track_types,
                    R.array.Audio174560_track_files);

            // An expandable playlist is loaded from its file. The maximum age is 0 when track info
            // is showing or requested, otherwise 24 * 60 * 60000 = 86,400,000 ms, one day, sent as
            // the MAX_AGE_MILLISECS extra.
            if (playlistExpandable) {
                // We have a remotely sourced playlist, so we need to check its up to date status.
                needRefreshAction = true;

                // If the user is displaying track info, don't refresh the playlist behind the scenes.
                startPlaylistLoad((showingTrackInfo || trackInfoRequested) ? 0 :  24 * 60 * 60000);
            } else {
                // Just setup the playlist from resources.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Key, mode and id must match those used in expandPlaylist. The id is the activity
                // class name, which is what the manager and service see as this playlist's id.
                expander.key = "Audio174560/playlist_649150_653890_174560";
                expander = expander.addTracks(this,
                        R.array.Audio174560_track_files,
                        R.array.Audio174560_track_titles,
                        R.array.Audio174560_track_descriptions,
                        R.array.Audio174560_track_types);
                expander.mode = Playlist.PlaylistMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = getClass().getName();
                // The playlist is ready at once, so the adapter is created now. Autoplay waits
                // until the service connects.
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh start while a load is running, the expandable and refresh flags are
            // recomputed. After recreation they come from the bundle instead. A running expansion
            // shows the spinner, or queues it until the menu exists.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio174560_track_types,
                        R.array.Audio174560_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio174560_PlaylistManager.isExpanding(this)) {
                toggleRefreshAnimation();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();

        // -1 asks applyThemeColors to take the icon colour from the toolbar theme.
        // onToolbarSwatchReady may replace it later.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.showAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Returns true when no TelephonyManager is available or its phone type is not NONE. For
     * example, a Wi-Fi-only tablet reporting PHONE_TYPE_NONE gets false, which hides the ringtone
     * menu entry and blocks setting a ringtone.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Dispatches the transport buttons by view id. Play, pause and stop need the bound service.
     * Previous and next fall back to moving the local playlist cursor when the service is not
     * playing this playlist.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (R.id.play == id) {
                if (audioService != null) {
                    // Play hands the service this playlist and sends the play action with the
                    // current index, or 0 when there is no playlist. The player type extra is
                    // always 0.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev653890.app649150.extra.TRACK_INDEX", index);
                    intent.putExtra("com.mivorio.dev653890.app649150.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (R.id.pause == id) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (R.id.stop == id) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (R.id.prev == id) {
                // If the service plays this playlist, the service steps back. Otherwise only the
                // local cursor moves and the rows are redrawn, and nothing plays.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter a = recyclerView.getAdapter();
                    if (a != null)
                        a.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (R.id.next == id) {
                // Same split as previous, but advancing with reason MANUAL.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter a = recyclerView.getAdapter();
                    if (a != null)
                        a.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (R.id.indicator_shuffle == id) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows the matching toast.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (R.id.indicator_repeat == id) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, one step per tap.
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

    /**
     * A background of -1 means no colour, so the controls bar keeps its current colour. title is
     * passed on to applyThemeColors, where -1 again means take the colour from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int background, int title) {
        if (background != -1) {
            toolbarColor = background;
            LinearLayout ll = (LinearLayout)findViewById(R.id.music_controls);
            if (ll != null)
                ll.setBackgroundColor(toolbarColor);
        }

        applyThemeColors(title);
    }

    /**
     * Sets the mode on the local playlist and reshuffles it when turning shuffle on. The service
     * playlist gets the same mode. It is shuffled separately only when sharesOrderWith reports it
     * does not share its order with the local one. The mode name is then committed to the player
     * preferences. A null or empty message shows no toast, which is how the options menu uses it.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist sp = audioService != null ? audioService.getPlaylist() : null;
        if (sp != null) {
            sp.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !sp.sharesOrderWith(playlist)))
                sp.shuffle();
        }

        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0)
            showToast(msg);
    }

    /**
     * Applies the mode to the service and the local playlist, updates the indicator and commits
     * the mode name under PLAY_MODE_KEY. getRepeatMode reads the mode back from there, not from
     * the playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAY_MODE_KEY, repeatMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0)
            showToast(msg);
    }

    /**
     * OFF uses the plain repeat icon in the secondary tint. ALL_TRACKS uses the plain icon and
     * ONE_TRACK the repeat-one icon, both in the primary tint. Any other value falls back to the
     * OFF look.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the secondary tint. SHUFFLE keeps the current drawable
     * and switches it to the primary tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Picks the primary colour from the argument, or from the toolbar theme when the argument is
     * -1. If the theme attribute resolves to 0, the old primary colour is kept. The secondary
     * colour is the theme's accent, with the primary colour passed as its fallback. It stays equal
     * to the primary when there is no theme.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0x0) {
                primaryIconColor = ThemeUtils.getColorFromTheme(ThemeUtils.getThemeContext(this, theme));
            }
        } else {
            primaryIconColor = color;
        }

        secondaryIconColor = primaryIconColor;
        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0x0) {
            secondaryIconColor = ThemeUtils.getAccentFromTheme(ThemeUtils.getThemeContext(this, theme), primaryIconColor);
        }

        // Transport buttons, the title and both time texts get the primary colour. The shuffle and
        // repeat indicators get the secondary colour until the icon updaters re-tint them for
        // their modes.
        ImageView icon = (ImageView)findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView)findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null)
            tv.setTextColor(primaryIconColor);
        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null)
            tv.setTextColor(primaryIconColor);
        icon = (ImageView)findViewById(R.id.prev);
        if (icon != null)
            icon.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        icon = (ImageView)findViewById(R.id.next);
        if (icon != null)
            icon.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        icon = (ImageView)findViewById(R.id.indicator_shuffle);
        if (icon != null)
            icon.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
        icon = (ImageView)findViewById(R.id.indicator_repeat);
        if (icon != null)
            icon.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
        tv = (TextView)findViewById(R.id.time_total);
        if (tv != null)
            tv.setTextColor(primaryIconColor);
    }

    /**
     * Pins the share item to the action bar with its icon, or removes it when sharing is disabled.
     * The refresh item is kept only for expandable playlists and is remembered in refreshMenuItem,
     * so a spinner requested before the menu existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                toggleRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the stored modes each time the menu opens. Repeat
     * defaults to the off entry for OFF and any unknown value.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu sm = item.getSubMenu();
            if (sm != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int selectedItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                item = sm.findItem(selectedItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu sm = item.getSubMenu();
            if (sm != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int selectedItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        selectedItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectedItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = sm.findItem(selectedItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns true for handled items. Others, including the shuffle items after they are applied
     * and the repeat items when no playlist exists, go on to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int id = item.getItemId();
        Intent intent;
        switch (id) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // Saves the scroll position first, so refreshPlaylistView can restore it when the
            // expanded playlist arrives.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    handled = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // With no track in the service, the share text is built from the local current item.
            // Otherwise it uses the now-playing text, unless that is the placeholder, and appends
            // the stream URL for streams. If both paths leave it empty, the text falls back to the
            // app name.
            case R.id.share:
                String shareText = "";
                if (audioService == null || !audioService.hasTrack()) {
                    if (playlist != null) {
                        if (playlist.getCurrentIndex() != -1) {
                            shareText = buildTrackLabel(playlist.getCurrentItem());
                        }
                    }
                } else {
                    String t = audioService.getNowPlayingText();
                    if (t != null && t.length() > 0 && !t.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, t);
                    }
                    AudioItem ai = audioService.getCurrentItem();
                    if (ai != null && ai.isStream()) {
                        if (shareText.length() > 0)
                            shareText += " ";
                        shareText += ai.url;
                    }
                }
                if (shareText.length() == 0)
                    shareText = getString(R.string.listening_to, AppInfo.getName(this, appNameRes));

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                break;

            default:
                handled = false;
                break;
        }

        return handled ? true : super.onOptionsItemSelected(item);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * On returning to an expandable playlist, resumes ads and resyncs from the manager's stored
     * status. EXPANDED triggers another expansion, and SAVED reloads the file with a one-day
     * maximum age. Any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            // Kick off as appropriate to sync up our on-disk playlist.
            AdManager.resume();
            PlaylistStatus status = Audio174560_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(24 * 60 * 60000);
            }
        }
    }

    /**
     * Asks the playlist manager to load the JSON playlist file if it is younger than maxAgeMillis.
     * The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter
     * starts expandPlaylist.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev653890.app649150.Audio174560.PlaylistManager.action.LOAD", null,
                this, Audio174560_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev653890.app649150.PlaylistManager.extra.FILENAME", "Audio174560_playlist.json");
        intent.putExtra("com.mivorio.dev653890.app649150.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Seeds the manager's static slot with a playlist that carries only the key, modes and id,
     * then passes the track resource ids and file name and asks it to save after expanding. The
     * key and id must match onCreate's. PLAYLIST_EXPANDED or an ERROR broadcast ends the spinner
     * started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev653890.app649150.Audio174560.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio174560_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio174560/playlist_649150_653890_174560";
        expander.mode = Playlist.PlaylistMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio174560_PlaylistManager.setCurrentPlaylist(
                expander.build());
        intent.putExtra(
                "com.mivorio.dev653890.app649150.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio174560_track_files);
        intent.putExtra(
                "com.mivorio.dev653890.app649150.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio174560_track_titles);
        intent.putExtra(
                "com.mivorio.dev653890.app649150.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio174560_track_descriptions);
        intent.putExtra(
                "com.mivorio.dev653890.app649150.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio174560_track_types);
        intent.putExtra("com.mivorio.dev653890.app649150.PlaylistManager.extra.FILENAME", "Audio174560_playlist.json");
        intent.putExtra("com.mivorio.dev653890.app649150.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        toggleRefreshAnimation();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the scroll row and player state each time the activity leaves the foreground.
        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * Writes the counterparts of what onCreate restores. The scroll offset of the info dialog is
     * captured only while the dialog is showing and its view exists. Otherwise the last stored
     * offset stays in the field and is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set here and cleared in onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared helper whether the parent can be reached for this activity with the
        // "material" key.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio174560_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Opens the named private file that holds the shuffle and repeat modes.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences(PLAYLIST_PREFERENCES_KEY, Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored repeat mode name, defaulting to "OFF", so with nothing stored the result is
     * OFF. valueOf throws IllegalArgumentException if an unknown name was stored. The playlist,
     * service and OFF fallbacks apply only when the preferences are null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            String playMode = prefs.getString(
                    PLAY_MODE_KEY,
                    Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(playMode);
        }
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode, with SEQUENTIAL as the stored default and the fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            String playlistMode = prefs.getString(
                    PLAYLIST_MODE_KEY,
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(playlistMode);
        }
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * True when the service's playlist is the same playlist as this activity's, by isSameAs. Most
     * UI updates use it to decide whether the service's state belongs on this screen.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the local cursor, then starts the service with the play action and this position if
     * the adapter has an item there and the service is bound. Clearing trackTitleView makes
     * updateControlsState treat the title as unset and replace it with the service's now-playing
     * text. If the service is not yet bound, the same intent is also used to bind.
     */
    private void playTrackAt(int position) {
        if (playlist != null)
            playlist.setCurrentIndex(position);

        PlaylistAdapter pa = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem ai = pa != null ? pa.getItem(position) : null;
        if (ai != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            // Start the audio player.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev653890.app649150.extra.TRACK_INDEX", position);
            startService(intent);

            trackTitleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControlsState();
            }
        }
    }

    /**
     * Binds the player unless a bind is done or already requested, and registers the three local
     * receivers, each at most once. The null checks and onStop's reset to null keep the
     * registrations paired with the unregister calls.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerMode(Audio174560.this);

        if (!serviceBound) {
            if (!serviceBindRequested) {
                serviceBindRequested = true;
                // The bind intent carries the START action and player type 0. BIND_AUTO_CREATE
                // creates the service if it is not running.
                Intent intent = new Intent("com.mivorio.dev653890.app649150.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.mivorio.dev653890.app649150.extra.PLAYER_TYPE", 0);
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }

        if (audioServiceReceiver == null) {
            // Service broadcasts handled by AudioServiceReceiver: state, now-playing text,
            // position, track change and error.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev653890.app649150.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev653890.app649150.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev653890.app649150.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev653890.app649150.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev653890.app649150.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(
                        audioServiceReceiver,
                        intentFilter);
        }

        if (setRingtoneReceiver == null) {
            // Results of SetRingtoneService, which setRingtoneForItem starts.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev653890.app649150.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev653890.app649150.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }

        if (playlistManagerReceiver == null) {
            // Playlist manager results: loaded, not loaded, saved, expanded and error.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev653890.app649150.Audio174560.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev653890.app649150.Audio174560.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev653890.app649150.Audio174560.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev653890.app649150.Audio174560.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev653890.app649150.Audio174560.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(
                        playlistManagerReceiver,
                        intentFilter);
        }

        // Updates the controls at once, before the bind completes, so stale values from before the
        // stop are cleared.
        updateControlsState();
    }

    /**
     * Reuses the single Toast by replacing its text. An empty or null message shows nothing.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Before API level 23 the write-settings permission does not apply, so the result is true.
     * From 23 on, it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean allowed = true;
        if (Build.VERSION.SDK_INT >= 23) {
            allowed = Settings.System.canWrite(this);
        }
        return allowed;
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. Dismissing
     * the dialog by back or an outside touch goes to the cancel listener instead.
     */
    private void showPermissionDialog(String msg, final DialogInterface.OnClickListener btnListener, final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, btnListener)
                .setNegativeButton(android.R.string.cancel, btnListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Records the pending request, then offers the system's write-settings screen for this package
     * under request code 50. onActivityResult retries from there. Cancel and dismissal clear the
     * pending request.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dlgInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev653890.app649150"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dlgInterface) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private void setRingtoneWithPermission(int ringtoneType, int trackIndex) {
        // We use the type of ringtone as the request code for onRequestPermissionsResult.
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;

        // First we need to make sure we can write external storage.
        int isGranted = ContextCompat.checkSelfPermission(
                this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Storage permission is checked after write-settings access. If it is missing, a rationale
        // dialog is shown when the platform asks for one, otherwise the request goes out directly.
        // Either way onRequestPermissionsResult finishes the job with the pending track.
        if (isGranted != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dlgInterface, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio174560.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dlgInterface) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // Permission already held: kinds 1, 2 and 3 map to the ringtone, notification and
            // alarm types. The pending fields are cleared because no callback will follow.
            switch (ringtoneType) {
                case 1: setRingtoneForItem(trackIndex, RingtoneManager.TYPE_RINGTONE); break;
                case 2: setRingtoneForItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION); break;
                case 3: setRingtoneForItem(trackIndex, RingtoneManager.TYPE_ALARM); break;
                default: break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns from the write-settings screen. The request is retried only if access was
        // granted and a request is still pending, and the retry then goes through the storage
        // permission check.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
                    setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the ringtone kind, 1 to 3. An empty result array, as when the
        // request is interrupted, sets nothing. The pending fields are cleared for every code,
        // including codes passed on to the base class.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneForItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneForItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneForItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Needs mounted external storage, a playlist, a valid index and a track that is not a live
     * stream. Ringtones also need phone service. Each failed check shows its own toast. On
     * success, SetRingtoneService gets the item, the playlist folder and the RingtoneManager type,
     * and reports back by broadcast.
     */
    private void setRingtoneForItem(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem ai = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (ai != null) {
                    if (ai.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(
                                    this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev653890.app649150.SetRingtoneService.AUDIO_ITEM", ai);
                            intent.putExtra("com.mivorio.dev653890.app649150.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev653890.app649150.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for the error toasts. Any other value
     * throws, so callers must pass one of the three types, never the 1–3 kinds.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int res = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM: res = R.string.alarm_sound; break;
            case RingtoneManager.TYPE_NOTIFICATION: res = R.string.notification_sound; break;
            case RingtoneManager.TYPE_RINGTONE: res = R.string.ringtone; break;
            default: throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(res);
    }

    /**
     * Each entry uses the row position as its item id and the action as its group id, which is how
     * onContextItemSelected recovers both. Track info is offered only when the row has an item,
     * and the ringtone entry only on devices with phone service.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem ai = playlist.getItem(position);
            if (ai != null) {
                menu.setHeaderTitle(ai.title);
                menu.add(ContextMenuGroups.GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneService())
                menu.add(ContextMenuGroups.GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(ContextMenuGroups.GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(ContextMenuGroups.GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(ContextMenuGroups.GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent = null;
        // The item id is the row position. Items with id -1 did not come from
        // onCreateTrackContextMenu and go to the base class.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Ringtone, notification and alarm first check write-settings access and ask for it if
            // needed, then go through the storage permission flow with kinds 1, 2 and 3.
            case ContextMenuGroups.GROUP_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings())
                        setRingtoneWithPermission(1, index);
                    else
                        requestWriteSettingsPermission(1, index);
                }
                break;

            case ContextMenuGroups.GROUP_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings())
                        setRingtoneWithPermission(2, index);
                    else
                        requestWriteSettingsPermission(2, index);
                }
                break;

            case ContextMenuGroups.GROUP_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings())
                        setRingtoneWithPermission(3, index);
                    else
                        requestWriteSettingsPermission(3, index);
                }
                break;

            // Shares the built label for the row, falling back to the app name when the label is
            // empty. A missing playlist or item shows an error toast and starts nothing.
            case ContextMenuGroups.GROUP_SHARE:
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(index);
                        if (ai != null) {
                            String shareText = buildTrackLabel(ai);
                            if (shareText.length() == 0)
                                shareText = getString(R.string.listening_to, AppInfo.getName(this, appNameRes));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Remembers the item and shows progress dialog 3. onPrepareDialog then starts the
            // fetch for pendingTrackItem, so the field must be set before showDialog.
            case ContextMenuGroups.GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(index);
                    if (ai != null) {
                        ai.type.isLiveStream();
                        pendingTrackItem = ai;
                        showDialog(3);
                    }
                }
                break;

            default:
            {
                // Groups not in ContextMenuGroups are matched against AudioContextMenuGroups. Any
                // group outside both goes to the base class. trackStarted marks the actions that
                // begin playback.
                boolean trackStarted = false;
                switch (item.getGroupId()) {
                    case AudioContextMenuGroups.GROUP_DOWNLOAD_AND_PLAY_TRACK:
                        if (playlist != null) {
                            AudioItem ai = playlist.getItem(index);
                            // Only cacheable tracks that are not live streams can be downloaded.
                            // The download carries a PendingIntent that tells AudioService to play
                            // this row of this playlist once the file is ready.
                            if (ai != null && ai.isCacheable() && !ai.type.isLiveStream()) {
                                // Each PendingIntent gets its own request code from
                                // NotificationIds.nextId(). PendingIntents that differ only in
                                // extras would otherwise be treated as the same one, and a later
                                // download could overwrite an earlier one's autoplay target.
                                int newId = NotificationIds.nextId();
                                Playlist pl = playlist;
                                String title = ai.title;
                                Intent autoPlay = new Intent("com.mivorio.dev653890.app649150.audio.action.PLAY", null, this, AudioService.class);
                                autoPlay.putExtra("com.mivorio.dev653890.app649150.extra.TRACK_INDEX", index);
                                autoPlay.putExtra("com.mivorio.dev653890.app649150.extra.PLAYER_TYPE", 0);
                                if (pl != null) {
                                    autoPlay.putExtra("com.mivorio.dev653890.app649150.extra.PLAYLIST_ID", pl.id);
                                }
                                // The manager's action prefix and a PendingIntent for reloading
                                // the playlist file let the play request rebuild the playlist if
                                // the activity is gone.
                                autoPlay.putExtra("com.mivorio.dev653890.app649150.extra.PLAYLIST_MANAGER_PREFIX", Audio174560_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    autoPlay.putExtra("com.mivorio.dev653890.app649150.extra.TITLE", title);
                                }
                                Intent loadIntent = Audio174560_PlaylistManager.createLoadIntent(this, "Audio174560_playlist.json");
                                autoPlay.putExtra("com.mivorio.dev653890.app649150.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, NotificationIds.nextId(), loadIntent, 0));

                                PendingIntent explicitIntent = PendingIntent.getService(this, newId, autoPlay, 0);
                                if (explicitIntent != null) {
                                    // A bound cache service takes the download directly. Otherwise
                                    // the DOWNLOAD action intent carries the same URL and
                                    // PendingIntent, with autoplay turned on.
                                    if (audioCacheService != null) {
                                        audioCacheService.download(ai.url, false, true, explicitIntent);
                                    } else {
                                        Intent download = new Intent("com.mivorio.dev653890.app649150.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        download.putExtra("com.mivorio.dev653890.app649150.extra.FROM_URI", ai.url);
                                        download.putExtra("com.mivorio.dev653890.app649150.extra.AUTOPLAY", true);
                                        download.putExtra("com.mivorio.dev653890.app649150.extra.AUTOPLAY_INTENT", explicitIntent);
                                        startService(download);
                                    }
                                    trackStarted = true;
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;

                    // Same eligibility as download-and-play, with no autoplay.
                    case AudioContextMenuGroups.GROUP_DOWNLOAD_TRACK:
                        if (playlist != null) {
                            AudioItem ai = playlist.getItem(index);
                            if (ai != null && ai.isCacheable() && !ai.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(ai.url);
                                } else {
                                    Intent download = new Intent("com.mivorio.dev653890.app649150.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    download.putExtra("com.mivorio.dev653890.app649150.extra.FROM_URI", ai.url);
                                    download.putExtra("com.mivorio.dev653890.app649150.extra.AUTOPLAY", false);
                                    startService(download);
                                }
                            }
                        }
                        break;

                    case AudioContextMenuGroups.GROUP_REMOVE_DOWNLOADED_TRACK:
                        // Needs the bound cache service, and has no intent fallback.
                        if (playlist != null && audioCacheService != null) {
                            AudioItem ai = playlist.getItem(index);
                            if (ai != null) {
                                audioCacheService.cancelDownload(ai.url);
                            }
                        }
                        break;

                    // Deletes through the bound service, or through the DELETE action intent when
                    // it is not bound.
                    case AudioContextMenuGroups.GROUP_DELETE_CACHED_TRACK:
                        if (playlist != null) {
                            AudioItem ai = playlist.getItem(index);
                            if (ai != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.deleteCachedFile(ai.url);
                                } else {
                                    Intent delete = new Intent("com.mivorio.dev653890.app649150.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    delete.putExtra("com.mivorio.dev653890.app649150.extra.FROM_URI", ai.url);
                                    startService(delete);
                                }
                            }
                        }
                        break;

                    case AudioContextMenuGroups.GROUP_RESET_TRACK_PROGRESS:
                        // If the row is the service's current track on this playlist, playback
                        // seeks to 0 and the stored progress is cleared. Otherwise only the stored
                        // progress is cleared, which needs the bound cache service. The rows are
                        // redrawn only when something was reset.
                        if (audioService != null && playlist != null) {
                            boolean progressReset = false;
                            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                                audioService.startIndex = 0;
                                audioService.setAutoStart(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress(playlist.getUri(index), 0);
                                }
                                progressReset = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                                progressReset = true;
                            }

                            if (progressReset) {
                                RecyclerView.Adapter a = recyclerView.getAdapter();
                                if (a != null)
                                    a.notifyDataSetChanged();
                            }
                        }
                        break;

                    case AudioContextMenuGroups.GROUP_STOP_TRACK:
                        if (audioService != null && playlist != null) {
                            // Acts only when the row is the service's current track on this
                            // playlist. Stop and pause for other rows do nothing.
                            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                                audioService.startIndex = 0;
                                audioService.setAutoStart(false);

                                // Use the service to stop it gracefully.
                                Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(stop);
                            }
                        }
                        break;

                    case AudioContextMenuGroups.GROUP_PAUSE_TRACK:
                        if (audioService != null && playlist != null) {
                            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                                audioService.startIndex = 0;
                                audioService.setAutoStart(false);

                                Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(pause);
                            }
                        }
                        break;

                    // Both groups play the row in this app through playTrackAt.
                    case AudioContextMenuGroups.GROUP_PLAY_TRACK:
                    case AudioContextMenuGroups.GROUP_PLAY_EXTERNALLY:
                        playTrackAt(index);
                        trackStarted = true;
                        break;

                    default:
                        return super.onContextItemSelected(item);
                }
                if (trackStarted) {
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
        }

        // Any group matched above counts as handled, even when its checks prevented the action.
        return true;
    }

    /**
     * Builds "title (artist, album, year)" with only the present parts, appends the URL for
     * streams, and wraps the result in the listening_to string. For example, title "Song", empty
     * album, artist "A" and year "1999" give "Song (A, 1999)". With no title the URL alone is
     * used, and with neither the result is "" so callers can fall back.
     */
    private String buildTrackLabel(AudioItem ai) {
        String shareText = "";
        if (ai != null) {
            String title = ai.title;
            if (title != null && title.length() > 0) {
                String artist = ai.artist;
                String album = ai.album;
                String year = ai.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    shareText = title + " (";
                    if (hasArtist) {
                        shareText += artist;
                        if (hasAlbum)
                            shareText += ", " + album;
                        if (hasYear)
                            shareText += ", " + year;
                    } else {
                        if (hasAlbum) {
                            shareText += album;
                            if (hasYear)
                                shareText += ", " + year;
                        } else if (hasYear) {
                            shareText += year;
                        }
                    }
                    shareText += ")";
                } else {
                    shareText = title;
                }
                if (ai.isStream()) {
                    shareText = shareText + (shareText.length() > 0 ? " " : "") + ai.url;
                }
            } else {
                // With no title, the URL alone is used. With neither, the label is empty.
                String urlPart = ai.url;
                if (urlPart != null && urlPart.length() > 0)
                    shareText = ai.url;
            }
        }
        return shareText.length() > 0 ? getString(R.string.listening_to, shareText) : "";
    }

    /**
     * Hands a newly loaded playlist to the service, keeping its current track. If the service's
     * playlist differs from the old local playlist and is not the same playlist as the new one,
     * the service is left untouched.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist sp = audioService.getPlaylist();
            if (sp != null) {
                Playlist.loadStatic();
                // Fix the current index to ensure it points to the current item for the
                // new playlist.
                if (!sp.isEqualTo(playlist)) {
                    if (!sp.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service playlist's own index is kept if it still points at the service's
                    // current item. Otherwise the item is looked up in the new playlist, then by
                    // URL. For example, an item that moved from row 3 to row 5 keeps playing as
                    // row 5. An index that is not found, -1, is not applied.
                    int indexToUse = sp.getCurrentIndex();
                    if (indexToUse == -1 || !AudioItem.areSame(sp.getItem(indexToUse), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            indexToUse = newPlaylist.indexOf(serviceItem);
                            if (indexToUse == -1) {
                                // Fall back to matching on the URL.
                                indexToUse = newPlaylist.indexOfUri(serviceItem.url);
                            }
                        } else {
                            indexToUse = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(indexToUse)) {
                        newPlaylist.setCurrentIndex(indexToUse);
                    }
                }
                // Keep the state of the audio service and its playlist aligned.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            // A service with no playlist gets the new one here without any index matching.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the file at the cache
     * service's path for that name exists on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev653890.app649150.Audio174560.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, so it compares against the old
                // playlist. It is true when the service has no playlist or holds the old one, and
                // then the service is also given the new instance.
                final boolean playlistIsShared =
                        audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));

                // Keep the current shuffle and repeat modes, since the loaded playlist
                // would overwrite them.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist p = Audio174560_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    // The modes read just above are written onto the loaded playlist before it is
                    // synced with the service.
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // After a load the playlist is saved back to its file, and the controls and
                    // pause blink are refreshed.
                    savePlaylistToFile();
                    if (playlistIsShared) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateControlsState();
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                                if (blinker != null)
                                    blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev653890.app649150.Audio174560.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // We can go ahead and kick off the expansion service now.
                expandPlaylist();
            } else if ("com.mivorio.dev653890.app649150.Audio174560.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as for a load, without the save or the control refresh. The spinner is
                // reset even when the manager's slot is empty.
                final boolean playlistIsShared =
                        audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));

                // Keep the current shuffle and repeat modes, since the loaded playlist
                // would overwrite them.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Audio174560_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (playlistIsShared) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                resetRefreshAnimation();
            } else if ("com.mivorio.dev653890.app649150.Audio174560.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev653890.app649150.Audio174560.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must be a PlaylistStatus name, or valueOf throws. Only an
                // expansion error stops the spinner.
                String error = intent.getStringExtra("com.mivorio.dev653890.app649150.PlaylistManager.extra.STATUS");
                if (error != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(error);
                    switch (status) {
                        case ERROR_EXPANDING:
                            resetRefreshAnimation();
                            break;

                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Creates the adapter the first time, with this activity as both listeners, or gives the
     * existing adapter the new playlist. It then scrolls to the stored row.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(
                            this,
                            Audio174560.this,
                            Audio174560.this,
                            playlist,
                            R.layout.audio_list_row_audio174560));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(LIST_INDEX_KEY, 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }

        // AutoPlay can only occur now, after playlist has been updated.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (pendingAutoPlay) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(0);
                }
            } else {
                return;
            }
            pendingAutoPlay = false;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist file is written only for expandable playlists, and not while the manager is
        // already saving.
        if (playlistExpandable) {
            if (!Audio174560_PlaylistManager.isSaving(this))
                savePlaylistToFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also covers a bind that was requested but has not connected yet, since
        // bindService was already called.
        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropped so the next start finds fresh views. progressRunnable stops rescheduling once
        // seekBar is null.
        trackTitleView = null;
        seekBar = null;

        resetRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The playlist goes through the manager's static slot rather than the intent, so it is set
     * before the SAVE intent is sent. Only the file name travels as an extra.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent(
                "com.mivorio.dev653890.app649150.Audio174560.PlaylistManager.action.SAVE",
                null,
                this,
                Audio174560_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev653890.app649150.PlaylistManager.extra.FILENAME", "Audio174560_playlist.json");
        Audio174560_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void onDestroy() {
        // Stops any running info fetch so its callback does not show dialogs on a destroyed
        // activity.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Group ids for the entries built in onCreateTrackContextMenu. Ringtone, notification and
     * alarm equal the kinds 1 to 3 used as permission request codes. All of these must stay
     * distinct from AudioContextMenuGroups, because both sets are matched on the same group id.
     */
    private static class ContextMenuGroups {
        private static final int GROUP_TRACK_INFO = 6;
        private static final int GROUP_RINGTONE = 1;
        private static final int GROUP_NOTIFICATION = 2;
        private static final int GROUP_ALARM = 3;
        private static final int GROUP_SHARE = 4;
    }

    /**
     * Group ids for playback and cache actions, all in 11 to 19, apart from ContextMenuGroups.
     */
    private static class AudioContextMenuGroups {
        private static final int GROUP_PLAY_TRACK = 14;
        private static final int GROUP_PLAY_EXTERNALLY = 15;
        private static final int GROUP_DOWNLOAD_AND_PLAY_TRACK = 11;
        private static final int GROUP_DOWNLOAD_TRACK = 12;
        private static final int GROUP_REMOVE_DOWNLOADED_TRACK = 13;
        private static final int GROUP_DELETE_CACHED_TRACK = 19;
        private static final int GROUP_RESET_TRACK_PROGRESS = 18;
        private static final int GROUP_PAUSE_TRACK = 16;
        private static final int GROUP_STOP_TRACK = 17;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        AlertDialog.Builder builder = null;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Closing the info dialog clears the flag, so it is not reopened
                                // after recreation.
                                showingTrackInfo = false;
                            }
                        });
                builder.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    });
                dialog = builder.create();
                break;
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling progress stops the fetch and removes the managed dialog. This runs
                // only while a fetch is recorded in metadataTask.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;

                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = pd;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Fills dialog 2 from the trackInfo* fields. A missing title shows a placeholder. Each
        // optional section, made of heading, divider and text, is hidden as a whole when its value
        // is null or empty.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    String text = ((trackInfoTitle == null) || (trackInfoTitle.length() == 0))
                            ? getString(R.string.track_has_no_title)
                            : trackInfoTitle;
                    tv.setText(text);
                }
                View line = trackInfoView.findViewById(R.id.artist_heading);
                View line2 = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (line2 != null)
                        line2.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (line2 != null)
                        line2.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }
                line = trackInfoView.findViewById(R.id.album_heading);
                line2 = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (line2 != null)
                        line2.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (line2 != null)
                        line2.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }
                line = trackInfoView.findViewById(R.id.year_heading);
                line2 = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (line2 != null)
                        line2.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (line2 != null)
                        line2.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }
                line = trackInfoView.findViewById(R.id.shoutcast_heading);
                line2 = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (line2 != null)
                        line2.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (line2 != null)
                        line2.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }
                line = trackInfoView.findViewById(R.id.description_heading);
                line2 = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (line2 != null)
                        line2.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        final ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null) {
                            // The scroll is posted so it runs after the description has been laid
                            // out, which restores the offset saved before recreation.
                            sv.post(new Runnable() {
                                @Override
                                public final void run() {
                                    sv.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (line2 != null)
                        line2.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the fetch for pendingTrackItem. Every path ends by removing this
            // dialog, through a callback or a post.
            final AudioItem ai = pendingTrackItem;
            if (ai != null) {
                if (ai.type.isLiveStream()) {
                    // Only query the stream again if its info page did not fail last time.
                    if (isNewHtml(ai.url)) {
                        pendingTrackItem = ai;
                        ItemInfoFetcher.LoadCallback streamListener = new ItemInfoFetcher.LoadCallback() {
                            @Override
                            public void onLoaded(ItemResult result) {
                                if (result == null || result == ItemResult.empty()) {
                                    lastBadHtml = ai.url;
                                }
                                showTrackInfo(ai, result);
                            }
                        };
                        ItemInfoFetcher fetcher = new ItemInfoFetcher(streamListener);
                        metadataTask = fetcher;
                        fetcher.execute(new String[]{ai.url});
                        return;
                    }
                    showTrackInfo(ai, ItemResult.empty());
                    return;
                }
                pendingTrackItem = ai;

                ItemCallback listener = new ItemCallback() {
                    @Override
                    public void onTrackInfo(String title, String artist, String album, String year) {
                        metadataTask = null;
                        pendingTrackItem = null;
                        removeDialog(3);
                        trackInfoTitle = (title != null && title.length() > 0) ? title : ai.title;
                        trackInfoArtist = artist;
                        trackInfoAlbum = album;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = ai.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                };
                // Asset tracks are read from the app's assets, under the playlist folder when one
                // is set, so a folder "f" and url "a.mp3" open "f/a.mp3". Other tracks are fetched
                // by URL.
                if (ai.isAsset()) {
                    AssetInfoFetcher fetcher = new AssetInfoFetcher(listener);
                    metadataTask = fetcher;
                    try {
                        String path = ai.url;
                        if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                            path = playlist.folder + "/" + ai.url;
                        }
                        fetcher.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    } catch (IOException e) {
                        // If the asset cannot be opened, dialog 2 shows the item's own title and
                        // description. The dialog work is posted so it runs after the current
                        // showDialog call.
                        e.printStackTrace();
                        metadataTask = null;
                        pendingTrackItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    trackInfoTitle = ai.title;
                                    trackInfoArtist = "";
                                    trackInfoAlbum = "";
                                    trackInfoYear = "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = ai.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                } else {
                    HtmlInfoFetcher fetcher = new HtmlInfoFetcher(listener);
                    metadataTask = fetcher;
                    fetcher.execute(new String[]{ai.url});
                }
            } else {
                // No pending item, as after a cancelled fetch, so the progress dialog is just
                // removed, posted after the current show.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Clears the fetch state at once, then on the main thread removes the progress dialog and
     * shows dialog 2. An empty result shows only the item title. Otherwise the song title goes
     * under the item title after two line breaks, and the stream section lists status (online when
     * streamStatus is non-zero), current and unique listeners, peak, maximum and bitrate, one line
     * each.
     */
    void showTrackInfo(final AudioItem ai, final ItemResult trackResult) {
        metadataTask = null;
        pendingTrackItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    String description = "";
                    if (trackResult == null || trackResult == ItemResult.empty()) {
                        trackInfoTitle = ai.title;
                    } else {
                        String br = System.getProperty("line.separator");
                        trackInfoTitle = (trackResult.getSongTitle().length() > 0)
                                ? ai.title + br + br + trackResult.getSongTitle()
                                : ai.title;

                        description = getString((trackResult.streamStatus != 0)
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);
                        description += br;

                        String current = getString(R.string.metadata_current_listeners,
                                trackResult.currentListeners, trackResult.uniqueListeners);
                        description += current + br;
                        current = getString(R.string.metadata_peak_listeners,
                                trackResult.peakListeners);
                        description += current + br;
                        current = getString(R.string.metadata_max_listeners,
                                trackResult.maxListeners);
                        description += current + br;
                        current = getString(R.string.metadata_bitrate, trackResult.bitrate);
                        description += current;
                    }

                    trackInfoShoutcast = description;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = ai.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(ai.url);
                }
            });
        }
    }

    /**
     * Clears the fetch state before the track info fields are filled.
     */
    void clearTrackInfo() {
        metadataTask = null;
        pendingTrackItem = null;
    }

    /**
     * Resets the info dialog's scroll offset once the fields are filled.
     */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Nothing is needed between filling the fields and showing dialog 2.
     */
    void prepareTrackInfo() {
    }

    /**
     * False for null or for the URL recorded in lastBadHtml. For example, after a stream at URL u
     * returned nothing, isNewHtml(u) is false until another URL is recorded.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Ignores every broadcast unless the service is playing this activity's playlist, so another
     * screen's playback does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.mivorio.dev653890.app649150.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev653890.app649150.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev653890.app649150.extra.PLAYER_TYPE", 0);
                    // The state extra must be a PlayerState name, or valueOf throws. Preparing
                    // shows the pause button and resets time and progress. Paused starts blinking.
                    // Playing refreshes everything, which restarts the position poll. Stopped
                    // resets the controls and blanks a real title.
                    switch (AudioService.PlayerState.valueOf(state)) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitleText(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopTimeBlinking();
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null)
                                blinker.start();
                            break;

                        case Playing:
                            updateControlsState();
                            updatePlayPauseButtons(true);
                            stopTimeBlinking();
                            break;

                        case Stopped:
                            if (seekBar == null)
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            stopTimeBlinking();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitleText("");
                            }
                            break;

                        default:
                            break;
                    }
                    // Rows are redrawn after any state change.
                    RecyclerView.Adapter a = recyclerView.getAdapter();
                    if (a != null)
                        a.notifyDataSetChanged();
                } else if ("com.mivorio.dev653890.app649150.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position extra defaults to 0 when absent.
                        int pos = intent.getIntExtra("com.mivorio.dev653890.app649150.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(pos);
                        String t = TimeFormatter.format(pos);
                        setCurrentTimeText(t);
                    }
                } else if ("com.mivorio.dev653890.app649150.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String title = intent.getStringExtra("com.mivorio.dev653890.app649150.extra.NOW_PLAYING_TEXT");
                    // An empty title shows the no-track placeholder. While the service is stopped,
                    // an incoming title becomes "" unless the placeholder is currently shown.
                    if (title == null || title.length() == 0) {
                        title = getString(R.string.no_track);
                    } else {
                        if (audioService != null && audioService.getPlayerState() ==
                                AudioService.PlayerState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                title = "";
                        }
                    }
                    setTrackTitleText(title);
                } else if ("com.mivorio.dev653890.app649150.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev653890.app649150.broadcast.ERROR".equals(action)) {
                    // The error text replaces the title.
                    String error = intent.getStringExtra("com.mivorio.dev653890.app649150.extra.ERROR_MESSAGE");
                    if (error != null)
                        setTrackTitleText(error);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Brings the cache state of every playlist item in line with the player and the stored files.
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Back-reference read by doInBackground and onPostExecute. It must be set before execute,
         * because both dereference it.
         */
        Audio174560 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean result = false;
            Playlist p = activity.playlist;
            if (p != null && activity.audioCacheService != null) {
                boolean isOnWifi = NetworkChecker.isOnWifi();
                boolean canDownload = NetworkChecker.isOnline();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentTrack = isCurrentPlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int len = p.size();
                    for (int i = 0; i < len; i++) {
                        if (isCancelled())
                            break;
                        AudioItem ai = p.getItem(i);
                        if (ai != null) {
                            String url = ai.url;
                            // true only for the service's current track. When the service is on
                            // another playlist, currentTrack is AudioItem.empty().
                            boolean isPlaying = ai.isSameTrack(currentTrack);
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem ci = activity.audioCacheService.getItem(url);
                                // An auto-downloaded item counts as downloaded only while on Wi-Fi
                                // and its file exists. Otherwise it is marked not downloaded.
                                if (ci.cached) {
                                    if (!(isOnWifi && activity.cachedFileExists(ci.fileName))) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        result = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A manually downloaded item is re-confirmed when on Wi-Fi with
                                    // the file present. Otherwise it falls back to NONE. Either
                                    // way the list is flagged for a redraw.
                                    if (isOnWifi && activity.cachedFileExists(ci.fileName)) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                                CacheItem.CacheState s = ci.state;
                                // Queued items start downloading only when online and still
                                // cacheable and not a live stream. PLAYING or STREAMING is dropped
                                // to STOPPED for any item other than the service's current track
                                // on this playlist.
                                if (canDownload && s == CacheItem.CacheState.QUEUED) {
                                    if (ai.isCacheable() && !ai.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(ai.url);
                                    }
                                } else if ((s == CacheItem.CacheState.PLAYING ||
                                        s == CacheItem.CacheState.STREAMING) && !(isCurrentPlaylist && isPlaying)) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                            // The current track gets STREAMING or PLAYING while playing, or PAUSED
                            // while paused. Each of these counts as a change.
                            if (isCurrentPlaylist && isPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    result = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    int len = p.size();
                    for (int i = 0; i < len; i++) {
                        if (isCancelled())
                            break;
                        AudioItem ai = p.getItem(i);
                        if (ai != null) {
                            String url = ai.url;
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem ci = activity.audioCacheService.getItem(url);
                                if (ci.cached) {
                                    if (!(isOnWifi && activity.cachedFileExists(ci.fileName))) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        result = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isOnWifi && activity.cachedFileExists(ci.fileName)) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                            }
                        }
                    }
                }
            }
            return result;
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            if (!isCancelled()) {
                // The result is unboxed here, and doInBackground never returns null.
                if (result.booleanValue() && activity.recyclerView != null) {
                    RecyclerView.Adapter a = activity.recyclerView.getAdapter();
                    if (a != null)
                        a.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Registered in onStart for SetRingtoneService's set and error actions, and unregistered in
     * onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev653890.app649150.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev653890.app649150.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

}
