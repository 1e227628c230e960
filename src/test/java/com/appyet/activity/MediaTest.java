/*
 * Robolectric tests of podcast playback, the ExoPlayer download tracker and the Files and
 * LocalMedia screens, run against a local HTTP server set up for each test. The server sends a 64
 * KiB body of identical bytes and holds any full-file answer halfway until the test opens the gate
 * latch, so a download can be caught mid-transfer, paused, or resumed with a Range request. Tests
 * open the Media module through openPodcast, work rows and their long-press menus through menu and
 * find, and read download states by URL through state, where -1 means no download. tick advances
 * the main looper's clock so delayed posts run before rows are checked.
 */
package com.appyet.activity;

import static com.appyet.TestSupport.await;
import static com.appyet.TestSupport.settle;
import static com.appyet.activity.MainActivityTest.content;
import static com.appyet.activity.MainActivityTest.start;
import static com.appyet.activity.MainActivityTest.texts;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import antonkozyriatskyi.circularprogressindicator.CircularProgressIndicator;
import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;
import com.appyet.exoplayer.DownloadTracker;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.google.android.exoplayer2.offline.Download;
import com.sun.net.httpserver.HttpServer;
import com.wzayef.today.palestine_jobs.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MediaTest {
    /**
     * Filled with the byte 7 in setUp; assertArrayEquals against it checks a downloaded file byte
     * for byte.
     */
    private static final byte[] BODY = new byte[64 * 1024];
    /**
     * JUnit makes a new instance for each test, so each test starts with a closed gate; one
     * countDown releases every handler waiting now or later.
     */
    private final CountDownLatch gate = new CountDownLatch(1);
    /**
     * Range headers in order of arrival, used to check that a resume sends exactly one ranged
     * request.
     */
    private final List<String> ranges = new ArrayList<>();
    private HttpServer server;
    /**
     * Counts requests for /flaky; only the first one gets a 404.
     */
    private int flaky;
    private ApplicationContext app;
    private DownloadTracker tracker;
    private MainActivity activity;

    /** Serves BODY, but not /flaky the first time; a whole-file answer stalls halfway until the gate opens. */
    @Before
    public void setUp() throws Exception {
        Arrays.fill(BODY, (byte) 7);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String range = ex.getRequestHeaders().getFirst("Range");
            // Every non-digit is stripped, so "bytes=32768-" gives 32768; with no Range header the
            // answer starts at 0.
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            if (range != null) ranges.add(range);
            // flaky++ == 0 tests and increments in one step, so only the first /flaky request
            // fails and later ones are served in full.
            if (ex.getRequestURI().getPath().equals("/flaky") && flaky++ == 0) {
                ex.sendResponseHeaders(404, -1);
            } else {
                // A ranged answer is 206 with Content-Range "bytes <from>-/<total>" and a length
                // of total minus from, e.g. 65536 - 32768 = 32768 for "bytes=32768-".
                if (range != null) ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-/" + BODY.length);
                ex.sendResponseHeaders(range == null ? 200 : 206, BODY.length - from);
                try (OutputStream out = ex.getResponseBody()) {
                    // A full answer sends bytes 0 to 32767, flushes them and waits at the gate
                    // before sending the rest; for a ranged answer half equals from, so nothing
                    // precedes the wait and the whole remainder follows once the gate opens.
                    int half = range == null ? BODY.length / 2 : from;
                    out.write(BODY, from, half - from);
                    out.flush();
                    // await returns false after ten seconds instead of throwing, so a gate never
                    // opened still lets the handler finish the body.
                    gate.await(10, TimeUnit.SECONDS);
                    out.write(BODY, half, BODY.length - half);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
            ex.close();
        });
        server.start();
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        // The tracker holds the downloads the tests inspect; they are looked up by URL, and each
        // URL carries the port bound for this test.
        tracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
    }

    @After
    public void tearDown() {
        // Opening the gate first lets any handler still held halfway finish before stop(0) shuts
        // the server down.
        gate.countDown();
        server.stop(0);
    }

    private String url(String name) {
        // The server binds port 0, so the real port is read back from its address.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    /** Opens the podcast module with episodes named by the given files, newest first. */
    private RecyclerView openPodcast(String... names) {
        List<FeedItem> items = new ArrayList<>();
        for (int i = 0; i < names.length; i++) {
            FeedItem item = new FeedItem();
            item.setGuid(names[i]);
            item.setTitle(names[i]);
            // pubDate 10000 - i makes the first name the newest; the tests find the first episode
            // at position 1 and the second at position 3.
            item.setPubDate(new Date(10000 - i));
            item.setEnclosureLink(url(names[i]));
            item.setEnclosureType("audio/mpeg");
            items.add(item);
        }
        // Items go into the first feed of module 6 before start, so the Media module loads them
        // when opened.
        app.db.insertFeedItems(app.db.getModuleFeeds(6).get(0), items);
        activity = start();
        activity.openModule("Media", 6L, "podcast", true, false);
        settle();
        return activity.findViewById(R.id.feeditem_recycler);
    }

    private void tick() {
        // idleFor moves the main looper's clock forward 1100 ms, just over a second, and runs the
        // posts that fall due in that span; settle then drains the background queue.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        settle();
    }

    private View row(RecyclerView list, int position, int id) {
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    private int icon(RecyclerView list, int position) {
        // The drawable shadow reports the resource id the icon was created from, so tests compare
        // drawable resources rather than images.
        return shadowOf(((ImageView) row(list, position, R.id.exo_media_player_download)).getDrawable()).getCreatedFromResId();
    }

    /** Long-presses the row and taps the named entry of its menu; the other entries shown are returned. */
    private List<String> menu(RecyclerView list, int position, String entry) {
        list.findViewHolderForAdapterPosition(position).itemView.performLongClick();
        settle();
        // The menu is read from the most recently shown dialog, and its texts are taken before the
        // tap, so the returned list includes the tapped entry as well.
        View root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        List<String> shown = texts(root);
        // find gives null when no entry has that text, so a missing entry fails here with a
        // NullPointerException.
        find(root, entry).performClick();
        settle();
        return shown;
    }

    private static View find(View view, String text) {
        // A TextView with exactly that text yields its parent, which menu then clicks; the search
        // is depth-first and the first match wins.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return (View) view.getParent();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private int state(String name) {
        // No download for the URL gives -1, which tests read as never started or deleted.
        Download d = tracker.getDownload(url(name));
        return d == null ? -1 : d.state;
    }

    @Test
    public void downloadsFromTheMenuWithTheirStatesOnTheRowsAndListedInDownloadMode() throws Exception {
        RecyclerView list = openPodcast("one.mp3", "two.mp3", "three.mp3");
        // Right after the tap the text "Downloading: one.mp3" is expected somewhere in the
        // coordinator layout.
        menu(list, 1, "Download");
        assertTrue(texts(activity.findViewById(R.id.main_coordinator_layout)).contains("Downloading: one.mp3"));
        // Position 3 holds two.mp3; three.mp3 is never downloaded.
        menu(list, 3, "Download");
        // The server holds the first full answer at 32768 of 65536 bytes, so progress stays at
        // exactly 50 percent until the gate opens.
        await(() -> tracker.getDownload(url("one.mp3")).getPercentDownloaded() == 50f);
        tick();
        assertEquals(Download.STATE_DOWNLOADING, state("one.mp3"));
        // After tick the row of one.mp3 shows the held state: a 50 percent ring and the downward
        // arrow, while two.mp3 has not started.
        assertEquals(50, (int) ((CircularProgressIndicator) row(list, 1, R.id.exo_media_player_download_progress)).getProgress());
        assertEquals(R.drawable.arrow_down_circle_outline_down, icon(list, 1));
        assertEquals("queued behind the first", R.drawable.clock_check_outline, icon(list, 3));

        // Opening the gate releases the held transfer and lets the queued one run in full.
        gate.countDown();
        await(() -> state("one.mp3") == Download.STATE_COMPLETED && state("two.mp3") == Download.STATE_COMPLETED);
        tick();
        assertEquals(View.GONE, row(list, 1, R.id.exo_media_player_download_progress).getVisibility());
        assertEquals(R.drawable.arrow_down_circle_outline, icon(list, 1));
        // The file is named after the download request's id with ".mp4" and must equal BODY, so
        // both halves were written in order.
        assertArrayEquals(BODY, Files.readAllBytes(new File(tracker.dir, tracker.getDownload(url("one.mp3")).request.id + ".mp4").toPath()));

        // The Download module (id 7) is expected to list both downloaded episodes and to leave out
        // three.mp3, which was never downloaded.
        activity.openModule("Download", 7L, "downloads", true, false);
        settle();
        List<String> shown = texts(activity.findViewById(R.id.main_content_frame));
        assertTrue(shown.containsAll(Arrays.asList("one.mp3", "two.mp3")));
        assertFalse(shown.contains("three.mp3"));
    }

    @Test
    public void theMenuPausesResumesWithARangeAndDeletesADownload() throws Exception {
        RecyclerView list = openPodcast("one.mp3");
        menu(list, 1, "Download");
        // The state reaches downloading once the first half is under way; the transfer then waits
        // at the gate.
        await(() -> state("one.mp3") == Download.STATE_DOWNLOADING);
        // A running download's menu must offer neither Resume nor Download; Pause leaves the
        // download STOPPED.
        List<String> shown = menu(list, 1, "Pause download");
        assertFalse(shown.contains("Resume download") || shown.contains("Download"));
        assertEquals(Download.STATE_STOPPED, state("one.mp3"));
        // The gate opens only after the pause, so the bytes past the halfway point must come
        // through the resumed request.
        gate.countDown();

        shown = menu(list, 1, "Resume download");
        assertTrue(shown.contains("Delete download"));
        await(() -> state("one.mp3") == Download.STATE_COMPLETED);
        File file = new File(tracker.dir, tracker.getDownload(url("one.mp3")).request.id + ".mp4");
        // The resume sent exactly one ranged request, and the file assembled from both answers
        // still equals BODY.
        assertEquals(1, ranges.size());
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));

        // Delete is taken from a finished download's menu, which must not offer Pause; afterwards
        // the tracker has no download for the URL and the file is gone.
        assertFalse(menu(list, 1, "Delete download").contains("Pause download"));
        assertEquals(-1, state("one.mp3"));
        assertFalse(file.exists());
    }

    @Test
    public void aFailedDownloadCanBeResumed() throws Exception {
        // The gate opens first so the second /flaky answer is not held halfway.
        gate.countDown();
        // The id "9" and the extension "mp3" name the file checked at the end of this test.
        tracker.download(null, "9", "t", url("flaky"), "mp3", null);
        // The first /flaky request gets 404, so the download ends FAILED; resume requests it again
        // and the second answer succeeds.
        await(() -> state("flaky") == Download.STATE_FAILED);
        tracker.resume(url("flaky"));
        await(() -> state("flaky") == Download.STATE_COMPLETED);
        assertEquals(BODY.length, new File(tracker.dir, "9.mp3").length());
    }

    @Test
    public void aTappedEpisodePlaysInTheRowAndTheMediaBarWhichPausesIt() {
        RecyclerView list = openPodcast("one.mp3", "two.mp3");
        // Position 3 is two.mp3; a tap plays it in its row, and tick lets the row and the media
        // bar update.
        list.findViewHolderForAdapterPosition(3).itemView.performClick();
        tick();
        assertEquals(View.VISIBLE, row(list, 3, R.id.exo_media_player_playing).getVisibility());
        assertEquals(View.GONE, row(list, 1, R.id.exo_media_player_playing).getVisibility());
        assertTrue(activity.findViewById(R.id.media_bar).isShown());
        assertEquals("two.mp3", ((TextView) activity.findViewById(R.id.media_bar_title)).getText().toString());

        activity.findViewById(R.id.media_bar_toggle).performClick();
        tick();
        // After the toggle the test expects playState 2 and the row's pause view in place of its
        // playing view.
        assertEquals(2, app.playState);
        assertEquals(View.GONE, row(list, 3, R.id.exo_media_player_playing).getVisibility());
        assertEquals(View.VISIBLE, row(list, 3, R.id.exo_media_player_pause).getVisibility());
    }

    @Test
    public void theFilesScreenListsTheDownloadsAndDeletesOne() throws Exception {
        gate.countDown();
        // With the gate open, "a" downloads in full: id "a" and extension "txt" give a.txt of
        // 65536 bytes, shown as "64 KB".
        tracker.download(null, "a", "a", url("a"), "txt", null);
        await(() -> state("a") == Download.STATE_COMPLETED);
        // Files written straight into the download folder, without the tracker, must be listed
        // too: 2048 bytes as "2 KB" and 1572864 bytes (1.5 × 1048576) as "1.5 MB".
        Files.write(new File(tracker.dir, "b.mp3").toPath(), new byte[2048]);
        Files.write(new File(tracker.dir, "c.mp4").toPath(), new byte[1572864]);
        activity = start();
        activity.openModule("Files", 8L, "files", true, false);
        settle();
        // The Files fragment's root view is the list itself.
        RecyclerView list = (RecyclerView) content(activity).getView();
        List<String> shown = texts(list);
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("a.txt", "64 KB", "b.mp3", "2 KB", "c.mp4", "1.5 MB")));

        // Row 0 is a.txt; its context button opens a popup whose first item is Delete, run here
        // through menu id 0.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.context).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals("Delete", popup.getMenu().getItem(0).getTitle());
        popup.getMenu().performIdentifierAction(0, 0);
        settle();
        assertFalse(new File(tracker.dir, "a.txt").exists());
        // Deleting the file also removes the tracker's download for that URL.
        assertEquals("the row's item shows no download", -1, state("a"));
        assertEquals("b.mp3", texts(list).get(0));
        // Six visible texts remain for the two rows left.
        assertEquals(6, texts(list).size());
    }

    @Test
    public void theLocalMediaScreenGroupsAudioAndVideoWithDurations() {
        // Registers the Media provider below under the "media" authority, so the screen's
        // MediaStore queries reach it.
        Robolectric.setupContentProvider(Media.class, "media");
        activity = start();
        activity.openModule("LocalMedia", 9L, "local-media", true, false);
        settle();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // On first open the screen asks for both media read permissions and shows nothing until
        // they are granted.
        assertEquals(Arrays.asList(Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_VIDEO), Arrays.asList(asked.requestedPermissions));
        assertTrue(texts(content(activity).getView()).isEmpty());
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        // After granting them to the app, the result is delivered by hand with both grants 0, the
        // value of PackageManager.PERMISSION_GRANTED.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{0, 0});
        settle();
        List<String> shown = texts(content(activity).getView());
        // Durations come in milliseconds: 185000 ms is 3 min 5 s, shown "3:05", and 3600000 ms is
        // one hour, shown "1:00:00", so the hour field appears only for the longer file.
        assertEquals(Arrays.asList("Audio", "song.mp3", "3:05", "Video", "song.mp4", "1:00:00"), shown);
    }

    /** MediaStore's provider for the test: one file in each of audio and video. */
    public static class Media extends ContentProvider {
        public boolean onCreate() {
            return true;
        }

        /**
         * Each query returns one row built for the requested columns, so the caller must ask for
         * exactly three, matching the values file name, path and duration; MatrixCursor rejects a
         * row of another length. A URI whose path contains "audio" gets song.mp3 of 185000 ms, any
         * other gets song.mp4 of one hour.
         */
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(columns);
            boolean audio = uri.getPath().contains("audio");
            cursor.addRow(new Object[]{audio ? "song.mp3" : "song.mp4", "/sdcard/x", audio ? 185000 : 3600000});
            return cursor;
        }

        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
