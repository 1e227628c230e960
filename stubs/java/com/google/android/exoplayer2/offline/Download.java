// Stand-in for ExoPlayer's offline Download: a value with the members this app calls.
package com.google.android.exoplayer2.offline;

public final class Download {
    public static final int STATE_QUEUED = 0;
    public static final int STATE_STOPPED = 1;
    public static final int STATE_DOWNLOADING = 2;
    public static final int STATE_COMPLETED = 3;
    public static final int STATE_FAILED = 4;

    public final DownloadRequest request;
    public final int state;
    private final float percent;

    public Download(DownloadRequest request, int state, float percent) {
        this.request = request;
        this.state = state;
        this.percent = percent;
    }

    public float getPercentDownloaded() {
        return percent;
    }
}
