// Stand-in for ExoPlayer's DefaultRenderersFactory: only the members this app calls.
package com.google.android.exoplayer2;

import android.content.Context;

/**
 * The factory a media download is started with. The app only builds one and hands it to its own
 * download tracker, which needs nothing from it, so the stand-in keeps no state.
 */
public class DefaultRenderersFactory {

    public DefaultRenderersFactory(Context context) {
    }
}
