package com.appyet.context;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import androidx.core.text.TextUtilsCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.appyet.data.Database;
import com.appyet.data.Feed;
import com.appyet.data.FeedQueryHelper;
import com.appyet.data.Module;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.appyet.media.MediaController;
import com.appyet.metadata.Metadata;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.google.gson.Gson;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.feed.core.FeedEnums;
import app.feed.sync.SyncManager;
import app.forum.ForumManager;
import app.forum.ForumSession;
import app.reader.ads.AdManager;
import app.reader.analytics.Analytics;
import app.util.ErrorLogger;

/**
 * The application: loads assets/metadata.json, seeds the database from it once, and holds what
 * the screens share.
 */
public class ApplicationContext extends Application {
    public Metadata metadata;
    public Preferences preferences;
    public ThemeManager themeManager;
    public Database db;
    public FeedQueryHelper feedQueryHelper;
    public SyncManager syncManager;
    public ForumManager forumManager;
    public ForumSession forumSession;
    public MediaController mediaController;
    public AdManager listAdManager;
    public AdManager magazineAdManager;
    public AdManager highlightListAdManager;
    public AdManager highlightMagazineAdManager;
    public Analytics analytics;
    public ScreenTracker screenTracker;
    public RecyclerView.RecycledViewPool feedItemViewPool;
    /** The broadcast action sent when a sync ends. */
    public String updateAction;
    /** 2: the lists' header leaves room for a two-row app bar; otherwise one row. */
    public int actionBarMode = 1;
    /** The purchase state; this build has no store, so it stays unpaid. */
    public boolean isPremium = false;
    /** The item the media controller plays, or null. */
    public Long playingFeedItemId;
    /** 1: playing, 2: paused. */
    public int playState;

    @Override
    public void onCreate() {
        super.onCreate();
        Fresco.initialize(this);
        metadata = loadMetadata();
        preferences = new Preferences(this, metadata.MetadataSetting.DefaultLayout);
        themeManager = new ThemeManager(this, metadata.MetadataTheme);
        db = new Database(this, "app.db", preferences);
        db.seed(metadata);
        feedQueryHelper = new FeedQueryHelper(db, metadata);
        updateAction = getPackageName() + ".UPDATE";
        syncManager = new SyncManager(this);
        forumManager = new ForumManager(this);
        forumSession = new ForumSession();
        ExoDownLoadManger.init(this);
        mediaController = new MediaController(this);
        listAdManager = new AdManager(this);
        magazineAdManager = new AdManager(this);
        highlightListAdManager = new AdManager(this);
        highlightMagazineAdManager = new AdManager(this);
        analytics = new Analytics(this);
        screenTracker = new ScreenTracker();
        feedItemViewPool = new RecyclerView.RecycledViewPool();
    }

    private Metadata loadMetadata() {
        try (Reader reader = new InputStreamReader(getAssets().open("metadata.json"), StandardCharsets.UTF_8)) {
            return new Gson().fromJson(reader, Metadata.class);
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
            return new Metadata();
        }
    }

    /** True when the current locale is written right to left. */
    public boolean isRtl() {
        return TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * The icons to show for a feed, best first: the feed's image and its site icon, and the
     * module's icon (first when the feed takes the module's image by default).
     */
    public List<String> getFeedIcons(Module module, Feed feed, FeedEnums.ThumbnailSize size) {
        List<String> icons = new ArrayList<>();
        String moduleIcon = module != null ? module.getIcon() : null;
        if (feed.getIsModuleImageDefault() && !TextUtils.isEmpty(moduleIcon)) icons.add(moduleIcon);
        if (!TextUtils.isEmpty(feed.getImageLink())) icons.add(feed.getImageLink());
        if (!TextUtils.isEmpty(feed.getFavIcon())) icons.add(feed.getFavIcon());
        if (!TextUtils.isEmpty(moduleIcon) && !icons.contains(moduleIcon)) icons.add(moduleIcon);
        return icons;
    }

    /** Where the thumbnail of a local media file of that name is kept. */
    public String getThumbnailUrl(String name) {
        return Uri.fromFile(new File(new File(getCacheDir(), "thumbnails"), name + ".jpg")).toString();
    }

    public int getActiveSyncCount() {
        return syncManager.getActiveSyncCount();
    }

    /** Frees the decoded images Fresco keeps in memory. */
    public void trimMemory() {
        Fresco.getImagePipeline().clearMemoryCaches();
    }

    /** The forum pages start their screens from the application, which needs a new task for them. */
    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
