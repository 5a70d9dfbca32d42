/*
 * Shows a screen listing audio tracks with a compact player bar, and sends each playback command
 * to AudioService as a started-service intent. Player state comes back through local broadcasts
 * that AudioServiceReceiver turns into seek bar, time and title updates. The playlist is built
 * straight from resource arrays, or, when it has expandable tracks, loaded from a JSON file or
 * expanded by Audio174557_PlaylistManager, whose results arrive through PlaylistManagerReceiver.
 * The activity and the bound service can end up holding one shared Playlist object. Binding and
 * receiver registration happen in onStart and are undone in onStop.
 */
package com.mivorio.dev653890.app649150;

import android.Manifest;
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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

public class Audio174557
        extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnTrackContextMenuListener
{
    // Controls
    protected LinearLayoutManager layoutManager;
    /**
     * The track list; onCreate sets it and refreshPlaylistAdapter gives it a PlaylistAdapter.
     * Several methods cast getAdapter() to PlaylistAdapter and call methods on recyclerView
     * without a null check, so it must exist before any of them run.
     */
    protected RecyclerView recyclerView;
    /**
     * The refresh item from the options menu, kept only while refreshActionNeeded is true; it is
     * null until onCreateOptionsMenu runs, which is why showRefreshAction records a pending
     * request instead of failing when the menu is not built yet.
     */
    private MenuItem refreshMenuItem; // Used when refreshing list
    /**
     * Obtained in onCreate before onStart registers the three receivers on it; local broadcasts
     * stay inside the app process.
     */
    private LocalBroadcastManager broadcastManager;

    // State
    private PlayerMode playerType = PlayerMode.STREAM;

    /**
     * The playlist this screen shows; null until it is built in onCreate or delivered by the
     * playlist manager. onServiceConnected can replace it with the service's own instance when the
     * two are the same list, after which index and mode changes made here are seen by the service
     * too.
     */
    private Playlist playlist;
    /**
     * True when the playlist is expandable; onCreateOptionsMenu keeps the refresh item only while
     * this is set. Saved and restored across recreation.
     */
    private boolean refreshActionNeeded;
    /**
     * Set when showRefreshAction runs before the menu exists, so that onCreateOptionsMenu can show
     * the spinner once refreshMenuItem is found; cleared whenever the spinner is actually shown or
     * hidden.
     */
    private boolean refreshActionPending;
    /**
     * Chooses the loading path in onCreate and makes onRestart reload or re-expand and onStop save
     * the playlist file; computed from the track types and files arrays and saved across
     * recreation.
     */
    private boolean playlistExpandable;
    /**
     * Color for the main controls, the title and time texts and for active mode indicators; the
     * initial value is replaced at the end of onCreate by applyToolbarColors and again by
     * onToolbarSwatchReady.
     */
    private int lightIconColor = -536870913;
    /**
     * Color for inactive shuffle and repeat indicators; applyToolbarColors first copies
     * lightIconColor into it and then derives a secondary color from the toolbar background when a
     * toolbar theme is set.
     */
    private int darkIconColor = -536870913;
    /**
     * Background color last reported to onToolbarSwatchReady, which paints the music controls bar
     * with it.
     */
    private int toolbarColor;

    // State for TrackInfoDialog
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog's ScrollView; read from the view in
     * onSaveInstanceState, reapplied in onPrepareDialog, and reset to 0 whenever a new track's
     * info is shown.
     */
    int trackInfoScrollY;
    /**
     * String resource id for the app name, looked up once in onCreate while still -1; share
     * actions fall back to listening_to with this name when no track text can be built.
     */
    int listeningAppId = -1;
    /**
     * Text fields of the track info dialog; onPrepareDialog hides the heading, divider and text of
     * any field that is null or empty, so clearing a field hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Multi-line stream status text built by showTrackInfoDialog from an ItemResult; empty when
     * there is no stream result, which hides its section.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;

    // State for UI
    private boolean retainingInstance;
    /**
     * When true, the first track (index 0) is played once both the service and the playlist are
     * available; onCreate resets it to false and each automatic play clears it.
     */
    private boolean pendingAutoRefresh;
    /**
     * True from the moment showTrackInfoDialog calls showDialog(2) until the dialog's OK button or
     * a cancel clears it; saved so that, after recreation, onCreate loads a saved playlist file
     * with a zero age limit.
     */
    boolean showingTrackInfo;

    // Additional state
    private boolean bindRequested = false;
    /**
     * One Toast reused by showToast, so successive status messages update the same toast instead
     * of creating a new one each time.
     */
    private Toast statusToast = null;
    /**
     * The item whose info is being fetched; set before showDialog(3), read by onPrepareDialog to
     * start the fetch, parceled in onSaveInstanceState, and cleared when the dialog is shown,
     * cancelled or fails.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info fetch; cancelling the progress dialog and onDestroy both call cancel(true)
     * on it and drop the reference.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A live stream URL compared by isNewLastBadHtml; a stream whose URL equals it is shown with
     * an empty result and no fetch. Volatile, so a write from any thread is visible to the main
     * thread that reads it here.
     */
    volatile String lastBadHtml;
    /**
     * Request code (1 to 3) of the ringtone action waiting on a permission answer, or -1 when none
     * is waiting; set in applyRingtoneWithPermission and requestWriteSettingsPermission and read
     * back in onActivityResult.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Track index that goes with pendingPermissionRequest; both are set together and reset to -1
     * together on every decline, cancel or completion.
     */
    private int pendingTrackIndex = -1;
    /**
     * Track to play automatically, taken from the "AutoPlayTrack" intent extra in onCreate;
     * consumed once the service is bound and the playlist exists, then reset to -1.
     */
    private int autoPlayTrack = -1;

    // Shared Preference names
    private static final String sPREFERENCES_NAME = "com.mivorio.dev653890.app649150.AudioActivity";
    /**
     * Key in the activity's own getPreferences file for the first fully visible list position,
     * written by savePlaybackState and read by refreshPlaylistAdapter.
     */
    private static final String sLIST_INDEX = "listIndex";
    private static final String sPLAYER_STATE = "playerState";
    private static final String sCURRENT_TRACK = "currentTrack";
    /**
     * Repeat and shuffle keys live in the named file returned by getModePreferences, not in
     * getPreferences; their values are enum constant names written with name().
     */
    private static final String sREPEAT_MODE = "REPEAT_MODE";
    private static final String sPLAYLIST_MODE = "PLAYLIST_MODE";

    // State for SetRingtoneService
    private static final int sREQUEST_WRITE_STORAGE_RINGTONE = 1;
    /**
     * Request codes 1 to 3 serve both as runtime permission request codes and as the switch values
     * that pick the ringtone type; 50 identifies the return from the system write settings screen
     * in onActivityResult.
     */
    private static final int sREQUEST_WRITE_STORAGE_NOTIFICATION = 2;
    private static final int sREQUEST_WRITE_STORAGE_ALARM = 3;
    private static final int sREQUEST_WRITE_SETTINGS = 50;

    // Additional state
    private boolean showRingtoneMenu = true;
    /**
     * These flags and showRingtoneMenu gate both the context menu entries and their handlers in
     * onContextItemSelected; all start true and nothing here changes them.
     */
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;

    // State for progress display
    private SeekBar seekBar;
    /**
     * View references found lazily with findViewById; onStop and playTrack set trackTitleView to
     * null so the next setTrackTitleText looks it up again, and onStop also drops seekBar.
     */
    private TextView currentTimeView;
    private TextView trackTitleView;
    private TextView totalTimeView;
    /**
     * Last text given to setTrackTitleText, kept even when the view is missing; saved across
     * recreation and compared with the no_track string to decide whether a title may be
     * overwritten or blanked.
     */
    private String currentStatusText;
    /**
     * Current blink phase toggled by the blinkHelper runnable; it is not reset when blinking
     * stops, so a new blink run starts from whatever phase was left.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the no-argument constructor while the activity is constructed, so it posts to
     * the main thread's looper; info callbacks use it to run dialog work on the UI thread.
     */
    private final Handler mainHandler = new Handler();

    // State for rotation
    private int displayRotation = -1;

    // State for AudioService
    private AudioService audioService;
    /**
     * Set in onStart and cleared in onStop, so at most one instance is registered at a time.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True only between onServiceConnected and onServiceDisconnected or onStop; audioService
     * itself may stay non-null after a disconnect, so code checks this flag when deciding whether
     * to bind.
     */
    private boolean audioServiceBound = false;

    // Controls for progress display
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Cancelled and dropped in onStop so a running sync does not continue after the activity is
     * stopped.
     */
    private CacheSyncTask cacheSyncTask;
    private boolean showShareAction = true;

    // State for AudioCacheService
    private AudioCacheService audioCacheService;
    /**
     * True while cacheServiceConnection is connected; when audioCacheService is null, the cache
     * menu actions start AudioCacheService with explicit intents instead of calling it directly.
     */
    private boolean cacheServiceBound;

    // State for SetRingtoneService
    private SetRingtoneReceiver setRingtoneReceiver;

    // State for PlaylistManager
    private PlaylistState playlistConnectionReceiver;
    /**
     * Registered for the five PlaylistManager broadcast actions in onStart and unregistered in
     * onStop.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Static state
    private static boolean sDebugEnabled = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent activity can be
     * reached.
     */
    private static MivorioActivity.ParentChecker sMivorioHelper = new MivorioActivity.ParentChecker();

    private static String getAnalyticsEventName()
    {
        // Always returns "audio_event", since the literal is lower-cased before the suffix is
        // added.
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        // Uses the same string resource as the toolbar title set in onCreate.
        return getString(R.string.Audio174557_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent class names come from a string-array resource, so changing the parent screens
        // only needs a resource change.
        return getResources().getStringArray( R.array.activity_000_classes );
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Checks reachability against the "material" key using the static helper.
        return sMivorioHelper.isReachable( this, "material" );
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public final void onItemClick( int index )
    {
        // Negative indices, such as RecyclerView.NO_POSITION from a click on a row that is being
        // removed, are ignored.
        if( index < 0 )
            return;

        // Plays the clicked row through the service; the index is a list position, which playTrack
        // uses for both the playlist and the adapter.
        playTrack( index );
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    void showTrackInfoDialog( AudioItem item, ItemResult result )
    {
        // The fetch is finished once this runs, so the task and item are cleared first; a later
        // request can then start a new fetch, and onSaveInstanceState no longer parcels this item.
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if( mainHandler != null )
        {
            // Dialog calls must run on the UI thread, and this may be called from a fetch
            // callback, so the work is posted to mainHandler rather than done in place.
            mainHandler.post( new Runnable()
            {
                @Override
                public final void run()
                {
                    // Removes the progress dialog entirely, so the next showDialog(3) creates a
                    // fresh one and runs onPrepareDialog to start a new fetch.
                    removeDialog( 3 );

                    // ItemResult.empty() is compared by identity, so only that shared instance or
                    // null takes the title-only branch; any other result, even one without data,
                    // is formatted.
                    if( result == null || result == ItemResult.empty() )
                    {
                        // No stream data -- only the title is shown
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        // Platform line separator; a song title is placed after a blank line. For
                        // example, item "Jazz Radio" with song "Blue Tune" gives "Jazz Radio", an
                        // empty line, then "Blue Tune".
                        String CR = System.getProperty("line.separator");

                        if( result.getSongTitle().length() > 0 )
                            trackInfoTitle = item.title + CR + CR + result.getSongTitle();
                        else
                            trackInfoTitle = item.title;

                        StringBuilder output = new StringBuilder();
                        // A non-zero streamStatus reads as online; the listener counts and bitrate
                        // follow on separate lines, each formatted by its string resource.
                        output.append( getString( result.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline ) );
                        output.append( CR );
                        output.append( getString( R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners ) );
                        output.append( CR );
                        output.append( getString( R.string.metadata_peak_listeners, result.peakListeners ) );
                        output.append( CR );
                        output.append( getString( R.string.metadata_max_listeners, result.maxListeners ) );
                        output.append( CR );
                        output.append( getString( R.string.metadata_bitrate, result.bitrate ) );
                        trackInfoShoutcast = output.toString();
                    }

                    // Stream results carry no artist, album or year, so these are cleared to keep
                    // a previous track's values from showing in the dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A newly shown track always starts scrolled to the top; only a recreated
                    // dialog restores a saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog creates dialog 2 on first use and calls onPrepareDialog each
                    // time, which copies the fields set above into the views.
                    showDialog( 2 );
                    isNewLastBadHtml( item.url );
                }
            } );
        }
    }

    void clearTrackInfo()
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    void resetTrackInfoScroll()
    {
        trackInfoScrollY = 0;
    }

    void prepareTrackInfo()
    {
    }

    private boolean isNewLastBadHtml( String url )
    {
        // True for any non-null URL that differs from lastBadHtml; a null URL is never new, and
        // while lastBadHtml is null every non-null URL counts as new.
        return url != null && ! url.equals(lastBadHtml);
    }

    /**
     * Formats as title (artist, album, year), skipping empty parts, with a stream's URL appended.
     * Example: "Song", artist "Band", year "1999" gives "Song (Band, 1999)". With no title only
     * the URL is used. With no item, title or URL the result is empty.
     */
    private String buildNowPlayingText( AudioItem item )
    {
        String nowPlaying = "";

        if( item != null )
        {
            String title = item.title;

            if( title != null && title.length() > 0 )
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Only non-empty parts are joined, with ", " between them. For example, artist
                // "Band", no album and year "1999" append " (Band, 1999)".
                if( hasArtist || hasAlbum || hasYear )
                {
                    // Some metadata is present
                    title += " (";

                    if( hasArtist )
                    {
                        title += artist;

                        if( hasAlbum )
                            title += ", " + album;

                        if( hasYear )
                            title += ", " + year;
                    }
                    else if( hasAlbum )
                    {
                        title += album;

                        if( hasYear )
                            title += ", " + year;
                    }
                    else if( hasYear )
                        title += year;

                    title += ")";
                }

                // The URL is only appended when there is a title; the branch below uses a bare URL
                // whether or not the item is a stream.
                if( item.isStream() )
                {
                    // Streams also share their URL
                    if( title.length() > 0 )
                        title += " ";

                    title += item.url;
                }

                nowPlaying = title;
            }
            else
            {
                // With no title, a non-empty URL alone becomes the text, so a stream still
                // produces something to share.
                String url = item.url;

                if( url != null && url.length() > 0 )
                   nowPlaying = item.url;
            }
        }

        // The result is wrapped in the listening_to format; an empty string tells callers to
        // substitute their own fallback text.
        return nowPlaying.length() > 0 ? getString( R.string.listening_to, nowPlaying ) : "";
    }

    /**
     * Starts setting a sound once WRITE_EXTERNAL_STORAGE is granted. The request code (1 to 3) and
     * track index are kept in pendingPermissionRequest and pendingTrackIndex until the answer
     * arrives. A decline or cancel resets both to -1.
     */
    private void applyRingtoneWithPermission( int requestType, int trackIndex )
    {
        // Stored before any branch so the rationale dialog's positive button and
        // onRequestPermissionsResult can recover the request code and track index later.
        pendingPermissionRequest = requestType;
        pendingTrackIndex = trackIndex;

        if( ContextCompat.checkSelfPermission( Audio174557.this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED )
        {
            // The rationale is shown when the platform reports that the user has declined before;
            // the actual request is then deferred until the user presses OK.
            if( ActivityCompat.shouldShowRequestPermissionRationale( Audio174557.this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) )
            {
                // Show an explanation to the user; the permission is requested when they accept it.
                String message = getString( R.string.file_save_permission_request );
                // One listener serves both buttons. Positive passes pendingPermissionRequest,
                // which still equals requestType, as the request code; negative and any other
                // button clear the pending state, since no answer will follow.
                DialogInterface.OnClickListener okCancelListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick( DialogInterface dialog, int button )
                    {
                        switch( button )
                        {
                            case DialogInterface.BUTTON_NEGATIVE:

                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:

                                String [] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
                                // The answer arrives in onRequestPermissionsResult, which starts
                                // the service with pendingTrackIndex for request codes 1 to 3.
                                ActivityCompat.requestPermissions( Audio174557.this, permissions, pendingPermissionRequest );
                                break;

                            default:

                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                // Back or a touch outside cancels instead of clicking, so this clears the pending
                // state too; otherwise a stale index would stay stored.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel( DialogInterface dialog )
                    {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showPermissionRationale( message, okCancelListener, cancelListener );
            }
            else
            {
                // No rationale provided -- just request the permission
                String [] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
                // No rationale needed, so the system prompt is shown at once with requestType as
                // the request code.
                ActivityCompat.requestPermissions( Audio174557.this, permissions, requestType );
            }
        }
        else
        {
            // Already have permission
            switch( requestType )
            {
                case sREQUEST_WRITE_STORAGE_RINGTONE:
                    // Permission is already granted, so the service starts synchronously and the
                    // pending fields are cleared right after; a requestType outside 1 to 3 does
                    // nothing here but is still cleared.
                    startSetRingtoneService( trackIndex, RingtoneManager.TYPE_RINGTONE );
                    break;

                case sREQUEST_WRITE_STORAGE_NOTIFICATION:
                    startSetRingtoneService( trackIndex, RingtoneManager.TYPE_NOTIFICATION );
                    break;

                case sREQUEST_WRITE_STORAGE_ALARM:
                    startSetRingtoneService( trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    private void showPermissionRationale( String message, DialogInterface.OnClickListener okCancelListener, DialogInterface.OnCancelListener cancelListener )
    {
        // The positive and negative buttons share the caller's click listener, which tells them
        // apart by the button constant; the cancel listener covers dismissal without a button.
        new android.support.v7.app.AlertDialog.Builder( this )
                .setMessage( message )
                .setPositiveButton( android.R.string.ok, okCancelListener )
                .setNegativeButton( android.R.string.cancel, okCancelListener )
                .setOnCancelListener( cancelListener )
                .create().show();
    }

    private void showToast( String message )
    {
        // Null or empty messages are ignored, which lets callers pass null to skip the toast, as
        // the menu handlers do.
        if( message != null && message.length() > 0 )
        {
            // Created once with empty text and reused; setText then show updates the visible toast
            // in place.
            if( statusToast == null )
                statusToast = Toast.makeText( this, "", Toast.LENGTH_SHORT );

            if( statusToast != null )
            {
                statusToast.setText( message );
                statusToast.show();
            }
        }
    }

    private void updatePlayPauseButtons( boolean serviceIsPlaying )
    {
        // The pause button shows only when the service is playing and holds this screen's
        // playlist. For example, the service playing another screen's list shows play here, not
        // pause.
        boolean playlistActive = serviceIsPlaying && isServicePlayingPlaylist();

        if( playButton == null )
            playButton = (ImageButton) findViewById( R.id.play );

        if( playButton != null )
        {
            if( playlistActive )
                playButton.setVisibility( View.GONE );
            else
                playButton.setVisibility( View.VISIBLE );
        }

        if( pauseButton == null )
            pauseButton = (ImageButton) findViewById( R.id.pause );

        if( pauseButton != null )
        {
            if( playlistActive )
                pauseButton.setVisibility( View.VISIBLE );
            else
                pauseButton.setVisibility( View.GONE );
        }
    }

    private boolean isCachedFileAvailable( String filename )
    {
        // A file counts as available only when the cache service is bound, the name is non-empty
        // and the path the service builds for it exists on disk.
        return audioCacheService != null && filename != null && filename.length() > 0 && new File( audioCacheService.getFilePath( filename ) ).exists();
    }

    private void updateShuffleIndicator( Playlist.ShuffleMode shuffleMode )
    {
        ImageButton shuffle = (ImageButton) findViewById( R.id.indicator_shuffle );

        if( shuffle != null )
        {
            int color;

            // SEQUENTIAL shows the plain icon in the dark color; SHUFFLE keeps the current
            // drawable and uses the light color to mark it active; any other value gets the dark
            // filter and returns early.
            switch( shuffleMode )
            {
                case SEQUENTIAL:

                    shuffle.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
                    color = darkIconColor;
                    break;

                case SHUFFLE:

                    color = lightIconColor;
                    break;

                default:

                    shuffle.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
                    shuffle.setColorFilter( darkIconColor, PorterDuff.Mode.SRC_IN );
                    return;
            }

            shuffle.setColorFilter( color, PorterDuff.Mode.SRC_IN );
        }
    }

    private void setShuffleMode( Playlist.ShuffleMode shuffleMode, String message )
    {
        // The local playlist is shuffled first; the service's copy is reshuffled only when it does
        // not share its order with the local one, so a shared or linked playlist is not shuffled
        // twice.
        if( playlist != null )
        {
            playlist.shuffleMode = shuffleMode;

            if( shuffleMode == Playlist.ShuffleMode.SHUFFLE )
                playlist.shuffle();
        }

        // Both playlists get the mode so the next advance, local or in the service, follows it
        // even before a file reload.
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if( servicePlaylist != null )
        {
            servicePlaylist.shuffleMode = shuffleMode;

            if( shuffleMode == Playlist.ShuffleMode.SHUFFLE && ( playlist == null || ! servicePlaylist.sharesOrderWith( playlist ) ) )
                servicePlaylist.shuffle();
        }

        updateShuffleIndicator( shuffleMode );
        // Persisted in the named mode file, which getSavedShuffleMode, onPrepareOptionsMenu and
        // the playlist builders read back; commit writes synchronously before returning.
        SharedPreferences preferences = getModePreferences();

        if( preferences != null )
        {
            SharedPreferences.Editor editor = preferences.edit();

            if( editor != null )
            {
                editor.putString( sPLAYLIST_MODE, shuffleMode.name() );
                editor.commit();
            }
        }

        // Messages are passed only by the indicator button handler; the options menu passes null
        // so no toast appears.
        if( message != null && message.length() > 0 )
            showToast( message );
    }

    private void updateRepeatIndicator( Playlist.RepeatMode repeatMode )
    {
        ImageView repeat = (ImageView) findViewById( R.id.indicator_repeat );

        if( repeat != null )
        {
            int color;

            // OFF shows the repeat icon dark; ONE_TRACK shows the repeat-one icon light;
            // ALL_TRACKS shows the repeat icon light. The filter set after the switch decides the
            // final tint for these three.
            switch( repeatMode )
            {
                case OFF:

                    repeat.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    color = darkIconColor;
                    break;

                case ONE_TRACK:

                    repeat.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp ) );
                    color = lightIconColor;
                    break;

                case ALL_TRACKS:

                    repeat.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    repeat.setColorFilter( ThemeUtils.getAttrColor( this, R.attr.colorPrimary ) );
                    color = lightIconColor;
                    break;

                default:

                    repeat.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    repeat.setColorFilter( darkIconColor, PorterDuff.Mode.SRC_IN );
                    return;
            }

            repeat.setColorFilter( color, PorterDuff.Mode.SRC_IN );
        }
    }

    private void setRepeatMode( Playlist.RepeatMode repeatMode, String message )
    {
        // The service's mode is set through its setter, while the local playlist field is set
        // directly; both must change so manual and automatic advances agree.
        if( audioService != null )
            audioService.setRepeatMode( repeatMode );

        if( playlist != null )
            playlist.repeatMode = repeatMode;

        updateRepeatIndicator( repeatMode );
        // Stored as the enum name so Playlist.RepeatMode.valueOf can read it back in
        // getSavedRepeatMode.
        SharedPreferences preferences = getModePreferences();

        if( preferences != null )
        {
            SharedPreferences.Editor editor = preferences.edit();

            if( editor != null )
            {
                editor.putString( sREPEAT_MODE, repeatMode.name() );
                editor.commit();
            }
        }

        if( message != null && message.length() > 0 )
            showToast( message );
    }

    private void updateModeIndicators()
    {
        // Reads the persisted modes rather than the playlist's, so indicators match what new
        // playlists will be built with.
        updateShuffleIndicator( getSavedShuffleMode() );
        updateRepeatIndicator( getSavedRepeatMode() );
    }

    private boolean isServicePlayingPlaylist()
    {
        // True whenever the service's playlist is the same list as ours, whether or not audio is
        // playing; callers check isPlaying or the player state separately.
        return audioService != null && playlist != null && playlist.isSameAs( audioService.getPlaylist() );
    }

    private boolean canWriteSettings()
    {
        // On API 23 and up, writing system settings (needed for ringtones) needs a per-app grant
        // the user gives in system settings; below that the manifest permission is enough.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
            return Settings.System.canWrite( this );
        else
            return true; // Not required below API 23
    }

    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService( TELEPHONY_SERVICE );
        // A missing TelephonyManager is treated as having telephony; only PHONE_TYPE_NONE, as on a
        // device without a phone radio, hides the ringtone option and blocks setting a ringtone.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void setCurrentTimeText( String text )
    {
        // Looked up on demand because the view lives in the music_controls stub inflated in
        // onCreate.
        if( currentTimeView == null )
            currentTimeView = (TextView) findViewById( R.id.time_current );

        if( currentTimeView != null )
            currentTimeView.setText( text );
    }

    private void setTotalTimeText( String text )
    {
        if( totalTimeView == null )
            totalTimeView = (TextView) findViewById( R.id.time_total );

        if( totalTimeView != null )
            totalTimeView.setText( text );
    }

    private void resetSeekBarPosition()
    {
        // A missing seek bar is skipped, but the time text is reset to 0:00 either way.
        if( seekBar == null )
            seekBar = (SeekBar) findViewById( R.id.seekbar );

        if( seekBar != null )
            seekBar.setProgress( 0 );

        setCurrentTimeText( "0:00" );
    }

    private void playTrack( int trackIndex )
    {
        // The local index moves first so the list can mark the chosen row even when no service is
        // available yet.
        if( playlist != null )
            playlist.setCurrentIndex( trackIndex );

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter, so the adapter must be showing the same playlist as the
        // field for the index to match.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem( trackIndex ) : null;

        if( item != null && audioService != null )
        {
            // The service is handed our playlist before the play intent, so the track index in the
            // intent refers to this list; autostart is turned off because the intent itself starts
            // playback.
            audioService.setPlaylist( playlist );
            audioService.startIndex = 0;
            audioService.setAutoStart( false );
            Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
            intent.putExtra( "com.mivorio.dev653890.app649150.extra.TRACK_INDEX", trackIndex );
            startService( intent );
            // Forces setTrackTitleText to look up the title view again on the next update.
            trackTitleView = null;

            // audioService can stay set after a disconnect clears audioServiceBound, so this binds
            // again; onServiceConnected then refreshes the controls instead of this method.
            if( ! audioServiceBound )
            {
                bindRequested = true;
                bindService( intent, audioServiceConnection, Context.BIND_AUTO_CREATE );
                return;
            }

            updatePlayerControls();
        }
    }

    private void savePlaybackState()
    {
        if( layoutManager != null )
        {
            // findFirstCompletelyVisibleItemPosition returns NO_POSITION when no row is fully
            // visible as well as when the list is empty; both are stored as 0.
            int firstVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();

            if( firstVisibleItemPosition == RecyclerView.NO_POSITION )
            {
                // List is empty -- use 0 for the position
                firstVisibleItemPosition = 0;
            }

            SharedPreferences preferences = getPreferences( MODE_PRIVATE );

            if( preferences != null )
            {
                SharedPreferences.Editor editor = preferences.edit();

                if( editor != null )
                {
                    editor.putInt( sLIST_INDEX, firstVisibleItemPosition );

                    // Player state and current index are stored only when a playlist exists; the
                    // list position is stored either way.
                    if( playlist != null )
                    {
                        editor.putString( sPLAYER_STATE, playlist.playerState.name() );
                        editor.putInt( sCURRENT_TRACK, playlist.getCurrentIndex() );
                    }

                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    private Playlist.RepeatMode getSavedRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getModePreferences();

        // The stored value must be an exact constant name, as written by setRepeatMode through
        // name(); without a stored value the default is OFF.
        if( preferences != null )
            repeatMode = Playlist.RepeatMode.valueOf( preferences.getString( sREPEAT_MODE, Playlist.RepeatMode.OFF.name() ) );

        if( repeatMode == null )
        {
            if( playlist != null )
                repeatMode = playlist.repeatMode;
            else
            {
                if( audioService != null )
                    repeatMode = audioService.getRepeatMode();
                else
                    repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getModePreferences();

        // Read the same way as the repeat mode, defaulting to SEQUENTIAL; the value is the name
        // written by setShuffleMode.
        if( preferences != null )
            shuffleMode = Playlist.ShuffleMode.valueOf( preferences.getString( sPLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name() ) );

        if( shuffleMode == null )
        {
            if( playlist != null )
                shuffleMode = playlist.shuffleMode;
            else
            {
                if( audioService != null )
                    shuffleMode = audioService.getShuffleMode();
                else
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private SharedPreferences getModePreferences()
    {
        // A named private file, separate from the activity's getPreferences file that holds list
        // position, player state and current track.
        return getSharedPreferences( sPREFERENCES_NAME, MODE_PRIVATE );
    }

    private void savePlaylistToFile()
    {
        // Saving works on the static current playlist of the manager, so setCurrentPlaylist is
        // called before startService; the manager answers with PLAYLIST_SAVED or ERROR broadcasts.
        Intent intent = new Intent( "com.mivorio.dev653890.app649150.Audio174557.PlaylistManager.action.SAVE", null, this, Audio174557_PlaylistManager.class );
        intent.putExtra( "com.mivorio.dev653890.app649150.PlaylistManager.extra.FILENAME", "Audio174557_playlist.json" );
        Audio174557_PlaylistManager.setCurrentPlaylist( playlist );
        startService( intent );
    }

    private void loadPlaylistFromFile( long maxAgeMillis )
    {
        // Asks the manager to load the saved file if it is no older than maxAgeMillis; the outcome
        // comes back as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver expand
        // the playlist instead.
        Intent intent = new Intent( "com.mivorio.dev653890.app649150.Audio174557.PlaylistManager.action.LOAD", null, this, Audio174557_PlaylistManager.class );
        intent.putExtra( "com.mivorio.dev653890.app649150.PlaylistManager.extra.FILENAME", "Audio174557_playlist.json" );
        intent.putExtra( "com.mivorio.dev653890.app649150.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis );
        startService( intent );
    }

    private void expandPlaylist()
    {
        // Built on the application context; the manager receives the resource ids of the four
        // track arrays and fills a playlist carrying this screen's key, mode settings and id.
        Intent intent = new Intent( "com.mivorio.dev653890.app649150.Audio174557.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio174557_PlaylistManager.class );
        // No tracks are added here; only the key, modes and id are set before the playlist is
        // given to the manager as its current one.
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander( this );
        playlistExpander.key = "Audio174557/playlist_649150_653890_174557";
        playlistExpander.mode = Playlist.PlaylistMode.AUTOMATIC;
        playlistExpander.shuffleMode = getSavedShuffleMode();
        playlistExpander.repeatMode = getSavedRepeatMode();
        playlistExpander.id = getClass().getName();
        Audio174557_PlaylistManager.setCurrentPlaylist( playlistExpander.build() );
        intent.putExtra( "com.mivorio.dev653890.app649150.PlaylistManager.extra.FILES_RES_ID", R.array.Audio174557_track_files );
        intent.putExtra( "com.mivorio.dev653890.app649150.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio174557_track_titles );
        intent.putExtra( "com.mivorio.dev653890.app649150.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio174557_track_descriptions );
        intent.putExtra( "com.mivorio.dev653890.app649150.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio174557_track_types );
        intent.putExtra( "com.mivorio.dev653890.app649150.PlaylistManager.extra.FILENAME", "Audio174557_playlist.json" );

        // The playlist is saved once expanding has completed
        intent.putExtra( "com.mivorio.dev653890.app649150.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
        startService( intent );
        // The spinner stays until PLAYLIST_EXPANDED, an ERROR with ERROR_EXPANDING, or onStop
        // hides it.
        showRefreshAction();
    }

    private void showRefreshAction()
    {
        if( refreshMenuItem != null )
        {
            // A ProgressBar replaces the refresh icon as the item's action view to show that work
            // is running.
            android.support.v4.view.MenuItemCompat.setActionView( refreshMenuItem, new android.widget.ProgressBar( this ) );
            refreshActionPending = false;
        }
        else
            refreshActionPending = true;
    }

    private void hideRefreshAction()
    {
        if( refreshMenuItem != null )
            android.support.v4.view.MenuItemCompat.setActionView( refreshMenuItem, (View) null );
        refreshActionPending = false;
    }

    private void syncServicePlaylist( Playlist newPlaylist )
    {
        // Both callers in this class assign the field before calling, so playlist and newPlaylist
        // are one object there. Without a service playlist, newPlaylist is handed over directly.
        if( audioService != null && newPlaylist != null )
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if( servicePlaylist != null )
            {
                Playlist.loadStatic();

                // When the service's playlist differs in content from ours but is the same list as
                // newPlaylist, the service's current track is carried over to newPlaylist; a
                // different list altogether makes the method return and leaves the service
                // untouched.
                if( ! servicePlaylist.isEqualTo( playlist ) )
                {
                    if( ! servicePlaylist.isSameAs( newPlaylist ) )
                        return;

                    int trackIndex = servicePlaylist.getCurrentIndex();

                    // The service's index is trusted only if it still points at the item the
                    // service reports as current; otherwise the current item is looked up in
                    // newPlaylist by item, then by URI. For example, a current item found by URI
                    // at 4 sets index 4.
                    if( trackIndex == -1 || ! AudioItem.areSame( servicePlaylist.getItem( trackIndex ), audioService.getCurrentItem() ) )
                    {
                        AudioItem currentTrack = audioService.getCurrentItem();

                        if( currentTrack != null )
                        {
                            trackIndex = newPlaylist.indexOf( currentTrack );

                            if( trackIndex == -1 )
                                trackIndex = newPlaylist.indexOfUri( currentTrack.url );
                        }
                        else
                            trackIndex = -1;
                    }

                    // An index of -1, from a miss or from no current item, leaves newPlaylist's
                    // index unchanged.
                    if( newPlaylist.isValidIndex( trackIndex ) )
                        newPlaylist.setCurrentIndex( trackIndex );
                }

                // Copies the service's player state so the list can show whether the carried-over
                // track is playing or paused.
                newPlaylist.playerState = audioService.getPlayerState();
            }

            audioService.setPlaylist( newPlaylist );
            audioService.startIndex = 0;
        }
    }

    @Override
    public final void onCreateTrackContextMenu( ContextMenu menu, int index )
    {
        // Each entry uses the track index as item id and the action code as group id, which
        // onContextItemSelected reads back; invalid indices get no menu entries.
        if( playlist != null && playlist.isValidIndex( index ) )
        {
            AudioItem item = playlist.getItem( index );

            if( item != null )
            {
                menu.setHeaderTitle( item.title );
                // Track info is offered only when an item exists at the index; group 6 opens the
                // progress dialog that starts the fetch.
                menu.add( 6, index, 0, R.string.audio_context_menu_track_info );
            }
            else
                menu.setHeaderTitle( R.string.audio_context_menu_title );

            // The ringtone entry also needs telephony, since startSetRingtoneService refuses
            // ringtones on devices without it.
            if( showRingtoneMenu && hasTelephony() )
                menu.add( 1, index, 0, R.string.audio_context_menu_ringtone );

            if( showNotificationMenu )
                menu.add( 2, index, 0, R.string.audio_context_menu_notification_sound );

            if( showAlarmMenu )
                menu.add( 3, index, 0, R.string.audio_context_menu_alarm_sound );

            if( showShareMenu )
                menu.add( 4, index, 0, R.string.audio_context_menu_share );
        }
    }

    @Override
    public boolean onContextItemSelected( MenuItem menuItem )
    {
        // Item id -1 is passed to super unchanged; other ids are track indexes set by
        // onCreateTrackContextMenu, and the group id selects the action.
        int index = menuItem.getItemId();

        if( index == -1 )
            return super.onContextItemSelected( menuItem );

        int groupId = menuItem.getGroupId();

        if( groupId == 6 )
        {
            // Track info
            if( playlist != null )
            {
                AudioItem item = playlist.getItem( index );

                if( item != null )
                {
                    item.type.isLiveStream();
                    // The item is kept in pendingTrackInfoItem so onPrepareDialog for dialog 3
                    // knows what to fetch, and so it survives recreation.
                    pendingTrackInfoItem = item;
                    showDialog( 3 );
                }
            }

            return true;
        }

        Intent intent = null;

        switch( groupId )
        {
            // Groups 1 to 3 pass two gates in order: the write settings grant (through the system
            // screen when missing), then WRITE_EXTERNAL_STORAGE inside
            // applyRingtoneWithPermission.
            case 1:

                if( showRingtoneMenu )
                {
                    if( canWriteSettings() )
                        applyRingtoneWithPermission( sREQUEST_WRITE_STORAGE_RINGTONE, index );
                    else
                        requestWriteSettingsPermission( sREQUEST_WRITE_STORAGE_RINGTONE, index );
                }

                break;

            case 2:

                if( showNotificationMenu )
                {
                    if( canWriteSettings() )
                        applyRingtoneWithPermission( sREQUEST_WRITE_STORAGE_NOTIFICATION, index );
                    else
                        requestWriteSettingsPermission( sREQUEST_WRITE_STORAGE_NOTIFICATION, index );
                }

                break;

            case 3:

                if( showAlarmMenu )
                {
                    if( canWriteSettings() )
                        applyRingtoneWithPermission( sREQUEST_WRITE_STORAGE_ALARM, index );
                    else
                        requestWriteSettingsPermission( sREQUEST_WRITE_STORAGE_ALARM, index );
                }

                break;

            case 4:

                if( showShareMenu )
                {
                    if( playlist != null )
                    {
                        AudioItem item = playlist.getItem( index );

                        if( item != null )
                        {
                            // Builds the share text from the selected item, not the playing one;
                            // an empty result falls back to the app name.
                            String nowPlaying = buildNowPlayingText( item );

                            if( nowPlaying.length() == 0 )
                                nowPlaying = getString( R.string.listening_to, AppInfo.getName( this, listeningAppId ) );

                            intent = new Intent( Intent.ACTION_SEND );
                            intent.setType( "text/plain" );
                            intent.putExtra( Intent.EXTRA_TEXT, nowPlaying );
                        }
                        else
                            Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
                    }
                    else
                        Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();

                    if( intent != null )
                        startActivity( intent );
                }

                break;

            // Download-then-play applies only to cacheable items that are not live streams; the
            // play intent is wrapped in a PendingIntent that the cache service fires when the
            // download completes.
            case 11:

                // Download the track and play it once the download is complete
                if( playlist != null )
                {
                    AudioItem item = playlist.getItem( index );

                    if( item != null && item.isCacheable() && ! item.type.isLiveStream() )
                    {
                        // PendingIntent equality ignores extras, so a new request code per call
                        // keeps pending intents for different tracks separate.
                        int requestCode = NotificationIds.nextId();
                        Playlist currentPlaylist = playlist;
                        String title = item.title;
                        Intent playIntent = new Intent( "com.mivorio.dev653890.app649150.audio.action.PLAY", null, this, AudioService.class );
                        playIntent.putExtra( "com.mivorio.dev653890.app649150.extra.TRACK_INDEX", index );
                        playIntent.putExtra( "com.mivorio.dev653890.app649150.extra.PLAYER_TYPE", 0 );

                        if( currentPlaylist != null )
                            playIntent.putExtra( "com.mivorio.dev653890.app649150.extra.PLAYLIST_ID", currentPlaylist.id );

                        // The action prefix and the load pending intent let the service reach this
                        // screen's playlist manager and file when it plays later, possibly without
                        // this activity running.
                        playIntent.putExtra( "com.mivorio.dev653890.app649150.extra.PLAYLIST_MANAGER_PREFIX", Audio174557_PlaylistManager.getActionPrefix() );

                        if( title != null && ! title.isEmpty() )
                            playIntent.putExtra( "com.mivorio.dev653890.app649150.extra.TITLE", title );

                        // Pending intent that makes the Playlist Manager load our playlist file
                        Intent loadIntent = Audio174557_PlaylistManager.createLoadIntent( this, "Audio174557_playlist.json" );
                        playIntent.putExtra( "com.mivorio.dev653890.app649150.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService( this, NotificationIds.nextId(), loadIntent, 0 ) );
                        PendingIntent pendingIntent = PendingIntent.getService( this, requestCode, playIntent, 0 );

                        // Without a PendingIntent the download cannot trigger playback, so the
                        // user is told and no download starts.
                        if( pendingIntent == null )
                        {
                            Toast.makeText( this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG ).show();
                            return true;
                        }

                        // A bound cache service is called directly; otherwise the same request is
                        // sent as a DOWNLOAD intent with AUTOPLAY true and the pending intent.
                        if( audioCacheService != null )
                            audioCacheService.download( item.url, false, true, pendingIntent );
                        else
                        {
                            Intent downloadIntent = new Intent( "com.mivorio.dev653890.app649150.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
                            downloadIntent.putExtra( "com.mivorio.dev653890.app649150.extra.FROM_URI", item.url );
                            downloadIntent.putExtra( "com.mivorio.dev653890.app649150.extra.AUTOPLAY", true );
                            downloadIntent.putExtra( "com.mivorio.dev653890.app649150.extra.AUTOPLAY_INTENT", pendingIntent );
                            startService( downloadIntent );
                        }

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }

                break;

            case 12:

                // Download the track into the cache
                if( playlist != null )
                {
                    AudioItem item = playlist.getItem( index );

                    // Same eligibility as download-and-play; downloads only, with AUTOPLAY false
                    // when sent by intent.
                    if( item != null && item.isCacheable() && ! item.type.isLiveStream() )
                    {
                        if( audioCacheService != null )
                            audioCacheService.downloadFile( item.url );
                        else
                        {
                            Intent downloadIntent = new Intent( "com.mivorio.dev653890.app649150.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
                            downloadIntent.putExtra( "com.mivorio.dev653890.app649150.extra.FROM_URI", item.url );
                            downloadIntent.putExtra( "com.mivorio.dev653890.app649150.extra.AUTOPLAY", false );
                            startService( downloadIntent );
                        }
                    }
                }

                break;

            case 13:

                // Cancel a download
                if( playlist != null && audioCacheService != null )
                {
                    // Cancelling needs the bound cache service; without it nothing happens.
                    AudioItem item = playlist.getItem( index );

                    if( item != null )
                        audioCacheService.cancelDownload( item.url );
                }

                break;

            case 14:
            // Both groups play the track the same way as a row tap.
            case 15:

                playTrack( index );
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;

            case 16:

                // Pause the track if it is the one the service is playing
                if( audioService != null && playlist != null && playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( index ) )
                {
                    // Pause and stop act only when the service holds this playlist and the index
                    // is its current track, so another track's menu cannot pause what is playing.
                    audioService.startIndex = 0;
                    audioService.setAutoStart( false );
                    intent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
                    startService( intent );
                }

                break;

            case 17:

                // Stop the track if it is the one the service is playing
                if( audioService != null && playlist != null && playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( index ) )
                {
                    audioService.startIndex = 0;
                    audioService.setAutoStart( false );
                    intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
                    startService( intent );
                }

                break;

            case 18:

                // Reset play progress of the track
                if( audioService != null && playlist != null )
                {
                    // handled records whether any progress was reset, so the list redraws only
                    // then; with no cache service and a track that is not current, nothing
                    // changes.
                    boolean handled = false;

                    // For the playing track, the service seeks to the start and the stored
                    // progress is cleared; for other tracks only the stored progress in the cache
                    // is cleared.
                    if( playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( index ) )
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoStart( false );
                        audioService.seekTo( 0 );

                        if( audioCacheService != null )
                            audioCacheService.setProgress( playlist.getUri( index ), 0 );

                        handled = true;
                    }
                    else if( audioCacheService != null )
                    {
                        audioCacheService.setProgress( playlist.getUri( index ), 0 );
                        handled = true;
                    }

                    if( handled )
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if( adapter != null )
                            adapter.notifyDataSetChanged();
                    }
                }

                break;

            case 19:

                // Delete the cached file
                if( playlist != null )
                {
                    AudioItem item = playlist.getItem( index );

                    if( item != null )
                    {
                        // A bound cache service deletes directly; otherwise a DELETE intent with
                        // the track URI is sent.
                        if( audioCacheService != null )
                            audioCacheService.deleteCachedFile( item.url );
                        else
                        {
                            Intent deleteIntent = new Intent( "com.mivorio.dev653890.app649150.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );
                            deleteIntent.putExtra( "com.mivorio.dev653890.app649150.extra.FROM_URI", item.url );
                            startService( deleteIntent );
                        }
                    }
                }

                break;

            default:

                return super.onContextItemSelected( menuItem );
        }

        return true;
    }

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        // Obtained here because onStart registers receivers on it and onStart always follows
        // onCreate.
        broadcastManager = LocalBroadcastManager.getInstance( this );

        setToolbarTitle( R.string.Audio174557_activity_title );
        ViewStub viewStub = (ViewStub) findViewById( R.id.music_controls );

        if( viewStub != null )
        {
            viewStub.setLayoutResource( R.layout.music_controls );
            // With NO_ID the inflated root keeps the id set in its own layout, which
            // onToolbarSwatchReady looks up as R.id.music_controls.
            viewStub.setInflatedId( ViewStub.NO_ID );

            View inflated = viewStub.inflate();

            if( inflated == null )
                viewStub.setVisibility( View.GONE );
        }

        // The play and pause buttons exist only after the stub is inflated, so they are looked up
        // after it; onClick routes all six controls by view id.
        if( playButton == null )
            playButton = (ImageButton) findViewById( R.id.play );

        if( playButton != null )
            playButton.setOnClickListener( this );

        if( pauseButton == null )
            pauseButton = (ImageButton) findViewById( R.id.pause );

        if( pauseButton != null )
            pauseButton.setOnClickListener( this );

        ImageButton prev = (ImageButton) findViewById( R.id.prev );

        if( prev != null )
            prev.setOnClickListener( this );

        ImageButton next = (ImageButton) findViewById( R.id.next );

        if( next != null )
            next.setOnClickListener( this );

        ImageButton shuffleMode = (ImageButton) findViewById( R.id.indicator_shuffle );

        if( shuffleMode != null )
            shuffleMode.setOnClickListener( this );

        ImageButton repeatMode = (ImageButton) findViewById( R.id.indicator_repeat );

        if( repeatMode != null )
            repeatMode.setOnClickListener( this );

        recyclerView = (RecyclerView) findViewById( R.id.recycler );
        // Rows do not change the RecyclerView's own size, which lets it skip relayout on adapter
        // changes.
        recyclerView.setHasFixedSize( true );

        layoutManager = new LinearLayoutManager( this );
        recyclerView.setLayoutManager( layoutManager );

        if( listeningAppId == -1 )
            listeningAppId = AppInfo.getNameId( this );

        boolean trackInfoDialogActive = false;

        // Restores the dialog and title state saved in onSaveInstanceState; the keys must match
        // exactly, including "LastBad7Html".
        if( savedInstanceState != null )
        {
            showingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
            trackInfoDialogActive = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString( "LastBad7Html" );
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable( "GettingTrackInfo" );

            // A fetch that was running when the activity was destroyed also counts as an active
            // info dialog.
            if( pendingTrackInfoItem != null )
                trackInfoDialogActive = true;

            trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
            trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
            trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
            trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
            trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
            trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
            trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );
            currentStatusText = savedInstanceState.getString( "StatusText" );

            // Puts back the title bar text at once so it does not flash no_track before the
            // service connects.
            if( currentStatusText != null )
                setTrackTitleText( currentStatusText );

            refreshActionPending = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
            refreshActionNeeded = savedInstanceState.getBoolean( "NeedRefreshAction" );
            playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
        }

        Intent intent = getIntent();

        if( intent != null )
        {
            // autoPlayTrack defaults to -1, meaning nothing to play.
            autoPlayTrack = intent.getIntExtra( "AutoPlayTrack", -1 );
            intent.getBooleanExtra( "fromNotification", false );
        }

        pendingAutoRefresh = false;

        // If the manager is already loading for an earlier instance, its broadcast will deliver
        // the playlist, so this instance only sets up the refresh state and waits.
        if( ! Audio174557_PlaylistManager.isLoading( this ) )
        {
            // Playlists with expandable tracks are expanded by the Playlist Manager and loaded from a file
            playlistExpandable = Playlist.isExpandable( this, R.array.Audio174557_track_types, R.array.Audio174557_track_files );

            if( playlistExpandable )
            {
                // The refresh menu item is kept for expandable playlists so the user can
                // re-expand.
                refreshActionNeeded = true;
                // A saved file up to a day old is used. 0 is passed instead when the track info
                // dialog was showing or being fetched before recreation.
                long maxAgeMillis = ( ! showingTrackInfo && ! trackInfoDialogActive ) ? DateUtils.DAY_IN_MILLIS : 0L;
                loadPlaylistFromFile( maxAgeMillis );
            }
            else
            {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // with saved modes and this class name as its id.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander( this );
                playlistExpander.key = "Audio174557/playlist_649150_653890_174557";
                playlistExpander = playlistExpander.addTracks( this, R.array.Audio174557_track_files, R.array.Audio174557_track_titles, R.array.Audio174557_track_descriptions, R.array.Audio174557_track_types );
                playlistExpander.mode = Playlist.PlaylistMode.AUTOMATIC;
                playlistExpander.shuffleMode = getSavedShuffleMode();
                playlistExpander.repeatMode = getSavedRepeatMode();
                playlistExpander.id = getClass().getName();
                playlist = playlistExpander.build();
                // The service is never bound yet during onCreate, so this only sets up the adapter
                // and scroll position; any autoplay waits for onServiceConnected.
                refreshPlaylistAdapter();
            }
        }
        else
        {
            // On first creation the flags are computed here; after recreation the restored values
            // are kept.
            if( savedInstanceState == null )
            {
                playlistExpandable = Playlist.isExpandable( this, R.array.Audio174557_track_types, R.array.Audio174557_track_files );
                refreshActionNeeded = playlistExpandable;
            }

            if( Audio174557_PlaylistManager.isExpanding( this ) )
                showRefreshAction();
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream( AudioManager.STREAM_MUSIC );
        AdManager.showAd( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );
        Display display = ( (WindowManager) getSystemService( WINDOW_SERVICE ) ).getDefaultDisplay();

        if( display != null )
            displayRotation = display.getRotation();

        // -1 asks applyToolbarColors to derive the icon color from the toolbar theme.
        applyToolbarColors( -1 );
    }

    private void applyToolbarColors( int color )
    {
        // With -1 the color is taken from the toolbar theme's background when the theme attribute
        // exists; if it does not, lightIconColor keeps its previous value.
        if( color == -1 )
        {
            int themeId = ThemeUtils.getAttrResourceId( this, R.attr.toolbar_theme );

            if( themeId != 0 )
            {
                // Choose the icon color from the toolbar's background color
                color = ThemeUtils.getIconColor( ThemeUtils.getBackgroundColor( this, themeId ) );
                lightIconColor = color;
            }
        }
        else
            lightIconColor = color;

        // darkIconColor starts equal to lightIconColor and is changed only when a toolbar theme is
        // available.
        darkIconColor = lightIconColor;
        int themeId = ThemeUtils.getAttrResourceId( this, R.attr.toolbar_theme );

        if( themeId != 0 )
            darkIconColor = ThemeUtils.getSecondaryIconColor( ThemeUtils.getBackgroundColor( this, themeId ), lightIconColor );

        // Main controls and texts get the light color; the shuffle and repeat indicators get the
        // dark color, which the mode indicator methods later override for active modes.
        ImageView play = (ImageView) findViewById( R.id.play );

        if( play != null )
            play.setColorFilter( lightIconColor, PorterDuff.Mode.SRC_IN );

        ImageView pause = (ImageView) findViewById( R.id.pause );

        if( pause != null )
            pause.setColorFilter( lightIconColor, PorterDuff.Mode.SRC_IN );

        TextView trackTitle = (TextView) findViewById( R.id.track_title );

        if( trackTitle != null )
            trackTitle.setTextColor( lightIconColor );

        TextView currentTime = (TextView) findViewById( R.id.time_current );

        if( currentTime != null )
            currentTime.setTextColor( lightIconColor );

        ImageView prev = (ImageView) findViewById( R.id.prev );

        if( prev != null )
            prev.setColorFilter( lightIconColor, PorterDuff.Mode.SRC_IN );

        ImageView next = (ImageView) findViewById( R.id.next );

        if( next != null )
            next.setColorFilter( lightIconColor, PorterDuff.Mode.SRC_IN );

        ImageView shuffle = (ImageView) findViewById( R.id.indicator_shuffle );

        if( shuffle != null )
            shuffle.setColorFilter( darkIconColor, PorterDuff.Mode.SRC_IN );

        ImageView repeat = (ImageView) findViewById( R.id.indicator_repeat );

        if( repeat != null )
            repeat.setColorFilter( darkIconColor, PorterDuff.Mode.SRC_IN );

        TextView totalTime = (TextView) findViewById( R.id.time_total );

        if( totalTime != null )
            totalTime.setTextColor( lightIconColor );
    }

    @Override
    protected Dialog onCreateDialog( int dialogId )
    {
        switch( dialogId )
        {
            // Dialog 2 is the track info dialog; its view is kept in trackInfoView because
            // onPrepareDialog and onSaveInstanceState read it later.
            case 2:

                trackInfoView = LayoutInflater.from( this ).inflate( R.layout.audio_track_info, null );

                // OK and cancel both clear showingTrackInfo, so a recreated activity does not
                // treat the info dialog as open.
                DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick( DialogInterface dialogInterface, int which )
                    {
                        showingTrackInfo = false;
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel( DialogInterface dialogInterface )
                    {
                        showingTrackInfo = false;
                    }
                };

                return new android.support.v7.app.AlertDialog.Builder( this )
                        .setTitle( R.string.track_info_dialog_title )
                        .setView( trackInfoView )
                        .setPositiveButton( android.R.string.ok, dismissListener )
                        .setOnCancelListener( cancelListener )
                        .create();

            // Dialog 3 is the indeterminate progress shown while info is fetched; onPrepareDialog
            // starts the fetch each time it is shown.
            case 3:

                ProgressDialog progressDialog = new ProgressDialog( this );
                progressDialog.setMessage( getString( R.string.getting_track_info ) );
                progressDialog.setIndeterminate( true );
                progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel( DialogInterface dialog )
                    {
                        // Cancelling stops the task and removes the dialog so the next request
                        // recreates it and calls onPrepareDialog again.
                        if( trackInfoTask != null )
                        {
                            trackInfoTask.cancel( true );
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog( 3 );
                        }
                    }
                } );

                return progressDialog;

            default:

                return super.onCreateDialog( dialogId );
        }
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate( R.menu.audio_list_options_menu, menu );

        // The share item is pinned to the action bar; otherwise it is removed from the menu.
        if( showShareAction )
        {
            MenuItem item = menu.findItem( R.id.share );

            if( item != null )
            {
                item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );

                if( item != null )
                {
                    item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                    item.setIcon( R.drawable.ic_share_black_24dp );
                }
            }
        }
        else
            menu.removeItem( R.id.share );

        // When refresh is kept, a spinner requested before the menu existed is shown now that the
        // item is known.
        if( refreshActionNeeded )
        {
            refreshMenuItem = menu.findItem( R.id.refresh );

            if( refreshActionPending )
                showRefreshAction();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem( R.id.refresh );
        }

        return super.onCreateOptionsMenu( inflater, menu, false );
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.showAd( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );
    }

    @Override
    protected void onDestroy()
    {
        // Cancels an info fetch still running so its callback does not act after the activity is
        // gone.
        if( trackInfoTask != null )
        {
            trackInfoTask.cancel( true );
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;
        // Binding was already undone in onStop; dropping the reference keeps later code from
        // reaching a service this instance no longer uses.
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem menuItem )
    {
        Intent intent = null;
        boolean handled = false;

        switch( menuItem.getItemId() )
        {
            case R.id.goto_current_track:

                // This item only shows a notice.
                Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
                handled = true;
                break;

            case R.id.refresh:

                // Saves the scroll position and player state before expanding, so
                // refreshPlaylistAdapter can restore the position when the new list arrives.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:

                // Repeat changes from the menu need a loaded playlist; without one the item falls
                // through to super.
                if( playlist != null )
                {
                    setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
                    handled = true;
                }

                break;

            case R.id.repeat_mode_off:

                if( playlist != null )
                {
                    setRepeatMode( Playlist.RepeatMode.OFF, null );
                    handled = true;
                }

                break;

            case R.id.repeat_mode_single:

                if( playlist != null )
                {
                    setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
                    handled = true;
                }

                break;

            case R.id.share:

                String nowPlayingText = "";

                // Prefers the service's now-playing text, skipping the no_track placeholder, and
                // adds the URL for streams. Without a service track it uses the local current
                // item; with nothing, the app name.
                if( audioService != null && audioService.hasTrack() )
                {
                    String trackTitle = audioService.getNowPlayingText();

                    if( trackTitle != null && trackTitle.length() > 0 && ! trackTitle.equals( getString( R.string.no_track ) ) )
                        nowPlayingText = getString( R.string.listening_to, trackTitle );

                    AudioItem currentItem = audioService.getCurrentItem();

                    if( currentItem != null && currentItem.isStream() )
                    {
                        if( nowPlayingText.length() > 0 )
                            nowPlayingText += " ";

                        nowPlayingText += currentItem.url;
                    }
                }
                else if( playlist != null && playlist.getCurrentIndex() != -1 )
                {
                    nowPlayingText = buildNowPlayingText( playlist.getCurrentItem() );
                }

                if( nowPlayingText.length() == 0 )
                    nowPlayingText = getString( R.string.listening_to, AppInfo.getName( this, listeningAppId ) );
                intent = new Intent( Intent.ACTION_SEND );
                intent.setType( "text/plain" );
                intent.putExtra( Intent.EXTRA_TEXT, nowPlayingText );
                startActivity( intent );
                handled = true;
                break;

            // The shuffle cases leave handled false, so super also receives the item and decides
            // the return value.
            case R.id.shuffle_mode_off:

                setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );
                break;

            case R.id.shuffle_mode_on:

                setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );
                break;

            case R.id.stop:

                // Stop is marked handled even when the service is not connected and nothing is
                // sent.
                if( audioService != null )
                {
                    intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
                    startService( intent );
                }
                handled = true;
                break;

            default:
                break;
        }

        if( ! handled )
        {
            if( ! super.onOptionsItemSelected( menuItem ) )
            {
                return false;
            }
        }

        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saved on every pause, so the list position and player state hold even if the process
        // ends.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog( int dialogId, Dialog dialog )
    {
        super.onPrepareDialog( dialogId, dialog );
        switch( dialogId )
        {
            case 2:

                // Show information about the current track
                if( showingTrackInfo && trackInfoView != null )
                {
                    TextView textView = (TextView) trackInfoView.findViewById( R.id.title_text );

                    if( textView != null )
                        textView.setText( trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString( R.string.track_has_no_title ) );

                    // Artist, album, year, stream status and description each follow one pattern:
                    // show heading, divider and text when the field is non-empty, otherwise hide
                    // all three.
                    View view = trackInfoView.findViewById( R.id.artist_heading );
                    View viewLine = trackInfoView.findViewById( R.id.artist_line );
                    TextView artistText = (TextView) trackInfoView.findViewById( R.id.artist_text );

                    if( trackInfoArtist != null && trackInfoArtist.length() > 0 )
                    {
                        if( view != null )
                            view.setVisibility( View.VISIBLE );

                        if( viewLine != null )
                            viewLine.setVisibility( View.VISIBLE );

                        if( artistText != null )
                        {
                            artistText.setText( trackInfoArtist );
                            artistText.setVisibility( View.VISIBLE );
                        }
                    }
                    else
                    {
                        if( view != null )
                            view.setVisibility( View.GONE );

                        if( viewLine != null )
                            viewLine.setVisibility( View.GONE );

                        if( artistText != null )
                            artistText.setVisibility( View.GONE );
                    }

                    view = trackInfoView.findViewById( R.id.album_heading );
                    viewLine = trackInfoView.findViewById( R.id.album_line );
                    TextView albumText = (TextView) trackInfoView.findViewById( R.id.album_text );

                    if( trackInfoAlbum != null && trackInfoAlbum.length() > 0 )
                    {
                        if( view != null )
                            view.setVisibility( View.VISIBLE );

                        if( viewLine != null )
                            viewLine.setVisibility( View.VISIBLE );

                        if( albumText != null )
                        {
                            albumText.setText( trackInfoAlbum );
                            albumText.setVisibility( View.VISIBLE );
                        }
                    }
                    else
                    {
                        if( view != null )
                            view.setVisibility( View.GONE );

                        if( viewLine != null )
                            viewLine.setVisibility( View.GONE );

                        if( albumText != null )
                            albumText.setVisibility( View.GONE );
                    }

                    view = trackInfoView.findViewById( R.id.year_heading );
                    viewLine = trackInfoView.findViewById( R.id.year_line );
                    TextView yearText = (TextView) trackInfoView.findViewById( R.id.year_text );

                    if( trackInfoYear != null && trackInfoYear.length() > 0 )
                    {
                        if( view != null )
                            view.setVisibility( View.VISIBLE );

                        if( viewLine != null )
                            viewLine.setVisibility( View.VISIBLE );

                        if( yearText != null )
                        {
                            yearText.setText( trackInfoYear );
                            yearText.setVisibility( View.VISIBLE );
                        }
                    }
                    else
                    {
                        if( view != null )
                            view.setVisibility( View.GONE );

                        if( viewLine != null )
                            viewLine.setVisibility( View.GONE );

                        if( yearText != null )
                            yearText.setVisibility( View.GONE );
                    }

                    view = trackInfoView.findViewById( R.id.shoutcast_heading );
                    viewLine = trackInfoView.findViewById( R.id.shoutcast_line );
                    TextView shoutcastText = (TextView) trackInfoView.findViewById( R.id.shoutcast_text );

                    if( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 )
                    {
                        if( view != null )
                            view.setVisibility( View.VISIBLE );

                        if( viewLine != null )
                            viewLine.setVisibility( View.VISIBLE );

                        if( shoutcastText != null )
                        {
                            shoutcastText.setText( trackInfoShoutcast );
                            shoutcastText.setVisibility( View.VISIBLE );
                        }
                    }
                    else
                    {
                        if( view != null )
                            view.setVisibility( View.GONE );

                        if( viewLine != null )
                            viewLine.setVisibility( View.GONE );

                        if( shoutcastText != null )
                            shoutcastText.setVisibility( View.GONE );
                    }

                    view = trackInfoView.findViewById( R.id.description_heading );
                    viewLine = trackInfoView.findViewById( R.id.description_line );
                    TextView descriptionText = (TextView) trackInfoView.findViewById( R.id.description_text );

                    if( trackInfoDescription != null && trackInfoDescription.length() > 0 )
                    {
                        if( view != null )
                            view.setVisibility( View.VISIBLE );

                        if( viewLine != null )
                            viewLine.setVisibility( View.VISIBLE );

                        if( descriptionText != null )
                        {
                            descriptionText.setText( trackInfoDescription );
                            descriptionText.setVisibility( View.VISIBLE );
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById( R.id.scrollview );

                            if( scrollView != null )
                            {
                                // Scrolling is posted so it runs after the new text has been laid
                                // out; scrolling at once could be clamped to the old content
                                // height.
                                scrollView.post( new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo( 0, trackInfoScrollY );
                                    }
                                } );
                            }
                        }
                    }
                    else
                    {
                        if( view != null )
                            view.setVisibility( View.GONE );

                        if( viewLine != null )
                            viewLine.setVisibility( View.GONE );

                        if( descriptionText != null )
                            descriptionText.setVisibility( View.GONE );
                    }
                }

                break;

            case 3:

                // Start the task that collects the track info: stream metadata for live streams,
                // file metadata for assets and other files.
                final AudioItem audioItem = pendingTrackInfoItem;

                // Live streams are fetched with ItemInfoFetcher unless the URL equals lastBadHtml,
                // assets through AssetInfoFetcher on an opened file descriptor, and anything else
                // with HtmlInfoFetcher.
                if( audioItem != null )
                {
                    if( audioItem.type.isLiveStream() )
                    {
                        String webAddress = audioItem.url;

                        if( isNewLastBadHtml( webAddress ) )
                        {
                            // pendingTrackInfoItem is kept while the fetch runs so recreation can
                            // parcel it; the callback receives this activity and the item.
                            pendingTrackInfoItem = audioItem;
                            ItemInfoFetcher.LoadCallback collector = new Audio174557TrackInfoLoadCallback( this, audioItem );

                            ItemInfoFetcher itemInfoFetcher = new ItemInfoFetcher( collector );
                            trackInfoTask = itemInfoFetcher;
                            itemInfoFetcher.execute( new String[] { webAddress } );
                        }
                        else
                        {
                            // Already know we can't get any useful information
                            showTrackInfoDialog( audioItem, ItemResult.empty() );
                        }

                        return;
                    }

                    pendingTrackInfoItem = audioItem;
                    ItemCallback collector = new Audio174557TrackInfoItemCallback( this, audioItem );

                    if( audioItem.isAsset() )
                    {
                        AssetInfoFetcher assetInfoFetcher = new AssetInfoFetcher( collector );
                        trackInfoTask = assetInfoFetcher;

                        try
                        {
                            String filePath = audioItem.url;
                            // Asset paths are relative to the playlist's folder when one is set.
                            // For example, folder "music" and url "a.mp3" open "music/a.mp3".
                            String assetsFolder = playlist != null ? playlist.folder : null;

                            if( assetsFolder != null && ! "".equals(assetsFolder) )
                                filePath = assetsFolder + "/" + filePath;

                            // openFd can throw IOException, for example when the asset is missing
                            // or stored compressed; the catch clears the fetch state and posts a
                            // runnable for the item.
                            assetInfoFetcher.execute( new AssetFileDescriptor[] { getAssets().openFd( filePath ) } );
                        }
                        catch( IOException ioe )
                        {
                            ioe.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if( mainHandler != null )
                            {
                                mainHandler.post( new Audio174557TrackInfoRunnable( this, audioItem ) );
                            }
                        }

                        return;
                    }

                    HtmlInfoFetcher audioInfoFetcher = new HtmlInfoFetcher( collector );
                    // Kept so the progress dialog's cancel listener can stop it.
                    trackInfoTask = audioInfoFetcher; // Kept so the user can cancel the dialog
                    audioInfoFetcher.execute( new String[] { audioItem.url } );
                }
                else
                {
                    // No track to get info for -- dismiss the progress dialog
                    if( mainHandler != null )
                    {
                        // No item is known, as when the activity was recreated without a saved
                        // item; removal is posted so it runs after showDialog has finished.
                        mainHandler.post( new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog( 3 );
                            }
                        } );
                    }
                }

                break;

            default:

                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu( Menu menu )
    {
        MenuItem shuffleMode = menu.findItem( R.id.shuffle_mode );

        if( shuffleMode != null )
        {
            SubMenu subMenu = shuffleMode.getSubMenu();

            if( subMenu != null )
            {
                // Marks the checked submenu entries from the persisted modes each time the menu
                // opens, so they match changes made with the indicator buttons.
                MenuItem subItem = subMenu.findItem( getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on );

                if( subItem != null )
                    subItem.setChecked( true );
            }
        }

        MenuItem repeatMode = menu.findItem( R.id.repeat_mode );

        if( repeatMode != null )
        {
            SubMenu subMenu = repeatMode.getSubMenu();

            if( subMenu != null )
            {
                Playlist.RepeatMode mode = getSavedRepeatMode();
                int itemId = R.id.repeat_mode_off;

                // ONE_TRACK and ALL_TRACKS map to their own entries; every other mode marks
                // repeat_mode_off.
                switch( mode )
                {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem subItem = subMenu.findItem( itemId );

                if( subItem != null )
                    subItem.setChecked( true );
            }
        }

        return super.onPrepareOptionsMenu( menu );
    }

    /**
     * The track index comes from pendingTrackIndex saved when the request was made. A denied
     * or empty result does nothing. The pending fields are cleared for every request code,
     * including ones passed to super.
     */
    @Override
    public void onRequestPermissionsResult( int requestCode, String permissions[], int[] grantResults ) {
        switch( requestCode )
        {
            case sREQUEST_WRITE_STORAGE_RINGTONE:

                // grantResults is empty when the permission interaction is interrupted, which
                // counts as not granted here.
                if( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
                    startSetRingtoneService( pendingTrackIndex, RingtoneManager.TYPE_RINGTONE );
                break;

            case sREQUEST_WRITE_STORAGE_NOTIFICATION:

                if( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
                    startSetRingtoneService( pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION );
                break;

            case sREQUEST_WRITE_STORAGE_ALARM:

                if( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
                    startSetRingtoneService( pendingTrackIndex, RingtoneManager.TYPE_ALARM );
                break;

            default:

                super.onRequestPermissionsResult( requestCode, permissions, grantResults );
                break;
        }

        // Cleared after every request code, so no pending ringtone action survives a permission
        // answer.
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only expandable playlists depend on the manager's saved status; EXPANDED triggers a new
        // expansion, SAVED reloads a file at most a day old, and other statuses leave the current
        // list.
        if( playlistExpandable )
        {
            AdManager.resume();

            PlaylistStatus managerStatus = Audio174557_PlaylistManager.readStatus( this );

            if( managerStatus == PlaylistStatus.EXPANDED )
            {
                expandPlaylist();
            }
            else
            {
                if( managerStatus == PlaylistStatus.SAVED )
                {
                    // Load the saved playlist file
                    loadPlaylistFromFile( DateUtils.DAY_IN_MILLIS );
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState( Bundle savedInstanceState )
    {
        super.onRestoreInstanceState( savedInstanceState );
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that this instance is being kept across a configuration change; onPause sets it
        // back to false.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState( Bundle outState )
    {
        super.onSaveInstanceState( outState );

        // A running fetch's item is saved so onCreate can tell a fetch was in progress.
        if( pendingTrackInfoItem != null )
            outState.putParcelable( "GettingTrackInfo", pendingTrackInfoItem );

        outState.putString( "LastBad7Html", lastBadHtml );
        outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );

        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // the last stored value is not written and onCreate falls back to 0.
        if( showingTrackInfo && trackInfoView != null )
        {
            View scrollView = trackInfoView.findViewById( R.id.scrollview );

            if( scrollView != null )
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt( "TrackInfoScrollY", trackInfoScrollY );
            }
        }

        outState.putString( "TrackInfoTitle", trackInfoTitle );
        outState.putString( "TrackInfoAlbum", trackInfoAlbum );
        outState.putString( "TrackInfoArtist", trackInfoArtist );
        outState.putString( "TrackInfoYear", trackInfoYear );
        outState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
        outState.putString( "TrackInfoDescription", trackInfoDescription );
        // These three flags let onCreate and onCreateOptionsMenu rebuild the refresh spinner and
        // loading path after recreation.
        outState.putBoolean( "StartProgressWhenActionReady", refreshActionPending );
        outState.putBoolean( "NeedRefreshAction", refreshActionNeeded );
        outState.putBoolean( "PlaylistIsExpandable", playlistExpandable );
        outState.putString( "StatusText", currentStatusText );
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The player mode preference is read again on each start so changes made elsewhere take
        // effect.
        playerType = PodcastPreferences.getPlayerMode( this );

        // bindRequested covers the time between bindService and onServiceConnected, so a second
        // onStart does not bind twice; bindService with BIND_AUTO_CREATE creates the service if it
        // is not running.
        if( ! audioServiceBound && ! bindRequested )
        {
            // Start and bind to the AudioService
            bindRequested = true;
            Intent intent = new Intent( "com.mivorio.dev653890.app649150.audio.action.START", null, this, AudioService.class );
            intent.putExtra( "com.mivorio.dev653890.app649150.extra.PLAYER_TYPE", 0 );
            bindService( intent, audioServiceConnection, Context.BIND_AUTO_CREATE );
        }

        // Receivers are created only when null; onStop unregisters each and sets it to null, so
        // every start registers exactly one set.
        if( audioServiceReceiver == null )
        {
            IntentFilter intentFilter = new IntentFilter( "com.mivorio.dev653890.app649150.broadcast.STATE_CHANGED" );
            intentFilter.addAction( "com.mivorio.dev653890.app649150.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            intentFilter.addAction( "com.mivorio.dev653890.app649150.broadcast.POSITION_CHANGED" );
            intentFilter.addAction( "com.mivorio.dev653890.app649150.broadcast.TRACK_CHANGED" );
            intentFilter.addAction( "com.mivorio.dev653890.app649150.broadcast.ERROR" );
            intentFilter.addCategory( Intent.CATEGORY_DEFAULT );
            audioServiceReceiver = new AudioServiceReceiver();

            if( audioServiceReceiver != null )
                broadcastManager.registerReceiver( audioServiceReceiver, intentFilter );
        }

        if( setRingtoneReceiver == null )
        {
            IntentFilter intentFilter = new IntentFilter( "com.mivorio.dev653890.app649150.SetRingtoneService.RINGTONE_SET" );
            intentFilter.addAction( "com.mivorio.dev653890.app649150.SetRingtoneService.ERROR" );
            intentFilter.addCategory( Intent.CATEGORY_DEFAULT );
            setRingtoneReceiver = new SetRingtoneReceiver();

            if( setRingtoneReceiver != null )
                broadcastManager.registerReceiver( setRingtoneReceiver, intentFilter );
        }

        if( playlistManagerReceiver == null )
        {
            IntentFilter intentFilter = new IntentFilter( "com.mivorio.dev653890.app649150.Audio174557.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            intentFilter.addAction( "com.mivorio.dev653890.app649150.Audio174557.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            intentFilter.addAction( "com.mivorio.dev653890.app649150.Audio174557.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            intentFilter.addAction( "com.mivorio.dev653890.app649150.Audio174557.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            intentFilter.addAction( "com.mivorio.dev653890.app649150.Audio174557.PlaylistManager.broadcast.ERROR" );
            intentFilter.addCategory( Intent.CATEGORY_DEFAULT );
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if( playlistManagerReceiver != null )
                broadcastManager.registerReceiver( playlistManagerReceiver, intentFilter );
        }

        // Update controls to reflect current service state
        updatePlayerControls();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable playlist is saved on each stop unless a save is already under way, so the
        // next start can load it from the file.
        if( playlistExpandable && ! Audio174557_PlaylistManager.isSaving( this ) )
            savePlaylistToFile();

        if( cacheSyncTask != null )
        {
            cacheSyncTask.cancel( true );
            cacheSyncTask = null;
        }

        // Unbinds when a bind was only requested too, since bindService was called and must be
        // matched; the service keeps running if it was also started.
        if( audioServiceBound || bindRequested )
        {
            // Unbinding does not stop the player
            unbindService( audioServiceConnection );
            audioServiceBound = false;
            bindRequested = false;
        }

        if( audioServiceReceiver != null )
        {
            broadcastManager.unregisterReceiver( audioServiceReceiver );
            audioServiceReceiver = null;
        }

        if( setRingtoneReceiver != null )
        {
            broadcastManager.unregisterReceiver( setRingtoneReceiver );
            setRingtoneReceiver = null;
        }

        if( playlistManagerReceiver != null )
        {
            broadcastManager.unregisterReceiver( playlistManagerReceiver );
            playlistManagerReceiver = null;
        }

        // These views are looked up again after restart, because a stopped activity may have its
        // views replaced on recreation.
        trackTitleView = null;
        seekBar = null;
        // Also clears refreshActionPending, so a restarted activity does not show a stale spinner.
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady( int backgroundColor, int textColor )
    {
        // -1 means no background color was found; the text color is still applied, and -1 there
        // makes applyToolbarColors use the theme.
        if( backgroundColor != -1 )
        {
            toolbarColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById( R.id.music_controls );

            if( musicControls != null )
                musicControls.setBackgroundColor( toolbarColor );
        }

        applyToolbarColors( textColor );
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        // The layout holds the recycler, the music_controls stub and the ad container that
        // onCreate looks up.
        setContentView( R.layout.audio_main );
    }

    @Override
    public void onClick( View view )
    {
        Intent intent;

        if( view != null )
        {
            switch( view.getId() )
            {
                case R.id.play:

                    // Play hands over the playlist and starts at its current index, or 0 with no
                    // playlist.
                    if( audioService != null )
                    {
                        // Starting the service keeps the track playing after the activity is unbound
                        audioService.setPlaylist( playlist );
                        audioService.startIndex = 0;
                        intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
                        intent.putExtra( "com.mivorio.dev653890.app649150.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0 );
                        intent.putExtra( "com.mivorio.dev653890.app649150.extra.PLAYER_TYPE", 0 );
                        startService( intent );
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }

                    break;

                case R.id.pause:

                    if( audioService != null )
                    {
                        intent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
                        startService( intent );
                    }

                    break;

                case R.id.stop:

                    if( audioService != null )
                    {
                        intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
                        startService( intent );
                    }

                    break;

                case R.id.prev:

                    // Prev and next go to the service when it holds our playlist; otherwise only
                    // the local index moves and the list redraws, so nothing starts playing.
                    if( isServicePlayingPlaylist() )
                    {
                        intent = new Intent( audioService.getPreviousAction(), null, this, audioService.getClass() );
                        startService( intent );
                    }
                    else
                    {
                        if( playlist != null )
                        {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if( adapter != null )
                                adapter.notifyDataSetChanged();
                        }
                        else
                            Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                    }

                    break;

                case R.id.next:

                    if( isServicePlayingPlaylist() )
                    {
                        intent = new Intent( audioService.getNextAction(), null, this, audioService.getClass() );
                        startService( intent );
                    }
                    else
                    {
                        if( playlist != null )
                        {
                            playlist.advance( Playlist.AdvanceReason.MANUAL );
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if( adapter != null )
                                adapter.notifyDataSetChanged();
                        }
                        else
                            Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                    }

                    break;

                case R.id.indicator_shuffle:

                    // Toggles between SEQUENTIAL and SHUFFLE based on the saved mode, not on the
                    // playlist field.
                    Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                    if( shuffleMode == Playlist.ShuffleMode.SEQUENTIAL )
                        setShuffleMode( Playlist.ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
                    else
                        setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );

                    break;

                case R.id.indicator_repeat:

                    Playlist.RepeatMode repeatMode = getSavedRepeatMode();

                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming
                    // each new mode.
                    switch( repeatMode )
                    {
                        case OFF:

                            setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
                            break;

                        case ONE_TRACK:

                            setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
                            break;

                        case ALL_TRACKS:

                            setRepeatMode( Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off ) );
                            break;

                        default:
                            break;
                    }

                    break;

                default:
                    break;
            }
        }
    }

    private void requestWriteSettingsPermission( int requestType, final int index )
    {
        // Ask the user to allow writing system settings
        pendingPermissionRequest = requestType;
        pendingTrackIndex = index;

        // Explains the need for the write settings grant; on OK the system settings screen opens
        // for this package.
        String message = getString( R.string.write_settings_permission_request );
        DialogInterface.OnClickListener okCancelListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick( DialogInterface dialog, int button )
            {
                switch( button )
                {
                    case DialogInterface.BUTTON_NEGATIVE:

                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:

                        // Request WRITE_SETTINGS permission
                        Intent permissionIntent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
                        permissionIntent.setData( Uri.parse( "package:com.mivorio.dev653890.app649150" ) );
                        // The result comes back in onActivityResult with request code 50, where
                        // the grant is checked again.
                        startActivityForResult( permissionIntent, sREQUEST_WRITE_SETTINGS );
                        break;

                    default:

                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        // A cancel clears the pending fields the same way as the negative button.
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel( DialogInterface dialog )
            {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        };

        showPermissionRationale( message, okCancelListener, cancelListener );
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        switch( requestCode )
        {
            case sREQUEST_WRITE_SETTINGS:

                // The settings screen reports no result, so the grant is checked directly; if
                // granted, the saved action continues to the storage permission step.
                if( canWriteSettings() )
                {
                    // Both values must still be set; a cleared pending state means the user
                    // already backed out.
                    if( pendingPermissionRequest != -1 && pendingTrackIndex != -1 )
                        applyRingtoneWithPermission( pendingPermissionRequest, pendingTrackIndex );
                }
                else
                {
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                }

                break;
        }

        // Every request code, including 50, is passed on to super afterwards.
        super.onActivityResult( requestCode, resultCode, data );
    }

    private void startSetRingtoneService( int index, int ringtoneType )
    {
        // The ringtone can only be set when external storage is available
        String state = Environment.getExternalStorageState();

        // Checks run in order: storage mounted, playlist present, valid index, not a live stream,
        // telephony for ringtones. Each failure shows a toast naming the sound type and starts
        // nothing.
        if( Environment.MEDIA_MOUNTED.equals( state ) )
        {
            if( playlist != null )
            {
                AudioItem audioItem = playlist.isValidIndex( index ) ? playlist.getItem( index ): null;

                if( audioItem != null )
                {
                    if( audioItem.type.isLiveStream() )
                        Toast.makeText( this, getString( R.string.unable_to_set_live_stream, getRingtoneTypeName( ringtoneType ) ), Toast.LENGTH_LONG ).show();
                    else
                    {
                        if( ! hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE )
                            Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
                        else
                        {
                            // The service gets the item, the playlist folder for resolving
                            // relative asset paths, and the RingtoneManager type; its results come
                            // back as RINGTONE_SET or ERROR broadcasts.
                            Intent intent = new Intent( this, SetRingtoneService.class );
                            intent.putExtra( "com.mivorio.dev653890.app649150.SetRingtoneService.AUDIO_ITEM", audioItem );
                            intent.putExtra( "com.mivorio.dev653890.app649150.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
                            intent.putExtra( "com.mivorio.dev653890.app649150.SetRingtoneService.RINGTONE_TYPE", ringtoneType );
                            startService( intent );
                        }
                    }
                }
                else
                    Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
            }
            else
                Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
        }
        else
            Toast.makeText( this, getString( R.string.unable_to_set_no_external_storage, getRingtoneTypeName( ringtoneType ) ), Toast.LENGTH_LONG ).show();
    }

    // ServiceConnection for the AudioService
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected( ComponentName name, IBinder service )
        {
            // The binder exposes a reference to the service; audioService can be null if that
            // reference is empty, which the checks below allow for.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            audioServiceBound = true;

            updatePlayerControls();

            // A paused track from this playlist makes the current time blink at once, matching
            // what the Paused broadcast does.
            if( audioService != null && isServicePlayingPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused )
            {
                if( blinkHelper != null )
                    blinkHelper.start();
            }

            if( playlist != null && audioService != null )
            {
                // Use the service's playlist if it is the same as ours, otherwise give ours to the service
                Playlist serviceList = audioService.getPlaylist();

                // An empty service playlist takes ours without autostart, so nothing plays until
                // the user or autoplay asks.
                if( serviceList == null || serviceList.size() == 0 )
                {
                    audioService.setPlaylist( playlist );
                    audioService.startIndex = 0;
                    audioService.setAutoStart( false );
                }
                else
                {
                    // When the lists match, this screen adopts the service's instance so both
                    // share one object, and the adapter is pointed at it; a different non-empty
                    // list in the service is left playing as it is.
                    boolean listsMatch = playlist.isSameAs( serviceList );

                    if( listsMatch  )
                    {
                        playlist = serviceList;
                        audioService.startIndex = 0;
                        audioService.setAutoStart( false );

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if( adapter != null )
                            adapter.setPlaylist( serviceList );
                    }
                }

                // An explicit autoplay track from the intent wins over pendingAutoRefresh, and
                // both are cleared after one play.
                if( autoPlayTrack >= 0 )
                {
                    playTrack( autoPlayTrack );
                    autoPlayTrack = -1;
                    pendingAutoRefresh = false;
                }
                else if( pendingAutoRefresh )
                {
                    playTrack( 0 );
                    pendingAutoRefresh = false;
                }
            }

            // Indicators are refreshed from the saved modes after any playlist exchange.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected( ComponentName name )
        {
            audioServiceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected( ComponentName name, IBinder service )
        {
            // Selects the cache file named "audio_cache.dat" first, then calls mergeAndDelete with
            // this screen's file; the order of these two calls is kept as is.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.selectFile( "audio_cache.dat" );
            audioCacheService.mergeAndDelete( "Audio174557_cache.dat" );
        }

        @Override
        public final void onServiceDisconnected( ComponentName name )
        {
            // Clears the bound flag; audioCacheService keeps its last reference.
            cacheServiceBound = false;
            playlistConnectionReceiver = null;
        }
    };

    private void refreshPlaylistAdapter()
    {
        // Does nothing before onCreate has found the recycler.
        if( recyclerView == null )
            return;

        // Make the RecyclerView use the current playlist
        if( recyclerView.getAdapter() == null )
        {
            // The first call creates the adapter with this activity as click and context menu
            // listener and this screen's row layout; later calls only swap the playlist.
            recyclerView.setAdapter( new PlaylistAdapter( this, this, this, playlist, R.layout.audio_list_row_audio174557 ) );
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if( adapter != null )
                adapter.setPlaylist( playlist );
        }

        // Scroll list to saved index -- if one exists
        SharedPreferences preferences = getPreferences( MODE_PRIVATE );

        if( preferences != null )
        {
            // Restores the list position saved by savePlaybackState, defaulting to the top.
            int firstVisibleItemPosition = preferences.getInt( sLIST_INDEX, 0 );

            if( layoutManager != null )
                layoutManager.scrollToPosition( firstVisibleItemPosition );
        }

        // Autoplay is decided only when both the playlist and service exist; otherwise
        // autoPlayTrack and pendingAutoRefresh stay set for onServiceConnected.
        if( playlist != null && audioService != null )
        {
            boolean listsMatch;

            if( autoPlayTrack >= 0 )
            {
                listsMatch = playlist.isSameAs( audioService.getPlaylist() );

                // Precedence reads as isStopped() || (isPaused() && !listsMatch). The queued
                // track plays when the service is stopped (nothing playing yet), or when it is
                // paused on a different playlist. If it is playing, preparing, or paused on this
                // same playlist, the request is dropped.
                if( audioService.isStopped() || audioService.isPaused() && ! listsMatch )
                    playTrack( autoPlayTrack );

                // The autoplay track is consumed whether or not it was played.
                autoPlayTrack = -1;
            }
            else
            {
                // With nothing queued the method returns early and leaves pendingAutoRefresh
                // unchanged.
                if( pendingAutoRefresh )
                {
                    listsMatch = playlist.isSameAs( audioService.getPlaylist() );

                    if( audioService.isStopped() || audioService.isPaused() && ! listsMatch )
                        playTrack( 0 );
                }
                else
                    return;
            }

            pendingAutoRefresh = false;
        }
    }

    private void updatePlayerControls()
    {
        // The seek bar is looked up on every call, because onStop drops the cached reference.
        seekBar = (SeekBar) findViewById( R.id.seekbar );

        if( seekBar != null )
        {
            if(audioService != null && isServicePlayingPlaylist())
            {
                seekBar.setEnabled( true );

                // The seek bar's maximum is the track duration, so progress and position share one
                // unit, the same one TimeFormatter formats.
                if( audioService.hasTrack() )
                {
                    seekBar.setMax( audioService.getDuration() );

                    // The title is replaced only when the view was not cached or the status is
                    // unset or the no_track text; a title set by a recent broadcast is kept.
                    if( trackTitleView == null || currentStatusText == null || currentStatusText.equals( getString( R.string.no_track ) ) )
                        setTrackTitleText( audioService.getNowPlayingText() );

                    int currentPosition = audioService.getPosition();
                    String currentTime;

                    // A position of -1 means the service cannot report one, and is shown as 0 at
                    // 0:00.
                    if( currentPosition != -1 )
                    {
                        seekBar.setProgress( currentPosition );
                        currentTime = TimeFormatter.format( currentPosition );
                    }
                    else
                    {
                        seekBar.setProgress( 0 );
                        currentTime = "0:00";
                    }

                    setCurrentTimeText( currentTime );
                    int totalTime = audioService.getDuration();
                    setTotalTimeText( totalTime != -1 ? TimeFormatter.format( totalTime ) : "0:00" );

                    // Update the progress periodically while playing
                    if( audioService.isPlaying() )
                        seekBar.postDelayed( progressUpdater, 1000L );
                }
                else
                {
                    seekBar.setProgress( 0 );
                }

                // A new listener is set on every call; only changes made by the user seek the
                // service, so programmatic setProgress calls do not feed back into seekTo.
                seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged( SeekBar seekBar, int position, boolean user )
                    {
                        if( user && audioService != null )
                        {
                            if( isServicePlayingPlaylist() )
                                audioService.seekTo( position );

                            setCurrentTimeText( TimeFormatter.format( position ) );
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch( SeekBar seekBar ) {
                    }

                    @Override
                    public final void onStopTrackingTouch( SeekBar seekBar ) {
                    }
                } );

                // Play/pause visibility follows the service's playing flag.
                updatePlayPauseButtons( audioService.isPlaying() );
            }
            else
            {
                // Nothing playing from this playlist -- disable the SeekBar
                seekBar.setEnabled( false );
                // Resets the whole bar to the idle look, stops any blinking and redraws the list,
                // since no row is current in the service.
                seekBar.setProgress( 0 );

                updatePlayPauseButtons( false );
                setCurrentTimeText( "0:00" );
                setTotalTimeText( "0:00" );
                setTrackTitleText( getString( R.string.no_track ) );
                resetBlinkHelper();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if( adapter != null )
                    adapter.notifyDataSetChanged();
            }
        }
    }

    private void setTrackTitleText( String text )
    {
        // The text is stored before the view lookup, so it is saved across recreation even when
        // the view is missing.
        currentStatusText = text;

        if( trackTitleView == null )
            trackTitleView = (TextView) findViewById( R.id.track_title );

        if( trackTitleView != null )
            trackTitleView.setText( text );
    }

    /**
     * Runs in the background to align the cache service's record for each playlist item with the
     * files on disk and, when the service is known, with the current playback state; returns
     * whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask
    {
        @Override
        protected final Object doInBackground( Object [] params )
        {
            boolean updatesMade = false;

            if( playlist != null && audioCacheService != null )
            {
                // Wi-Fi and online status are read once per run and used for every track.
                boolean isOnWiFi = NetworkChecker.isOnWifi();
                boolean isOnline = NetworkChecker.isOnline();

                if( audioService != null )
                {
                    boolean playlistActive = playlist.isSameAs( audioService.getPlaylist() );
                    // When our playlist is not the service's, items are compared against the empty
                    // item instead of the service's current one, and the current-track update
                    // below is skipped.
                    AudioItem currentPlaylistItem = playlistActive ? audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = playlist.size();

                    // The loop stops early once the task is cancelled.
                    for( int track = 0; track < trackCount && ! isCancelled(); ++ track )
                    {
                        AudioItem item = playlist.getItem( track );

                        if( item != null )
                        {
                            String playlistItemUri = item.url;
                            boolean playlistItemPlaying = item.isSameTrack( currentPlaylistItem );

                            if( audioCacheService.isTracked( playlistItemUri ) )
                            {
                                CacheItem cacheItemStatus = audioCacheService.getItem( playlistItemUri );

                                // A cached entry stays valid only while on Wi-Fi with its file
                                // present; otherwise it is marked not downloaded. An entry in
                                // DOWNLOADED state but not cached is marked cached under the same
                                // test, or reset to NONE.
                                if( cacheItemStatus.cached )
                                {
                                    if( ! ( isOnWiFi && isCachedFileAvailable( cacheItemStatus.fileName ) ) )
                                    {
                                        // The cached file can no longer be used
                                        audioCacheService.setDownloaded( playlistItemUri, false );
                                        updatesMade = true;
                                    }
                                }
                                else if( cacheItemStatus.state == CacheItem.CacheState.DOWNLOADED )
                                {
                                    if( isOnWiFi && isCachedFileAvailable( cacheItemStatus.fileName ) )
                                        audioCacheService.setDownloaded( playlistItemUri, true );
                                    else
                                        audioCacheService.setStatus( playlistItemUri, CacheItem.CacheState.NONE );

                                    updatesMade = true;
                                }

                                CacheItem.CacheState cacheState = cacheItemStatus.state;

                                // Queued downloads restart only while online and for cacheable
                                // items that are not live streams.
                                if( isOnline && cacheState == CacheItem.CacheState.QUEUED )
                                {
                                    // Restart queued downloads
                                    if( item.isCacheable() && ! item.type.isLiveStream() )
                                        audioCacheService.downloadFile( item.url );
                                }
                                else if( ( cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING ) && ( ! playlistActive || ! playlistItemPlaying ) )
                                {
                                    audioCacheService.setStatus( playlistItemUri, CacheItem.CacheState.STOPPED );
                                    updatesMade = true;
                                }
                            }

                            // Mirror the play state of the current track in the cache status
                            if( playlistActive && playlistItemPlaying )
                            {
                                CacheItem.CacheState state;

                                // The playing track's status mirrors the service: STREAMING or
                                // PLAYING while playing, PAUSED when paused; in any other state
                                // the track is skipped.
                                if( audioService.isPlaying() )
                                {
                                    if( audioService.isStreaming() )
                                        state = CacheItem.CacheState.STREAMING;
                                    else
                                        state = CacheItem.CacheState.PLAYING;
                                }
                                else
                                {
                                    if( ! audioService.isPaused() )
                                        continue;

                                    state = CacheItem.CacheState.PAUSED;
                                }

                                audioCacheService.setStatus( playlistItemUri, state );
                                updatesMade = true;
                            }
                        }
                    }
                }
                else
                {
                    // Only update the download state
                    int trackCount = playlist.size();

                    // Without a service only the download flags are reconciled, by the same Wi-Fi
                    // and file-exists test.
                    for( int track = 0; track < trackCount && ! isCancelled(); ++ track )
                    {
                        AudioItem playlistItem = playlist.getItem( track );

                        if( playlistItem != null )
                        {
                            String playlistItemUri = playlistItem.url;

                            if( audioCacheService.isTracked( playlistItemUri ) )
                            {
                                CacheItem cacheItemStatus = audioCacheService.getItem( playlistItemUri );

                                if( cacheItemStatus.cached )
                                {
                                    if( isOnWiFi && isCachedFileAvailable( cacheItemStatus.fileName ) )
                                        continue;

                                    audioCacheService.setDownloaded( playlistItemUri, false );
                                }
                                else
                                {
                                    if( cacheItemStatus.state != CacheItem.CacheState.DOWNLOADED )
                                        continue;

                                    if( isOnWiFi && isCachedFileAvailable( cacheItemStatus.fileName ) )
                                        audioCacheService.setDownloaded( playlistItemUri, true );
                                    else
                                        audioCacheService.setStatus( playlistItemUri, CacheItem.CacheState.NONE );
                                }

                                updatesMade = true;
                            }
                        }
                    }
                }
            }

            // Autoboxed to a Boolean, which onPostExecute casts back.
            return updatesMade;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute( Object result )
        {
            Boolean updated = (Boolean) result;

            // The list is redrawn only when the task was not cancelled and records changed.
            if( ! isCancelled() && updated && recyclerView != null )
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if( adapter != null )
                    adapter.notifyDataSetChanged();
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            // Only react when the service is playing this screen's playlist
            String action = intent.getAction();

            // Every broadcast is ignored unless the service holds this playlist, so another
            // screen's playback does not change these controls.
            if( ! isServicePlayingPlaylist() )
                return;

            if( "com.mivorio.dev653890.app649150.broadcast.STATE_CHANGED".equals( action ) )
            {
                String newState = intent.getStringExtra( "com.mivorio.dev653890.app649150.extra.STATE" );
                intent.getIntExtra( "com.mivorio.dev653890.app649150.extra.PLAYER_TYPE", 0 );

                // The state extra is a PlayerState constant name; each state sets the buttons,
                // blinking, seek bar and title to match.
                switch( AudioService.PlayerState.valueOf( newState ) )
                {
                    case Preparing:

                        if( audioService != null )
                            setTrackTitleText( audioService.getNowPlayingText() );

                        updatePlayPauseButtons( true );
                        resetBlinkHelper();

                        if( seekBar != null )
                            seekBar.setProgress( 0 );

                        setCurrentTimeText( "0:00" );
                        break;

                    case Stopped:

                        resetSeekBarPosition();
                        updatePlayPauseButtons( false );
                        resetBlinkHelper();

                        // When stopped, the title is blanked unless it already shows no_track.
                        if( currentStatusText != null && ! currentStatusText.equals( getString( R.string.no_track ) ) )
                            setTrackTitleText( "" );
                        break;

                    case Playing:

                        // Playing refreshes the whole bar, which also schedules progressUpdater.
                        updatePlayerControls();
                        updatePlayPauseButtons( true );
                        resetBlinkHelper();
                        break;

                    case Paused:

                        updatePlayPauseButtons( false );

                        // Paused makes the current time blink until another state resets it.
                        if( blinkHelper != null )
                            blinkHelper.start();
                        break;

                    default:
                        break;
                }

                // The list is redrawn after any state change so rows can show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if( adapter != null )
                    adapter.notifyDataSetChanged();
            }
            else if( "com.mivorio.dev653890.app649150.broadcast.POSITION_CHANGED".equals( action ) )
            {
                // Position updates move the seek bar and time only when the seek bar is known.
                if( seekBar != null )
                {
                    int seekPosition = intent.getIntExtra( "com.mivorio.dev653890.app649150.extra.SEEK_POSITION", 0 );
                    seekBar.setProgress( seekPosition );
                    setCurrentTimeText( TimeFormatter.format( seekPosition ) );
                }
            }
            else if( "com.mivorio.dev653890.app649150.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
            {
                String nowPlayingText = intent.getStringExtra( "com.mivorio.dev653890.app649150.extra.NOW_PLAYING_TEXT" );

                // An empty now-playing text becomes no_track; while the service is stopped, a
                // non-placeholder title is blanked instead.
                if( nowPlayingText == null || nowPlayingText.length() == 0 )
                    nowPlayingText = getString( R.string.no_track );
                else if( audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped )
                {
                    // While stopped, blank out the status text
                    if( currentStatusText != null && ! currentStatusText.equals( getString( R.string.no_track ) ) )
                        nowPlayingText = "";
                }

                setTrackTitleText( nowPlayingText );
            }
            else if( ! "com.mivorio.dev653890.app649150.broadcast.TRACK_CHANGED".equals( action )
                    && "com.mivorio.dev653890.app649150.broadcast.ERROR".equals( action ) )
            {
                // Error messages replace the title text; nothing else changes.
                String errorMessage = intent.getStringExtra( "com.mivorio.dev653890.app649150.extra.ERROR_MESSAGE" );

                if( errorMessage != null )
                    setTrackTitleText( errorMessage );
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();

            // RINGTONE_SET and ERROR are both received, and neither changes any state here.
            if( ! "com.mivorio.dev653890.app649150.SetRingtoneService.RINGTONE_SET".equals( action ) )
            {
                "com.mivorio.dev653890.app649150.SetRingtoneService.ERROR".equals( action );
            }
        }
    }

    private String getRingtoneTypeName( int ringtoneType )
    {
        int ringtoneTypeId;

        // Maps each RingtoneManager type to its display string for toasts; other values throw
        // IllegalArgumentException, and every caller in this class passes one of the three types.
        switch( ringtoneType )
        {
            case RingtoneManager.TYPE_RINGTONE:

                ringtoneTypeId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:

                ringtoneTypeId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:

                ringtoneTypeId = R.string.alarm_sound;
                break;

            default:

                throw new IllegalArgumentException( "Invalid type: " + ringtoneType );
        }

        return getString( ringtoneTypeId );
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            // For loaded and expanded lists, playlistsMatch is computed before the field is
            // replaced, so it compares the service's list with the old playlist; it is true when
            // the service has no playlist, and false with no service.
            boolean playlistsMatch;
            String action = intent.getAction();

            if( "com.mivorio.dev653890.app649150.Audio174557.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) )
            {
                playlistsMatch = audioService != null && ( audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs( playlist ) );
                // Saved modes override those stored with the list, so the user's latest choice
                // applies.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist loadedPlaylist = Audio174557_PlaylistManager.getCurrentPlaylist();

                if( loadedPlaylist != null )
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service is synchronized before the adapter refresh so the current index
                    // carried from the service is already set when rows are drawn.
                    syncServicePlaylist( playlist );
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    // A loaded list is saved straight back to the file once the saved modes are
                    // applied.
                    savePlaylistToFile();

                    // When the service's list was empty or the same as the old one, it gets the
                    // new instance, so both hold the same object.
                    if( playlistsMatch )
                    {
                        audioService.setPlaylist( playlist );
                        audioService.startIndex = 0;
                    }

                    updatePlayerControls();

                    // A paused track from this playlist resumes blinking, as after a fresh bind.
                    if( audioService != null && isServicePlayingPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused )
                    {
                        if( blinkHelper != null )
                            blinkHelper.start();
                    }
                }
            }
            else if( "com.mivorio.dev653890.app649150.Audio174557.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) )
            {
                // No usable saved file, so the list is expanded from resources instead.
                expandPlaylist();
            }
            else if( "com.mivorio.dev653890.app649150.Audio174557.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) )
            {
                // Same steps as for a loaded list but without saving; expandPlaylist already asked
                // the manager to save after expanding.
                playlistsMatch = audioService != null && ( audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs( playlist ) );
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist expandedPlaylist = Audio174557_PlaylistManager.getCurrentPlaylist();

                if( expandedPlaylist != null )
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist( playlist );
                    refreshPlaylistAdapter();
                    updateModeIndicators();

                    if( playlistsMatch )
                    {
                        audioService.setPlaylist( playlist );
                        audioService.startIndex = 0;
                    }
                }

                // Expansion is finished, so the spinner is hidden even when no playlist was
                // delivered.
                hideRefreshAction();
            }
            else if( ! "com.mivorio.dev653890.app649150.Audio174557.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action )
                    && "com.mivorio.dev653890.app649150.Audio174557.PlaylistManager.broadcast.ERROR".equals( action ) )
            {
                String errorStatus = intent.getStringExtra( "com.mivorio.dev653890.app649150.PlaylistManager.extra.STATUS" );

                if( errorStatus != null )
                {
                    // The status extra is a PlaylistStatus name; only ERROR_EXPANDING changes the
                    // UI, by hiding the spinner, while save and load errors are ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf( errorStatus );

                    switch( status )
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:

                            break;

                        case ERROR_EXPANDING:

                            hideRefreshAction();
                            break;

                        default:

                            break;
                    }
                }
            }
        }
    }

    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            // Each tick reads the position and reschedules itself a second later while the service
            // is playing; it stops once playback stops or the seek bar is dropped in onStop.
            if( audioService != null && seekBar != null )
            {
                int position = audioService.getPosition();

                // A position of -1 is passed to the seek bar as is and the time shows 0:00.
                if( position != -1 )
                {
                    seekBar.setProgress( position );
                    setCurrentTimeText( TimeFormatter.format( position ) );
                }
                else
                {
                    seekBar.setProgress( position );
                    setCurrentTimeText( "0:00" );
                }

                // Keep updating while the audio is playing
                if( audioService.isPlaying() )
                    seekBar.postDelayed( progressUpdater, 1000L );
            }
        }
    };

    /**
     * Needs currentTimeView to have been looked up already. It stops blinking and makes the
     * time visible at once.
     */
    private void resetBlinkHelper()
    {
        if( blinkHelper != null && currentTimeView != null )
        {
            // Stopping leaves blinkVisible as it was, so the next blink run starts from that
            // phase.
            blinkHelper.stop();
            currentTimeView.setVisibility( View.VISIBLE );
        }
    }

    // Toggles the visibility of the current time while blinking
    private BlinkHelper blinkHelper = new BlinkHelper( new Runnable()
    {
        @Override
        public final void run()
        {
            // Each tick flips the time view's visibility. Starting with blinkVisible false, the
            // first tick hides the time and the second shows it again.
            if( currentTimeView != null )
            {
                currentTimeView.setVisibility( blinkVisible ? View.VISIBLE : View.INVISIBLE );
                blinkVisible = ! blinkVisible;
            }
        }
    } );
}
