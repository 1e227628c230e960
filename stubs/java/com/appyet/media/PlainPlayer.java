// Stand-in for the media player engine (the ExoPlayer instance that plays podcasts). It produces no
// audio: it keeps the media address, a playing/paused flag and a position that advances with the
// elapsed wall-clock time while playing.
package com.appyet.media;

import android.os.SystemClock;

/** A player without output: prepare a url, then play, pause, seek and stop. */
public class PlainPlayer {
    private String url;
    private boolean playing;
    /** Position reached at the last state change, in milliseconds. */
    private long basePositionMs;
    /** Clock value when playing last started; meaningful only while playing. */
    private long startedAtMs;

    /** Loads the media at the given address, paused at the given position. */
    public synchronized void prepare(String url, long startPositionMs) {
        this.url = url;
        this.playing = false;
        this.basePositionMs = Math.max(0, startPositionMs);
    }

    public synchronized void play() {
        if (url == null || playing) return;
        startedAtMs = now();
        playing = true;
    }

    public synchronized void pause() {
        if (!playing) return;
        basePositionMs = getCurrentPosition();
        playing = false;
    }

    public synchronized void seekTo(long positionMs) {
        basePositionMs = Math.max(0, positionMs);
        if (playing) startedAtMs = now();
    }

    /** Unloads the media: no url, not playing, position 0. */
    public synchronized void stop() {
        url = null;
        playing = false;
        basePositionMs = 0;
    }

    public synchronized String getUrl() {
        return url;
    }

    public synchronized boolean isPlaying() {
        return playing;
    }

    /** Milliseconds played: the position at the last change plus the time played since. */
    public synchronized long getCurrentPosition() {
        return playing ? basePositionMs + (now() - startedAtMs) : basePositionMs;
    }

    private static long now() {
        return SystemClock.elapsedRealtime();
    }
}
