/*
 * Holds a playlist's metadata strings and its AudioItem tracks, plus two builders around it.
 * PlaylistStore round-trips a playlist through a JSON file in app-private storage together with a
 * save timestamp, and PlaylistExpander assembles one from parallel arrays. Both keep volatile
 * status flags that other threads can read while their work runs, and both stop only at fixed
 * cancel points.
 */
package com.quatelor;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its properties and its tracks.
 */
public class Playlist {
    public String id = "";
    public String title = "";
    public String description = "";
    public String category = "";
    public String author = "";
    public String language = "";
    public String coverArt = "";
    /**
     * Final, so tracks are added to this list rather than the list being replaced.
     */
    public final List<AudioItem> items = new ArrayList<>();

    public Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Reads a playlist from, or writes it to, a JSON file in internal storage. Setting cancelMode
     * to CANCEL stops a running load or save at its next step.
     */
    public static class PlaylistStore {
        public enum CancelMode { NONE, CANCEL }

        public volatile CancelMode cancelMode = CancelMode.NONE;
        /** When the playlist was saved. */
        public long timestampMillis;
        private Playlist playlist;
        /**
         * loading and saving are reset in finally blocks; cancelled and error, once set, stay set
         * for the store's lifetime.
         */
        private volatile boolean loading, saving, cancelled, error;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        public void load(Context context, String name) throws IOException {
            loading = true;
            try {
                // A missing file makes openFileInput throw FileNotFoundException, which escapes as
                // an IOException after loading is reset.
                InputStream in = context.openFileInput(name);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        bytes.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                // The one cancel point sits after reading and before parsing, so a cancelled load
                // leaves playlist and timestampMillis untouched.
                if (checkCancel()) {
                    return;
                }
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                // optString gives "" for a missing key, so absent metadata becomes empty strings,
                // while a missing items array or timestamp throws JSONException.
                Playlist p = new Playlist(json.optString("id"), json.optString("title"));
                p.description = json.optString("description");
                p.category = json.optString("category");
                p.author = json.optString("author");
                p.language = json.optString("language");
                p.coverArt = json.optString("coverArt");
                JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject o = items.getJSONObject(i);
                    AudioItem item = new AudioItem();
                    item.title = o.optString("title");
                    item.url = o.optString("url");
                    item.description = o.optString("description");
                    item.type = o.optString("type");
                    p.items.add(item);
                }
                // Both fields are set only after every item has parsed, so a JSONException earlier
                // leaves their previous values.
                timestampMillis = json.getLong("timestamp");
                playlist = p;
            } catch (JSONException e) {
                // Malformed JSON is reported through hasError rather than thrown, unlike save,
                // which wraps it in an IOException.
                error = true;
            } finally {
                loading = false;
            }
        }

        public Playlist toPlaylist(Context context) {
            return playlist;
        }

        public void save(Context context, String name) throws IOException {
            saving = true;
            try {
                // Taken before the cancel check, so a cancelled save still updates
                // timestampMillis.
                timestampMillis = System.currentTimeMillis();
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    items.put(new JSONObject().put("title", item.title).put("url", item.url)
                            .put("description", item.description).put("type", item.type));
                }
                String json = new JSONObject().put("timestamp", timestampMillis)
                        .put("id", playlist.id).put("title", playlist.title)
                        .put("description", playlist.description).put("category", playlist.category)
                        .put("author", playlist.author).put("language", playlist.language)
                        .put("coverArt", playlist.coverArt).put("items", items).toString();
                // Cancel is checked before the file is opened, so a cancelled save leaves any
                // existing file as it was.
                if (checkCancel()) {
                    return;
                }
                // MODE_PRIVATE replaces a file of the same name.
                OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
                try {
                    out.write(json.getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                saving = false;
            }
        }

        /**
         * Latches: after one check sees CANCEL, cancelled stays true even if cancelMode returns to
         * NONE.
         */
        private boolean checkCancel() {
            if (cancelMode == CancelMode.CANCEL) {
                cancelled = true;
            }
            return cancelled;
        }

        public boolean isLoading() {
            return loading;
        }

        public boolean isSaving() {
            return saving;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean hasError() {
            return error;
        }
    }

    /**
     * Builds a playlist from parallel arrays of track files, titles, descriptions and types.
     */
    public static class PlaylistExpander {
        public String description = "";
        public String category = "";
        public String author = "";
        public String language = "";
        public String coverArt = "";
        private final Playlist playlist;
        /**
         * pending holds until addTracks first runs, running is true only during it, and cancelled
         * is never cleared.
         */
        private volatile boolean pending = true, running, cancelled;

        public PlaylistExpander(String id, String title) {
            playlist = new Playlist(id, title);
        }

        /** Adds one track per file; a shorter array gives "" past its end. */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                String[] trackTypes) {
            pending = false;
            running = true;
            // A cancel from another thread ends the loop before the next track; tracks already
            // added stay.
            for (int i = 0; i < files.length && !cancelled; i++) {
                AudioItem item = new AudioItem();
                item.url = files[i];
                // Example: three files with one title give the first title, then "" twice.
                item.title = i < titles.length ? titles[i] : "";
                item.description = i < descriptions.length ? descriptions[i] : "";
                item.type = i < trackTypes.length ? trackTypes[i] : "";
                playlist.items.add(item);
            }
            running = false;
            return this;
        }

        /**
         * Copies the metadata fields onto the same Playlist on each call and returns that
         * instance, so later addTracks calls also change a playlist already returned.
         */
        public Playlist build() {
            playlist.description = description;
            playlist.category = category;
            playlist.author = author;
            playlist.language = language;
            playlist.coverArt = coverArt;
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isPending() {
            return pending;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isCancelled() {
            return cancelled;
        }
    }
}
