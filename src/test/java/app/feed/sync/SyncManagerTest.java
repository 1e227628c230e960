/*
 * Robolectric tests check what the sync manager stores from RSS, Atom and RDF sample files served
 * over HTTP by a local test server. Each test gets a fresh server on a port the system picks.
 * point() rewrites a stored feed's link to a sample file before a sync. items() then reads the
 * stored items back keyed by title so the fields can be compared. Later tests go through
 * MainActivity to check that a pull to refresh brings new items into the list, and that a preview
 * list shows a parsed feed without storing it.
 */
package app.feed.sync;

import static com.appyet.TestSupport.await;
import static com.appyet.TestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.view.Menu;

import androidx.recyclerview.widget.RecyclerView;

import com.appyet.TestSupport;
import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.sun.net.httpserver.HttpServer;
import com.wzayef.today.palestine_jobs.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.feed.parser.xml.FeedParserResult.Status;
import app.feed.parser.xml.RdfParser;
import app.feed.ui.FeedArticleListFragment;
import app.ui.list.FeedItemAdapter;

@RunWith(RobolectricTestRunner.class)
public class SyncManagerTest {
    /**
     * Expected prefix of every media link these tests check; it is fixed, unlike the port the test
     * server picks.
     */
    private static final String MEDIA = "http://127.0.0.1:8089/media/";
    private ApplicationContext app;
    private HttpServer server;

    @Before
    public void serve() throws Exception {
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        // Port 0 lets the system choose a free port; url() reads the chosen port back from the
        // server.
        server = TestSupport.serve(new File("stubs/feeds"), 0);
    }

    @After
    public void stop() {
        // A zero delay stops the server at once, so each test starts with its own server and port.
        server.stop(0);
    }

