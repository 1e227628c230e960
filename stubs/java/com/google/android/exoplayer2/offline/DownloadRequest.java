// Stand-in for ExoPlayer's offline DownloadRequest: only the members this app calls.
package com.google.android.exoplayer2.offline;

import android.net.Uri;

/** What to download: the id the app chose for the download and the media address. */
public final class DownloadRequest {
    public final String id;
    public final Uri uri;

    public DownloadRequest(String id, Uri uri) {
        this.id = id;
        this.uri = uri;
    }
}
