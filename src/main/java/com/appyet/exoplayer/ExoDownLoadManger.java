package com.appyet.exoplayer;

import android.content.Context;

import java.io.File;

/** Holds the app's download tracker, which writes to the "downloads" folder of the app's files. */
public class ExoDownLoadManger {
    private static ExoDownLoadManger single;
    private final DownloadTracker tracker;

    private ExoDownLoadManger(File dir) {
        tracker = new DownloadTracker(dir);
    }

    public static void init(Context context) {
        single = new ExoDownLoadManger(new File(context.getFilesDir(), "downloads"));
    }

    public static ExoDownLoadManger getSingle() {
        return single;
    }

    public DownloadTracker getExoDownloadTracker() {
        return tracker;
    }
}
