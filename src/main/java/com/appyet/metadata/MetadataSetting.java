package com.appyet.metadata;

/** The app's settings from the metadata. */
public class MetadataSetting {
    public boolean IsAllowDelete = true;
    public boolean IsAllowHideRead = true;
    public boolean IsAllowPodcastDownload = true;
    public boolean IsAllowSwitchLayout = true;
    public boolean IsAutoPlayGif = false;
    /** 1: the search item in the menu; 2: the search text in the app bar. */
    public int SearchLocation = 1;
    /** 1: round thumbnails; otherwise rounded corners. */
    public int ThumbnailShape = 0;
    public String DefaultLayout = "LIST";
}
