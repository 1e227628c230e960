package app.feed.base;

/** Told when the content shown over a list (an opened item) has been closed. */
public interface ContentCallbacks {
    void onContentClosed();
}
