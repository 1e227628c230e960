package com.appyet.exoplayer;

import android.content.Context;

import java.io.File;

/**
 * Holds the app's one {@link DownloadTracker}. The Application creates it in onCreate through
 * {@link #init(Context)}; media goes to the "downloads" folder of the app's files.
 */
public class ExoDownLoadManger {

    private static volatile ExoDownLoadManger single;

    private final DownloadTracker downloadTracker;

    private ExoDownLoadManger(Context context) {
        File dir = new File(context.getFilesDir(), "downloads");
        dir.mkdirs();
        downloadTracker = new DownloadTracker(dir);
    }

    /**
     * Creates the manager and its tracker. Called again (a new Application in the same process,
     * as in tests), it stops the previous tracker's transfers and replaces it.
     */
    public static synchronized void init(Context context) {
        ExoDownLoadManger previous = single;
        single = new ExoDownLoadManger(context.getApplicationContext() != null
                ? context.getApplicationContext() : context);
        if (previous != null) previous.downloadTracker.release();
    }

    /** The manager, or null before {@link #init(Context)}. */
    public static ExoDownLoadManger getSingle() {
        return single;
    }

    public DownloadTracker getExoDownloadTracker() {
        return downloadTracker;
    }
}
