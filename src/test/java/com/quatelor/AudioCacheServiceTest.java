/*
 * Exercises AudioCacheService and AudioCacheMap under Robolectric through AppHost. Tests register
 * in-memory caches by name, start service intents and let runUntilQuiet drive the helper services.
 * They then check the items, the files in app storage and the local broadcasts collected in got.
 * setUp binds the service and registers the receiver before any test step, so broadcasts are
 * captured from the start.
 */
package com.quatelor;

import static com.quatelor.CacheItem.CacheItemStatus.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * A prefixes the service's action and broadcast names, X the extra names, and K is the track
     * URL used as a cache key.
     */
    private static final String A = "com.quatelor.AudioCache.", X = "com.quatelor.extra.", K = "http://h/a.mp3";
    private final AppHost host = new AppHost();
    private final Application app = host.app;
    private final List<Intent> got = new ArrayList<>();
    private AudioCacheService svc;

    @Before
    public void setUp() {
        // AsyncTask work runs at once on the calling thread, so its results are in place when the
        // step that starts it returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        svc = host.bindCacheService();
        // FILE_NOT_FOUND comes from AudioCacheLoader under its own prefix, so it is added next to
        // the service's broadcasts.
        IntentFilter f = new IntentFilter("com.quatelor.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        for (String a : new String[] {"DELETED", "DOWNLOADED", "ERROR", "LOADED", "SAVED"}) {
            f.addAction(A + "broadcast." + a);
        }
        // Broadcasts carrying CATEGORY_DEFAULT match only a filter that lists it too.
        f.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                got.add(i);
            }
        }, f);
    }

    private Intent action(String name, String file) {
        return new Intent(A + "action." + name, null, app, AudioCacheService.class).putExtra(X + "FILENAME", file);
    }

    private List<String> actions() {
        List<String> list = new ArrayList<>();
        // Keeps the last dot-separated part, e.g. com.quatelor.AudioCache.broadcast.SAVED becomes
        // SAVED.
        got.forEach(i -> list.add(i.getAction().substring(i.getAction().lastIndexOf('.') + 1)));
        return list;
    }

    private Intent sent(String name) {
        // The first matching broadcast wins; orElseThrow fails the test when none arrived.
        return got.stream().filter(i -> i.getAction().equals(A + "broadcast." + name)).findFirst().orElseThrow();
    }

    private int started(Class<?> c) {
        return (int) shadowOf(app).getAllStartedServices().stream()
                .filter(i -> i.getComponent().getClassName().equals(c.getName())).count();
    }

    private static AudioCacheMap map(String key, String path) {
        // One entry with path, flag and DOWNLOADED all set; the tests expect isCached to report
        // such an entry.
        AudioCacheMap m = new AudioCacheMap(8, null);
        m.setPath(key, path);
        m.setFlag(key, true);
        m.setStatus(key, DOWNLOADED);
        return m;
    }

    private AudioCacheMap read(String file) throws IOException {
        AudioCacheMap m = new AudioCacheMap(8, null);
        try (InputStream in = app.openFileInput(file)) {
            m.readFrom(in);
        }
        return m;
    }

    private File file(String name) throws IOException {
        // A one-byte file in app storage gives the delete and eviction checks a real file.
        return Files.write(new File(app.getFilesDir(), name).toPath(), new byte[] {1}).toFile();
    }

    /** The DELETE intent deletes a cached track's file, resets its item and broadcasts DELETED. */
    @Test
    public void deleteIntentRemovesCachedFile() throws IOException {
        File f = file("a.mp3");
        AudioCacheService.registerCache("j4", map(K, f.getPath()));
        svc.switchCache("j4");
        // DELETE names the track by FROM_URI; the DELETED broadcast shows that the service found
        // its path in the selected cache.
        host.start(new Intent(A + "action.DELETE", null, app, AudioCacheService.class).putExtra(X + "FROM_URI", K));
        host.runUntilQuiet();
        assertFalse(f.exists());
        assertEquals(READY, svc.getCacheItem(K).status);
        assertFalse(svc.getCacheItem(K).flag);
        Intent d = sent("DELETED");
        assertEquals(K, d.getStringExtra(X + "FROM_URI"));
        assertEquals(f.getPath(), d.getStringExtra(X + "TO_PATH"));
    }

    /** A bound client's queries for a cached track, an unflagged one and an unknown one. */
    @Test
    public void queriesThroughBinder() {
        AudioCacheMap m = map(K, "/music/song.mp3");
        m.setPath("p", "/music/p.mp3");
        AudioCacheService.registerCache("j8", m);
        // Uses the object a bound client gets from the binder, seen through AudioCacheApi.
        AudioCacheApi api = (AudioCacheApi) ((LocalBinder<?>) svc.onBind(null)).getService();
        api.switchCache("j8");
        assertEquals(DOWNLOADED, api.getCacheItem(K).status);
        assertTrue(api.isCached(K));
        assertEquals("/music/song.mp3", api.getCachedPath(K));
        assertEquals("song.mp3", api.getCacheFileName(K));
        // p has a path but no flag, so it is not cached; the unknown u still yields a READY item
        // and empty strings, not null.
        assertFalse(api.isCached("p"));
        assertFalse(api.isCached("u"));
        assertEquals(READY, api.getCacheItem("u").status);
        assertEquals("", api.getCachedPath("u"));
        assertEquals("", api.getCacheFileName("u"));
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath(),
                api.getCacheDirectory());
    }

    /** Eviction past the size deletes the least recently used entry's file and reports it; mergeFrom keeps the target's entries. */
    @Test
    public void mapEvictsAndMerges() throws IOException {
        List<String> deleted = new ArrayList<>();
        // Size 2, with a callback recording key, path and delete result for each evicted entry.
        AudioCacheMap m = new AudioCacheMap(2, (k, p, ok) -> deleted.add(k + " " + p + " " + ok));
        File a = file("a"), b = file("b");
        m.setPath("a", a.getPath());
        m.setPath("b", b.getPath());
        // Reading a makes b the least recently used, so adding c evicts b and deletes b's file
        // while a's file stays.
        m.getItem("a");
        m.setPath("c", "");
        assertTrue(a.exists());
        assertFalse(b.exists());
        assertEquals(List.of("b " + b.getPath() + " true"), deleted);
        AudioCacheMap t = map("a", "/mine"), o = map("a", "/other");
        o.setPath("d", "/d");
        // Both maps hold a: the target keeps /mine, and o's extra key d is copied in.
        t.mergeFrom(o);
        assertEquals("/mine", t.getPath("a"));
        assertEquals("/d", t.getPath("d"));
    }

    /** switchCache with no current file merges the in-memory entries into the selected cache; with one, it saves the old cache under its name and does not merge. */
    @Test
    public void switchCacheMergesOnlyWithoutCurrentFile() throws IOException {
        // q exists only in the service's map from before any cache is selected.
        svc.setItemStatus("q", QUEUED);
        AudioCacheService.registerCache("s1", map(K, "/k"));
        svc.switchCache("s1");
        assertEquals(QUEUED, svc.getCacheItem("q").status);
        assertTrue(svc.isCached(K));
        AudioCacheService.registerCache("s2", new AudioCacheMap(8, null));
        // s1 is now the current file, so it is saved under its name and q stays out of s2.
        svc.switchCache("s2");
        assertFalse(svc.hasCacheItem("q"));
        // The save runs in a helper service, so s1 can be read only after this.
        host.runUntilQuiet();
        assertEquals(QUEUED, read("s1").getStatus("q"));
    }

    /** SAVE_CACHE writes the cache and a repeat of the pending save starts nothing; LOAD_CACHE in a new instance restores the items. */
    @Test
    public void saveThenLoadInNewInstance() {
        svc.setItemProgressStatus(K, 40, DOWNLOADING);
        svc.setItemFlag("f", true);
        host.start(action("SAVE_CACHE", "j5"));
        host.start(action("SAVE_CACHE", "j5"));
        // Counted before runUntilQuiet: the repeated request was dropped while the first save was
        // pending.
        assertEquals(1, started(AudioCacheSaver.class));
        host.runUntilQuiet();
        assertEquals("j5", sent("SAVED").getStringExtra(X + "FILENAME"));
        AudioCacheService.registerCache("j5", null);
        // A new host clears the LocalBroadcastManager instance and builds a second service on the
        // same Application, as after a restart.
        AppHost host2 = new AppHost();
        AudioCacheService svc2 = host2.bindCacheService();
        host2.start(action("LOAD_CACHE", "j5"));
        svc2.switchCache("j5");
        assertEquals(1, started(AudioCacheLoader.class));
        host2.runUntilQuiet();
        // Status, progress and flag all survived the write to and read from j5.
        assertEquals(DOWNLOADING, svc2.getCacheItem(K).status);
        assertEquals(40, svc2.getCacheItem(K).progress);
        assertTrue(svc2.getCacheItem("f").flag);
    }

    /** mergeAndDelete brings an old cache file's entries into the current cache, deletes and marks the file, and a later call starts nothing. */
    @Test
    public void mergeAndDeleteOldFile() throws IOException {
        try (OutputStream out = app.openFileOutput("old", Context.MODE_PRIVATE)) {
            // An older cache file named old, holding a cached entry o.
            map("o", "/o").writeTo(out);
        }
        AudioCacheService.registerCache("j6", map(K, "/k"));
        svc.switchCache("j6");
        svc.mergeAndDelete("old");
        host.runUntilQuiet();
        assertTrue(svc.isCached("o"));
        assertTrue(svc.isCached(K));
        assertFalse(app.getFileStreamPath("old").exists());
        // The vanished file is remembered in the AudioCacheService preferences under notfound_
        // plus its name.
        assertTrue(app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_old", false));
        svc.mergeAndDelete("old");
        // The marked file is not tried again: the second call starts no service.
        assertNull(shadowOf(app).getNextStartedService());
    }

    private void downloaded(String key, String path, String cache) {
        // Stands in for FileDownloader's DOWNLOADED broadcast, carrying the key, the file path,
        // the cache the download belongs to, and an autoplay PendingIntent that sends a play
        // broadcast.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.quatelor.FileDownloader.broadcast.DOWNLOADED")
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(X + "FROM_URI", key).putExtra(X + "TO_PATH", path)
                .putExtra(X + "AUDIO_CACHE_FILENAME", cache).putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT",
                        PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE)));
        host.runUntilQuiet();
    }

    /** A download finished for a cache switched away from is written into that cache's file and broadcast, with autoplay once, also when the current map holds the key. */
    @Test
    public void downloadForOtherCacheReachesItsFile() throws IOException {
        AudioCacheService.registerCache("j7a", new AudioCacheMap(8, null));
        svc.switchCache("j7a");
        AudioCacheService.registerCache("j7b", new AudioCacheMap(8, null));
        // Switching away from j7a saves it, so the download below updates an existing file.
        svc.switchCache("j7b");
        host.runUntilQuiet();
        downloaded(K, "/m/a.mp3", "j7a");
        AudioCacheMap a = read("j7a");
        assertTrue(a.isCached(K));
        assertEquals("/m/a.mp3", a.getPath(K));
        assertEquals("/m/a.mp3", sent("DOWNLOADED").getStringExtra(X + "TO_PATH"));
        // The current map, j7b, gets no entry for a download tagged with j7a.
        assertFalse(svc.hasCacheItem(K));
        // b now exists in the current map too, yet the download tagged j7a still goes to j7a's
        // file.
        svc.setItemStatus("b", QUEUED);
        downloaded("b", "/m/b.mp3", "j7a");
        assertTrue(read("j7a").isCached("b"));
        assertEquals(List.of("DOWNLOADED", "DOWNLOADED"), actions().stream().filter("DOWNLOADED"::equals).toList());
        // Autoplay fired once per download, giving two play broadcasts in all.
        assertEquals(2, shadowOf(app).getBroadcastIntents().stream().filter(i -> "play".equals(i.getAction())).count());
    }

    /** A missing cache file: LOAD_CACHE ends in FILE_NOT_FOUND and an ERROR broadcast; in merge mode the file is only marked not found. */
    @Test
    public void missingCacheFile() {
        host.start(action("LOAD_CACHE", "none"));
        host.runUntilQuiet();
        // The loader reports FILE_NOT_FOUND, then the service broadcasts ERROR.
        assertEquals(List.of("FILE_NOT_FOUND", "ERROR"), actions());
        svc.mergeAndDelete("gone");
        host.runUntilQuiet();
        // Merge mode adds only FILE_NOT_FOUND, with no second ERROR.
        assertEquals(List.of("FILE_NOT_FOUND", "ERROR", "FILE_NOT_FOUND"), actions());
        assertTrue(app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_gone", false));
    }
}
