/*
 * Keeps modules, their feeds and the feeds' items in SQLite and turns rows into Module, Feed and
 * FeedItem objects. seed fills modules and feeds once from the metadata, insertFeedItems adds
 * fetched items it does not already hold, and the update methods change read, star, delete and
 * playback state in place. The paged item lists add the deleted filter, the hide-read filter and
 * the sort order from the shared Preferences at query time, so a changed setting applies to the
 * next page read. Paging binds LIMIT and OFFSET as the last two arguments.
 */
package com.appyet.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.appyet.context.Preferences;
import com.appyet.metadata.Metadata;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.feed.model.FeedModuleGroup;

/**
 * The app's SQLite database: the Module, Feed and FeedItem tables. Item lists leave out deleted
 * items, and read ones while the preferences hide them, in the preferences' sort order.
 */
public class Database extends SQLiteOpenHelper {
    /**
     * The alias lets readItems fill each item's feed with its module id from the same row, without
     * a second query.
     */
    private static final String ITEM_COLUMNS = "FeedItem.*, Feed.ModuleId AS FeedModuleId";
    /**
     * An inner join, so an item whose feed row is gone is left out of these lists; the join also
     * supplies Feed.ModuleId for module filters.
     */
    private static final String ITEM_FROM = " FROM FeedItem JOIN Feed ON Feed.FeedId = FeedItem.FeedId";

    /**
     * Read on each query for the hide-read flag and the sort order.
     */
    private final Preferences preferences;

