/*
 * Records a finished download in a cache file on a worker thread. The cache named by the filename
 * extra is taken from the registered caches if present; otherwise it is read from its file, or
 * started empty when there is no file. The key is then given its path, its flag and DOWNLOADED
 * status, and the map is written back. A local broadcast ending in SAVED or ERROR repeats all the
 * request's extras.
 */
package com.quatelor;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.quatelor.CacheItem.CacheItemStatus;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Marks KEY as downloaded at PATH in a cache other than the current one, AUDIO_CACHE_FILENAME,
 * and writes that cache to its file. Started as a foreground service like {@link AudioCacheSaver}.
 */
public class AudioCacheUpdater extends IntentService {
    /**
     * This is the only action acted on; any other intent just leaves the foreground.
     */
    static final String ACTION_SET_DOWNLOADED = "com.quatelor.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String EXTRA = "com.quatelor.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.showNotification(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
            String key = intent.getStringExtra(EXTRA + "KEY");
            String result = "ERROR";
            try {
                // A registered map is changed in place, so its listeners hear the status change; a
                // map read here has no listeners.
                AudioCacheMap map = AudioCacheService.findCache(filename);
                if (map == null) {
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                    try (InputStream in = openFileInput(filename)) {
                        map.readFrom(in);
                    } catch (FileNotFoundException e) {
                        // no file yet: the new empty map is used
                    }
                }
                // Path and flag are set before the status, so a listener woken by setStatus
                // already sees the item as cached.
                map.setPath(key, intent.getStringExtra(EXTRA + "PATH"));
                map.setFlag(key, true);
                map.setStatus(key, CacheItemStatus.DOWNLOADED);
                try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                    map.writeTo(out);
                }
                result = "SAVED";
            } catch (IOException e) {
                // answered with ERROR below
            }
            Intent broadcast = new Intent("com.quatelor.AudioCacheUpdater.broadcast." + result);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // Copies the key, path and filename back, so the receiver knows which request ended.
            broadcast.putExtras(intent.getExtras());
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        }
        stopForeground(true);
    }
}
