package com.quatelor;

import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of one track on a worker thread, from its cached file when there is one, else
 * from its URL. The listener is called on the worker thread: code -1 (source cannot be opened)
 * is followed by onLookupResult(null), code -3 (no tags) by a result without tags, and code -2
 * (cancelled) by nothing.
 */
public class TrackLookup {

    public interface TrackLookupListener {
        void onLookupResult(LookupResult result);

        void onLookupError(String message, int code);
    }

    private final AudioItem item;
    private final String cachedPath;
    private final TrackLookupListener listener;
    private volatile boolean cancelled;

    /** cachedPath is the cached file of the item, or null to read from item.url. */
    public TrackLookup(AudioItem item, String cachedPath, TrackLookupListener listener) {
        this.item = item;
        this.cachedPath = cachedPath;
        this.listener = listener;
    }

    public void start() {
        new Thread(this::lookup, "TrackLookup").start();
    }

    /** A lookup still reading reports code -2 once the read returns. */
    public void cancel() {
        cancelled = true;
    }

    private void lookup() {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        LookupResult result = new LookupResult();
        try {
            if (cachedPath != null) {
                retriever.setDataSource(cachedPath);
            } else {
                retriever.setDataSource(item.url, new HashMap<String, String>());
            }
            result.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            result.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            result.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            result.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
        } catch (RuntimeException e) {
            result = null;
        }
        try {
            retriever.release();
        } catch (IOException ignored) {
        }
        if (cancelled) {
            listener.onLookupError("Cancelled", -2);
        } else if (result == null) {
            listener.onLookupError("Unable to open " + (cachedPath != null ? cachedPath : item.url), -1);
            listener.onLookupResult(null);
        } else {
            if (!result.hasTags()) {
                listener.onLookupError("No tags found", -3);
            }
            listener.onLookupResult(result);
        }
    }

    /**
     * Posts the artist, album and genre of the result to the callback on the main thread, or null
     * when none of the three is set.
     */
    public void fetchTrackInfo(LookupResult result, MetadataCallback callback) {
        TrackInfo info = result.artist == null && result.album == null && result.genre == null
                ? null : new TrackInfo(result.artist, result.album, result.genre);
        new Handler(Looper.getMainLooper()).post(() -> callback.onTrackInfo(info));
    }
}
