/*
 * Keeps an in-memory map of downloaded audio items for one named cache file and coordinates the
 * loader, saver, downloader and updater services that do the real work, sending them intents and
 * matching their replies on the local broadcast bus. A static registry from filename to map lets a
 * map outlive a service instance and be handed over by name, because the saver and loader intents
 * carry only the filename. Clients call the public methods through the binder or send action
 * intents to onStartCommand, and every state change goes back out as a local broadcast. onCreate
 * must run first, since it sets up the broadcast manager and the receivers that every reply
 * depends on. Downloads move the service into the foreground; a counter and a set of pending URLs
 * track them, and when the count drops to zero the map is saved if it has changed and the
 * notification is removed.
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
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements PlaylistState; a bound client gets a ServiceBinder wrapping this instance, while
 * other components drive it with action intents. Most work is handed to other services, so the
 * fields below record which filename each of them is busy with, both to drop duplicate requests
 * and to tell which replies belong to the current request.
 */
public class AudioCacheService extends Service implements PlaylistState {

    /**
     * Name of the cache file the current map belongs to; empty until a file is selected. Download
     * and cancel intents carry it as AUDIO_CACHE_FILENAME, and a downloader reply carrying the
     * same name counts as a main event.
     */
    private String currentFilename = "";
    /**
     * Filename of the save in flight; startSaving refuses a second save of the same name while it
     * is set, and any saver reply for that name clears it. onCreate and onDestroy reset it to
     * empty.
     */
    private String savingFilename;
    /**
     * Filename of the plain load in flight; loadFile refuses to start the same name twice while it
     * is set. Merge-and-delete loads never set it, so they do not block or clear it.
     */
    private String loadingFilename;
    /**
     * A filename to load once the current save is over; each saver reply for savingFilename loads
     * and clears it, and loadFile clears it when it starts that same file.
     */
    private String queuedFilename = "";

    /**
     * Filename-to-map registry shared by every instance of this service in the process; created on
     * first store, so getCache returns null until then.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * Stores or drops a map by filename: a null map removes the entry, and a null or empty
     * filename is ignored entirely.
     */
    public static void putCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (caches != null) {
                if (cache != null) {
                    caches.put(filename, cache);
                } else {
                    caches.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before the first store, or when nothing is registered
     * under that name.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename != null && filename.length() > 0 && caches != null) {
            return caches.get(filename);
        }
        return null;
    }

    /**
     * Turns a map's deletion result into a DELETED broadcast or an ERROR broadcast whose message
     * includes the path; attached to every map this service adopts.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * The map for currentFilename. It is created here with the delete listener only; onCreate adds
     * the status listener. switchCache and the merge-and-delete path replace it, and onDestroy
     * sets it to null, which is why every public method checks it for null first.
     */
    AudioCacheMap cache = new AudioCacheMap(deleteListener);
    /**
     * Optional second recipient of each status change, called after the broadcast has been sent.
     */
    private PlaylistState.StatusListener externalListener;
    /**
     * Each status change stamps lastChangeTime, which makes isChanged true until a later SAVED
     * reply stamps lastSaveTime.
     */
    private PlaylistState.StatusListener statusListener = new PlaylistState.StatusListener() {
        @Override
        public void setStatus(String filename, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(filename, status);
            if (externalListener != null) {
                externalListener.setStatus(filename, status);
            }
        }
    };
    /**
     * URLs whose downloads are under way as far as this service knows. The set is created lazily
     * and reset to null whenever it empties, so null means no pending downloads; download()
     * returns early for a URL that is in the set.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of downloads started by download() and not yet finished. Each finish handler for a
     * main or pending URL takes one off and clamps the count at zero; reaching zero saves the map
     * if it changed and leaves the foreground.
     */
    private int activeDownloads;
    /**
     * Both are wall-clock milliseconds. For example, a change at 1000 followed by a SAVED reply at
     * 1500 gives isChanged false, and a further change at 2000 makes it true again.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private NotificationManager notificationManager;
    /**
     * Built once and reused, so progress updates edit the same notification instead of creating
     * new ones.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * A non-null receiver means it is registered; onCreate registers only the null ones, and
     * onDestroy unregisters each one and sets it back to null.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Set in onCreate; every broadcast sent and every receiver goes through it, so nothing may
     * broadcast before onCreate has run.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Saves under currentFilename; startSaving ignores an empty name, so this does nothing before
     * a file has been selected.
     */
    private void saveIfChanged() {
        if (isChanged()) {
            startSaving(currentFilename, cache);
        }
    }

