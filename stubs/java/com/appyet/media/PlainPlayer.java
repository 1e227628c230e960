// Stand-in for the ExoPlayer instance that plays podcasts: no output, it keeps the media address
// and whether it plays.
package com.appyet.media;

public class PlainPlayer {
    private String url;
    private boolean playing;

    public void prepare(String url) {
        this.url = url;
        playing = false;
    }

    public String getUrl() {
        return url;
    }

    public void setPlaying(boolean playing) {
        this.playing = url != null && playing;
    }

    public boolean isPlaying() {
        return playing;
    }
}
