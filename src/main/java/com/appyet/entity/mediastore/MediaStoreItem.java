package com.appyet.entity.mediastore;

/** One row of the local media list: type 0 is a group header, otherwise a file of that kind. */
public class MediaStoreItem {
    public final int type;
    public final String name;
    public final String path;
    /** In seconds. */
    public final Integer duration;
    public String thumbnailUrl;

    public MediaStoreItem(int type, String name, String path, Integer duration) {
        this.type = type;
        this.name = name;
        this.path = path;
        this.duration = duration;
    }
}
