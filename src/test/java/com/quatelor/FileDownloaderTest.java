/*
 * Tests AudioCacheService's download queue against a local HTTP server that counts requests and
 * serves a 200,000-byte body. The server returns 404 for /missing.wav and an HTML content type for
 * /page.wav. Every cache broadcast is recorded in events as its action suffix, plus ":STATUS" when
 * the status extra is present, so each test can assert the exact order of state changes. Each test
 * drives the service directly or by intent, runs the host until quiet, then checks the cache file,
 * the CacheItem, the request count and that no download notification is left.
 */
package com.quatelor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.quatelor.CacheItem.CacheItemStatus;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private static final String CACHE = "com.quatelor.AudioCache.broadcast.";
    private static final String EXTRA = "com.quatelor.extra.";
    /**
     * Filled in setUp with i*31 + i/7 truncated to a byte. For example, index 7 gives 217 + 1 =
     * 218, stored as -38, so a misplaced or dropped chunk changes the compared bytes.
     */
    private final byte[] body = new byte[200_000];
    private final AtomicInteger requests = new AtomicInteger();
    private final List<String> events = new ArrayList<>();
    private HttpServer server;
    private AppHost host;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < body.length; i++) {
            body[i] = (byte) (i * 31 + i / 7);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            requests.incrementAndGet();
            String path = x.getRequestURI().getPath();
            x.getResponseHeaders().set("Content-Type",
                    path.equals("/page.wav") ? "Text/HTML; charset=utf-8" : "audio/wav");
            x.sendResponseHeaders(path.equals("/missing.wav") ? 404 : 200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        server.start();
        host = new AppHost();
        service = host.bindCacheService();
        IntentFilter filter = new IntentFilter();
        for (String a : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR"}) {
            filter.addAction(CACHE + a);
        }
        // An IntentFilter rejects an intent carrying any category the filter does not list, so the
        // default category is added in case broadcasts carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // For example, a STATUS_CHANGE broadcast with status QUEUED is recorded as
                // "STATUS_CHANGE:QUEUED", and one without the extra as "DOWNLOADING".
                events.add(intent.getAction().substring(CACHE.length()) + (status != null ? ":" + status : ""));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private void assertNoDownloadShown() {
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    /** The DOWNLOAD intent fetches the served bytes into the cache; a repeat is answered ALREADY_IN_CACHE. */
    @Test
    public void downloadsIntoCacheThenAnswersAlreadyInCache() throws Exception {
        String url = url("track.wav");
        host.start(new Intent("com.quatelor.AudioCache.action.DOWNLOAD", null, host.app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", url));
        host.runUntilQuiet();
        File file = new File(service.getCachedPath(url));
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
        // No file with the .part suffix is left beside the finished cache file.
        assertFalse(new File(file.getPath() + ".part").exists());
        CacheItem item = service.getCacheItem(url);
        assertTrue(item.flag);
        assertEquals(CacheItemStatus.DOWNLOADED, item.status);
        assertTrue(service.isCached(url));
        assertEquals(Arrays.asList("STATUS_CHANGE:QUEUED", "STATUS_CHANGE:DOWNLOADING", "DOWNLOADING",
                "STATUS_CHANGE:DOWNLOADED", "DOWNLOADED"), events);
        assertNoDownloadShown();

        events.clear();
        assertTrue(service.download(url));
        host.runUntilQuiet();
        assertTrue(events.contains("ALREADY_IN_CACHE"));
        // The count stays at 1, so the repeat was answered from the cache without contacting the
        // server.
        assertEquals(1, requests.get());
        assertNoDownloadShown();
    }

    /** A download cancelled while queued never reaches the server and leaves no file. */
    @Test
    public void cancelWhileQueued() {
        String url = url("track.wav");
        assertTrue(service.download(url));
        // The cancel comes before the host runs, so the download is still queued and is dropped
        // before any request.
        service.cancelDownload(url);
        host.runUntilQuiet();
        assertEquals(CacheItemStatus.CANCELLED, service.getCacheItem(url).status);
        assertFalse(service.isCached(url));
        assertFalse(new File(service.getCachedPath(url)).exists());
        assertEquals(0, requests.get());
        assertNoDownloadShown();
    }

    /** An HTTP error status and a text/html answer each end in ERROR with no file; an empty key starts nothing. */
    @Test
    public void errorStatusAndHtmlAnswerFail() {
        String missing = url("missing.wav");
        String page = url("page.wav");
        // An empty key returns false and queues nothing, which is why only two QUEUED events
        // appear below.
        assertFalse(service.download(""));
        service.download(missing);
        service.download(page);
        host.runUntilQuiet();
        for (String url : new String[] {missing, page}) {
            assertEquals(CacheItemStatus.ERROR, service.getCacheItem(url).status);
            assertFalse(service.isCached(url));
            assertFalse(new File(service.getCachedPath(url)).exists());
            assertFalse(new File(service.getCachedPath(url) + ".part").exists());
        }
        // Both downloads are queued before either fails, and the failures arrive in the order the
        // downloads were queued.
        assertEquals(Arrays.asList("STATUS_CHANGE:QUEUED", "STATUS_CHANGE:QUEUED",
                "STATUS_CHANGE:ERROR", "ERROR", "STATUS_CHANGE:ERROR", "ERROR"), events);
        assertEquals(2, requests.get());
        assertNoDownloadShown();
    }
}
