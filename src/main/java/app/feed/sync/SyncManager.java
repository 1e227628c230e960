package app.feed.sync;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.request.ImageRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import app.feed.parser.xml.AtomParser;
import app.feed.parser.xml.BaseFeedParser;
import app.feed.parser.xml.FeedParserResult;
import app.feed.parser.xml.RdfParser;
import app.feed.parser.xml.RssParser;
import app.util.ErrorLogger;

/**
 * Fetches the feeds of the subscribed modules on a worker thread, stores their new items, and
 * broadcasts the app's update action when a sync ends.
 */
public class SyncManager {
    private final ApplicationContext context;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final AtomicInteger activeSyncCount = new AtomicInteger();

    public SyncManager(ApplicationContext context) {
        this.context = context;
    }

    public int getActiveSyncCount() {
        return activeSyncCount.get();
    }

    /** Syncs every subscribed module's feeds; with broadcast, sends the update action when done. */
    public void syncAll(boolean broadcast) {
        submit(null, broadcast);
    }

    /** Syncs the feeds of one module; with broadcast, sends the update action when done. */
    public void syncModule(Long moduleId, boolean broadcast) {
        submit(moduleId, broadcast);
    }

    private void submit(final Long moduleId, final boolean broadcast) {
        activeSyncCount.incrementAndGet();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    for (Feed feed : feedsToSync(moduleId)) {
                        syncFeed(feed);
                    }
                } catch (Exception ex) {
                    ErrorLogger.logException(ex);
                } finally {
                    activeSyncCount.decrementAndGet();
                    if (broadcast) context.sendBroadcast(new Intent(context.updateAction).setPackage(context.getPackageName()));
                }
            }
        });
    }

    private List<Feed> feedsToSync(Long moduleId) {
        if (moduleId != null) return context.db.getModuleFeeds(moduleId);
        List<Feed> feeds = new ArrayList<>();
        for (Module module : context.db.getModules()) {
            if (module.getIsSubscribed()) feeds.addAll(context.db.getModuleFeeds(module.getModuleId()));
        }
        return feeds;
    }

    /** Fetches and parses one feed, its known format first, and stores its new items. */
    public FeedParserResult syncFeed(Feed feed) {
        List<Feed.FeedTypeEnum> order = new ArrayList<>(Arrays.asList(Feed.FeedTypeEnum.values()));
        if (order.remove(feed.getFeedType())) order.add(0, feed.getFeedType());
        FeedParserResult result = null;
        for (Feed.FeedTypeEnum type : order) {
            result = parser(type).parse(feed);
            if (result.getStatus() == FeedParserResult.Status.Success) {
                feed.setFeedType(type);
                context.db.insertFeedItems(feed, feed.getFeedItems());
                context.db.updateFeed(feed);
            }
            if (result.getStatus() != FeedParserResult.Status.Failed) break;
        }
        return result;
    }

    private BaseFeedParser parser(Feed.FeedTypeEnum type) {
        return type == Feed.FeedTypeEnum.ATOM ? new AtomParser(context)
                : type == Feed.FeedTypeEnum.RDF ? new RdfParser(context) : new RssParser(context);
    }

    /** Fills an item's missing snippet (plain text of its description) and thumbnail (the first image in it). */
    public void prepareFeedItem(Feed feed, FeedItem item) {
        BaseFeedParser.fill(item);
    }

    /** Starts fetching the items' thumbnails into Fresco's caches: decoded in memory, or only to disk. */
    public void warmUp(List<FeedItem> items, boolean toMemory) {
        if (!Fresco.hasBeenInitialized()) return;
        for (FeedItem item : items) {
            if (item == null || TextUtils.isEmpty(item.getThumbnail())) continue;
            ImageRequest request = ImageRequest.fromUri(Uri.parse(item.getThumbnail()));
            if (toMemory) {
                Fresco.getImagePipeline().prefetchToBitmapCache(request, null);
            } else {
                Fresco.getImagePipeline().prefetchToDiskCache(request, null);
            }
        }
    }
}
