package com.appyet.data;

import com.appyet.metadata.Metadata;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;
import com.appyet.metadata.MetadataModuleFeedSql;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Runs the stored query of a FeedQuery module, and holds the feed tables the lists share: the
 * feeds, the feeds by id and the feeds' metadata by feed id.
 */
public class FeedQueryHelper {
    public List<Feed> feeds;
    public Hashtable<Long, Feed> feedsById = new Hashtable<>();
    public Hashtable<Long, MetadataModuleFeed> metadataFeedsById = new Hashtable<>();

    private final Database db;
    private final Metadata metadata;

    public FeedQueryHelper(Database db, Metadata metadata) {
        this.db = db;
        this.metadata = metadata;
    }

    /** One page of the items the module's metadata query selects; empty when it has none. */
    public List<FeedItem> queryFeedItems(Module module, long limit, long offset) {
        for (MetadataModule m : metadata.MetadataModules) {
            if (!m.Guid.equals(module.getGuid())) continue;
            for (MetadataModuleFeedSql sql : metadata.MetadataModuleFeedSqls) {
                if (sql.ModuleId == m.Id) return db.queryFeedItems(sql.Query, limit, offset);
            }
        }
        return new ArrayList<>();
    }
}