    private String url(String file) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + file;
    }

    /** Points the feed at a sample; the validators of its old address go with the old address. */
    private void point(long feedId, String file) {
        // The validators are cleared with the link, so a conditional request made for the new file
        // cannot reuse the old file's ETag or Last-Modified and come back as NoChange.
        app.db.getWritableDatabase().execSQL("UPDATE Feed SET Link = ?, ETag = NULL, LastModified = NULL WHERE FeedId = ?", new Object[]{url(file), feedId});
    }

    private Feed feed(long moduleId) {
        // Takes the module's first feed, so each module used here is expected to hold at least one
        // feed.
        return app.db.getModuleFeeds(moduleId).get(0);
    }

    private Map<String, FeedItem> items(long moduleId) {
        Map<String, FeedItem> items = new HashMap<>();
        // Keyed by title, so items with the same title would collapse into one entry and the size
        // checks count distinct titles; at most 100 items are read, from offset 0.
        for (FeedItem item : app.db.getModuleFeedItems(moduleId, 100, 0)) items.put(item.getTitle(), item);
        return items;
    }

    private static void check(FeedItem item, String snippet, String thumbnail, String date) {
        assertEquals(snippet, item.getSnippet());
        // A null thumbnail means the item must have none; otherwise the stored link must be the
        // media prefix plus the file name.
        assertEquals(thumbnail == null ? null : MEDIA + thumbnail, item.getThumbnail());
        // Dates are compared as epoch milliseconds, so the stored date must match the instant
        // exactly, whatever the device time zone.
        assertEquals(Instant.parse(date).toEpochMilli(), item.getPubDate().getTime());
    }

    private static void enclosure(FeedItem item, String file, long length, int duration) {
        assertEquals(MEDIA + file, item.getEnclosureLink());
        assertEquals("audio/mpeg", item.getEnclosureType());
        // Both values are unboxed, so the item must carry a length and a duration.
        assertEquals(length, (long) item.getEnclosureLength());
        assertEquals(duration, (int) item.getEnclosureDuration());
    }

    private static List<FeedItem> shown(MainActivity activity) {
        List<FeedItem> items = new ArrayList<>();
        RecyclerView list = activity.findViewById(R.id.feeditem_recycler);
        if (list != null && list.getAdapter() != null) {
            // Null rows and rows without a title, such as the ad slots, are skipped, so only real
            // items are compared.
            for (FeedItem item : ((FeedItemAdapter) list.getAdapter()).getItems()) if (item != null && item.getTitle() != null) items.add(item);
        }
        return items;
    }

    private static boolean shows(MainActivity activity, String title) {
        for (FeedItem item : shown(activity)) if (item.getTitle().equals(title)) return true;
        return false;
    }

    @Test
    public void syncAllStoresTheItemsOfRssAtomAndRdfFeeds() throws Exception {
        point(1, "rss.xml");
        point(2, "atom.xml");
        point(3, "rdf.xml");
        app.syncManager.syncAll(false);
        // The sync finishes in the background, so the test waits until the active sync count drops
        // back to zero before reading the database.
        await(() -> app.getActiveSyncCount() == 0);

        Map<String, FeedItem> rss = items(1);
        // The RSS sample holds three items, and each must be stored once under its own title.
        assertEquals(3, rss.size());
        FeedItem episode = rss.get("Episode 1: Getting Started");
        assertEquals("rss-item-1", episode.getGuid());
        check(episode, "Our first episode, about getting started.", null, "2025-01-06T10:00:00Z");
        enclosure(episode, "episode1.mp3", 1234567, 754);
        check(rss.get("Photo of the Week"), "A bold picture & a caption.", "thumb2.jpg", "2025-01-07T08:30:00Z");
        // The snippet keeps the text around the inline image but drops the image itself, and that
        // image becomes the thumbnail.
        check(rss.get("Article with an inline image"), "Text before the image. Text after.", "inline3.png", "2025-01-08T17:00:00Z");
        // This item has a thumbnail, but without an enclosure in the sample no enclosure link is
        // stored.
        assertNull(rss.get("Photo of the Week").getEnclosureLink());
        // The channel image of the RSS sample becomes the feed's image link.
        assertEquals(MEDIA + "channel.png", feed(1).getImageLink());

        Map<String, FeedItem> atom = items(2);
        FeedItem one = atom.get("Atom Entry One");
        assertEquals("urn:uuid:atom-entry-1", one.getGuid());
        assertEquals("http://127.0.0.1:8089/atom/entry-1", one.getLink());
        check(one, "First Atom entry.", "atom1.jpg", "2025-01-09T09:00:00Z");
        enclosure(one, "episode2.mp3", 2345678, 2730);
        check(atom.get("Atom Entry Two"), "Second entry with a picture.", "atom2.png", "2025-01-10T12:15:00Z");
        check(atom.get("Atom Entry Three"), "Plain text summary & more.", "atom3.jpg", "2025-01-11T07:05:00Z");
        // The feed type stored after the sync follows the format of the fetched document, not the
        // type the feed had before.
        assertEquals(Feed.FeedTypeEnum.ATOM, feed(2).getFeedType());

        Map<String, FeedItem> rdf = items(3);
        // The RDF item's guid is expected to be a full URL.
        assertEquals("http://127.0.0.1:8089/rdf/item-1", rdf.get("RDF Item One").getGuid());
        check(rdf.get("RDF Item One"), "First RDF item.", null, "2025-01-11T08:00:00Z");
        check(rdf.get("RDF Item Two"), "Second item.", "rdf2.png", "2025-01-12T23:45:00Z");
        assertEquals(Feed.FeedTypeEnum.RDF, feed(3).getFeedType());
    }

    @Test
    public void aFeedUnchangedSinceItsStoredETagOrLastModifiedIsNoChange() {
        point(1, "rss.xml");
        // The first sync has no validators to send, so it fetches and parses the file and stores
        // the validators from the response.
        assertEquals(Status.Success, app.syncManager.syncFeed(feed(1)).getStatus());
        Feed stored = feed(1);
        assertNotNull(stored.getETag());
        // The stored ETag alone is enough for the server to answer that nothing changed.
        assertEquals(Status.NoChange, app.syncManager.syncFeed(stored).getStatus());
        // Only the in-memory copy loses its ETag, so this second check rests on Last-Modified
        // alone.
        stored.setETag(null);
        assertNotNull(stored.getLastModified());
        assertEquals(Status.NoChange, app.syncManager.syncFeed(stored).getStatus());
    }

    @Test
    public void aFailedFetchOrAnotherFormatIsFailedAndLeavesTheItemsAlone() {
        point(1, "rss.xml");
        app.syncManager.syncFeed(feed(1));
        point(1, "missing.xml");
        // A file the server does not have yields Failed.
        assertEquals(Status.Failed, app.syncManager.syncFeed(feed(1)).getStatus());
        point(1, "atom.xml");
        // Parsing an Atom document with the RDF parser yields Failed rather than an empty success.
        assertEquals(Status.Failed, new RdfParser(app).parse(feed(1)).getStatus());
        // The three items from the first sync are still there after both failures.
        assertEquals(3, items(1).size());
    }

    @Test
    public void pullToRefreshSyncsTheModuleAndTheListShowsItsNewItems() throws Exception {
        point(1, "rss.xml");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.openModule("Feed", 1L, "jobs", true, false);
        settle();
        // Before the refresh the feed has never been synced, so the list shows none of its items.
        assertFalse(shows(activity, "Photo of the Week"));
        ((FeedArticleListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_content_frame)).onRefresh();
        // The fragment's refresh callback is called directly in place of a swipe; the sync is
        // asynchronous, so the test waits for the row to show up.
        await(() -> shows(activity, "Photo of the Week"));
    }

    @Test
    public void aPreviewListShowsTheParsedFeedUnderItsPreviewTitleWithoutStoringIt() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Bundle args = new Bundle();
        // These arguments make the list fetch and parse the link itself rather than read a module
        // from the database.
        args.putString("DisplayType", "Preview");
        args.putString("PreviewLink", url("atom.xml"));
        args.putString("PreviewTitle", "Previewed");
        args.putStringArrayList("PreviewImages", new ArrayList<>(Arrays.asList(MEDIA + "logo.png")));
        FeedArticleListFragment list = new FeedArticleListFragment();
        list.setArguments(args);
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.main_content_frame, list).commitNow();
        await(() -> shows(activity, "Atom Entry Three"));
        // The list is expected to build one in-memory feed that carries the preview title and
        // image given in the arguments.
        Feed feed = shown(activity).get(0).getFeed();
        assertEquals("Previewed", feed.getTitle());
        assertEquals(MEDIA + "logo.png", feed.getImageLink());
        // No item is written to the database by a preview.
        assertTrue(app.db.getAllFeedItems(100, 0).isEmpty());
        Menu menu = shadowOf(activity).getOptionsMenu();
        List<Integer> visible = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) if (menu.getItem(i).isVisible()) visible.add(menu.getItem(i).getItemId());
        // Of the options menu, only the layout entry is left visible for a preview.
        assertEquals(Arrays.asList(R.id.menu_layout), visible);
    }
}
