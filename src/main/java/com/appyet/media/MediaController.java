package com.appyet.media;

import android.net.Uri;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;
import com.appyet.exoplayer.DownloadTracker;
import com.appyet.exoplayer.ExoDownLoadManger;

import java.io.File;

/**
 * The app's media controls: acts on an item's download through the download tracker, and holds
 * the now-playing item. The playing item's id and state are mirrored in
 * {@code ApplicationContext.playingFeedItemId} and {@code playState} (1 playing, 2 paused), which
 * the lists read to mark the row. The media bar the activity registers shows the playing item's
 * title and a pause/resume button, and is visible only while an item is playing or paused.
 * Call it on the main thread.
 */
public class MediaController {
    public static final int STATE_NONE = 0;
    public static final int STATE_PLAYING = 1;
    public static final int STATE_PAUSED = 2;

    private final ApplicationContext context;
    private final PlainPlayer player = new PlainPlayer();
    private FeedItem playingItem;

    private View bottomBar;
    private TextView barTitle;
    private ImageButton barToggle;

    public MediaController(ApplicationContext context) {
        this.context = context;
    }

    // ---- downloads ----

    public void pauseDownload(FeedItem item) {
        DownloadTracker tracker = tracker();
        if (tracker != null && item != null && item.getMediaUrl() != null) tracker.pause(item.getMediaUrl());
    }

    public void resumeDownload(FeedItem item) {
        DownloadTracker tracker = tracker();
        if (tracker != null && item != null && item.getMediaUrl() != null) tracker.resume(item.getMediaUrl());
    }

    public void removeDownload(FeedItem item) {
        DownloadTracker tracker = tracker();
        if (tracker != null && item != null && item.getMediaUrl() != null) tracker.remove(item.getMediaUrl());
    }

    // ---- playback ----

    /**
     * Makes the item the now-playing item and plays it: from its downloaded file when the
     * download is complete, otherwise from its address. Playing the item that is already loaded
     * resumes it. Items without media are ignored.
     */
    public void play(FeedItem item) {
        if (item == null || item.getMediaUrl() == null) return;
        if (playingItem != null && sameItem(playingItem, item) && player.getUrl() != null) {
            playingItem = item;
            resume();
            return;
        }
        player.prepare(sourceOf(item), startPositionMs(item));
        player.play();
        playingItem = item;
        context.playingFeedItemId = item.getFeedItemId();
        context.playState = STATE_PLAYING;
        updateBar();
        showBottomBar();
    }

    public void pause() {
        if (playingItem == null || !player.isPlaying()) return;
        player.pause();
        context.playState = STATE_PAUSED;
        updateBar();
    }

    public void resume() {
        if (playingItem == null || player.isPlaying()) return;
        player.play();
        context.playState = STATE_PLAYING;
        updateBar();
    }

    /** Pauses a playing item, resumes a paused one: what the bar's button does. */
    public void togglePlayPause() {
        if (playingItem == null) return;
        if (player.isPlaying()) pause(); else resume();
    }

    /** Ends playback: no now-playing item, the bar hides. */
    public void stop() {
        player.stop();
        playingItem = null;
        context.playingFeedItemId = null;
        context.playState = STATE_NONE;
        updateBar();
        hideBottomBar();
    }

    public FeedItem getPlayingItem() {
        return playingItem;
    }

    /** True while an item plays (not paused). */
    public boolean isPlaying() {
        return playingItem != null && player.isPlaying();
    }

    /** The player engine stand-in: its url, flag and position. */
    public PlainPlayer getPlayer() {
        return player;
    }

    // ---- media bar ----

    /** The activity's media bar; it is shown or hidden here. */
    public void setBottomBar(View bar) {
        this.bottomBar = bar;
        if (bar != null) bar.setVisibility(playingItem != null ? View.VISIBLE : View.GONE);
    }

    /** The bar's title and pause/resume button; the button toggles playback. */
    public void bindBottomBar(TextView title, ImageButton toggle) {
        this.barTitle = title;
        this.barToggle = toggle;
        if (toggle != null) toggle.setOnClickListener(v -> togglePlayPause());
        updateBar();
    }

    /** Shows the bar when an item is playing or paused; otherwise keeps it hidden. */
    public void showBottomBar() {
        if (bottomBar == null) return;
        bottomBar.setVisibility(playingItem != null ? View.VISIBLE : View.GONE);
    }

    public void hideBottomBar() {
        if (bottomBar != null) bottomBar.setVisibility(View.GONE);
    }

    private void updateBar() {
        if (barTitle != null) barTitle.setText(playingItem != null ? playingItem.getTitle() : null);
        if (barToggle != null) {
            boolean playing = isPlaying();
            barToggle.setImageResource(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
            barToggle.setActivated(playing);
        }
        if (playingItem == null) hideBottomBar();
    }

    // ---- helpers ----

    private static DownloadTracker tracker() {
        ExoDownLoadManger manager = ExoDownLoadManger.getSingle();
        return manager == null ? null : manager.getExoDownloadTracker();
    }

    private static String sourceOf(FeedItem item) {
        DownloadTracker tracker = tracker();
        File file = tracker == null ? null : tracker.getFile(item.getMediaUrl());
        return file != null && file.isFile() ? Uri.fromFile(file).toString() : item.getMediaUrl();
    }

    /** The saved position (seconds, as the item stores it) in ms; 0 when the item was played out. */
    private static long startPositionMs(FeedItem item) {
        Integer position = item.getEnclosureCurrentPosition();
        Integer duration = item.getEnclosureDuration();
        if (position == null || position <= 0) return 0;
        if (duration != null && duration > 0 && position >= duration) return 0;
        return position * 1000L;
    }

    private static boolean sameItem(FeedItem a, FeedItem b) {
        if (a.getFeedItemId() != null) return a.getFeedItemId().equals(b.getFeedItemId());
        return a == b;
    }
}
