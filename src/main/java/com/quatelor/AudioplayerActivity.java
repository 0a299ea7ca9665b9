/*
 * Shows the playlist's tracks in a two-column grid and drives the cache service from row clicks.
 * On create it registers local receivers, asks the playlist manager to load the stored playlist
 * and binds the cache service. A missing playlist is built from resource arrays and expanded with
 * saving, and any cache broadcast refreshes the rows. A long click starts a TrackLookup whose
 * result, arriving on its worker thread, is routed to runnables and callbacks. These fill the info
 * fields, call prepareTrackInfo, set infoReady and show the info dialog on the UI thread.
 */
package com.quatelor;

import static com.quatelor.AudioplayerActivity_PlaylistManager.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quatelor.CacheItem.CacheItemStatus;

import java.util.ArrayList;
import java.util.List;

/**
 * Launcher screen: a grid of the playlist's tracks with their cache status. A click downloads,
 * cancels or deletes a track's cached file, a long click shows the track's tags.
 */
@SuppressWarnings("deprecation")
public class AudioplayerActivity extends Activity {

    static final String PLAYLIST_FILENAME = "playlist.json";
    static final String CACHE_FILENAME = "audio_cache.json";
    static final String PLAYLIST_ID = "builtin";
    /**
     * Dialog ids for showDialog. The progress dialog is removed rather than dismissed, so it is
     * built afresh on the next lookup.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /** Message of a lookup error with code -1 or -3, shown as an extra info line. */
    String lookupMessage;
    /**
     * Filled by the track-info runnables and callbacks, then joined into infoText by
     * prepareTrackInfo, which skips null or empty ones.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoExtra;
    String infoUrl;
    /** Set once the info fields are filled; the info dialog is only created after that. */
    boolean infoReady;
    private String infoText = "";
    /**
     * Written on the UI thread and read on the lookup's worker thread, hence volatile; it is null
     * once the lookup is cancelled.
     */
    private volatile TrackLookup trackLookup;
    /**
     * Null until the cache service is bound and again after it disconnects; every use checks for
     * null.
     */
    private AudioCacheApi cacheApi;
    private LocalBroadcastManager broadcastManager;
    private final List<AudioItem> items = new ArrayList<>();
    private final TrackAdapter adapter = new TrackAdapter();

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                // No stored playlist: build one from the resource arrays and save it.
                setLoadedPlaylist(new Playlist(PLAYLIST_ID, getString(R.string.app_name)));
                // Passes the resource array ids for files, titles, descriptions and types, and
                // asks for the result to be saved to PLAYLIST_FILENAME, the file onCreate loads
                // from.
                Intent expand = new Intent(ACTION_EXPAND, null, context,
                        AudioplayerActivity_PlaylistManager.class);
                expand.putExtra(EXTRA_FILES_RES_ID, R.array.playlist_files);
                expand.putExtra(EXTRA_TITLES_RES_ID, R.array.playlist_titles);
                expand.putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions);
                expand.putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
                expand.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
                expand.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
                startService(expand);
            } else if (getLoadedPlaylist() != null) {
                items.clear();
                items.addAll(getLoadedPlaylist().items);
                updateControls();
            }
        }
    };

    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any cache broadcast may change a row's status, so all rows are redrawn.
            updateControls();
        }
    };

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheApi = (AudioCacheApi) ((LocalBinder<?>) service).getService();
            // Points the service at this screen's cache file before the first redraw reads
            // statuses from it.
            cacheApi.switchCache(CACHE_FILENAME);
            updateControls();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheApi = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audioplayer);
        RecyclerView grid = (RecyclerView) findViewById(R.id.track_grid);
        grid.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        grid.setAdapter(adapter);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Receivers are registered before the load is started and the service bound, so no early
        // broadcast is missed.
        register(playlistReceiver, BROADCAST_PLAYLIST_LOADED, BROADCAST_PLAYLIST_NOT_LOADED,
                BROADCAST_PLAYLIST_EXPANDED, BROADCAST_PLAYLIST_SAVED, BROADCAST_ERROR);
        String[] actions = {"STATUS_CHANGE", "LOADED", "DOWNLOADING", "DOWNLOADED",
                "ALREADY_IN_CACHE", "DELETED", "CANCELLED", "ERROR", "SAVED"};
        for (int i = 0; i < actions.length; i++) {
            // Example: "LOADED" becomes com.quatelor.AudioCache.broadcast.LOADED.
            actions[i] = "com.quatelor.AudioCache.broadcast." + actions[i];
        }
        register(cacheReceiver, actions);
        startService(createLoadIntent(this, PLAYLIST_FILENAME));
        bindService(new Intent(this, AudioCacheService.class), connection, BIND_AUTO_CREATE);
    }

    private void register(BroadcastReceiver receiver, String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // The broadcasts carry CATEGORY_DEFAULT, and a filter matches only if it lists every
        // category of the intent.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(receiver, filter);
    }

    @Override
    protected void onDestroy() {
        // The lookup is cancelled first, so a late result starts no fetch for a closing screen.
        cancelTrackLookup();
        broadcastManager.unregisterReceiver(playlistReceiver);
        broadcastManager.unregisterReceiver(cacheReceiver);
        unbindService(connection);
        super.onDestroy();
    }

    /** Refreshes the cache status shown in the rows. */
    void updateControls() {
        adapter.notifyDataSetChanged();
    }

    private void onTrackClick(AudioItem item) {
        if (cacheApi == null) {
            return;
        }
        // The status is read before any change. A cached track is deleted, a queued or downloading
        // one is cancelled, and any other status starts a download.
        CacheItemStatus status = cacheApi.getCacheItem(item.url).status;
        if (cacheApi.isCached(item.url)) {
            cacheApi.deleteCache(item.url);
        } else if (status == CacheItemStatus.QUEUED || status == CacheItemStatus.DOWNLOADING) {
            cacheApi.cancelDownload(item.url);
        } else {
            cacheApi.download(item.url);
        }
    }

    private void showTrackInfo(AudioItem item) {
        // Reset before the new lookup so that a message or ready flag from the previous track
        // cannot reach this track's dialog.
        lookupMessage = null;
        infoReady = false;
        showDialog(DIALOG_GETTING_TRACK_INFO);
        // The lookup gets a local file path only when the track is cached; otherwise it gets null.
        String path = cacheApi != null && cacheApi.isCached(item.url)
                ? cacheApi.getCachedPath(item.url) : null;
        trackLookup = new TrackLookup(item, path, new AudioplayerActivity_TrackLookupListener(this, item));
        trackLookup.start();
    }

    /**
     * Called on the lookup's worker thread. A result arriving after cancelTrackLookup fetches
     * nothing.
     */
    void onTrackLookupResult(AudioItem item, LookupResult result) {
        // The field is read once because cancelTrackLookup on the UI thread may clear it at any
        // time; if it is null here, no fetch starts.
        TrackLookup lookup = trackLookup;
        // A null result leads to the error toast; a result without tags shows only the item's own
        // fields.
        if (result == null) {
            runOnUiThread(new AudioplayerActivity_ShowTrackInfoError(this));
        } else if (!result.hasTags()) {
            runOnUiThread(new AudioplayerActivity_ShowItemInfo(this, item));
        } else if (lookup != null) {
            lookup.fetchTrackInfo(result, new AudioplayerActivity_TrackInfoCallback(this, item));
        }
    }

    void cancelTrackLookup() {
        if (trackLookup != null) {
            trackLookup.cancel();
            // Clearing the field is what makes onTrackLookupResult skip any later result.
            trackLookup = null;
        }
    }

    /** Builds the info dialog text from the info fields; empty fields are left out. */
    void prepareTrackInfo() {
        // A kept lookup message replaces infoExtra, so it appears even after a runnable has
        // blanked the extra field.
        if (!TextUtils.isEmpty(lookupMessage)) {
            infoExtra = lookupMessage;
        }
        StringBuilder text = new StringBuilder();
        appendLine(text, R.string.info_title, infoTitle);
        appendLine(text, R.string.info_artist, infoArtist);
        appendLine(text, R.string.info_album, infoAlbum);
        appendLine(text, R.string.info_genre, infoGenre);
        appendLine(text, R.string.info_url, infoUrl);
        // resId 0 appends the extra line as it is, last. Example: with only title and URL set, the
        // text is two lines joined by a single newline.
        appendLine(text, 0, infoExtra);
        infoText = text.toString();
    }

    /** resId 0 appends the value as it is. */
    private void appendLine(StringBuilder text, int resId, String value) {
        if (!TextUtils.isEmpty(value)) {
            // A newline goes only between lines, so the text never starts or ends with one.
            text.append(text.length() > 0 ? "\n" : "")
                    .append(resId != 0 ? getString(resId, value) : value);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_GETTING_TRACK_INFO) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getText(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            // The button cancels the dialog, which runs the cancel listener, so both the back key
            // and the button cancel the lookup.
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getText(R.string.cancel),
                    (d, which) -> d.cancel());
            dialog.setOnCancelListener(d -> cancelTrackLookup());
            return dialog;
        }
        // Until infoReady is set, no info dialog is built and null is returned.
        if (id == DIALOG_TRACK_INFO && infoReady) {
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setMessage(infoText)
                    .setPositiveButton(R.string.ok, null)
                    .create();
        }
        return null;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialogs are cached, so the text of the current track is set on every show.
        if (id == DIALOG_TRACK_INFO) {
            ((AlertDialog) dialog).setMessage(infoText);
        }
    }

    /** Rows of the track grid: title and cache status (READY until the cache is bound). */
    final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View row = getLayoutInflater().inflate(R.layout.track_row, parent, false);
            // ViewHolder is abstract, so an empty anonymous subclass is used.
            return new RecyclerView.ViewHolder(row) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            AudioItem item = items.get(position);
            View row = holder.itemView;
            CacheItemStatus status = cacheApi != null
                    ? cacheApi.getCacheItem(item.url).status : CacheItemStatus.READY;
            ((TextView) row.findViewById(R.id.track_title)).setText(item.title);
            ((TextView) row.findViewById(R.id.track_status)).setText(status.name());
            // Listeners are set again on each bind because recycled rows are given new tracks.
            row.setOnClickListener(v -> onTrackClick(item));
            row.setOnLongClickListener(v -> {
                showTrackInfo(item);
                return true;
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