    /**
     * Records in the service's private preferences that a cache file is gone, so mergeAndDelete
     * never asks the loader for it again; apply writes the change asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();

                }
            }
        }
    }

    /**
     * Starts the saver only for a non-empty name, a non-null map and a name that is not already
     * being saved. A different name starts even while another save is running, and savingFilename
     * then holds only the newest name, so only replies for that name are acted on.
     */
    private void startSaving(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 &&
                cache != null && !filename.equals(savingFilename)) {
            Intent saveIntent = new Intent(this, AudioCacheSaver.class);
            // The map is registered before the intent is sent because the intent carries only the
            // filename.
            putCache(filename, cache);
            saveIntent.putExtra("com.mivorio.dev653890.app649150.extra.FILENAME", filename);
            savingFilename = filename;
            // ContextCompat uses startForegroundService on Android 8 and later and startService on
            // older versions.
            ContextCompat.startForegroundService(this, saveIntent);
        }
    }

    /**
     * Makes the map registered for filename current. If none is registered, it creates an empty
     * map, registers it and starts the loader; the later LOADED reply calls this again and finds
     * that map. Otherwise it adopts the registered map, rebinds both listeners and, when
     * mergeCurrent is set, merges the current map into it. Example: current "a" with map A, and
     * map B registered under "b": switchCache("b", true) calls B.mergeWith(A), makes B the current
     * map and sets currentFilename to "b". In both cases currentFilename changes only at the end.
     */
    private void switchCache(String filename, boolean mergeCurrent) {
        AudioCacheMap existing = getCache(filename);
        if (existing == null) {
            cache = new AudioCacheMap(deleteListener);
            cache.statusListener = statusListener;
            // Register the fresh cache and start loading it from disk
            putCache(filename, cache);
            loadFile(filename);
        } else {
            existing.deleteListener = deleteListener;
            existing.statusListener = statusListener;
            if (mergeCurrent && cache != null && existing != cache) {
                existing.mergeWith(cache);
            }
            cache = existing;
        }
        currentFilename = filename;
    }

    /**
     * True only when a status change happened after the last successful save.
     */
    private boolean isChanged() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Uses the "audio_cache" channel created in onCreate. The notification is ongoing and alerts
     * only once, so repeated progress updates stay silent.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Saves the current map under the given name, whether or not that name is currentFilename.
     */
    private void saveCache(String filename) {
        startSaving(filename, cache);
    }

    /**
     * The set keeps one entry per key, so adding a key that is already there changes nothing.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this service instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all of
        // them have unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must come before the receivers below are registered, since they are registered through
        // it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Android 8 requires notifications to be posted to a channel
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // A low-importance channel that stays hidden on the lock screen and shows no badge,
            // lights or vibration, so download progress stays unobtrusive.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer has already built a map; it is replaced only if it is null or the
        // shared NULL_CACHE, and then it gets the status listener that the initializer could not
        // attach.
        if (cache == null || cache == AudioCacheMap.NULL_CACHE) {
            cache = new AudioCacheMap(deleteListener);
        }
        cache.statusListener = statusListener;

        if (downloaderReceiver == null) {
            // The five downloader outcomes, all with the default category. These receivers hear
            // only local broadcasts from within this app.
            IntentFilter filter = new IntentFilter("com.mivorio.dev653890.app649150.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev653890.app649150.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev653890.app649150.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev653890.app649150.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev653890.app649150.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev653890.app649150.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev653890.app649150.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev653890.app649150.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Starts with no save in flight, so the first startSaving for any name goes ahead.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev653890.app649150.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev653890.app649150.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev653890.app649150.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev653890.app649150.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Starts with no load in flight.
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev653890.app649150.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev653890.app649150.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev653890.app649150.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed before the final save, so the reply to that save never reaches
        // this instance.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Cleared before saveIfChanged below, so an earlier save of the same file that never
            // replied cannot block the final one.
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Save any unsaved changes
        saveIfChanged();
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        // Only defers to the platform; no cache memory is released here.
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action string; SAVE_CACHE and LOAD_CACHE fall back to currentFilename
        // when no FILENAME extra is given. START_NOT_STICKY means that if the system kills the
        // service, it is not restarted unless start intents are still waiting.
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev653890.app649150.AudioCache.action.START")) {
            // Nothing to do, starting the service is enough
        } else if (action.equals("com.mivorio.dev653890.app649150.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev653890.app649150.extra.FILENAME");
            if ((filename == null || filename.length() == 0) &&
                    currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // Save file only if it has changed since last save
            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev653890.app649150.extra.ONLY_IF_CHANGED", false);
            // Without ONLY_IF_CHANGED the save always runs; with it set, the save runs only when a
            // status change came after the last save.
            if (!onlyIfChanged || isChanged()) {
                saveCache(filename);
            }
        } else if (action.equals("com.mivorio.dev653890.app649150.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev653890.app649150.extra.FILENAME");
            if ((filename == null || filename.length() == 0) &&
                    currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // Does nothing for an empty name or for a name that is already loading.
            loadFile(filename);
        } else if (action.equals("com.mivorio.dev653890.app649150.AudioCache.action.SET_ITEM")) {
            // Not handled
        } else if (action.equals("com.mivorio.dev653890.app649150.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev653890.app649150.extra.FROM_URI");
            // Each flag defaults to false, and the autoplay intent may be missing.
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev653890.app649150.extra.OVERWRITE", false);
            boolean doAutoplay = intent.getBooleanExtra("com.mivorio.dev653890.app649150.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev653890.app649150.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, doAutoplay, autoplayIntent);
        } else if (action.equals("com.mivorio.dev653890.app649150.AudioCache.action.DELETE")) {
            // The key to delete travels in the FROM_URI extra, the same one DOWNLOAD uses.
            String toDelete = intent.getStringExtra("com.mivorio.dev653890.app649150.extra.FROM_URI");
            deleteCachedFile(toDelete);
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * A generic error: no message, and an empty FILE extra.
     */
    final void broadcastError() {
        Intent response = new Intent();
        response.setAction("com.mivorio.dev653890.app649150.AudioCache.broadcast.ERROR");
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtra("com.mivorio.dev653890.app649150.extra.FILE", "");
        broadcastManager.sendBroadcast(response);
    }

    /**
     * Sent for plain loads of the current file and for successful merge-and-delete loads.
     */
    final void broadcastLoaded(String filename) {
        Intent response = new Intent();
        response.setAction("com.mivorio.dev653890.app649150.AudioCache.broadcast.LOADED");
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtra("com.mivorio.dev653890.app649150.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(response);
    }

    /**
     * Shared by loader and saver cancellations; only the filename goes with it.
     */
    final void broadcastCancelled(String filename) {
        Intent response = new Intent();
        response.setAction("com.mivorio.dev653890.app649150.AudioCache.broadcast.CANCELLED");
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtra("com.mivorio.dev653890.app649150.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(response);
    }

    /**
     * Carries the URL key and the local path of the finished file.
     */
    final void broadcastDownloaded(String key, String path) {
        Intent response = new Intent();
        response.setAction("com.mivorio.dev653890.app649150.AudioCache.broadcast.DOWNLOADED");
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtra("com.mivorio.dev653890.app649150.extra.FROM_URI", key);
        response.putExtra("com.mivorio.dev653890.app649150.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(response);
    }

    /**
     * Same extras as the download broadcast, so receivers can match both on the key.
     */
    final void broadcastDeleted(String key, String path) {
        Intent response = new Intent();
        response.setAction("com.mivorio.dev653890.app649150.AudioCache.broadcast.DELETED");
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtra("com.mivorio.dev653890.app649150.extra.FROM_URI", key);
        response.putExtra("com.mivorio.dev653890.app649150.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(response);
    }

    /**
     * FILE holds the key or filename the error concerns, and ERROR_MESSAGE the text to show.
     */
    final void broadcastErrorFor(String filename, String errorMessage) {
        Intent response = new Intent();
        response.setAction("com.mivorio.dev653890.app649150.AudioCache.broadcast.ERROR");
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtra("com.mivorio.dev653890.app649150.extra.ERROR_MESSAGE", errorMessage);
        response.putExtra("com.mivorio.dev653890.app649150.extra.FILE", filename);
        broadcastManager.sendBroadcast(response);
    }

    /**
     * The status is sent as the enum constant's name, so a receiver can turn it back with
     * CacheState.valueOf.
     */
    void broadcastStatusChange(String filename, CacheItem.CacheState status) {
        Intent response = new Intent();
        response.setAction("com.mivorio.dev653890.app649150.AudioCache.broadcast.STATUS_CHANGE");
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtra("com.mivorio.dev653890.app649150.extra.STATUS", status.name());
        response.putExtra("com.mivorio.dev653890.app649150.extra.FILE", filename);
        broadcastManager.sendBroadcast(response);
    }

    /*-------------------*/
    /*--- Public API ----*/
    /*-------------------*/

    public final CacheItem getItem(String key) {
        // Once the service is destroyed the map is null, so callers get the shared not-cached item
        // instead of a failure.
        if (cache != null) {
            return cache.getItem(key);
        } else {
            return CacheItem.getNotCached();
        }
    }

    public final boolean isTracked(String key) {
        // Without a map, nothing counts as tracked.
        if (cache != null) {
            return cache.isTracked(key);
        } else {
            return false;
        }
    }

    public final boolean isCached(String key) {
        // Without a map, nothing counts as cached.
        if (cache != null) {
            return cache.isCached(key);
        } else {
            return false;
        }
    }

    public final String getFilePath(String keyOrFileName) {
        // Without a map the result is an empty string, not null.
        if (cache != null) {
            return cache.getFilePath(keyOrFileName);
        } else {
            return "";
        }
    }

    /**
     * Starts a plain load unless the name is empty or already loading. loadingFilename is cleared
     * again by the loader's reply: LOADED for the current file, or CANCELLED, FILE_NOT_FOUND or
     * ERROR for that name.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("com.mivorio.dev653890.app649150.extra.FILENAME", filename);
            loadingFilename = filename;
            // The loader is started as an ordinary service, not a foreground one.
            startService(loadIntent);
            // A queued request for this same file is now being served, so it must not start a
            // second load.
            if (filename.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }

    // Loads another cache file so that it is merged into the current cache and then deleted
    public final void mergeAndDelete(String filename) {
        // The filename must not be null; an empty name does nothing.
        if (filename.length() > 0) {
            boolean isNotFound = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (prefs != null) {
                    isNotFound = prefs.getBoolean("notfound_" + filename, false);
                }
            }
            // Files flagged missing by markNotFound are skipped, so repeated calls do not keep
            // starting the loader for a file that is gone, and the current file is never merged
            // into itself.
            if (!isNotFound && !filename.equals(currentFilename)) {
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra("com.mivorio.dev653890.app649150.extra.FILENAME", filename);
                // The loader's replies are checked for the same flag, which sends them down the
                // merge path in the receiver rather than the plain-load path.
                loadIntent.putExtra("com.mivorio.dev653890.app649150.extra.MERGE_AND_DELETE", true);
                startService(loadIntent);
            }
        }
    }

    // Set status to downloaded, queued, etc
    public final void setStatus(String key, CacheItem.CacheState status) {
        // No-op once the service has been destroyed.
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    // Set download progress
    public final void setProgress(String key, int progress) {
        // No-op once the service has been destroyed.
        if (cache != null) {
            cache.setProgress(key, progress);
        }
    }

    public final void setDownloaded(String key, boolean downloaded) {
        // No-op once the service has been destroyed.
        if (cache != null) {
            cache.setDownloaded(key, downloaded);
        }
    }

    // Cancel download of a certain cache item
    public final void cancelDownload(String key) {
        if (cache != null && key != null && key.length() > 0) {
            CacheItem.CacheState status = cache.getStatus(key);
            // Only queued or running downloads are cancelled; other states are ignored. The
            // downloader's CANCELLED reply is what lowers the counter and leaves the foreground.
            if (status == CacheItem.CacheState.QUEUED ||
                    status == CacheItem.CacheState.DOWNLOADING) {
                Intent cancelIntent = new Intent("com.mivorio.dev653890.app649150.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.mivorio.dev653890.app649150.extra.FROM_URI", key);
                cancelIntent.putExtra("com.mivorio.dev653890.app649150.extra.TIMESTAMP", System.currentTimeMillis());
                // Sending the current filename lets the reply count as a main event.
                cancelIntent.putExtra("com.mivorio.dev653890.app649150.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(cancelIntent);
            }
        }
    }

    /**
     * Has three cases. The same file does nothing. With no current file, it adopts the new map and
     * merges the current entries into it. Otherwise it registers and saves the old map under its
     * old name, then switches without merging. Example: current "a", selectFile("b") calls
     * putCache("a", A), saves A as "a", then switchCache("b", false). With a null map, after
     * onDestroy, it only switches. The name must not be null.
     */
    public final void selectFile(String filename) {
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }
                if (currentFilename == null || currentFilename.length() <= 0) {
                    switchCache(filename, true);
                    return;
                }
                // Safely put back the old cache
                putCache(currentFilename, cache);
                // Simultaneously save the old cache to disk
                saveCache(currentFilename);
            }
            // But swap out the current cache
            switchCache(filename, false);
        }
    }

    public final boolean downloadFile(String fromUrl) {
        // Plain download: no overwrite, no autoplay.
        return download(fromUrl, false, false, null);
    }

    final boolean isPending(String key) {
        // False for a null key or when no downloads are pending.
        if (pendingDownloads != null && key != null && pendingDownloads.contains(key)) {
            return true;
        }
        return false;
    }

    public final boolean download(String fromUrl, boolean overwrite, boolean doAutoplay,
                                     PendingIntent autoplayIntent) {
        // Returns true without doing anything if this URL is already pending. Otherwise it returns
        // true when the file is already cached on disk or a download was started, and false when
        // there is no map, the URL is empty or the device is offline.
        if (isPending(fromUrl)) {
            return true;
        }
        // Built up front so startForeground has a notification to show; the empty text clears the
        // file name left by earlier progress updates.
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();

        if (cache != null && fromUrl != null && fromUrl.length() > 0) {
            // A URL the map lists as cached whose file is missing falls through and is downloaded
            // again.
            if (!overwrite && cache.isCached(fromUrl)) {
                String filePath = cache.getFilePath(fromUrl);
                if (new File(filePath).exists()) {
                    // Marks the item READY and reports ALREADY_IN_CACHE with its path, instead of
                    // downloading.
                    cache.setStatus(fromUrl, CacheItem.CacheState.READY);
                    Intent inCache = new Intent();
                    inCache.setAction("com.mivorio.dev653890.app649150.AudioCache.broadcast.ALREADY_IN_CACHE");
                    inCache.addCategory(Intent.CATEGORY_DEFAULT);
                    inCache.putExtra("com.mivorio.dev653890.app649150.extra.FROM_URI", fromUrl);
                    inCache.putExtra("com.mivorio.dev653890.app649150.extra.TO_PATH", filePath);
                    broadcastManager.sendBroadcast(inCache);

                    return true;
                }
            }

            // Don't waste efforts trying to download if we're clearly offline
            if (NetworkChecker.isOnline()) {
                cache.setStatus(fromUrl, CacheItem.CacheState.QUEUED);

                // Creates the cache root so the destination path exists.
                new File(cache.getRootPath()).mkdirs();
                // Registers the URL with a generated file name, so that getFilePath below yields
                // the download destination.
                cache.addItem(fromUrl, cache.generateFilename(fromUrl));

                Intent cacheIntent = new Intent(this, FileDownloader.class);
                cacheIntent.putExtra("com.mivorio.dev653890.app649150.extra.FROM_URI", fromUrl);
                cacheIntent.putExtra("com.mivorio.dev653890.app649150.extra.TO_PATH", cache.getFilePath(fromUrl));
                cacheIntent.putExtra("com.mivorio.dev653890.app649150.extra.ACCEPT_HEADER", "audio/*");
                cacheIntent.putExtra("com.mivorio.dev653890.app649150.extra.AUTOPLAY", doAutoplay);
                cacheIntent.putExtra("com.mivorio.dev653890.app649150.extra.AUDIO_CACHE_FILENAME", currentFilename);
                cacheIntent.putExtra("com.mivorio.dev653890.app649150.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    cacheIntent.putExtra("com.mivorio.dev653890.app649150.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                cacheIntent.putExtra("com.mivorio.dev653890.app649150.extra.OVERWRITE", false);
                ArrayList<String> unacceptableTypes = new ArrayList<>();
                unacceptableTypes.add("text/html");
                cacheIntent.putStringArrayListExtra("com.mivorio.dev653890.app649150.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);

                // Each started download adds one here and is matched by one decrement in a finish
                // handler. Example: two starts give 2; the first DOWNLOADED gives 1 and keeps the
                // foreground; the second gives 0, saves the map and removes the notification.
                activeDownloads++;
                // Uses the same notification id as the progress updates, so they replace this
                // notification rather than adding another.
                startForeground(R.id.audio_download_notification, notification);
                startService(cacheIntent);
                // Marking the URL pending makes repeated download calls for it return early.
                addPendingDownload(fromUrl);
                return true;
            }
        }
        return false;
    }

    public final boolean deleteCachedFile(final String key) {
        // Only acts when the key is cached and NetworkChecker reports online. If the file exists,
        // it is deleted asynchronously and the result is broadcast; if it is missing, the map is
        // updated at once without a broadcast. Returns true whenever the key was cached, even if
        // its path is empty.
        if (cache != null && key != null && key.length() > 0 && NetworkChecker.isOnline() && cache.isCached(key)) {
            final String path = cache.getFilePath(key);
            // The callback keeps this map, since onDestroy may clear the field before it runs.
            final AudioCacheMap deletingFrom = cache;
            if (path != null && path.length() > 0) {
                final File toDelete = new File(path);
                if (toDelete.exists()) {
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onResult(boolean success) {
                            if (success) {
                                // On success the item is marked not downloaded and READY, the same
                                // as when the file was already gone.
                                deletingFrom.setDownloaded(key, false);
                                deletingFrom.setStatus(key, CacheItem.CacheState.READY);
                                broadcastDeleted(key, path);
                            } else {
                                broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                    return true;
                }
                // The file is already absent, so only the map needs to be brought up to date.
                cache.setDownloaded(key, false);
                cache.setStatus(key, CacheItem.CacheState.READY);
            }
            return true;
        }
        return false;
    }

    /**
     * Handles loader replies. Merge-and-delete replies are recognised by their flag; plain ones
     * are matched against currentFilename or loadingFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev653890.app649150.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev653890.app649150.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev653890.app649150.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // Merge the current cache into the loaded one, make it current and delete its file
                        boolean success = false;
                        // Proceeds only for a file other than the current one whose map is
                        // registered under its own name. It adopts that map, merges the current
                        // entries into it, makes it current and re-registers it under
                        // currentFilename, deletes the file from the app's private files
                        // directory, flags the name as not found and drops its registry entry.
                        // Example: current "main" with map M and loaded "old" with map O gives
                        // O.mergeWith(M), the current map becomes O, "main" is registered to O and
                        // "old" is removed.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
                            AudioCacheMap existing = getCache(filename);
                            if (existing != null) {
                                if (existing != null) {
                                    existing.deleteListener = deleteListener;
                                    existing.statusListener = statusListener;
                                    if (existing != cache && cache != null) {
                                        existing.mergeWith(cache);
                                    }
                                    cache = existing;
                                    // Registered under the current name, so later lookups and
                                    // saves of currentFilename find the merged map.
                                    putCache(currentFilename, cache);
                                }
                                File toDelete = getFileStreamPath(filename);
                                String path = toDelete.getAbsolutePath();
                                if (toDelete.exists()) {
                                    new FileDeleteTask(new FileDeleteCallback(AudioCacheService.this, path)).execute(path);
                                }
                                // Flagged even when no file was found to delete, so mergeAndDelete
                                // will not load this name again.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && caches != null) {
                                    caches.remove(filename);
                                }
                                success = true;
                            }
                        }
                        if (success) {
                            // Stamping a change makes the next saveIfChanged write the merged map
                            // out under the current name.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        // Finds the map registered when the load started, rebinds the listeners
                        // and merges only if that map differs from the current one.
                        switchCache(filename, true);
                        if (filename.equals(queuedFilename)) {
                            queuedFilename = "";
                        }
                        // Marks the loaded content as changed so it will be saved.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            } else if ("com.mivorio.dev653890.app649150.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev653890.app649150.extra.FILENAME");
                // Only a cancellation of the load in flight is reported.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.mivorio.dev653890.app649150.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev653890.app649150.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev653890.app649150.extra.MERGE_AND_DELETE", false);
                // A file missing during a merge is flagged so it is not tried again; a missing
                // file on a plain load is reported as a generic error.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.mivorio.dev653890.app649150.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev653890.app649150.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev653890.app649150.extra.MERGE_AND_DELETE", false);
                // Failed merge loads are not reported; only a failure of the plain load in flight
                // is.
                if (!mergeAndDelete && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles saver replies for savingFilename only. Each of the three outcomes clears it and
     * starts any queued load. Only SAVED stamps lastSaveTime and passes the result on as an
     * AudioCache SAVED broadcast.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev653890.app649150.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev653890.app649150.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Makes isChanged false until the next status change.
                    lastSaveTime = System.currentTimeMillis();
                    Intent cacheSaved = new Intent();
                    cacheSaved.setAction("com.mivorio.dev653890.app649150.AudioCache.broadcast.SAVED");
                    cacheSaved.addCategory(Intent.CATEGORY_DEFAULT);
                    cacheSaved.putExtra("com.mivorio.dev653890.app649150.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(cacheSaved);
                    savingFilename = "";
                    // A queued load waits until the save is over, whichever way it ends.
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.mivorio.dev653890.app649150.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev653890.app649150.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.mivorio.dev653890.app649150.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev653890.app649150.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles downloader replies. A reply is a main event when it carries currentFilename. Replies
     * for another cache file are still applied when the current map tracks the URL, and finished
     * downloads for another file are also handed to the updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String filename = intent.getStringExtra("com.mivorio.dev653890.app649150.extra.AUDIO_CACHE_FILENAME");
            boolean isMainEvent = (filename != null && filename.equals(currentFilename));

            if ("com.mivorio.dev653890.app649150.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUrl = intent.getStringExtra("com.mivorio.dev653890.app649150.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0) {
                    // Downloads that belong to neither the current file nor a tracked URL are
                    // ignored.
                    if (isMainEvent || cache.isTracked(fromUrl)) {
                        String filePath = intent.getStringExtra("com.mivorio.dev653890.app649150.extra.TO_PATH");
                        cache.setStatus(fromUrl, CacheItem.CacheState.DOWNLOADING);
                        // Marking the URL pending here means download() calls for it return early
                        // while it runs.
                        addPendingDownload(fromUrl);
                        Intent response = new Intent();
                        response.setAction("com.mivorio.dev653890.app649150.AudioCache.broadcast.DOWNLOADING");
                        response.addCategory(Intent.CATEGORY_DEFAULT);
                        response.putExtra("com.mivorio.dev653890.app649150.extra.FROM_URI", fromUrl);
                        response.putExtra("com.mivorio.dev653890.app649150.extra.TO_PATH", filePath);
                        broadcastManager.sendBroadcast(response);
                    }
                }
            } else if ("com.mivorio.dev653890.app649150.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUrl = intent.getStringExtra("com.mivorio.dev653890.app649150.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0) {
                    if (isMainEvent || cache.isTracked(fromUrl)) {
                        String filePath = intent.getStringExtra("com.mivorio.dev653890.app649150.extra.TO_PATH");
                        // The item is marked downloaded before its status becomes DOWNLOADED.
                        cache.setDownloaded(fromUrl, true);
                        cache.setStatus(fromUrl, CacheItem.CacheState.DOWNLOADED);

                        boolean doAutoplay = intent.getBooleanExtra("com.mivorio.dev653890.app649150.extra.AUTOPLAY", false);
                        // Autoplay fires only when requested and an intent was supplied; a
                        // cancelled PendingIntent is skipped silently.
                        if (doAutoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev653890.app649150.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Worked out before the URL is removed from the pending set below, because
                        // isPending would return false afterwards.
                        boolean affectsNotifications = isMainEvent || isPending(fromUrl);

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUrl);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromUrl, filePath);

                        // Only main or pending downloads were counted, so only they are taken off
                        // the counter.
                        if (affectsNotifications) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                // The map is saved before leaving the foreground, once the last
                                // counted download has finished.
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // Downloads for another cache file are recorded by the updater
                    if (!isMainEvent) {
                        // The updater gets every extra of the downloader's reply plus the cache
                        // filename, key and path; its outcome comes back through
                        // AudioCacheUpdaterReceiver. This part runs even when the current map does
                        // not track the URL.
                        String newFilePath = intent.getStringExtra("com.mivorio.dev653890.app649150.extra.TO_PATH");
                        if (filename != null && !filename.isEmpty() &&
                                fromUrl != null && !fromUrl.isEmpty() &&
                                newFilePath != null && !newFilePath.isEmpty()) {
                            Intent updateIntent = new Intent("com.mivorio.dev653890.app649150.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.mivorio.dev653890.app649150.extra.AUDIO_CACHE_FILENAME", filename);
                            updateIntent.putExtra("com.mivorio.dev653890.app649150.extra.KEY", fromUrl);
                            updateIntent.putExtra("com.mivorio.dev653890.app649150.extra.PATH", newFilePath);

                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            } else if ("com.mivorio.dev653890.app649150.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUrl = intent.getStringExtra("com.mivorio.dev653890.app649150.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0) {
                    if (isMainEvent || cache.isTracked(fromUrl)) {
                        // Both byte counts default to 0 when absent.
                        long progress = intent.getLongExtra("com.mivorio.dev653890.app649150.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.mivorio.dev653890.app649150.extra.TOTAL_BYTES", 0);
                        String filePath = intent.getStringExtra("com.mivorio.dev653890.app649150.extra.TO_PATH");
                        String fileName = "";
                        // Keeps only the last path segment for display; for example
                        // "/files/cache/abc.mp3" becomes "abc.mp3". A backslash is tried only when
                        // there is no slash, and a path with neither is shown whole.
                        if (filePath != null) {
                            fileName = filePath;
                            int ix = fileName.lastIndexOf('/');
                            if (ix < 0) {
                                ix = fileName.lastIndexOf('\\');
                            }
                            if (ix >= 0) {
                                fileName = fileName.substring(ix + 1);
                            }
                        }

                        Notification notification = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        // Reusing the foreground notification id replaces that notification with
                        // the progress version.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.mivorio.dev653890.app649150.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUrl = intent.getStringExtra("com.mivorio.dev653890.app649150.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0) {
                    if (isMainEvent || cache.isTracked(fromUrl)) {
                        // The item is marked CANCELLED; the counting below matches the DOWNLOADED
                        // branch, but nothing is broadcast to clients here.
                        cache.setStatus(fromUrl, CacheItem.CacheState.CANCELLED);

                        if (isMainEvent || isPending(fromUrl)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUrl);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev653890.app649150.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUrl = intent.getStringExtra("com.mivorio.dev653890.app649150.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0) {
                    if (isMainEvent || cache.isTracked(fromUrl)) {
                        // The item is marked ERROR before the error is reported.
                        cache.setStatus(fromUrl, CacheItem.CacheState.ERROR);
                        String errorMessage = intent.getStringExtra("com.mivorio.dev653890.app649150.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent response = new Intent();
                            response.setAction("com.mivorio.dev653890.app649150.AudioCache.broadcast.ERROR");
                            response.addCategory(Intent.CATEGORY_DEFAULT);
                            // The downloader's message goes with the URL in FILE. Without a
                            // message, a generic error with an empty FILE is sent.
                            response.putExtra("com.mivorio.dev653890.app649150.extra.ERROR_MESSAGE", errorMessage);
                            response.putExtra("com.mivorio.dev653890.app649150.extra.FILE", fromUrl);
                            broadcastManager.sendBroadcast(response);
                        } else {
                            broadcastError();
                        }

                        // Same pending and counter handling as a finished or cancelled download.
                        if (isMainEvent || isPending(fromUrl)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUrl);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the updater's replies about writing a finished download into another cache file.
     * SAVED fires autoplay and broadcasts DOWNLOADED in every case, and also prunes and counts
     * down when the key is pending; CANCELLED and ERROR only prune and count down for pending
     * keys, without broadcasting.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev653890.app649150.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev653890.app649150.extra.KEY");
                if (key != null && key.length() > 0) {
                    String filePath = intent.getStringExtra("com.mivorio.dev653890.app649150.extra.PATH");

                    boolean doAutoplay = intent.getBooleanExtra("com.mivorio.dev653890.app649150.extra.AUTOPLAY", false);
                    if (doAutoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev653890.app649150.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // The counter is touched only for keys this service had marked pending, so
                    // replies for downloads it never counted do not lower it.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, filePath);

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, filePath);
                    }
                }
            } else if ("com.mivorio.dev653890.app649150.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev653890.app649150.extra.KEY");
                // Keys that are empty or not pending are ignored.
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.mivorio.dev653890.app649150.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev653890.app649150.extra.KEY");
                // Failures are not broadcast here; only the pending set and the counter change.
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }
}
