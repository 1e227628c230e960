package app.feed.core;

/** The enumerations of the feed screens. */
public final class FeedEnums {
    private FeedEnums() {
    }

    /** What a feed list shows. */
    public enum DisplayType { All, Module, FeedGroup, FeedQuery, Search, Preview, Download, Media }

    /** The row style of the plain list. */
    public enum ListStyle { ClassicSimple, ClassicRich }

    /** The screen being shown, for the screen tracker. */
    public enum ScreenType { Home, FeedArticleView, Explore, Forum, Files, LocalMedia }

    /** The size of a feed or module icon. */
    public enum ThumbnailSize { Small, Large }
}