    public Database(Context context, String name, Preferences preferences) {
        super(context, name, null, 1);
        this.preferences = preferences;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // ModuleId is a plain primary key so seed can store the metadata's own ids; SortOrder
        // keeps the metadata's order.
        db.execSQL("CREATE TABLE Module (ModuleId INTEGER PRIMARY KEY, Guid TEXT, Name TEXT, Type TEXT, Layout TEXT,"
                + " JsonData TEXT, Icon TEXT, IsSubscribed INTEGER NOT NULL DEFAULT 1, SortOrder INTEGER NOT NULL DEFAULT 0)");
        // ETag and LastModified hold the fetch validators that updateFeed stores.
        db.execSQL("CREATE TABLE Feed (FeedId INTEGER PRIMARY KEY AUTOINCREMENT, ModuleId INTEGER, Guid TEXT, Title TEXT,"
                + " Link TEXT, ImageLink TEXT, FavIcon TEXT, FeedType TEXT, IsShowPubDate INTEGER NOT NULL DEFAULT 1,"
                + " IsShowPublisher INTEGER NOT NULL DEFAULT 1, IsModuleImageDefault INTEGER NOT NULL DEFAULT 0, ETag TEXT, LastModified TEXT)");
        // PubDate holds epoch milliseconds; the flags are 0 or 1, and IsDeleted marks a row hidden
        // without removing it.
        db.execSQL("CREATE TABLE FeedItem (FeedItemId INTEGER PRIMARY KEY AUTOINCREMENT, FeedId INTEGER NOT NULL, Guid TEXT,"
                + " Title TEXT, Link TEXT, Snippet TEXT, Description TEXT, PubDate INTEGER, IsRead INTEGER NOT NULL DEFAULT 0,"
                + " IsStar INTEGER NOT NULL DEFAULT 0, IsDeleted INTEGER NOT NULL DEFAULT 0, Thumbnail TEXT, Thumbnail1 TEXT,"
                + " Thumbnail2 TEXT, ThumbnailMD5 TEXT, EnclosureLink TEXT, EnclosureType TEXT, EnclosureLength INTEGER,"
                + " EnclosureDuration INTEGER, EnclosureCurrentPosition INTEGER, ArticleStatus TEXT)");
        // Serves the duplicate lookup in insertFeedItems, which filters by FeedId and Guid, and
        // the FeedId filters of the lists.
        db.execSQL("CREATE INDEX FeedItemFeed ON FeedItem (FeedId, Guid)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Fills the Module and Feed tables from the metadata, once: a database that has modules is left alone. */
    public boolean seed(Metadata metadata) {
        SQLiteDatabase db = getWritableDatabase();
        // Any module row means the database was seeded before, so changes to the metadata after
        // the first run never reach these tables; false tells the caller nothing was written.
        if (count(db, "SELECT COUNT(*) FROM Module") > 0) return false;
        // One transaction, so a failure part way leaves no modules and the next start seeds again.
        db.beginTransaction();
        try {
            // SortOrder follows list position: the first module gets 0, the second 1, and so on.
            int order = 0;
            for (MetadataModule m : metadata.MetadataModules) {
                ContentValues v = new ContentValues();
                v.put("ModuleId", m.Id);
                v.put("Guid", m.Guid);
                v.put("Name", m.Name);
                v.put("Type", m.Type);
                v.put("Layout", m.Layout);
                v.put("JsonData", m.JsonData);
                v.put("Icon", m.Icon);
                v.put("IsSubscribed", m.IsSubscribed ? 1 : 0);
                v.put("SortOrder", order++);
                db.insert("Module", null, v);
            }
            for (MetadataModuleFeed f : metadata.MetadataModuleFeeds) {
                ContentValues v = new ContentValues();
                // A positive metadata id is kept; otherwise AUTOINCREMENT picks the FeedId.
                if (f.Id > 0) v.put("FeedId", f.Id);
                v.put("ModuleId", f.ModuleId);
                v.put("Guid", f.Guid);
                v.put("Title", f.Title);
                v.put("Link", f.Link);
                v.put("ImageLink", f.ImageLink);
                // Columns not set here take their defaults, so a seeded feed shows its date and
                // publisher and does not default to the module image.
                db.insert("Feed", null, v);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return true;
    }

    // ---- modules

    /** Every module, in the metadata's order. */
    public List<Module> getModules() {
        // SortOrder, so modules come back in the metadata's order.
        return readModules("SELECT * FROM Module ORDER BY SortOrder", null);
    }

    public Module getModule(long moduleId) {
        List<Module> modules = readModules("SELECT * FROM Module WHERE ModuleId = ?", new String[]{String.valueOf(moduleId)});
        // Null when no module has that id.
        return modules.isEmpty() ? null : modules.get(0);
    }

    public void updateModuleSubscription(long moduleId, boolean subscribed) {
        ContentValues v = new ContentValues();
        v.put("IsSubscribed", subscribed ? 1 : 0);
        getWritableDatabase().update("Module", v, "ModuleId = ?", new String[]{String.valueOf(moduleId)});
    }

    public void updateModuleLayout(long moduleId, String layout) {
        ContentValues v = new ContentValues();
        v.put("Layout", layout);
        getWritableDatabase().update("Module", v, "ModuleId = ?", new String[]{String.valueOf(moduleId)});
    }

    /** The number of unread items in the given feeds. */
    public int getUnreadCount(List<Long> feedIds) {
        List<String> args = new ArrayList<>();
        for (Long id : feedIds) args.add(String.valueOf(id));
        // Counts unread, undeleted items whatever the hide-read setting; for feeds [3, 5] the
        // clause is FeedId IN (?,?) with "3" and "5".
        return count(getReadableDatabase(), "SELECT COUNT(*) FROM FeedItem WHERE IsRead = 0 AND IsDeleted = 0 AND FeedId IN ("
                + placeholders(args.size()) + ")", args.toArray(new String[0]));
    }

    // ---- feeds

    public List<Feed> getFeeds() {
        return readFeeds("SELECT * FROM Feed ORDER BY FeedId", null);
    }

    public List<Feed> getModuleFeeds(long moduleId) {
        return readFeeds("SELECT * FROM Feed WHERE ModuleId = ? ORDER BY FeedId", new String[]{String.valueOf(moduleId)});
    }

    /** Stores the feed's title, image and fetch validators. */
    public void updateFeed(Feed feed) {
        // Only these five columns change; FeedType is stored by constant name, or NULL, and
        // readFeeds maps it back with valueOf.
        ContentValues v = new ContentValues();
        v.put("Title", feed.getTitle());
        v.put("ImageLink", feed.getImageLink());
        v.put("FeedType", feed.getFeedType() != null ? feed.getFeedType().name() : null);
        v.put("ETag", feed.getETag());
        v.put("LastModified", feed.getLastModified());
        getWritableDatabase().update("Feed", v, "FeedId = ?", new String[]{String.valueOf(feed.getFeedId())});
    }

    // ---- item lists

    public List<FeedItem> getModuleFeedItems(Long moduleId, long limit, long offset) {
        // Filters on the joined feed's module, so only feeds stored under this module count, not
        // the feeds a group gathers.
        return queryItems("Feed.ModuleId = ?", new String[]{String.valueOf(moduleId)}, limit, offset);
    }

    public List<FeedItem> getFeedGroupItems(FeedModuleGroup group, long limit, long offset) {
        List<String> args = new ArrayList<>();
        for (Long id : group.feedIds) args.add(String.valueOf(id));
        return queryItems("FeedItem.FeedId IN (" + placeholders(args.size()) + ")", args.toArray(new String[0]), limit, offset);
    }

    public List<FeedItem> getAllFeedItems(long limit, long offset) {
        return queryItems(null, null, limit, offset);
    }

    /** Items whose title or snippet holds the term. */
    public List<FeedItem> searchFeedItems(String term, long limit, long offset) {
        String like = "%" + term + "%";
        // The term is wrapped in % on both sides, so "job" matches a title such as "Jobs today";
        // SQLite's LIKE ignores ASCII case.
        return queryItems("(FeedItem.Title LIKE ? OR FeedItem.Snippet LIKE ?)", new String[]{like, like}, limit, offset);
    }

    /** Items among the given ids that meet the given condition (SQL over the FeedItem columns, as given). */
    public List<FeedItem> getFeedItemsWhere(String where, List<Long> ids, long limit, long offset) {
        List<String> args = new ArrayList<>();
        for (Long id : ids) args.add(String.valueOf(id));
        // The parentheses keep an OR inside the given condition from escaping the AND with the id
        // list.
        return queryItems("(" + where + ") AND FeedItem.FeedItemId IN (" + placeholders(args.size()) + ")",
                args.toArray(new String[0]), limit, offset);
    }

    /** The stored copies of the given items; null entries are passed over. */
    public List<FeedItem> reloadFeedItems(List<FeedItem> items) {
        List<String> args = new ArrayList<>();
        for (FeedItem item : items) {
            if (item != null && item.getFeedItemId() != null) args.add(String.valueOf(item.getFeedItemId()));
        }
        // No deleted or read filter and no ORDER BY, so rows come back in SQLite's order, not the
        // order of the input list.
        return readItems("SELECT " + ITEM_COLUMNS + ITEM_FROM + " WHERE FeedItem.FeedItemId IN (" + placeholders(args.size()) + ")",
                args.toArray(new String[0]));
    }

    /** Runs a stored query (a SELECT over the FeedItem table, as the metadata gives it) one page at a time. */
    public List<FeedItem> queryFeedItems(String query, long limit, long offset) {
        // The stored query runs as subquery Q so the filters, order and paging apply on top of it;
        // Q must expose the FeedItem columns, FeedId included, since readItems looks them up by
        // name and getColumnIndexOrThrow throws on a missing one.
        return readItems("SELECT Q.*, Feed.ModuleId AS FeedModuleId FROM (" + query + ") Q JOIN Feed ON Feed.FeedId = Q.FeedId"
                + " WHERE Q.IsDeleted = 0" + (preferences.isHideRead() ? " AND Q.IsRead = 0" : "")
                + " ORDER BY " + order("Q") + " LIMIT ? OFFSET ?", new String[]{String.valueOf(limit), String.valueOf(offset)});
    }

    // ---- item state

    public void updateRead(FeedItem item, boolean read) {
        ContentValues v = new ContentValues();
        v.put("IsRead", read ? 1 : 0);
        // getFeedItemId is unboxed here, so the item must have an id.
        updateItem(item.getFeedItemId(), v);
    }

    public void updateStar(long feedItemId, boolean star) {
        ContentValues v = new ContentValues();
        v.put("IsStar", star ? 1 : 0);
        updateItem(feedItemId, v);
    }

    public void updateEnclosurePosition(long feedItemId, int position) {
        ContentValues v = new ContentValues();
        v.put("EnclosureCurrentPosition", position);
        updateItem(feedItemId, v);
    }

    /** The ids of the module's feeds; for a feed group, of the feeds it gathers. */
    public List<Long> getModuleFeedIds(Module module) {
        List<Long> ids = new ArrayList<>();
        // A FeedGroup module lists its feeds in its JSON; with no JSON or no feedIds the result is
        // an empty list.
        if ("FeedGroup".equals(module.getType())) {
            FeedModuleGroup group = module.getJsonData() == null ? null : new Gson().fromJson(module.getJsonData(), FeedModuleGroup.class);
            if (group != null && group.feedIds != null) ids.addAll(group.feedIds);
        } else {
            for (Feed feed : getModuleFeeds(module.getModuleId())) ids.add(feed.getFeedId());
        }
        return ids;
    }

    /** Marks read the items of the module's feeds (see getModuleFeedIds). */
    public void markModuleRead(long moduleId) {
        Module module = getModule(moduleId);
        // An unknown module id changes nothing.
        if (module == null) return;
        List<String> args = new ArrayList<>();
        for (Long id : getModuleFeedIds(module)) args.add(String.valueOf(id));
        ContentValues v = new ContentValues();
        v.put("IsRead", 1);
        // Deleted items are marked read too; only the feed filter applies.
        getWritableDatabase().update("FeedItem", v, "FeedId IN (" + placeholders(args.size()) + ")", args.toArray(new String[0]));
    }

    /** Marks read every item the stored query selects. */
    public void markReadByQuery(String query) {
        // The query must expose FeedItemId, which the outer IN reads from it.
        getWritableDatabase().execSQL("UPDATE FeedItem SET IsRead = 1 WHERE FeedItemId IN (SELECT FeedItemId FROM (" + query + "))");
    }

    public void markItemsRead(List<FeedItem> items) {
        SQLiteDatabase db = getWritableDatabase();
        // Groups the single-row updates of updateRead into one commit; they run on the same cached
        // database the helper hands out.
        db.beginTransaction();
        try {
            for (FeedItem item : items) {
                // Items that are null or have no id are passed over.
                if (item != null && item.getFeedItemId() != null) updateRead(item, true);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** Marks the item deleted, or, with deleted false, brings it back (the undo of a delete). */
    public void deleteFeedItem(FeedItem item, boolean deleted) {
        ContentValues v = new ContentValues();
        v.put("IsDeleted", deleted ? 1 : 0);
        updateItem(item.getFeedItemId(), v);
        // The passed object is updated too, so a list the caller holds matches the stored row.
        item.setIsDeleted(deleted);
    }

    /** deleteFeedItem for each item; the number of items changed. */
    public int deleteFeedItems(List<FeedItem> items, boolean deleted) {
        SQLiteDatabase db = getWritableDatabase();
        int count = 0;
        db.beginTransaction();
        try {
            for (FeedItem item : items) {
                // Each item that is not null and has an id is counted, whether or not a row with
                // that id exists.
                if (item == null || item.getFeedItemId() == null) continue;
                deleteFeedItem(item, deleted);
                count++;
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return count;
    }

    /** Removes the unstarred items of unsubscribed modules. */
    public void cleanUp() {
        // A real delete, not the IsDeleted flag; starred items and the items of subscribed modules
        // stay.
        getWritableDatabase().execSQL("DELETE FROM FeedItem WHERE IsStar = 0 AND FeedId IN"
                + " (SELECT FeedId FROM Feed JOIN Module ON Module.ModuleId = Feed.ModuleId WHERE Module.IsSubscribed = 0)");
    }

    // ---- sync

    /** Stores the items the feed does not hold yet (by guid, else by link); the number stored. */
    public int insertFeedItems(Feed feed, List<FeedItem> items) {
        SQLiteDatabase db = getWritableDatabase();
        int added = 0;
        db.beginTransaction();
        try {
            for (FeedItem item : items) {
                // The guid is the item's key, or its link when it has none; an item with neither
                // is skipped.
                String key = item.getGuid() != null ? item.getGuid() : item.getLink();
                // A row of the same feed whose Guid or Link equals the key counts as a duplicate:
                // an item with no guid and link L is stored with Guid L, so the next sync finds it
                // by Guid.
                if (key == null || count(db, "SELECT COUNT(*) FROM FeedItem WHERE FeedId = ? AND (Guid = ? OR Link = ?)",
                        String.valueOf(feed.getFeedId()), key, key) > 0) continue;
                ContentValues v = new ContentValues();
                v.put("FeedId", feed.getFeedId());
                // The key is stored as the guid, so the Guid column holds the link for items that
                // lack a guid.
                v.put("Guid", key);
                v.put("Title", item.getTitle());
                v.put("Link", item.getLink());
                v.put("Snippet", item.getSnippet());
                v.put("Description", item.getDescription());
                // An item without a date is stamped with the time of insertion.
                v.put("PubDate", item.getPubDate() != null ? item.getPubDate().getTime() : System.currentTimeMillis());
                v.put("Thumbnail", item.getThumbnail());
                v.put("Thumbnail1", item.getThumbnail1());
                v.put("Thumbnail2", item.getThumbnail2());
                v.put("ThumbnailMD5", item.getThumbnailMD5());
                v.put("EnclosureLink", item.getEnclosureLink());
                v.put("EnclosureType", item.getEnclosureType());
                v.put("EnclosureLength", item.getEnclosureLength());
                v.put("EnclosureDuration", item.getEnclosureDuration());
                // The passed items receive their new row id and their feed, so callers can use
                // them without reading them back.
                item.setFeedItemId(db.insert("FeedItem", null, v));
                item.setFeed(feed);
                added++;
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return added;
    }

    // ---- reading

    private List<FeedItem> queryItems(String condition, String[] args, long limit, long offset) {
        // Deleted items are always left out; the hide-read filter follows the preference at the
        // time of the call.
        StringBuilder sql = new StringBuilder("SELECT ").append(ITEM_COLUMNS).append(ITEM_FROM).append(" WHERE FeedItem.IsDeleted = 0");
        if (preferences.isHideRead()) sql.append(" AND FeedItem.IsRead = 0");
        if (condition != null) sql.append(" AND ").append(condition);
        sql.append(" ORDER BY ").append(order("FeedItem")).append(" LIMIT ? OFFSET ?");
        // Argument order must match placeholder order: the condition's placeholders come before
        // LIMIT and OFFSET, so a search for t with limit 20 and offset 40 binds "%t%", "%t%",
        // "20", "40".
        List<String> all = new ArrayList<>();
        if (args != null) for (String a : args) all.add(a);
        all.add(String.valueOf(limit));
        all.add(String.valueOf(offset));
        return readItems(sql.toString(), all.toArray(new String[0]));
    }

    private String order(String table) {
        // Any value other than 1 or 2 sorts newest first.
        switch (preferences.getSortArticleBy()) {
            case 1:
                // FeedItemId breaks ties, so items with equal keys keep a fixed order and OFFSET
                // pages neither repeat nor skip rows.
                return table + ".PubDate ASC, " + table + ".FeedItemId ASC";
            case 2:
                // Titles compare without regard to case; among equal titles the newest id comes
                // first.
                return table + ".Title COLLATE NOCASE ASC, " + table + ".FeedItemId DESC";
            default:
                return table + ".PubDate DESC, " + table + ".FeedItemId DESC";
        }
    }

    private List<FeedItem> readItems(String sql, String[] args) {
        List<FeedItem> items = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery(sql, args)) {
            while (c.moveToNext()) {
                // Each item gets a stub Feed holding only its FeedId and module id, not the feed's
                // other fields.
                FeedItem item = new FeedItem();
                item.setFeedItemId(c.getLong(c.getColumnIndexOrThrow("FeedItemId")));
                Feed feed = new Feed();
                feed.setFeedId(c.getLong(c.getColumnIndexOrThrow("FeedId")));
                feed.setModuleId(c.getLong(c.getColumnIndexOrThrow("FeedModuleId")));
                item.setFeed(feed);
                item.setGuid(string(c, "Guid"));
                item.setTitle(string(c, "Title"));
                item.setLink(string(c, "Link"));
                item.setSnippet(string(c, "Snippet"));
                item.setDescription(string(c, "Description"));
                // A NULL PubDate stays null rather than becoming the epoch.
                item.setPubDate(c.isNull(c.getColumnIndexOrThrow("PubDate")) ? null : new Date(c.getLong(c.getColumnIndexOrThrow("PubDate"))));
                item.setIsRead(c.getInt(c.getColumnIndexOrThrow("IsRead")) != 0);
                item.setIsStar(c.getInt(c.getColumnIndexOrThrow("IsStar")) != 0);
                item.setIsDeleted(c.getInt(c.getColumnIndexOrThrow("IsDeleted")) != 0);
                item.setThumbnail(string(c, "Thumbnail"));
                item.setThumbnail1(string(c, "Thumbnail1"));
                item.setThumbnail2(string(c, "Thumbnail2"));
                item.setThumbnailMD5(string(c, "ThumbnailMD5"));
                item.setEnclosureLink(string(c, "EnclosureLink"));
                item.setEnclosureType(string(c, "EnclosureType"));
                item.setEnclosureLength(c.isNull(c.getColumnIndexOrThrow("EnclosureLength")) ? null : c.getLong(c.getColumnIndexOrThrow("EnclosureLength")));
                item.setEnclosureDuration(integer(c, "EnclosureDuration"));
                item.setEnclosureCurrentPosition(integer(c, "EnclosureCurrentPosition"));
                String status = string(c, "ArticleStatus");
                // A stored status must be an ArticleStatusEnum constant name; NULL leaves the
                // status unset.
                if (status != null) item.setArticleStatus(FeedItem.ArticleStatusEnum.valueOf(status));
                items.add(item);
            }
        }
        return items;
    }

    private List<Module> readModules(String sql, String[] args) {
        List<Module> modules = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery(sql, args)) {
            while (c.moveToNext()) {
                Module m = new Module();
                m.setModuleId(c.getLong(c.getColumnIndexOrThrow("ModuleId")));
                m.setGuid(string(c, "Guid"));
                m.setName(string(c, "Name"));
                m.setType(string(c, "Type"));
                m.setLayout(string(c, "Layout"));
                m.setJsonData(string(c, "JsonData"));
                m.setIcon(string(c, "Icon"));
                // The 0 or 1 integer columns become booleans.
                m.setIsSubscribed(c.getInt(c.getColumnIndexOrThrow("IsSubscribed")) != 0);
                m.setSortOrder(c.getInt(c.getColumnIndexOrThrow("SortOrder")));
                modules.add(m);
            }
        }
        return modules;
    }

    private List<Feed> readFeeds(String sql, String[] args) {
        List<Feed> feeds = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery(sql, args)) {
            while (c.moveToNext()) {
                Feed f = new Feed();
                f.setFeedId(c.getLong(c.getColumnIndexOrThrow("FeedId")));
                f.setModuleId(c.getLong(c.getColumnIndexOrThrow("ModuleId")));
                f.setGuid(string(c, "Guid"));
                f.setTitle(string(c, "Title"));
                f.setLink(string(c, "Link"));
                f.setImageLink(string(c, "ImageLink"));
                f.setFavIcon(string(c, "FavIcon"));
                String type = string(c, "FeedType");
                // A NULL FeedType leaves the feed's type unset.
                if (type != null) f.setFeedType(Feed.FeedTypeEnum.valueOf(type));
                f.setIsShowPubDate(c.getInt(c.getColumnIndexOrThrow("IsShowPubDate")) != 0);
                f.setIsShowPublisher(c.getInt(c.getColumnIndexOrThrow("IsShowPublisher")) != 0);
                f.setIsModuleImageDefault(c.getInt(c.getColumnIndexOrThrow("IsModuleImageDefault")) != 0);
                f.setETag(string(c, "ETag"));
                f.setLastModified(string(c, "LastModified"));
                feeds.add(f);
            }
        }
        return feeds;
    }

    private void updateItem(long feedItemId, ContentValues values) {
        // Updates the one row with that id; an id with no row changes nothing.
        getWritableDatabase().update("FeedItem", values, "FeedItemId = ?", new String[]{String.valueOf(feedItemId)});
    }

    private static int count(SQLiteDatabase db, String sql, String... args) {
        try (Cursor c = db.rawQuery(sql, args)) {
            // 0 when the query returns no row.
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    private static String placeholders(int n) {
        StringBuilder sb = new StringBuilder();
        // n = 3 gives ?,?,? and n = 0 gives the empty string.
        for (int i = 0; i < n; i++) sb.append(i == 0 ? "?" : ",?");
        return sb.toString();
    }

    private static String string(Cursor c, String column) {
        int i = c.getColumnIndexOrThrow(column);
        // Keeps SQL NULL as null instead of the cursor's value for a null column.
        return c.isNull(i) ? null : c.getString(i);
    }

    private static Integer integer(Cursor c, String column) {
        int i = c.getColumnIndexOrThrow(column);
        // Boxed so NULL stays null instead of 0.
        return c.isNull(i) ? null : c.getInt(i);
    }
}
