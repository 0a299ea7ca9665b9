/*
 * Loads a saved cache on a worker thread, handling one intent at a time. The JSON file named by
 * the filename extra is parsed into a fresh map, and that map is registered with the cache service
 * only when parsing succeeds. The outcome goes out as a local broadcast whose action ends in the
 * result word and which carries back the filename and the merge flag.
 */
package com.quatelor;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file from internal storage into a new {@link AudioCacheMap}, registers it with
 * {@link AudioCacheService#registerCache} and broadcasts LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_FILENAME = "com.quatelor.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.quatelor.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        // The map gets no delete listener, so any files it evicts while reading are deleted
        // without notice.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try (InputStream in = openFileInput(filename)) {
            map.readFrom(in);
            AudioCacheService.registerCache(filename, map);
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.quatelor.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
