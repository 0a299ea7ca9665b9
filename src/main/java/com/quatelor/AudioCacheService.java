/*
 * Keeps one in-memory AudioCacheMap as the current cache, starts downloads into it through
 * FileDownloader, and hands reading and writing of named cache files to the AudioCacheLoader and
 * AudioCacheSaver services. Requests arrive as direct calls through the binder or as action
 * intents in onStartCommand. Results come back as local broadcasts to the four inner receivers
 * registered in onCreate; these update item status, the queued set and the foreground
 * notification, then send the service's own AudioCache broadcasts. A static registry maps cache
 * filenames to maps, and startSave registers a map before passing only its filename to the saver.
 * The cache counts as dirty when lastChangeTime is later than lastSaveTime, and pendingSaveName
 * and pendingLoadName block a repeat save or load of the same name until the matching result
 * broadcast clears them.
 */
package com.quatelor;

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

import com.quatelor.CacheItem.CacheItemStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that manages a cache of audio files downloaded using {@link FileDownloader}.
 * 
 * The cache is loaded from and saved to a file in internal storage by the separate
 * services {@link AudioCacheLoader} and {@link AudioCacheSaver} respectively.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    
    /**
     * Registry shared by every instance in the process. It stays null until the first
     * registerCache call with a non-empty name, and it is a ConcurrentHashMap because the saver
     * and loader services may look maps up while this service changes entries.
     */
    private static Map<String, AudioCacheMap> sInstances;
    /**
     * The map that every status, download and query method acts on. selectCache and the
     * merge-and-delete load replace it, and onDestroy sets it to null, after which the getters
     * return their fallback values.
     */
    private AudioCacheMap currentCache;
    /**
     * Name the current map is registered and saved under, and empty until the first switchCache.
     * downloadFile and cancelDownload send it as AUDIO_CACHE_FILENAME, so FileDownloaderReceiver
     * can tell whether a result belongs to the current cache.
     */
    private String currentFilename = "";
    /**
     * A load to start once the pending save finishes. The saver receiver starts it on SAVED,
     * CANCELLED or ERROR, and loadCache clears it when it starts a load of that same name
     * directly.
     */
    private String nextLoadFilename = "";
    /**
     * Null until onCreate sets it to empty. startSave sets it to the name being saved, and the
     * saver receiver acts only on results whose filename equals it, then resets it to empty.
     */
    private String pendingSaveName;
    /**
     * Same pattern for loads: loadCache sets it, and the loader receiver clears it on a matching
     * LOADED, CANCELLED, FILE_NOT_FOUND or ERROR result for a normal load. Merge-and-delete loads
     * never touch it.
     */
    private String pendingLoadName;
    /**
     * The four receivers are created and registered once in onCreate, and unregistered and nulled
     * in onDestroy. A null field means that receiver is not registered.
     */
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Raised by showForegroundNotification for each real download start, and lowered when a
     * terminal result for a pending or current-cache item arrives. When it drops to zero or below
     * it is clamped to zero, the cache is saved if dirty and the foreground state is dropped.
     */
    private int activeDownloadCount;
    /**
     * Source URIs that are queued or downloading, which isPending reads. After every removal the
     * set is emptied back to null, so isPending only needs a null check to treat it as empty.
     */
    private Set<String> queuedFiles;
    /**
     * Set to the current time on each status change through statusListener and after a completed
     * load. Example: a change at 5000 ms with the last save at 4000 ms makes isDirty true until a
     * SAVED result stamps lastSaveTime again.
     */
    private long lastChangeTime; 
    /**
     * Set only by the saver receiver, and only when the SAVED filename matches pendingSaveName, so
     * a save of another name does not make the current cache look clean.
     */
    private long lastSaveTime;
    /**
     * Obtained in onCreate and used to post progress updates under the same id that
     * startForeground uses.
     */
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Attached to the current map in onCreate, selectCache and the merge-and-delete load. It marks
     * the cache dirty, sends STATUS_CHANGE with the enum name, and forwards the change to the
     * optional listener field when that field is set.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItemStatus status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(key, status);
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };
    /**
     * Turns a map's own deletion results into a DELETED broadcast, or into an ERROR broadcast
     * whose message names the file path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String from, String path, boolean success) {
            if (success) {
                broadcastDeleted(from, path);
            } else {
                broadcastErrorMessage(from, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Assigned in onCreate. Every broadcast helper goes through it, so none of them may run before
     * onCreate.
     */
    LocalBroadcastManager localBroadcastManager;
    
    /**
     * Builds a default map before onCreate runs. onCreate keeps this map unless it is null or
     * AudioCacheMap.EMPTY, and attaches statusListener there, because that listener is not yet set
     * at this point.
     */
    public AudioCacheService() {
        super();
        currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
    }
    
    /**
     * Size argument given to every new AudioCacheMap the service creates, here 1024.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * The count goes up before startForeground so that each started download is matched by one
     * decrement in a receiver. Reusing one notification id makes each call replace the same
     * foreground notification instead of adding another.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloadCount++;
        startForeground(R.id.audio_download_notification, notification);
    }
    
    /**
     * Static utility function for registering a cache. To remove a cache, pass null as the value.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        // Null or empty names are ignored entirely, so such a name can never be registered or
        // removed.
        if (filename != null && filename.length() > 0) {
            // The registry is created on first use. The check that follows can only fail if
            // creation itself failed.
            if (sInstances == null) {
                sInstances = new ConcurrentHashMap<>();
            }
            if (sInstances != null) {
                // A null cache removes the entry, which lets a name be unregistered through the
                // same call.
                if (cache != null) {
                    sInstances.put(filename, cache);
                } else {
                    sInstances.remove(filename);
                }
            }
        }
    }
    
    /**
     * Static utility function to find a cache by name in the registry.
     * 
     * @return AudioCacheMap or null if not found.
     */
    public static AudioCacheMap findCache(String filename) {
        // Returns null for a null or empty name, before any registration, or when the name is not
        // registered.
        AudioCacheMap cache = null;
        if (filename != null && filename.length() > 0) {
            if (sInstances != null) {
                cache = sInstances.get(filename);
            }
        }
        return cache;
    }

    /**
     * Marks a filename (cache) as not found, so that it is not loaded again for merging.
     */
    private static void markNotFound(Context context, String filename) {
        // Writes a "notfound_"-prefixed boolean into the private "AudioCacheService" preferences.
        // mergeAndDelete reads the same key to skip files already merged or already missing, and
        // apply() writes it asynchronously.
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
     * Skips a second save of a name that is already pending. Saving a different name overwrites
     * pendingSaveName, after which only the later save's result is honoured by the saver receiver.
     */
    private void startSave(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 &&
                cache != null && !filename.equals(pendingSaveName)) {
            Intent saveIntent = new Intent(this, AudioCacheSaver.class);
            // The map is registered before the saver starts, because the intent carries only the
            // filename. ContextCompat starts it as a foreground service on Android 8.0 and later.
            registerCache(filename, cache);
            saveIntent.putExtra("com.quatelor.extra.FILENAME", filename);
            pendingSaveName = filename;
            ContextCompat.startForegroundService(this, saveIntent);
        }
    }
    
    /**
     * When no map is registered under the name, a fresh empty map becomes current, is registered
     * under that name, and a disk load is started; a later LOADED result for the current filename
     * calls this again with merge set to true. When a map is found, it gets this service's
     * listeners and, if merge is set and it is a different map, absorbs the current map's entries
     * before replacing it. currentFilename is updated in both branches.
     */
    private void selectCache(String filename, boolean merge) {
        AudioCacheMap cache = findCache(filename);
        if (cache == null) {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            currentCache.statusListener = statusListener;
            registerCache(filename, currentCache);
            loadCache(filename);
        } else {
            cache.deleteListener = deleteListener;
            cache.statusListener = statusListener;
            if (merge) {
                if (cache != null && cache != currentCache && currentCache != null) {
                    cache.mergeFrom(currentCache);
                }
            }
            currentCache = cache;
        }
        currentFilename = filename;
    }
    
    /**
     * Saves the current cache if it has changed since it was last saved.
     */
    private void saveCurrentCache() {
        // Callers can use this at shutdown or after downloads without causing a save when nothing
        // changed since the last confirmed save.
        if (isDirty()) {
            startSave(currentFilename, currentCache);
        }
    }

    /**
     * All broadcast helpers send local, in-process intents in CATEGORY_DEFAULT. The status travels
     * as the enum constant's name, so receivers have to parse it back with valueOf.
     */
    private void broadcastStatusChange(String from, CacheItemStatus status) {
        Intent broadcastIntent = new Intent();
        broadcastIntent
            .setAction("com.quatelor.AudioCache.broadcast.STATUS_CHANGE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent
            .putExtra("com.quatelor.extra.STATUS", status.name());
        broadcastIntent
            .putExtra("com.quatelor.extra.FILE", from);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }
    
    /**
     * Sent after a load or a merge completes, with the loaded file's name.
     */
    void broadcastLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent
            .setAction("com.quatelor.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent
            .putExtra("com.quatelor.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }
    
    /**
     * Tells clients that a request needed no download because the file already exists at the
     * returned path.
     */
    private void broadcastAlreadyInCache(String from,
                                         String to) {
        Intent broadcastIntent = new Intent();
        broadcastIntent
            .setAction("com.quatelor.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent
            .putExtra("com.quatelor.extra.FROM_URI", from);
        broadcastIntent
            .putExtra("com.quatelor.extra.TO_PATH", to);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    void broadcastDeleted(String from, String to) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.quatelor.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.quatelor.extra.FROM_URI", from);
        broadcastIntent.putExtra("com.quatelor.extra.TO_PATH", to);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }
    
    void broadcastDownloaded(String from, String to) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.quatelor.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.quatelor.extra.FROM_URI", from);
        broadcastIntent.putExtra("com.quatelor.extra.TO_PATH", to);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }
    
    /**
     * Generic error with an empty FILE extra and no ERROR_MESSAGE, used when no specific file or
     * message is available.
     */
    void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent
            .setAction("com.quatelor.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.quatelor.extra.FILE", "");
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }
    
    /**
     * Shares the ERROR action with broadcastError, so receivers tell the two apart by whether
     * ERROR_MESSAGE is present.
     */
    void broadcastErrorMessage(String from, String message) {
        Intent broadcastIntent = new Intent();
        broadcastIntent
            .setAction("com.quatelor.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent
            .putExtra("com.quatelor.extra.ERROR_MESSAGE", message);
        broadcastIntent
            .putExtra("com.quatelor.extra.FILE", from);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    void broadcastCancelled(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent
            .setAction("com.quatelor.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent
            .putExtra("com.quatelor.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }
    
    /**
     * Strictly greater: a change and a save stamped in the same millisecond count as clean.
     */
    private boolean isDirty() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Created once and then reused, so values set on it persist. A progress bar set by an earlier
     * PROGRESS broadcast stays on later builds, because downloadFile resets only the content text.
     * The "audio_cache" channel id must match the channel created in onCreate.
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
     * The queuedFiles Set should have a value of null when empty.
     */
    private void addQueued(String from) {
        // Creates the set lazily, since removals put it back to null whenever it becomes empty.
        if (queuedFiles == null) {
            queuedFiles = new ArraySet<String>();
        }
        queuedFiles.add(from);
    }
    
    /**
     * Saves the current cache under the given filename.
     */
    private void saveCacheFile(String filename) {
        // Goes through startSave, so the current map also becomes registered under the given name,
        // which may differ from currentFilename.
        startSave(filename, currentCache);
    }
    
    /**
     * Sets the loading from disk in motion.
     * 
     * If the filename is already pending, does nothing.
     */
    final void loadCache(String filename) {
        // Ignores null or empty names and names already pending. The loader is started as a plain
        // service, and a deferred load of the same name is cleared so that the saver receiver will
        // not start it a second time.
        if (filename != null && filename.length() > 0 && !filename.equals(pendingLoadName)) {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("com.quatelor.extra.FILENAME", filename);
            pendingLoadName = filename;
            startService(loadIntent);
            if (filename.equals(nextLoadFilename)) {
                nextLoadFilename = "";
            }
        }
    }

    /**
     * This and the other item setters do nothing once onDestroy has set currentCache to null.
     */
    public final void setCacheProgress(String key, int percent) {
        if (currentCache != null) {
            currentCache.setProgress(key, percent);
        }
    }

    public final void setItemProgressStatus(String key,
                                            int percent,
                                            CacheItemStatus status) {
        if (currentCache != null) {
            currentCache.setProgressAndStatus(key, percent, status);
        }
    }
    
    public final void setItemStatus(String key, CacheItemStatus status) {
        if (currentCache != null) {
            currentCache.setStatus(key, status);
        }
    }

    public final void setItemFlag(String key, boolean flag) {
        if (currentCache != null) {
            currentCache.setFlag(key, flag);
        }
    }
    
    /**
     * True only while the URI is in queuedFiles, meaning it was queued by downloadFile or reported
     * as DOWNLOADING and has no terminal result yet.
     */
    final boolean isPending(String from) {
        return (queuedFiles != null && from != null && queuedFiles.contains(from));
    }
    
    /**
     * No overwrite, no autoplay.
     */
    public final boolean download(String from) {
        return downloadFile(from, false, false, null);
    }

    /**
     * Cancels the download of an item that is QUEUED or DOWNLOADING.
     */
    public final void cancelDownload(String from) {
        // Acts only on items that are QUEUED or DOWNLOADING. The status itself changes later, when
        // FileDownloader's CANCELLED broadcast reaches FileDownloaderReceiver.
        if (currentCache != null && from != null && from.length() > 0) {
            CacheItemStatus status = currentCache.getStatus(from);
            if (status == CacheItemStatus.QUEUED ||
                    status == CacheItemStatus.DOWNLOADING) {
                Intent intent = new Intent("com.quatelor.FileDownloader.action.CANCEL",
                        null,
                        getApplicationContext(),
                        FileDownloader.class);
                intent.putExtra("com.quatelor.extra.FROM_URI", from);
                intent.putExtra("com.quatelor.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.quatelor.extra.AUDIO_CACHE_FILENAME", currentFilename);
                // The timestamp and cache filename go along with the request so that
                // FileDownloader receives the same identifying extras as in downloadFile.
                startService(intent);
            }
        }
    }
    
    /**
     * Delete the file and remove from the cache, marking it as "not downloaded".
     * 
     * <p>Returns true if the operation was initiated successfully.</p>
     */
    public final boolean deleteCache(String from) {
        // Requires network availability and a cached entry. Returns true once these checks pass,
        // including when the stored path is empty and nothing is changed.
        if (currentCache != null && from != null && from.length() > 0 &&
                NetworkUtils.isAvailable() && currentCache.isCached(from)) {
            // The following attempts to delete the actual file underlying the cache entry.
            final String path = currentCache.getPath(from);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    // The status is reset only after the asynchronous delete reports success, and
                    // on failure the entry stays cached while an error naming the path is
                    // broadcast.
                    FileDeleteTask.DeleteCallback callback = new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onComplete(boolean success) {
                            if (success) {
                                currentCache.setFlag(from, false);
                                currentCache.setStatus(from, CacheItemStatus.READY);
                                broadcastDeleted(from, path);
                            } else {
                                broadcastErrorMessage(from, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    };
                    FileDeleteTask task = new FileDeleteTask(callback);
                    task.execute(path);
                } else {
                    // We can delete an entry directly
                    currentCache.setFlag(from, false);
                    currentCache.setStatus(from, CacheItemStatus.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Example: with the network up, downloadFile("u", false, false, null) for an uncached item
     * sets u to QUEUED, raises activeDownloadCount from 0 to 1, puts u in queuedFiles and starts
     * FileDownloader. The later DOWNLOADED result removes u, brings the count back to 0, saves if
     * dirty and leaves the foreground.
     */
    public final boolean downloadFile(String from,
                                      boolean overwrite,
                                      boolean autoplay,
                                      PendingIntent autoplayIntent) {
        // A URI that is already queued or downloading reports success without starting a second
        // download or raising the count.
        if (isPending(from)) {
            // Already queued or downloading.
            return true;
        }
        if (currentCache != null) {
            if (from != null && from.length() > 0) {
                // An entry marked cached whose file has vanished falls through to a fresh
                // download, while an existing file short-circuits with READY.
                if (!overwrite && currentCache.isCached(from)) {
                    String path = currentCache.getPath(from);
                    File file = new File(path);
                    if (file.exists()) {
                        currentCache.setStatus(from, CacheItemStatus.READY);
                        broadcastAlreadyInCache(from, path);
                        return true;
                    }
                }
                // Without a network the method returns false and leaves the status untouched.
                if (NetworkUtils.isAvailable()) {
                    currentCache.setStatus(from, CacheItemStatus.QUEUED);
                    // The cache directory is created first, then the destination path is recorded
                    // on the item before the intent reads it back.
                    new File(currentCache.getDirectory()).mkdirs();
                    String to = currentCache.createPath(from);
                    currentCache.setPath(from, to);
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.quatelor.extra.FROM_URI", from);
                    intent.putExtra("com.quatelor.extra.TO_PATH", currentCache.getPath(from));
                    intent.putExtra("com.quatelor.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.quatelor.extra.AUTOPLAY", autoplay);
                    intent.putExtra("com.quatelor.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    intent.putExtra("com.quatelor.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        intent.putExtra("com.quatelor.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    intent.putExtra("com.quatelor.extra.OVERWRITE", false);
                    ArrayList<String> mimeTypes = new ArrayList<>();
                    mimeTypes.add("text/html");
                    intent.putStringArrayListExtra("com.quatelor.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                    // Counted only for a real download, which ends in a terminal broadcast.
                    showForegroundNotification(getNotificationBuilder()
                            .setContentText("")
                            .build());
                    startService(intent);
                    addQueued(from);
                    return true;
                }
            }
        }
        return false;
    }

    public final void switchCache(String filename) {
        // Switching to the current name does nothing. The first switch, made while no name is set
        // yet, selects with merge so that entries gathered before naming carry into the target
        // map. Later switches register and save the old map under its own name, then select the
        // new one without merging.
        if (filename.length() > 0) {
            if (currentCache != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }
                if (currentFilename == null || currentFilename.length() <= 0) {
                    selectCache(filename, true);
                    return;
                }
                registerCache(currentFilename, currentCache);
                saveCacheFile(currentFilename);
            }
            selectCache(filename, false);
        }
    }

    public final void mergeAndDelete(String filename) {
        // Skips files already marked not found and the current file. The loader is asked to load
        // with MERGE_AND_DELETE, and AudioCacheLoaderReceiver completes the merge. pendingLoadName
        // is left alone, so this can run alongside a normal load.
        if (filename.length() > 0) {
            boolean isMarkedNotFound = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (prefs != null) {
                    isMarkedNotFound = prefs.getBoolean("notfound_" + filename, false);
                }
            }
            if (!isMarkedNotFound && !filename.equals(currentFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.quatelor.extra.FILENAME", filename);
                intent.putExtra("com.quatelor.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * With no current map this returns CacheItem.empty(), and the other getters return false or an
     * empty string.
     */
    public final CacheItem getCacheItem(String from) {
        if (currentCache != null) {
            return currentCache.getItem(from);
        }
        return CacheItem.empty();
    }
    
    public final boolean hasCacheItem(String from) {
        if (currentCache != null) {
            return currentCache.hasItem(from);
        }
        return false;
    }
    
    public final boolean isCached(String from) {
        if (currentCache != null) {
            return currentCache.isCached(from);
        }
        return false;
    }
    
    public final String getCacheDirectory() {
        if (currentCache != null) {
            return currentCache.getDirectory();
        }
        return "";
    }
    
    public final String getCachedPath(String from) {
        if (currentCache != null) {
            return currentCache.getPath(from);
        }
        return "";
    }
    
    public final String getCacheFileName(String from) {
        if (currentCache != null) {
            return currentCache.getFileName(from);
        }
        return "";
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        // Clients bind to get this service instance through LocalBinder and then call the
        // AudioCacheApi methods directly.
        return new LocalBinder<AudioCacheService>(this);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Must come first, because the receivers and broadcast helpers set up below all depend on
        // it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Android 8.x and above require a notification channel
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // A low-importance channel hidden on the lock screen, with no badge, lights or
            // vibration. Its id matches the one used by getNotificationBuilder.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Replaces a missing map or the shared EMPTY placeholder, so later calls never modify the
        // shared placeholder.
        if (currentCache == null ||
                currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }
        currentCache.statusListener = statusListener;
        // Register receiver for events
        if (fileDownloaderReceiver == null) {
            // Covers FileDownloader's five results. FileDownloaderReceiver branches on each of
            // them.
            IntentFilter filter = new IntentFilter("com.quatelor.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.quatelor.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.quatelor.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.quatelor.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.quatelor.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.quatelor.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.quatelor.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.quatelor.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Registering the saver receiver starts the service with no save pending.
                pendingSaveName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.quatelor.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.quatelor.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.quatelor.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.quatelor.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Likewise, no load is pending once the loader receiver is registered.
                pendingLoadName = "";
            }
        }
        if (updaterReceiver == null) {
            // Results of background-cache updates that FileDownloaderReceiver hands to
            // AudioCacheUpdater.
            IntentFilter filter = new IntentFilter("com.quatelor.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.quatelor.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.quatelor.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }
    
    @Override
    public void onDestroy() {
        // The receivers go first, so no result broadcast can run after currentCache is set to null
        // below.
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            pendingLoadName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Shut down the currentCache
        saveCurrentCache();
        if (currentCache != null) {
            // The map stays in the static registry after this service ends, so its listeners are
            // detached to stop it calling back into a destroyed service.
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }
    
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the intent's action. START and SET_ITEM do nothing beyond starting the
        // service, and START_NOT_STICKY means the system does not recreate it after killing it.
        String action = intent.getAction();
        if (action.equals("com.quatelor.AudioCache.action.START")) {
            
        } else if (action.equals("com.quatelor.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.quatelor.extra.FILENAME");
            // An empty or missing FILENAME falls back to the current filename, and ONLY_IF_CHANGED
            // skips the save when isDirty is false.
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null &&
                        currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            boolean onlyIfDirty = intent.getBooleanExtra("com.quatelor.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfDirty || isDirty()) {
                saveCacheFile(filename);
            }
        } else if (action.equals("com.quatelor.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.quatelor.extra.FILENAME");
            // Same fallback as for saves. loadCache then ignores an empty result or a name whose
            // load is already pending.
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null &&
                        currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            loadCache(filename);
        } else if (action.equals("com.quatelor.AudioCache.action.SET_ITEM")) {
            
        } else if (action.equals("com.quatelor.AudioCache.action.DOWNLOAD")) {
            String from = intent.getStringExtra("com.quatelor.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.quatelor.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.quatelor.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.quatelor.extra.AUTOPLAY_INTENT");
            downloadFile(from, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.quatelor.AudioCache.action.DELETE")) {
            String from = intent.getStringExtra("com.quatelor.extra.FROM_URI");
            deleteCache(from);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }
    
    @Override
    public boolean onUnbind(Intent intent) {
        // Return true if you would like to have the service's
        // onRebind(Intent) method later called when new clients bind to it.
        return true;
    }

    /**
     * Optional extra observer. statusListener forwards each status change to it when it is set.
     */
    private StatusListener listener;

    /**
     * Handles FileDownloader broadcasts that belong to {@link #currentFilename} or to an
     * item contained in the current cache.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent broadcastIntent) {
            // A result counts as belonging to the current cache when its AUDIO_CACHE_FILENAME
            // equals currentFilename. Results for other caches are still handled below whenever
            // the current map holds the same URI.
            String action = broadcastIntent.getAction();
            boolean isForCurrentCache = false;
            String filename = broadcastIntent
                .getStringExtra("com.quatelor.extra.AUDIO_CACHE_FILENAME");
            if (filename != null &&
                    filename.equals(currentFilename)) {
                isForCurrentCache = true;
            }
            // A started download is added to queuedFiles even if downloadFile did not queue it, so
            // isPending then holds for it. activeDownloadCount is not raised here.
            if ("com.quatelor.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String from = broadcastIntent.getStringExtra("com.quatelor.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (isForCurrentCache ||
                            currentCache.hasItem(from)) {
                        String to = broadcastIntent.getStringExtra("com.quatelor.extra.TO_PATH");
                        currentCache.setStatus(from, CacheItemStatus.DOWNLOADING);
                        addQueued(from);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.quatelor.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.quatelor.extra.FROM_URI", from);
                        downloadingIntent.putExtra("com.quatelor.extra.TO_PATH", to);
                        localBroadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
            // A finished download is flagged and marked DOWNLOADED in the current map. The
            // autoplay intent and the DOWNLOADED broadcast go out here unless the download belongs
            // to another named cache and carries a path, in which case the updater's SAVED result
            // triggers them.
            if ("com.quatelor.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                boolean forThisCacheOnly = false;
                String from = broadcastIntent.getStringExtra("com.quatelor.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (isForCurrentCache ||
                            currentCache.hasItem(from)) {
                        String to = broadcastIntent.getStringExtra("com.quatelor.extra.TO_PATH");
                        currentCache.setFlag(from, true);
                        currentCache.setStatus(from, CacheItemStatus.DOWNLOADED);
                        // A download that goes to AudioCacheUpdater below is announced, and
                        // autoplayed, by AudioCacheUpdaterReceiver once the updater has saved it.
                        boolean announcedByUpdater = !isForCurrentCache && filename != null &&
                                !filename.isEmpty() && to != null && !to.isEmpty();
                        // Invoke autoplay immediately
                        boolean autoplay = broadcastIntent.getBooleanExtra("com.quatelor.extra.AUTOPLAY", false);
                        if (autoplay && !announcedByUpdater) {
                            PendingIntent autoplayIntent =
                                    broadcastIntent.getParcelableExtra("com.quatelor.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Ignore
                                }
                            }
                        }
                        // Decided before the URI is removed from queuedFiles below. In the other
                        // order, a pending download for another cache would lose its count
                        // decrement.
                        if (isForCurrentCache || isPending(from)) {
                            forThisCacheOnly = true;
                        }
                        // The queued file must be removed and the notification updated
                        if (queuedFiles != null) {
                            queuedFiles.remove(from);
                            if (queuedFiles.isEmpty()) {
                                queuedFiles = null;
                            }
                        }
                        if (!announcedByUpdater) {
                            broadcastDownloaded(from, to);
                        }
                        // Only downloads of the current cache, or ones this service queued, lower
                        // the count. Reaching zero saves the cache if dirty and removes the
                        // foreground notification.
                        if (forThisCacheOnly) {
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs for every result tagged with another cache, even when the current map
                    // lacks the URI. All downloader extras, the autoplay ones included, are copied
                    // to AudioCacheUpdater, started as a foreground service, with the cache
                    // filename, KEY and PATH set on top.
                    if (!isForCurrentCache) {
                        String to = broadcastIntent.getStringExtra("com.quatelor.extra.TO_PATH");
                        if (filename != null && !filename.isEmpty() &&
                                from != null && !from.isEmpty() &&
                                to != null && !to.isEmpty()) {
                            // Update the background cache with an asynchronous service.
                            Intent intent = new Intent("com.quatelor.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class);
                            if (broadcastIntent != null) {
                                intent.putExtras(broadcastIntent.getExtras());
                            }
                            intent.putExtra("com.quatelor.extra.AUDIO_CACHE_FILENAME", filename);
                            intent.putExtra("com.quatelor.extra.KEY", from);
                            intent.putExtra("com.quatelor.extra.PATH", to);
                            ContextCompat.startForegroundService(AudioCacheService.this, intent);
                        }
                    }
                }
            } else if ("com.quatelor.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String from = broadcastIntent.getStringExtra("com.quatelor.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (isForCurrentCache ||
                            currentCache.hasItem(from)) {
                        // Byte counts arrive as longs and are cast to int for setProgress. A total
                        // of 0 gives a zero-maximum bar.
                        long progress = broadcastIntent.getLongExtra("com.quatelor.extra.PROGRESS_BYTES", 0L);
                        long total = broadcastIntent.getLongExtra("com.quatelor.extra.TOTAL_BYTES", 0L);
                        String to = broadcastIntent.getStringExtra("com.quatelor.extra.TO_PATH");
                        if (to == null) {
                            to = "";
                        }
                        // Show only the file name
                        int n = to.lastIndexOf('/');
                        if (n < 0) {
                            n = to.lastIndexOf('\\');
                        }
                        if (n >= 0) {
                            to = to.substring(n + 1);
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(to)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        // Posting under the foreground id updates the existing foreground
                        // notification in place instead of adding another.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.quatelor.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String from = broadcastIntent.getStringExtra("com.quatelor.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (isForCurrentCache ||
                            currentCache.hasItem(from)) {
                        // The status becomes CANCELLED whenever the current map holds the URI, but
                        // the queue removal and count decrement happen only for the current cache
                        // or a pending URI.
                        currentCache.setStatus(from, CacheItemStatus.CANCELLED);
                        boolean forThisCacheOnly = false;
                        if (isForCurrentCache || isPending(from)) {
                            forThisCacheOnly = true;
                        }
                        if (forThisCacheOnly) {
                            if (queuedFiles != null) {
                                queuedFiles.remove(from);
                                if (queuedFiles.isEmpty()) {
                                    queuedFiles = null;
                                }
                            }
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.quatelor.FileDownloader.broadcast.ERROR".equals(action)) {
                String from = broadcastIntent.getStringExtra("com.quatelor.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (isForCurrentCache ||
                            currentCache.hasItem(from)) {
                        // A non-empty message from the downloader is passed on as-is, otherwise
                        // broadcastError sends the generic error. The bookkeeping then mirrors the
                        // CANCELLED case.
                        currentCache.setStatus(from, CacheItemStatus.ERROR);
                        String message = broadcastIntent.getStringExtra("com.quatelor.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.quatelor.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.quatelor.extra.ERROR_MESSAGE", message);
                            errorIntent.putExtra("com.quatelor.extra.FILE", from);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        boolean forThisCacheOnly = false;
                        if (isForCurrentCache || isPending(from)) {
                            forThisCacheOnly = true;
                        }
                        if (forThisCacheOnly) {
                            if (queuedFiles != null) {
                                queuedFiles.remove(from);
                                if (queuedFiles.isEmpty()) {
                                    queuedFiles = null;
                                }
                            }
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Handles the results of updates made by {@link AudioCacheUpdater} to background caches.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent broadcastIntent) {
            String action = broadcastIntent.getAction();
            if ("com.quatelor.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = broadcastIntent.getStringExtra("com.quatelor.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = broadcastIntent.getStringExtra("com.quatelor.extra.PATH");
                    boolean autoplay = broadcastIntent.getBooleanExtra("com.quatelor.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent =
                                broadcastIntent.getParcelableExtra("com.quatelor.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignore) {}
                        }
                    }
                    if (isPending(key)) {
                        // The queued file must be removed and the notification updated
                        if (queuedFiles != null) {
                            queuedFiles.remove(key);
                            if (queuedFiles.isEmpty()) {
                                queuedFiles = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.quatelor.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancelled update only settles the queue and count for a pending key, and sends
                // no broadcast of its own.
                String key = broadcastIntent.getStringExtra("com.quatelor.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        // The queued file must be removed and the notification updated
                        if (queuedFiles != null) {
                            queuedFiles.remove(key);
                            if (queuedFiles.isEmpty()) {
                                queuedFiles = null;
                            }
                        }
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.quatelor.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // Errors are handled like cancellations: only the queue entry and count of a
                // pending key are settled.
                String key = broadcastIntent.getStringExtra("com.quatelor.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        // The queued file must be removed and the notification updated
                        if (queuedFiles != null) {
                            queuedFiles.remove(key);
                            if (queuedFiles.isEmpty()) {
                                queuedFiles = null;
                            }
                        }
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
    
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent broadcastIntent) {
            String action = broadcastIntent.getAction();
            if ("com.quatelor.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = broadcastIntent.getStringExtra("com.quatelor.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveName)) {
                    // Stamping the save time makes isDirty false until the next status change.
                    lastSaveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.quatelor.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.quatelor.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    pendingSaveName = "";
                    if (nextLoadFilename != null &&
                            nextLoadFilename.length() > 0) {
                        loadCache(nextLoadFilename);
                        nextLoadFilename = "";
                    }
                }
            } else if ("com.quatelor.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = broadcastIntent.getStringExtra("com.quatelor.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveName)) {
                    broadcastCancelled(filename);
                    pendingSaveName = "";
                    if (nextLoadFilename != null &&
                            nextLoadFilename.length() > 0) {
                        loadCache(nextLoadFilename);
                        nextLoadFilename = "";
                    }
                }
            } else if ("com.quatelor.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = broadcastIntent.getStringExtra("com.quatelor.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveName)) {
                    broadcastError();
                    pendingSaveName = "";
                    if (nextLoadFilename != null &&
                            nextLoadFilename.length() > 0) {
                        loadCache(nextLoadFilename);
                        nextLoadFilename = "";
                    }
                }
            }
        }
    }
    
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent broadcastIntent) {
            String action = broadcastIntent.getAction();
            if ("com.quatelor.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = broadcastIntent.getStringExtra("com.quatelor.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = broadcastIntent.getBooleanExtra("com.quatelor.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean isMerged = false;
                        // Only merge if not the current filename
                        if (filename != null && filename.length() > 0) {
                            if (!filename.equals(currentFilename)) {
                                // Nothing happens when the loaded map is not registered under its
                                // filename. The file is then neither deleted nor marked not found,
                                // and no broadcast is sent.
                                AudioCacheMap map = findCache(filename);
                                if (map != null) {
                                    if (map != null) {
                                        map.deleteListener = deleteListener;
                                        map.statusListener = statusListener;
                                        if (map != currentCache) {
                                            if (currentCache != null) {
                                                // The loaded map absorbs the current entries and
                                                // becomes current, then it is registered under
                                                // currentFilename, so the merged data is saved under
                                                // the current name and not the old one.
                                                map.mergeFrom(currentCache);
                                            }
                                        }
                                        currentCache = map;
                                        registerCache(currentFilename, currentCache);
                                    }
                                    // The old file can now be deleted.
                                    // Store in preferences that the file no
                                    // longer exists, to avoid trying to access
                                    // it again.
                                    File file = getFileStreamPath(filename);
                                    // The old cache file is looked up in the app's internal files
                                    // directory, deleted asynchronously with the result ignored,
                                    // marked not found so mergeAndDelete will not request it
                                    // again, and dropped from the registry.
                                    final String path = file.getAbsolutePath();
                                    if (file.exists()) {
                                        FileDeleteTask.DeleteCallback callback = new FileDeleteTask.DeleteCallback() {
                                            @Override
                                            public void onComplete(boolean success) { }
                                        };
                                        FileDeleteTask task = new FileDeleteTask(callback);
                                        task.execute(path);
                                    }
                                    markNotFound(AudioCacheService.this, filename);
                                    if (filename != null && filename.length() > 0) {
                                        if (sInstances != null) {
                                            sInstances.remove(filename);
                                        }
                                    }
                                    isMerged = true;
                                }
                            }
                        }
                        if (isMerged) {
                            // Marking the merge as a change makes the next dirty check save the
                            // combined map, and clients are told which file was merged in.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        if (filename.equals(currentFilename)) {
                            // Merging here keeps any entries gathered in the empty map that
                            // selectCache made current while the load was pending.
                            selectCache(filename, true);
                            if (filename.equals(nextLoadFilename)) {
                                nextLoadFilename = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            pendingLoadName = "";
                        }
                    }
                }
            } else if ("com.quatelor.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = broadcastIntent.getStringExtra("com.quatelor.extra.FILENAME");
                // A cancel is only reported for the load that is still pending.
                if (filename != null && filename.equals(pendingLoadName)) {
                    broadcastCancelled(filename);
                    pendingLoadName = "";
                }
            } else if ("com.quatelor.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = broadcastIntent.getStringExtra("com.quatelor.extra.FILENAME");
                boolean mergeAndDelete = broadcastIntent.getBooleanExtra("com.quatelor.extra.MERGE_AND_DELETE", false);
                // A missing merge source is marked not found, so mergeAndDelete stops asking for
                // it, and no error is broadcast.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(pendingLoadName)) {
                    broadcastError();
                    pendingLoadName = "";
                }
            } else if ("com.quatelor.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = broadcastIntent.getStringExtra("com.quatelor.extra.FILENAME");
                boolean mergeAndDelete = broadcastIntent.getBooleanExtra("com.quatelor.extra.MERGE_AND_DELETE", false);
                // Errors of merge-and-delete loads are dropped silently. Only the pending normal
                // load reports an error and clears its pending name.
                if (!mergeAndDelete &&
                        filename != null && filename.equals(pendingLoadName)) {
                    broadcastError();
                    pendingLoadName = "";
                }
            }
        }
    }

}
