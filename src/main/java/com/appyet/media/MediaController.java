package com.appyet.media;

import android.net.Uri;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;
import com.appyet.exoplayer.DownloadTracker;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.wzayef.today.palestine_jobs.R;

import java.io.File;
import java.util.Objects;

/**
 * Acts on an item's download, and plays the now-playing item (mirrored in the context's
 * playingFeedItemId and playState: 1 playing, 2 paused), which the media bar shows.
 */
public class MediaController {
    private final ApplicationContext context;
    private final PlainPlayer player = new PlainPlayer();
    private FeedItem playing;
    private View bar;

    public MediaController(ApplicationContext context) {
        this.context = context;
    }

    private static DownloadTracker tracker() {
        return ExoDownLoadManger.getSingle().getExoDownloadTracker();
    }

    public void pauseDownload(FeedItem item) {
        tracker().pause(item.getMediaUrl());
    }

    public void resumeDownload(FeedItem item) {
        tracker().resume(item.getMediaUrl());
    }

    public void removeDownload(FeedItem item) {
        tracker().remove(item.getMediaUrl());
    }

    /** Plays the item, from its downloaded file when complete; the playing item resumes. */
    public void play(FeedItem item) {
        if (playing == null || !Objects.equals(item.getFeedItemId(), playing.getFeedItemId())) {
            File file = tracker().getFile(item.getMediaUrl());
            player.prepare(file != null ? Uri.fromFile(file).toString() : item.getMediaUrl());
            playing = item;
            context.playingFeedItemId = item.getFeedItemId();
        }
        setPlaying(true);
    }

    public void setPlaying(boolean play) {
        player.setPlaying(play);
        context.playState = play ? 1 : 2;
        showBottomBar();
    }

    /** The bar's button pauses and resumes. */
    public void bindBottomBar(View bar) {
        this.bar = bar;
        bar.findViewById(R.id.media_bar_toggle).setOnClickListener(v -> setPlaying(!player.isPlaying()));
        showBottomBar();
    }

    /** Shows the bar with the now-playing item, if any. */
    public void showBottomBar() {
        if (bar == null) return;
        bar.setVisibility(playing == null ? View.GONE : View.VISIBLE);
        if (playing != null) ((TextView) bar.findViewById(R.id.media_bar_title)).setText(playing.getTitle());
        ((ImageButton) bar.findViewById(R.id.media_bar_toggle)).setImageResource(player.isPlaying()
                ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
    }

    public void hideBottomBar() {
        if (bar != null) bar.setVisibility(View.GONE);
    }
}
