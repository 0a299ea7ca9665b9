/*
 * Drives AudioplayerActivity under Robolectric through an AppHost that binds the cache service
 * before each test. Each test launches with launch(), lays the grid out with grid() so its rows
 * exist as views, acts on a row, and then drains pending work with the host or await() before
 * asserting. The tests cover the saved playlist file, a download from a local HTTP server, the
 * track-info dialog and toast, ColumnGridLayoutManager column counts and CustomCheckboxPreference
 * title wrapping.
 */
package com.quatelor;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerActivityTest {
    private Application app;
    private AppHost host;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        host = new AppHost();
        host.bindCacheService();
    }

    /**
     * setup() takes the activity through create, start and resume. The host is then run until
     * quiet, so work started by the launch, such as loading or saving the playlist, has run before
     * the caller reads the grid.
     */
    private ActivityController<AudioplayerActivity> launch() {
        ActivityController<AudioplayerActivity> controller =
                Robolectric.buildActivity(AudioplayerActivity.class).setup();
        host.runUntilQuiet();
        return controller;
    }

    private RecyclerView grid(AudioplayerActivity activity) {
        RecyclerView grid = activity.findViewById(R.id.track_grid);
        // A measure with spec 0 (UNSPECIFIED, size 0), then a fixed 1080×1920 layout, makes the
        // RecyclerView attach its rows as children. Without the layout getChildCount() stays 0,
        // and titles() would return an empty list.
        grid.measure(0, 0);
        grid.layout(0, 0, 1080, 1920);
        return grid;
    }

    private List<String> titles(AudioplayerActivity activity) {
        RecyclerView grid = grid(activity);
        List<String> titles = new ArrayList<>();
        // Only rows laid out within the 1920-pixel height are children, so the list holds the
        // visible titles in display order.
        for (int i = 0; i < grid.getChildCount(); i++) {
            titles.add(((TextView) grid.getChildAt(i).findViewById(R.id.track_title)).getText().toString());
        }
        return titles;
    }

    /**
     * Polls for up to 500 rounds of 10 ms, about five seconds, and idles the main looper each
     * round so results posted from other threads are delivered. The final assert fails the test if
     * the condition never held.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** The first launch shows the built-in tracks and saves them; the next launch loads the saved file. */
    @Test
    public void firstLaunchSavesBuiltInTracksNextLaunchLoadsSavedFile() throws Exception {
        String[] builtIn = app.getResources().getStringArray(R.array.playlist_titles);
        ActivityController<AudioplayerActivity> first = launch();
        assertEquals(Arrays.asList(builtIn), titles(first.get()));

        File file = app.getFileStreamPath(AudioplayerActivity.PLAYLIST_FILENAME);
        String json = new String(Files.readAllBytes(file.toPath()), UTF_8);
        // The first built-in title, matched with its quotes, becomes "Dawn" in the file, so a
        // second launch that shows "Dawn" can only have read the saved file.
        Files.write(file.toPath(), json.replace('"' + builtIn[0] + '"', "\"Dawn\"").getBytes(UTF_8));
        first.destroy();

        AudioplayerActivity second = launch().get();
        assertEquals("Dawn", titles(second).get(0));
        assertEquals(PlaylistStatus.FRESH, AudioplayerActivity_PlaylistManager.readStatus(second));
    }

    /** A tap on a row downloads its track into the cache; the row then shows it downloaded. */
    @Test
    public void tapOnRowDownloadsTrack() throws Exception {
        byte[] body = "RIFF track".getBytes(UTF_8);
        // Port 0 lets the system pick a free port, which getAddress().getPort() reads back for the
        // track URL. Every path gets the same audio/wav body.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            x.getResponseHeaders().set("Content-Type", "audio/wav");
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        server.start();
        Playlist playlist = new Playlist(AudioplayerActivity.PLAYLIST_ID, "Local");
        AudioItem item = new AudioItem();
        item.title = "Local";
        item.url = "http://127.0.0.1:" + server.getAddress().getPort() + "/local.wav";
        playlist.items.add(item);
        // Saving under PLAYLIST_ID and PLAYLIST_FILENAME before the launch makes the activity show
        // this one-track playlist, so row 0 is the local track.
        new Playlist.PlaylistStore(playlist).save(app, AudioplayerActivity.PLAYLIST_FILENAME);
        try {
            AudioplayerActivity activity = launch().get();
            assertTrue(grid(activity).getChildAt(0).performClick());
            // The click only starts the download, and running the host until quiet lets it finish
            // before the row's status is read again.
            host.runUntilQuiet();
            TextView status = grid(activity).getChildAt(0).findViewById(R.id.track_status);
            assertEquals("DOWNLOADED", status.getText().toString());
            assertArrayEquals(body, Files.readAllBytes(new File(
                    host.service(AudioCacheService.class).getCachedPath(item.url)).toPath()));
        } finally {
            server.stop(0);
        }
    }

    /**
     * A long click shows the track's tags; a track without tags gets its title and address
     * only; a source that cannot be opened gives a toast.
     * Robolectric's showDialog calls onPrepareDialog only when it creates the dialog (Android on
     * every show), so dialog 2 is removed between lookups.
     */
    @Test
    public void longClickShowsTrackInfo() throws Exception {
        String[] urls = app.getResources().getStringArray(R.array.playlist_files);
        ShadowMediaMetadataRetriever.addMetadata(urls[0], MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata(urls[0], MediaMetadataRetriever.METADATA_KEY_ALBUM, "Songs");
        ShadowMediaMetadataRetriever.addMetadata(urls[0], MediaMetadataRetriever.METADATA_KEY_GENRE, "Folk");
        // Row 2's source is made to throw when opened, and the activity answers this with the
        // toast checked at the end.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(urls[2]), new IllegalArgumentException());
        AudioplayerActivity activity = launch().get();
        RecyclerView grid = grid(activity);
        // ProgressDialog extends AlertDialog, so it is excluded explicitly. Otherwise a showing
        // progress dialog would end the wait before the info dialog exists.
        BooleanSupplier infoShown = () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
                && ShadowDialog.getLatestDialog().isShowing();

        assertTrue(grid.getChildAt(0).performLongClick());
        await(infoShown);
        AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
        String text = shadowOf(info).getMessage().toString();
        assertTrue(text, text.contains("Artist: Ann") && text.contains("Album: Songs")
                && text.contains("Genre: Folk") && text.contains("Title: Morning"));
        info.dismiss();
        activity.removeDialog(AudioplayerActivity.DIALOG_TRACK_INFO);

        // No metadata is registered for row 1's URL, so only the title and address lines are
        // expected.
        grid.getChildAt(1).performLongClick();
        await(infoShown);
        text = shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
        assertTrue(text, text.contains("Title: River") && text.contains("Address: " + urls[1]));
        assertFalse(text, text.contains("Artist"));
        ShadowDialog.getLatestDialog().dismiss();

        grid.getChildAt(2).performLongClick();
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Builds a detached RecyclerView laid out at the given width and passes it in through
     * recyclerViewRef. computeSpanCount can then read that width with no adapter or activity.
     */
    private int spanCount(int viewWidth, int count) {
        RecyclerView view = new RecyclerView(app);
        view.layout(0, 0, viewWidth, 100);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(app, count);
        manager.recyclerViewRef = new WeakReference<>(view);
        return manager.computeSpanCount(count);
    }

    /** On a large screen the count whose column width is nearest screen width / count wins; other screens keep it. */
    @Test
    @Config(qualifiers = "w1200dp-h800dp-xlarge-mdpi")
    public void largeScreenPicksColumnCountNearestTargetWidth() {
        // With w1200dp at mdpi the screen is 1200 px wide, so the target column width is 1200 / 3
        // = 400. At 2000 px, 5 columns give exactly 400. At 1000 px, 3 columns (about 333) are
        // nearer 400 than 2 columns (500).
        assertEquals(5, spanCount(2000, 3));
        assertEquals(3, spanCount(1000, 3));
        // "+normal" overrides only the size qualifier, so the screen is no longer large and the
        // requested 3 is kept even at 2000 px.
        RuntimeEnvironment.setQualifiers("+normal");
        assertEquals(3, spanCount(2000, 3));
    }

    /** Binding a CustomCheckboxPreference lets its one-line title wrap. */
    @Test
    public void checkboxPreferenceTitleWraps() {
        TextView title = new TextView(app);
        title.setId(android.R.id.title);
        // The title starts limited to one line, so a limit above 1 afterwards can only come from
        // onBindViewHolder.
        title.setSingleLine();
        FrameLayout view = new FrameLayout(app);
        view.addView(title);
        CustomCheckboxPreference preference = new CustomCheckboxPreference(app);
        preference.setTitle("A title long enough to wrap");
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(view));
        assertTrue(title.getMaxLines() > 1);
    }
}
