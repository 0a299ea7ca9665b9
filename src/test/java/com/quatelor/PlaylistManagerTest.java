/*
 * Sends LOAD, SAVE, EXPAND and CANCEL intents to the classes held in M and S, then checks their
 * broadcasts, the stored status and the static current playlist. Both classes use the same
 * constant names, so f() reads each constant by reflection and one set of helpers builds intents
 * for either class. run() starts a batch of intents, runs the host until quiet and returns the
 * broadcast names in order. tracks() and arrays() reduce playlists and resource arrays to
 * comparable strings. Files are written with Playlist.PlaylistStore, or as raw bytes to reach the
 * error paths.
 */
package com.quatelor;

import static com.quatelor.AudioplayerActivity_PlaylistManager.*;
import static com.quatelor.PlaylistStatus.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/** The two playlist managers driven through their intents. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final Class<?> M = AudioplayerActivity_PlaylistManager.class;
    private static final Class<?> S = Audioplayer_1609951139_350d5f1627_PlaylistManager.class;
    /**
     * Ordered to pair with FILES, TITLES, DESCRIPTIONS and TRACK_TYPES in expand(), and read in
     * the same order by arrays().
     */
    private static final int[] IDS = {R.array.playlist_files, R.array.playlist_titles,
            R.array.playlist_descriptions, R.array.playlist_track_types};
    private final List<Intent> got = new ArrayList<>();
    private AppHost host;
    private Application app;

    @Before
    public void setUp() {
        host = new AppHost();
        app = host.app;
        // Both classes keep their playlist in static state that outlives a test, so both are
        // cleared first.
        setLoadedPlaylist(null);
        Audioplayer_1609951139_350d5f1627_PlaylistManager.setCurrentPlaylist(null);
    }

    private static String f(Class<?> c, String name) {
        return ReflectionHelpers.getStaticField(c, name);
    }

    private Intent in(Class<?> c, String action, String file) {
        // For example, in(M, "LOAD", "a.json") uses M's ACTION_LOAD as the action, targets M and
        // carries the file name extra. CANCEL passes a null file name.
        return new Intent(f(c, "ACTION_" + action), null, app, c).putExtra(f(c, "EXTRA_FILENAME"), file);
    }

    private Intent expand(Class<?> c, String file) {
        Intent i = in(c, "EXPAND", file).putExtra(f(c, "EXTRA_SAVE_AFTER_EXPANDING"), true);
        String[] k = {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"};
        for (int j = 0; j < 4; j++) {
            // k[j] names the extra and IDS[j] supplies its resource, so the order of k must match
            // IDS.
            i.putExtra(f(c, "EXTRA_" + k[j] + "_RES_ID"), IDS[j]);
        }
        return i;
    }

    /** Starts the intents on c, runs until quiet, returns c's broadcasts by their last name part. */
    private List<String> run(Class<?> c, Intent... intents) {
        got.clear();
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"LOADED", "NOT_LOADED", "EXPANDED", "SAVED"}) {
            filter.addAction(f(c, "BROADCAST_PLAYLIST_" + b));
        }
        filter.addAction(f(c, "BROADCAST_ERROR"));
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver r = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(r, filter);
        for (Intent i : intents) {
            host.start(i);
        }
        host.runUntilQuiet();
        // The receiver lives only for this call, so broadcasts from a later run are not added to
        // this run's list.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(r);
        List<String> names = new ArrayList<>();
        for (Intent i : got) {
            // Keeps the text after the last dot, so an action ending ".PLAYLIST_SAVED" becomes
            // "PLAYLIST_SAVED".
            names.add(i.getAction().substring(i.getAction().lastIndexOf('.') + 1));
        }
        return names;
    }

    private static String tracks(Playlist p) {
        StringBuilder s = new StringBuilder();
        for (AudioItem i : p.items) {
            // Gives one "url|title|description|type|;" entry per item, so two playlists compare
            // equal only with the same items in the same order.
            s.append(i.url + '|' + i.title + '|' + i.description + '|' + i.type + "|;");
        }
        return s.toString();
    }

    private String arrays() {
        StringBuilder s = new StringBuilder();
        // Reads entries 0 to 2 of each array in IDS order, in the layout tracks() uses. A playlist
        // matches only if it holds exactly these three items.
        for (int j = 0; j < 3; j++) {
            for (int id : IDS) {
                s.append(app.getResources().getStringArray(id)[j]).append('|');
            }
            s.append(';');
        }
        return s.toString();
    }

    private Playlist read(String file) throws Exception {
        Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        store.load(app, file);
        return store.toPlaylist(app);
    }

    /** A saved playlist loads (default max age) with its tracks; SAVE writes the loaded one. */
    @Test
    public void loadAndSave() throws Exception {
        Playlist p = new Playlist("id1", "Saved");
        for (String u : new String[] {"http://h/a.wav", "http://h/b.wav"}) {
            AudioItem item = new AudioItem();
            item.url = u;
            item.title = "t" + u;
            item.type = "audio/wav";
            p.items.add(item);
        }
        new Playlist.PlaylistStore(p).save(app, "saved.json");
        // No max-age extra is sent, so this load runs under the default limit on a file saved
        // moments earlier.
        assertEquals(asList("PLAYLIST_LOADED"), run(M, in(M, "LOAD", "saved.json")));
        assertEquals("id1", got.get(0).getStringExtra(EXTRA_PLAYLIST_ID));
        Playlist loaded = getLoadedPlaylist();
        assertEquals(tracks(p), tracks(loaded));
        assertEquals("Saved", loaded.title);
        assertEquals(FRESH, readStatus(app));
        // SAVE writes the playlist loaded above under a new name, and the status moves from FRESH
        // to SAVED.
        assertEquals(asList("PLAYLIST_SAVED"), run(M, in(M, "SAVE", "copy.json")));
        assertEquals(tracks(p), tracks(read("copy.json")));
        assertEquals(SAVED, readStatus(app));
    }

    /** Expand from the R.array arrays and save after: EXPANDED then SAVED, file written. */
    @Test
    public void expandAndSave() throws Exception {
        Playlist p = new Playlist("pl", "Title");
        p.description = "Desc";
        // Expansion adds to the loaded playlist, which is why its id, title and description reach
        // the saved file.
        setLoadedPlaylist(p);
        assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(M, expand(M, "exp.json")));
        Playlist e = getLoadedPlaylist();
        assertEquals(arrays(), tracks(e));
        assertEquals(arrays(), tracks(AudioService.playlist));
        assertEquals("Title", e.title);
        assertEquals("Desc", e.description);
        assertEquals(arrays(), tracks(read("exp.json")));
        assertEquals("pl", read("exp.json").id);
        assertEquals(SAVED, readStatus(app));
    }

    /** Errors: save with nothing loaded; a load after CANCEL is answered CANCELLED_LOADING. */
    @Test
    public void saveNothingAndCancel() throws Exception {
        assertEquals(asList("ERROR"), run(M, in(M, "SAVE", "none.json")));
        assertEquals("ERROR_SAVING", got.get(0).getStringExtra(EXTRA_STATUS));
        assertFalse(app.getFileStreamPath("none.json").exists());
        new Playlist.PlaylistStore(new Playlist("c", "C")).save(app, "c.json");
        // CANCEL carries no file name. The LOAD after it gets a single ERROR and loads nothing,
        // even though c.json exists.
        assertEquals(asList("ERROR"), run(M, in(M, "CANCEL", null), in(M, "LOAD", "c.json")));
        assertEquals("CANCELLED_LOADING", got.get(0).getStringExtra(EXTRA_STATUS));
        assertEquals(CANCELLED_LOADING, readStatus(app));
        assertNull(getLoadedPlaylist());
    }

    /** Load rules: stale, future, default one-day limit, 0 = no limit, missing file, unreadable file, empty name. */
    @Test
    public void loadRules() throws Exception {
        long now = System.currentTimeMillis(), h = 3600000L;
        // Each row holds the file name, then a timestamp, raw content or null for no file, then
        // the max age sent (null for none), the expected broadcast and the expected status. For
        // example, "old" is 2 hours old against a 1-hour limit and "day" is 25 hours old under the
        // default limit, so both are STALE. "ancient" has timestamp 1 and limit 0, and it still
        // loads.
        Object[][] cases = {
            {"old", now - 2 * h, h, "PLAYLIST_NOT_LOADED", STALE},
            {"future", now + h, h, "PLAYLIST_NOT_LOADED", STALE},
            {"day", now - 25 * h, null, "PLAYLIST_NOT_LOADED", STALE},
            {"ancient", 1L, 0L, "PLAYLIST_LOADED", FRESH},
            {"missing", null, h, "PLAYLIST_NOT_LOADED", NOT_FOUND},
            {"bad", "not json", h, "PLAYLIST_NOT_LOADED", ERROR_LOADING},
            {"", null, h, "ERROR", ERROR_LOADING}};
        for (Object[] c : cases) {
            String name = (String) c[0];
            if (c[1] != null) {
                try (OutputStream out = app.openFileOutput(name, Context.MODE_PRIVATE)) {
                    // A timestamp becomes a minimal playlist such as {"timestamp":<now -
                    // 7200000>,"id":"old","items":[{"url":"u"}]}, whose id is checked after a
                    // fresh load.
                    out.write((c[1] instanceof String ? c[1] : "{\"timestamp\":" + c[1] + ",\"id\":\"" + name
                            + "\",\"items\":[{\"url\":\"u\"}]}").toString().getBytes("UTF-8"));
                }
            }
            Intent i = in(M, "LOAD", name);
            if (c[2] != null) {
                // The cast to primitive long makes putExtra store the value through its long
                // overload.
                i.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) (Long) c[2]);
            }
            // Cleared each round so a FRESH case cannot leave a playlist behind for the next
            // case's null check.
            setLoadedPlaylist(null);
            assertEquals(name, asList(c[3]), run(M, i));
            assertEquals(name, c[4], readStatus(app));
            if (c[4] == FRESH) {
                assertEquals(name, getLoadedPlaylist().id);
            } else {
                // On failure the broadcast's status extra carries the same status name that
                // readStatus reports.
                assertEquals(name, c[4].toString(), got.get(0).getStringExtra(EXTRA_STATUS));
                assertNull(name, getLoadedPlaylist());
            }
        }
    }

    /** The second copy under its own names: load not found or unreadable, expand and save, load back, a cancelled expand. */
    @Test
    public void secondCopyRoundTrip() throws Exception {
        Intent load = Audioplayer_1609951139_350d5f1627_PlaylistManager.createLoadIntent(app, "s.json");
        assertEquals(asList("PLAYLIST_NOT_LOADED"), run(S, load));
        assertEquals("NOT_FOUND", got.get(0).getStringExtra(f(S, "EXTRA_STATUS")));
        try (OutputStream out = app.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            // A single byte 'x' is a file that exists but cannot be read as a playlist, giving
            // ERROR_LOADING rather than NOT_FOUND.
            out.write('x');
        }
        assertEquals(asList("PLAYLIST_NOT_LOADED"), run(S, in(S, "LOAD", "bad.json")));
        assertEquals("ERROR_LOADING", got.get(0).getStringExtra(f(S, "EXTRA_STATUS")));
        assertEquals(ERROR_LOADING, Audioplayer_1609951139_350d5f1627_PlaylistManager.readStatus(app));
        // Expansion fills this current playlist, and its title "Second" is later read back from
        // s.json.
        Audioplayer_1609951139_350d5f1627_PlaylistManager.setCurrentPlaylist(new Playlist("s", "Second"));
        assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(S, expand(S, "s.json")));
        assertEquals(arrays(), tracks(AudioService.playlist));
        // Cleared so the following LOAD can only succeed by reading s.json.
        Audioplayer_1609951139_350d5f1627_PlaylistManager.setCurrentPlaylist(null);
        assertEquals(asList("PLAYLIST_LOADED"), run(S, load));
        Playlist p = Audioplayer_1609951139_350d5f1627_PlaylistManager.getCurrentPlaylist();
        assertEquals(arrays(), tracks(p));
        assertEquals("Second", p.title);
        assertEquals(FRESH, Audioplayer_1609951139_350d5f1627_PlaylistManager.readStatus(app));
        // As with M, a CANCEL before the next request turns that request into a single ERROR, here
        // recorded as CANCELLED_EXPANDING.
        assertEquals(asList("ERROR"), run(S, in(S, "CANCEL", null), expand(S, "s.json")));
        assertEquals(CANCELLED_EXPANDING, Audioplayer_1609951139_350d5f1627_PlaylistManager.readStatus(app));
    }
}
