/*
 * Caches the user's list settings from the settings shared preferences and writes each change
 * straight back. load fills the cached fields, so those getters return what was read at
 * construction or at the last load or refresh. The default layout and the forum credentials are
 * read from the store on every call instead.
 */
package com.appyet.context;

import android.content.Context;
import android.content.SharedPreferences;

import app.data.forum.ForumModule;
import app.feed.core.FeedEnums;

/** The user's settings, kept in the app's shared preferences. */
public class Preferences {
    private static final String SORT_ARTICLE_BY = "SortArticleBy";
    private static final String HIDE_READ = "HideRead";
    private static final String DEFAULT_LAYOUT = "DefaultLayout";
    private static final String CONFIRM_MARK_ALL_READ = "ConfirmMarkAllRead";
    private static final String MARK_UNREAD_ON_STAR = "MarkUnreadOnStar";
    private static final String LIST_STYLE = "ListStyle";

    private final SharedPreferences store;
    private final String defaultLayout;
    private int sortArticleBy;
    private boolean hideRead;
    private boolean confirmMarkAllRead;
    private boolean markUnreadOnStar;
    private FeedEnums.ListStyle listStyle;

    public Preferences(Context context, String defaultLayout) {
        this.store = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        // Fallback for getDefaultLayout when the store holds no DefaultLayout entry.
        this.defaultLayout = defaultLayout;
        load();
    }

    /** Reads every setting from the store again. */
    public void load() {
        // Defaults apply when a key was never written: sort 0, read items shown, mark-all-read
        // confirmed, star leaves read state alone.
        sortArticleBy = store.getInt(SORT_ARTICLE_BY, 0);
        hideRead = store.getBoolean(HIDE_READ, false);
        confirmMarkAllRead = store.getBoolean(CONFIRM_MARK_ALL_READ, true);
        markUnreadOnStar = store.getBoolean(MARK_UNREAD_ON_STAR, false);
        // valueOf needs the stored text to be a ListStyle constant name; with no entry,
        // ClassicSimple is used.
        listStyle = FeedEnums.ListStyle.valueOf(store.getString(LIST_STYLE, FeedEnums.ListStyle.ClassicSimple.name()));
    }

    /**
     * Same as load; re-reads the cached values from the store.
     */
    public void refresh() {
        load();
    }

    /** 0: newest first, 1: oldest first, 2: by title (the sortarticleby_entries order). */
    public int getSortArticleBy() {
        return sortArticleBy;
    }

    public void setSortArticleBy(int sortArticleBy) {
        // The cached field changes first so the getter reflects the change at once; apply writes
        // the store without waiting for the disk.
        this.sortArticleBy = sortArticleBy;
        store.edit().putInt(SORT_ARTICLE_BY, sortArticleBy).apply();
    }

    public boolean isHideRead() {
        return hideRead;
    }

    public void setHideRead(boolean hideRead) {
        this.hideRead = hideRead;
        store.edit().putBoolean(HIDE_READ, hideRead).apply();
    }

    /** The layout of a module that has none of its own. */
    public String getDefaultLayout() {
        // Read from the store on each call; nothing in this class writes the DefaultLayout key.
        return store.getString(DEFAULT_LAYOUT, defaultLayout);
    }

    public boolean isConfirmMarkAllRead() {
        return confirmMarkAllRead;
    }

    public boolean isMarkUnreadOnStar() {
        return markUnreadOnStar;
    }

    public FeedEnums.ListStyle getListStyle() {
        return listStyle;
    }

    /** The user name saved for signing in to the forum module, or null. */
    public String getForumUserName(ForumModule module) {
        // Keys carry the module id, so module 7 uses ForumUserName_7 and each forum module keeps
        // its own credentials.
        return store.getString("ForumUserName_" + module.moduleId, null);
    }

    public void setForumUserName(ForumModule module, String userName) {
        store.edit().putString("ForumUserName_" + module.moduleId, userName).apply();
    }

    /** The password saved for signing in to the forum module, or null. */
    public String getForumPassword(ForumModule module) {
        return store.getString("ForumPassword_" + module.moduleId, null);
    }

    public void setForumPassword(ForumModule module, String password) {
        store.edit().putString("ForumPassword_" + module.moduleId, password).apply();
    }
}
