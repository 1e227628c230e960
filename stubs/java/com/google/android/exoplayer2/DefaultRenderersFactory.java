// Stand-in for ExoPlayer's DefaultRenderersFactory; the app's download tracker needs nothing of it.
package com.google.android.exoplayer2;

import android.content.Context;

public class DefaultRenderersFactory {
    public DefaultRenderersFactory(Context context) {
    }
}
