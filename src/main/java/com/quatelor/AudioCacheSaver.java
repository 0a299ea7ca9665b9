/*
 * Saves a registered cache on a worker thread. The map found under the filename extra is written
 * as JSON into the private file of that name, and the result comes back as a local broadcast
 * ending in SAVED or ERROR. Every start request first puts the service in the foreground, and the
 * notification is removed once each request is handled.
 */
package com.quatelor;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache registered under FILENAME to that file in internal storage and broadcasts
 * SAVED or ERROR. It is started as a foreground service, so each request shows a notification
 * until its work is done.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA_FILENAME = "com.quatelor.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Puts the service in the foreground, as a service started with startForegroundService must.
     * The channel is created by {@link AudioCacheService}.
     */
    static void showNotification(Service service) {
        // Uses the "audio_cache" channel and the same notification id as AudioCacheUpdater, so
        // both services share one notification id.
        service.startForeground(R.id.audio_download_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setContentTitle(service.getString(R.string.status_downloading))
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread for every start, before super queues the intent for
        // onHandleIntent, so the foreground call comes promptly.
        showNotification(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result = "ERROR";
        // With no registered cache there is nothing to save; the file is left untouched and ERROR
        // is sent.
        AudioCacheMap map = AudioCacheService.findCache(filename);
        if (map != null) {
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                map.writeTo(out);
                result = "SAVED";
            } catch (IOException e) {
                // answered with ERROR below
            }
        }
        Intent broadcast = new Intent("com.quatelor.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        stopForeground(true);
    }
}
