// Stand-in for ExoPlayer's offline DownloadRequest: the download's id and media address.
package com.google.android.exoplayer2.offline;

import android.net.Uri;

public final class DownloadRequest {
    public final String id;
    public final Uri uri;

    public DownloadRequest(String id, Uri uri) {
        this.id = id;
        this.uri = uri;
    }
}
