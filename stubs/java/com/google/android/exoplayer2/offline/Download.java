// Stand-in for ExoPlayer's offline Download: only the members this app calls. It is a plain value;
// the downloading itself is the app's own code.
package com.google.android.exoplayer2.offline;

/** A snapshot of one download: its request, its state and how much of it is done. */
public final class Download {
    public static final int STATE_QUEUED = 0;
    public static final int STATE_STOPPED = 1;
    public static final int STATE_DOWNLOADING = 2;
    public static final int STATE_COMPLETED = 3;
    public static final int STATE_FAILED = 4;

    public final DownloadRequest request;
    public final int state;
    private final float percentDownloaded;

    public Download(DownloadRequest request, int state, float percentDownloaded) {
        this.request = request;
        this.state = state;
        this.percentDownloaded = percentDownloaded;
    }

    /** Percentage of the media downloaded so far, from 0 to 100. */
    public float getPercentDownloaded() {
        return percentDownloaded;
    }
}
