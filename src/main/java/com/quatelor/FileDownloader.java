/*
 * Fetches one URL per request into a local file on the IntentService worker thread, which handles
 * requests in arrival order. onStartCommand runs on the main thread and records cancel times in
 * cancelTimes, and onHandleIntent reads them before connecting and before writing each chunk. A
 * successful request broadcasts DOWNLOADING, then PROGRESS at intervals, a final PROGRESS and
 * DOWNLOADED; any other request ends in CANCELLED or ERROR, with its .part file removed.
 */
package com.quatelor;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, through a ".part" file. Every
 * broadcast carries the request's extras. A CANCEL is handled in onStartCommand, so it reaches
 * the running download and the queued requests for that URI made before it.
 */
public class FileDownloader extends IntentService {
    static final String ACTION_CANCEL = "com.quatelor.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.quatelor.FileDownloader.broadcast.";
    private static final String EXTRA = "com.quatelor.extra.";
    /** Latest cancel time per URI, written on the main thread and read on the worker. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // A cancel without TIMESTAMP uses the current time, so it covers every request stamped
            // up to now; a later cancel for the same URI overwrites the earlier time.
            cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"),
                    intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String from, long timestamp) {
        Long cancelTime = cancelTimes.get(from);
        // Example: a request stamped 1000 is stopped by a cancel stamped 1000 or 1500 but not by
        // one stamped 900, so requests made after a cancel still run.
        return cancelTime != null && timestamp <= cancelTime;
    }

    private Intent reply(Intent request, String name) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request.getExtras());
        return intent;
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private Intent progress(Intent request, long bytes, long total) {
        return reply(request, "PROGRESS")
                .putExtra(EXTRA + "PROGRESS_BYTES", bytes)
                .putExtra(EXTRA + "TOTAL_BYTES", total);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null || ACTION_CANCEL.equals(request.getAction())) {
            return;
        }
        String from = request.getStringExtra(EXTRA + "FROM_URI");
        // A request without TIMESTAMP gets 0, so any recorded cancel for its URI with a
        // non-negative time stops it.
        long timestamp = request.getLongExtra(EXTRA + "TIMESTAMP", 0);
        if (isCancelled(from, timestamp)) {
            send(reply(request, "CANCELLED"));
            return;
        }
        File file = new File(request.getStringExtra(EXTRA + "TO_PATH"));
        File part = new File(file.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            // Failures in connecting, checking, streaming or renaming all reach the IOException
            // handler, which deletes the .part file and broadcasts ERROR with the message.
            connection = (HttpURLConnection) new URL(from).openConnection();
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Only 2xx codes pass; a 404 becomes an ERROR whose message starts with HTTP 404 and
            // the server's reason phrase.
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            List<String> refused = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (type != null && refused != null &&
                    refused.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                throw new IOException("Unacceptable content type " + type);
            }
            long total = Math.max(connection.getContentLengthLong(), 0);
            // Progress goes out every 1% of the size but no more often than every 64 KiB:
            // 100,000,000 bytes gives a 1,000,000-byte step, while 2 MB or an unknown size gives
            // 65536.
            long step = Math.max(total / 100, 65536);
            long bytes = 0;
            long reported = 0;
            boolean cancelled = false;
            file.getParentFile().mkdirs();
            send(reply(request, "DOWNLOADING"));
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    // A cancel is noticed within one read, and the chunk just read is not written.
                    if (isCancelled(from, timestamp)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, n);
                    bytes += n;
                    if (bytes - reported >= step) {
                        reported = bytes;
                        send(progress(request, bytes, total));
                    }
                }
            }
            if (cancelled) {
                part.delete();
                send(reply(request, "CANCELLED"));
                return;
            }
            // Reports the full byte count, which the step rule may have skipped for the tail of
            // the file.
            send(progress(request, bytes, total));
            // renameTo signals failure by returning false, so it is turned into an IOException to
            // take the error path.
            if (!part.renameTo(file)) {
                throw new IOException("Unable to rename " + part);
            }
            send(reply(request, "DOWNLOADED"));
        } catch (IOException e) {
            part.delete();
            send(reply(request, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
