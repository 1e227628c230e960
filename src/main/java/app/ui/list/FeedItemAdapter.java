/*
 * Binds a list of feed items to a RecyclerView, choosing one of two inflated layouts per row and
 * filling its text, thumbnails, playback, download and progress indicators. The constructor copies
 * the items and works out pixel sizes from the screen once. getItemViewType maps the display mode,
 * plus whether an item has all three thumbnails, to a view type. onCreateViewHolder turns that
 * type into a layout, and onBindViewHolder fills the row from the item, its feed and state held on
 * the shared ApplicationContext. addItems, removeItem, updateItem and replaceItems change the one
 * items list and send the matching RecyclerView notifications.
 */
package app.ui.list;

import com.facebook.drawee.interfaces.DraweeController;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import antonkozyriatskyi.circularprogressindicator.CircularProgressIndicator;

import com.wzayef.today.palestine_jobs.R;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.appyet.exoplayer.DownloadTracker;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.material.card.MaterialCardView;

import app.reader.ads.AdHelper;
import app.feed.core.FeedEnums;
import app.util.DateUtils2;
import app.util.DisplayUtils;
import app.util.ErrorLogger;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * The view type constants fall into two groups of fourteen. Types 2, 5 to 16 and 30 inflate
 * cardLayout, and types 1, 17 to 28 and 31 inflate itemLayout. The ad type 0 and the header types
 * -1 and -2 have their own views. A new constant has to be added to getItemViewType,
 * onCreateViewHolder and the case list in onBindViewHolder, or its rows get no holder or stay
 * unbound.
 */
public class FeedItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int VIEW_TYPE_AD = 0;
    private static final int VIEW_TYPE_ITEM1 = 1;
    private static final int VIEW_TYPE_ITEM2 = 2;
    private static final int VIEW_TYPE_ITEM5 = 5;
    private static final int VIEW_TYPE_ITEM6 = 6;
    private static final int VIEW_TYPE_ITEM7 = 7;
    private static final int VIEW_TYPE_ITEM8 = 8;
    private static final int VIEW_TYPE_ITEM9 = 9;
    private static final int VIEW_TYPE_ITEM10 = 10;
    private static final int VIEW_TYPE_ITEM11 = 11;
    private static final int VIEW_TYPE_ITEM12 = 12;
    private static final int VIEW_TYPE_ITEM13 = 13;
    private static final int VIEW_TYPE_ITEM14 = 14;
    private static final int VIEW_TYPE_ITEM15 = 15;
    private static final int VIEW_TYPE_ITEM16 = 16;
    private static final int VIEW_TYPE_ITEM17 = 17;
    private static final int VIEW_TYPE_ITEM18 = 18;
    private static final int VIEW_TYPE_ITEM19 = 19;
    private static final int VIEW_TYPE_ITEM20 = 20;
    private static final int VIEW_TYPE_ITEM21 = 21;
    private static final int VIEW_TYPE_ITEM22 = 22;
    private static final int VIEW_TYPE_ITEM23 = 23;
    private static final int VIEW_TYPE_ITEM24 = 24;
    private static final int VIEW_TYPE_ITEM25 = 25;
    private static final int VIEW_TYPE_ITEM26 = 26;
    private static final int VIEW_TYPE_ITEM27 = 27;
    private static final int VIEW_TYPE_ITEM28 = 28;
    private static final int VIEW_TYPE_ITEM30 = 30;
    private static final int VIEW_TYPE_ITEM31 = 31;
    /**
     * When true, onCreateViewHolder adds 46 dp to the header row height.
     */
    public final boolean hasAd;
    /**
     * Pixel width from the constructor: 140 dp on tablets, 130 dp elsewhere. At a density of 2.0,
     * 130 dp becomes 260 px.
     */
    public final int thumbnailWidth;
    public Module module;
    public final Hashtable<Long, Feed> feeds;
    public final Hashtable<Long, Module> modules;
    /**
     * Owned by the adapter: the constructor copies the caller's list into a new ArrayList, and
     * every mutating method changes this one instance in place.
     */
    public List<FeedItem> items;
    /**
     * Layout resource for rows of the second group, used when cardLayout is -1 or an item lacks
     * one of its three thumbnails.
     */
    public final int itemLayout;
    /**
     * Layout resource for rows that have all three thumbnails. A value of -1 sends every item to
     * itemLayout.
     */
    public final int cardLayout;
    /**
     * When true, a bound row shows only the title, coloured by read state, and skips subtitle,
     * snippet, date, download and font sizing.
     */
    public boolean titleOnly;
    public ApplicationContext context;
    public final int padding;
    /**
     * One dp in pixels, so 3 px at a density of 3.0.
     */
    public int dividerHeight;
    /**
     * Adapter position whose ad row is served by the highlight ad managers instead of the regular
     * ones.
     */
    public final int highlightPosition;
    public boolean selectionMode;
    public boolean expanded;
    /**
     * Compared with fixed strings in getItemViewType. Any prefix "CARD_MAGAZINE" also switches ad
     * rows to the rectangle size and the magazine ad managers.
     */
    public String displayMode;
    /**
     * Local asset image set on a thumbnail when building its Fresco request throws, so the view
     * does not keep the previous row's picture.
     */
    public static final Uri PIXEL_URI = Uri.parse("assets://html/pixel.webp");
    /**
     * Decode size for the main thumbnails, set in the constructor. Passing it to Fresco as
     * ResizeOptions makes large images decode no bigger than this.
     */
    public ResizeOptions mainImageSize;
    /**
     * 24 dp square decode size for the publisher icon next to the subtitle.
     */
    public ResizeOptions smallImageSize;
    /**
     * Extra height in pixels added on top of the dp-based header row height in onCreateViewHolder.
     */
    public int topOffset;

    /**
     * Holder for ad rows. adViewLayout is the container the ad managers fill in onBindViewHolder.
     */
    public static class AdViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout adViewLayout;
        public LinearLayout adRoot;

        public AdViewHolder(View itemView) {
            super(itemView);
            adViewLayout = (RelativeLayout) itemView.findViewById(R.id.ad_view_layout);
            adRoot = (LinearLayout) itemView.findViewById(R.id.ad_root);
        }
    }

    /**
     * Holder for the header spacer rows of types -1 and -2. It keeps no view references because
     * those rows are never filled.
     */
    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        public HeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Holder shared by all item layouts. Layouts differ, so any field can be null, and
     * onBindViewHolder checks each one before use.
     */
    public static class FeedItemViewHolder extends RecyclerView.ViewHolder
    {
        public TextView title;
        public TextView snippet;

        public ImageView starIcon;
        public ImageView podcastIcon;
        public ImageView articleIcon;
        public TextView subtitle;
        public SimpleDraweeView subtitleIcon;
        public TextView pubDate;
        // Podcast
        public LinearLayout podcastLayout;
        public TextView podcastText;
        public LinearLayout content;
        public ProgressBar progressBar;
        public FrameLayout selectableItem;
        public SimpleDraweeView thumb;
        public SimpleDraweeView thumb1;
        public SimpleDraweeView thumb2;
        public TextView comments;
        public ImageView commentsIcon;
        public LinearLayout subtitleLayout;

        public MaterialCardView cardView;
        public RelativeLayout frame;
        public LinearLayout mediaInfo;
        public TextView mediaInfoText;
        public RelativeLayout downloadWrap;
        public CircularProgressIndicator downloadProgress;
        public ImageView downloadIcon;
        public AnimationDrawable playingAnimation;
        public ImageView pauseIcon;
        public ImageView playingIcon;

        /**
         * Looks up every known child id once, so binding does no findViewById calls while
         * scrolling.
         */
        public FeedItemViewHolder(View itemView)
        {
            super(itemView);

            downloadWrap = (RelativeLayout) itemView.findViewById(R.id.exo_media_player_download_wrap);
            downloadProgress = (CircularProgressIndicator) itemView.findViewById(R.id.exo_media_player_download_progress);
            downloadIcon = (ImageView) itemView.findViewById(R.id.exo_media_player_download);
            mediaInfo = (LinearLayout) itemView.findViewById(R.id.feeditem_item_media_info);
            mediaInfoText = (TextView) itemView.findViewById(R.id.feeditem_item_media_info_text);

            title = (TextView) itemView.findViewById(R.id.feeditem_item_title);
            snippet = (TextView) itemView.findViewById(R.id.feeditem_item_snippet);

            subtitle = (TextView) itemView.findViewById(R.id.feeditem_item_subtitle);
            pubDate = (TextView) itemView.findViewById(R.id.feeditem_item_pubdate);

            // Podcast
            podcastText = (TextView) itemView.findViewById(R.id.feeditem_item_podcasttxt);

            selectableItem = (FrameLayout) itemView.findViewById(R.id.selectableItem);
            starIcon = (ImageView) itemView.findViewById(R.id.feeditem_item_star);
            podcastIcon = (ImageView) itemView.findViewById(R.id.feeditem_item_podcast);
            articleIcon = (ImageView) itemView.findViewById(R.id.feeditem_item_article);
            progressBar = (ProgressBar) itemView.findViewById(R.id.feeditem_item_progressbar);
            thumb = (SimpleDraweeView) itemView.findViewById(R.id.feeditem_item_thumb);
            thumb1 = (SimpleDraweeView) itemView.findViewById(R.id.feeditem_item_thumb1);
            thumb2 = (SimpleDraweeView) itemView.findViewById(R.id.feeditem_item_thumb2);
            content = (LinearLayout) itemView.findViewById(R.id.feeditem_item_content);
            podcastLayout = (LinearLayout) itemView.findViewById(R.id.feeditem_item_podcast_layout);
            comments = (TextView) itemView.findViewById(R.id.feeditem_item_comments);
            commentsIcon = (ImageView) itemView.findViewById(R.id.feeditem_item_comments_icon);

            subtitleIcon = (SimpleDraweeView) itemView.findViewById(R.id.feeditem_item_subtitle_icon);
            subtitleLayout = (LinearLayout) itemView.findViewById(R.id.feeditem_item_subtitle_layout);

            cardView = (MaterialCardView) itemView.findViewById(R.id.feeditem_item_cardview);
            frame = (RelativeLayout) itemView.findViewById(R.id.feeditem_item_frame);
            playingIcon = (ImageView) itemView.findViewById(R.id.exo_media_player_playing);
            // playingAnimation is read only when the layout has a playing icon. That icon's
            // background must be an AnimationDrawable, or the cast throws ClassCastException.
            if (playingIcon != null) {
                playingAnimation = (AnimationDrawable) playingIcon.getBackground();
            }
            pauseIcon = (ImageView) itemView.findViewById(R.id.exo_media_player_pause);
        }
    }

    /**
     * position becomes highlightPosition. items is copied, so later changes to the caller's list
     * do not reach the adapter. All pixel sizes are computed here once from the current display,
     * so a rotation needs a new adapter to resize them.
     */
    public FeedItemAdapter(ApplicationContext context, List<FeedItem> items, Module module, Hashtable<Long, Feed> feeds, Hashtable<Long, Module> modules, int itemLayout, int cardLayout, int topOffset, boolean titleOnly, boolean expanded, String displayMode, boolean hasAd, int position) {
        this.topOffset = topOffset;
        this.hasAd = hasAd;
        this.module = module;
        this.feeds = feeds;
        this.modules = modules;
        this.items = new ArrayList<FeedItem>();
        this.items.addAll(items);
        this.itemLayout = itemLayout;
        this.cardLayout = cardLayout;
        this.titleOnly = titleOnly;
        this.expanded = expanded;
        this.context = context;
        this.displayMode = displayMode;
        this.highlightPosition = position;

        this.dividerHeight = DisplayUtils.dpToPx(context, 1.0F);

        // Refreshes the shared preferences before binding, because onBindViewHolder reads the list
        // style from them on every row.
        this.context.preferences.refresh();
        int thumbnailWidth;
        // Tablets use a wider thumbnail. The dp value is converted to pixels with the display
        // metrics in the next step.
        if (context.getResources().getBoolean(R.bool.is_tablet)) {
            thumbnailWidth = 140;
        }
        else
        {
            thumbnailWidth = 130;
        }
        this.thumbnailWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, thumbnailWidth, this.context.getResources().getDisplayMetrics());
        this.padding = DisplayUtils.dpToPx(context, 12.0F);

        // Reads the full display size in pixels to size magazine images to the screen.
        Display display =  ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;

        // The magazine size comes from module.getLayout(), while the row type comes from
        // displayMode, so the two are set apart. For CARD_MAGAZINE the square side is the shorter
        // screen side: a 1080 x 2340 screen gives 1080 x 1080. Any other layout uses 140 dp.
        if (module != null && module.getLayout() != null && module.getLayout().equals("CARD_MAGAZINE")) {
            // Taking the smaller side keeps the square image within the screen in both portrait
            // and landscape.
            if (height < width) {
                width = height;
            }
            int size = width;
            this.mainImageSize = new ResizeOptions(size, size);
        }
        else
        {
            int size = DisplayUtils.dpToPx(context, 140.0F);
            this.mainImageSize = new ResizeOptions(size, size);
        }

        int size = DisplayUtils.dpToPx(context, 24.0F);
        this.smallImageSize = new ResizeOptions(size, size);
    }

    /**
     * Null or empty lists are ignored. The insertion is notified starting at the old size(), which
     * is the index of the first new item.
     */
    public void addItems(List<FeedItem> newItems)
    {
        if (this.items != null && newItems != null && newItems.size() > 0)
        {
            int positionStart = this.items.size();
            this.items.addAll(newItems);
            this.notifyItemRangeInserted(positionStart, newItems.size());
        }
    }

    /**
     * Returns the live internal list, not a copy. Changing it directly bypasses the adapter's
     * notifications.
     */
    public List<FeedItem> getItems() {
        return this.items;
    }

    /**
     * Returns null for a null list or any index outside 0 to size()-1. getItemViewType relies on
     * that null to pick header and ad types.
     */
    public FeedItem getItem(int position) {
        if (this.items != null && position >= 0 && position < this.items.size()) {
            return this.items.get(position);
        }
        return null;
    }

    /**
     * Finds the position by indexOf, which uses FeedItem.equals and removes only the first match.
     * An item not in the list is ignored. After removing it, the code notifies the removal and
     * then a change from that position so later rows rebind.
     */
    public void removeItem(FeedItem item) {
        if (this.items != null && item != null) {
            int position = this.items.indexOf(item);
            if (position >= 0) {
                items.remove(position);
                notifyItemRemoved(position);
                notifyItemRangeChanged(position, items.size());
            }
        }
    }

    /**
     * Only stores the flag. No notification is sent, so visible rows keep their current look until
     * rebound.
     */
    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
    }

    @Override
    public int getItemCount()
    {
        // A null list counts as empty, so RecyclerView asks for no rows.
        if (this.items == null)
            return 0;
        else
            return this.items.size();
    }

    /**
     * Known positions always resolve to an item. The header values -1 and -2 and the ad type 0
     * come only when getItem returns null. Position 0 then gives -2 when the context's
     * actionBarMode is 2 and -1 otherwise, and any other position gives the ad type.
     */
    @Override
    public int getItemViewType(int position)
    {
        FeedItem item = getItem(position);
        if (item != null) {

            // An item goes to the itemLayout group if cardLayout is -1 or any of its three
            // thumbnails is null. For example, "GRID" with a missing thumbnail2 gives 27. An
            // unknown mode gives 1.
            if (this.cardLayout == -1 || item.getThumbnail() == null || item.getThumbnail1() == null || item.getThumbnail2() == null) {
                if (this.displayMode.equals("LIST")) {
                    return VIEW_TYPE_ITEM17;
                } else if (this.displayMode.equals("LIST_RICH")) {
                    return VIEW_TYPE_ITEM31;
                } else if (this.displayMode.equals("CARD_LIST")) {
                    return VIEW_TYPE_ITEM18;
                } else if (this.displayMode.equals("CARD_FLAT")) {
                    return VIEW_TYPE_ITEM19;
                } else if (this.displayMode.equals("CARD_MAGAZINE")) {
                    return VIEW_TYPE_ITEM20;
                } else if (this.displayMode.equals("CARD_MAGAZINE_FLAT")) {
                    return VIEW_TYPE_ITEM21;
                } else if (this.displayMode.equals("CARD_MAGAZINE_X2")) {
                    return VIEW_TYPE_ITEM22;
                } else if (this.displayMode.equals("CARD_MAGAZINE_FLAT_X2")) {
                    return VIEW_TYPE_ITEM23;
                } else if (this.displayMode.equals("CARD_MAGAZINE_X3")) {
                    return VIEW_TYPE_ITEM24;
                } else if (this.displayMode.equals("CARD_MAGAZINE_FLAT_X3")) {
                    return VIEW_TYPE_ITEM25;
                } else if (this.displayMode.equals("TILE")) {
                    return VIEW_TYPE_ITEM26;
                } else if (this.displayMode.equals("GRID")) {
                    return VIEW_TYPE_ITEM27;
                } else if (this.displayMode.equals("GRID_COMPACT")) {
                    return VIEW_TYPE_ITEM28;
                } else {
                    return VIEW_TYPE_ITEM1;
                }
            } else {

                // All three thumbnails present and a card layout set. "GRID" then gives 15,
                // inflated from cardLayout, and an unknown mode gives 2.
                if (this.displayMode.equals("LIST")) {
                    return VIEW_TYPE_ITEM5;
                } else if (this.displayMode.equals("LIST_RICH")) {
                    return VIEW_TYPE_ITEM30;
                } else if (this.displayMode.equals("CARD_LIST")) {
                    return VIEW_TYPE_ITEM6;
                } else if (this.displayMode.equals("CARD_FLAT")) {
                    return VIEW_TYPE_ITEM7;
                } else if (this.displayMode.equals("CARD_MAGAZINE")) {
                    return VIEW_TYPE_ITEM8;
                } else if (this.displayMode.equals("CARD_MAGAZINE_FLAT")) {
                    return VIEW_TYPE_ITEM9;
                } else if (this.displayMode.equals("CARD_MAGAZINE_X2")) {
                    return VIEW_TYPE_ITEM10;
                } else if (this.displayMode.equals("CARD_MAGAZINE_FLAT_X2")) {
                    return VIEW_TYPE_ITEM11;
                } else if (this.displayMode.equals("CARD_MAGAZINE_X3")) {
                    return VIEW_TYPE_ITEM12;
                } else if (this.displayMode.equals("CARD_MAGAZINE_FLAT_X3")) {
                    return VIEW_TYPE_ITEM13;
                } else if (this.displayMode.equals("TILE")) {
                    return VIEW_TYPE_ITEM14;
                } else if (this.displayMode.equals("GRID")) {
                    return VIEW_TYPE_ITEM15;
                } else if (this.displayMode.equals("GRID_COMPACT")) {
                    return VIEW_TYPE_ITEM16;
                } else {
                    return VIEW_TYPE_ITEM2;
                }
            }
        }
        if (position == 0) {
            if (this.context.actionBarMode == 2) {
                return -2;
            } else {
                return -1;
            }
        }

        return VIEW_TYPE_AD;
    }

    /**
     * Sends the item itself as the payload. This adapter overrides only the two-argument
     * onBindViewHolder, so the row is fully rebound. Items not in the list are ignored.
     */
    public void updateItem(FeedItem item) {
        if (this.items != null && item != null) {
            int position = this.items.indexOf(item);
            if (position >= 0) notifyItemChanged(position, item);
        }
    }

    /**
     * The diff compares the incoming list with the current one and dispatches inserts, removals
     * and moves. The contents are then swapped in place within this same call, so rows bound after
     * it read the new items. The incoming list is copied, not kept.
     */
    public void replaceItems(List<FeedItem> items) {
        DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new ReplaceItemsTask(context, items, this.items ));
        diffResult.dispatchUpdatesTo(this);
        this.items.clear();
        this.items.addAll(items);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Switches on the holder's type, not on getItemViewType(position), so the branch always
        // matches the view that onCreateViewHolder built.
        switch (holder.getItemViewType())
        {
            case VIEW_TYPE_AD:
                AdViewHolder adViewHolder = (AdViewHolder) holder;

                // Ads default to a large banner. Any mode starting with "CARD_MAGAZINE" uses the
                // rectangle size instead, and picks the magazine manager in the branches below.
                AdHelper.AdSize size = AdHelper.AdSize.LARGE_BANNER;
                if (this.displayMode != null && this.displayMode.startsWith("CARD_MAGAZINE"))
                {
                    size = AdHelper.AdSize.RECTANGLE;
                }

                // Four ad managers live on the shared context: a highlight and a regular one each
                // for magazine and list modes. Only the row at highlightPosition uses a highlight
                // manager.
                if (position == this.highlightPosition)
                {
                    if (this.displayMode != null && this.displayMode.startsWith("CARD_MAGAZINE")) {
                        this.context.highlightMagazineAdManager.showAd(adViewHolder.adViewLayout, size);
                    }
                    else
                    {
                        this.context.highlightListAdManager.showAd(adViewHolder.adViewLayout, size);
                    }
                }
                else
                {
                    if (this.displayMode != null && this.displayMode.startsWith("CARD_MAGAZINE")) {
                        this.context.magazineAdManager.showAd(adViewHolder.adViewLayout, size);
                    }
                    else
                    {
                        this.context.listAdManager.showAd(adViewHolder.adViewLayout,size);
                    }
                }

                break;
            // The header rows already got their full height in onCreateViewHolder and need no
            // binding.
            case -2:
                // do nothing -> just for padding
                break;

            case -1:
                // do nothing -> just for padding
                break;

            case VIEW_TYPE_ITEM19:
            case VIEW_TYPE_ITEM21:
            case VIEW_TYPE_ITEM23:
            case VIEW_TYPE_ITEM25:
            case VIEW_TYPE_ITEM27:
            case VIEW_TYPE_ITEM2:
            case VIEW_TYPE_ITEM7:
            case VIEW_TYPE_ITEM9:
            case VIEW_TYPE_ITEM11:
            case VIEW_TYPE_ITEM13:
            case VIEW_TYPE_ITEM15:
            case VIEW_TYPE_ITEM1:
            case VIEW_TYPE_ITEM18:
            case VIEW_TYPE_ITEM20:
            case VIEW_TYPE_ITEM22:
            case VIEW_TYPE_ITEM24:
            case VIEW_TYPE_ITEM26:
            case VIEW_TYPE_ITEM28:
            case VIEW_TYPE_ITEM31:
            case VIEW_TYPE_ITEM16:
            case VIEW_TYPE_ITEM17:
            case VIEW_TYPE_ITEM6:
            case VIEW_TYPE_ITEM8:
            case VIEW_TYPE_ITEM10:
            case VIEW_TYPE_ITEM12:
            case VIEW_TYPE_ITEM14:
            case VIEW_TYPE_ITEM30:
            case VIEW_TYPE_ITEM5:

                // Everything below runs inside one try block. If any step throws, the exception is
                // logged and the rest of the row is left as bound so far, possibly showing data
                // from the recycled view. The feed is looked up by the item's feed id and may be
                // null.
                try {
                    final FeedItemAdapter.FeedItemViewHolder vh = (FeedItemAdapter.FeedItemViewHolder) holder;
                    final FeedItem item = this.items.get(position);
                    final Feed feed = this.feeds.get(item.getFeed().getFeedId());

                    try {
                        // Only layouts with a playing icon show playback state. The item is marked
                        // playing when its id equals the context's playingFeedItemId, and then it
                        // takes the context's playState.
                        if (vh.playingIcon != null) {
                            if (item.getFeedItemId() != null && item.getFeedItemId().equals(this.context.playingFeedItemId )) {
                                item.isPlaying = true;
                                item.playState = this.context.playState;
                            } else {
                                item.isPlaying = false;
                            }

                            if (item.isPlaying) {
                                // 1: playing
                                if (this.context.playState == 1) {

                                    if (!vh.playingAnimation.isRunning()) {
                                        vh.playingAnimation.start();
                                    }

                                    vh.playingIcon.setVisibility(View.VISIBLE);
                                    vh.playingIcon.setBackgroundTintList(ColorStateList.valueOf(context.themeManager.getAccentColor()));
                                    vh.pauseIcon.setVisibility(View.GONE);

                                } else {

                                    vh.playingIcon.setVisibility(View.GONE);
                                    vh.pauseIcon.setVisibility(View.VISIBLE);
                                }
                            } else {

                                // Stops the animation on rows that are not playing. A recycled
                                // holder may have been started for an earlier item.
                                if (vh.playingAnimation.isRunning()) {
                                    vh.playingAnimation.stop();
                                }
                                vh.playingIcon.setVisibility(View.GONE);
                                vh.pauseIcon.setVisibility(View.GONE);
                            }
                        }

                        // Without an own image the thumbnail shows only in title-only mode or with the module's default image
                        if (feed != null && item.getEnclosureLink() == null && item.getThumbnailMD5() == null && (feed.getFavIcon() == null || !feed.getFavIcon().startsWith("http") || item.getEnclosureLink() == null)) {
                            if (this.titleOnly == true || feed.getIsModuleImageDefault()) {
                                vh.thumb.setVisibility(View.VISIBLE);
                            } else {
                                vh.thumb.setVisibility(View.GONE);
                            }
                        } else {
                            vh.thumb.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception ex) {
                        // If the visibility check throws, the thumbnail is hidden, so the image
                        // loading below is skipped for this row.
                        vh.thumb.setVisibility(View.GONE);
                        ErrorLogger.logException(ex);
                    }

                    List<String> icons = null;
                    if (vh.thumb != null && vh.thumb.getVisibility() == View.VISIBLE) {

                        try {
                            // Builds candidate images in priority order: the item's own http
                            // thumbnail first, then the feed icons as fallbacks. Fresco's
                            // first-available request shows the first of these that loads.
                            List<ImageRequest> requests = new ArrayList<ImageRequest>();

                            if (item.getThumbnail() != null && item.getThumbnail().startsWith("http")) {
                                requests.add(ImageRequestBuilder.newBuilderWithSource(Uri.parse(item.getThumbnail())).setLocalThumbnailPreviewsEnabled(false)
                                        .setProgressiveRenderingEnabled(false).setResizeOptions(mainImageSize).build());
                            }

                            if (vh.thumb != null && vh.thumb.getVisibility() == View.VISIBLE) {
                                // The icons are kept in the outer variable so the subtitle icon
                                // further down can reuse them without a second getFeedIcons call.
                                icons = this.context.getFeedIcons(modules.get(feed.getModuleId()), feed, FeedEnums.ThumbnailSize.Small);
                                if (icons != null) {
                                    for (String icon : icons) {
                                        try {
                                            // A bad icon URI is logged and skipped, so one broken
                                            // icon does not drop the other candidates.
                                            requests.add(ImageRequestBuilder.newBuilderWithSource(Uri.parse(icon)).setLocalThumbnailPreviewsEnabled(false).setResizeOptions(mainImageSize).build());
                                        } catch (Exception ex) {
                                            ErrorLogger.logException(ex);
                                        }
                                    }
                                }
                            }

                            if (vh.thumb != null && requests.size() > 0) {
                                // setOldController hands over the recycled view's controller so
                                // Fresco can reuse it. false turns off the cache-only first pass
                                // over the candidate list. GIF autoplay follows the app metadata
                                // setting.
                                DraweeController controller = Fresco.newDraweeControllerBuilder().setFirstAvailableImageRequests(requests.toArray(new ImageRequest[requests.size()]), false)
                                        .setAutoPlayAnimations(context.metadata.MetadataSetting.IsAutoPlayGif)
                                        .setOldController(vh.thumb.getController()).build();

                                vh.thumb.setController(controller);
                            }
                        } catch (Exception ex) {
                            if (vh.thumb != null)
                                vh.thumb.setImageURI(PIXEL_URI);
                            ErrorLogger.logException(ex);
                        }
                    }

                    // The two extra thumbnails show only when both are http URLs. If either fails
                    // the check, both views are hidden together.
                    if (item.getThumbnail1() != null && item.getThumbnail1().startsWith("http") && item.getThumbnail2() != null && item.getThumbnail2().startsWith("http")) {
                        if (vh.thumb1 != null) {
                            try {
                                vh.thumb1.setVisibility(View.VISIBLE);
                                ImageRequest[] requests = new ImageRequest[1];
                                requests[0] = ImageRequestBuilder.newBuilderWithSource(Uri.parse(item.getThumbnail1())).setLocalThumbnailPreviewsEnabled(false)
                                        .setProgressiveRenderingEnabled(false).setResizeOptions(mainImageSize).build();
                                DraweeController controller = Fresco.newDraweeControllerBuilder().setFirstAvailableImageRequests(requests)
                                        .setAutoPlayAnimations(context.metadata.MetadataSetting.IsAutoPlayGif)
                                        .setOldController(vh.thumb1.getController()).build();
                                vh.thumb1.setController(controller);
                            } catch (Exception ex) {
                                vh.thumb1.setImageURI(PIXEL_URI);
                                ErrorLogger.logException(ex);
                            }
                        }

                        if (vh.thumb2 != null) {
                            try {
                                vh.thumb2.setVisibility(View.VISIBLE);
                                ImageRequest[] requests = new ImageRequest[1];
                                requests[0] = ImageRequestBuilder.newBuilderWithSource(Uri.parse(item.getThumbnail2())).setLocalThumbnailPreviewsEnabled(false)
                                        .setProgressiveRenderingEnabled(false).setResizeOptions(mainImageSize).build();
                                DraweeController controller = Fresco.newDraweeControllerBuilder().setFirstAvailableImageRequests(requests)
                                        .setAutoPlayAnimations(context.metadata.MetadataSetting.IsAutoPlayGif)
                                        .setOldController(vh.thumb2.getController()).build();
                                vh.thumb2.setController(controller);
                            } catch (Exception ex) {
                                vh.thumb2.setImageURI(PIXEL_URI);
                                ErrorLogger.logException(ex);
                            }
                        }
                    } else {
                        // Both must exist before either is hidden. This covers layouts that have
                        // only one of the two views.
                        if (vh.thumb1 != null && vh.thumb2 != null) {
                            vh.thumb1.setVisibility(View.GONE);
                            vh.thumb2.setVisibility(View.GONE);
                        }
                    }

                    // Full row: title, publisher subtitle, snippet, badges, date, download state,
                    // duration, font sizes and theme colours.
                    if (this.titleOnly == false) {

                        if (vh.title != null)
                            vh.title.setText(item.getTitle());

                        if (vh.subtitle != null) {
                            // The subtitle shows the feed title only when it is non-blank and the
                            // feed shows its publisher. Where the layout wraps subtitle and icon
                            // in subtitleLayout, that wrapper's visibility is toggled instead of
                            // the text view's.
                            if (feed != null && feed.getTitle() != null && feed.getTitle().trim().length() != 0 && feed.getIsShowPublisher()) {
                                if (vh.subtitleLayout != null)
                                    vh.subtitleLayout.setVisibility(View.VISIBLE);
                                else
                                    vh.subtitle.setVisibility(View.VISIBLE);
                                vh.subtitle.setText(feed.getTitle());
                                if (vh.subtitleIcon != null) {
                                    // Reuses the icons loaded for the thumbnail if there were any.
                                    // Otherwise it fetches them now at the small size.
                                    if (icons == null)
                                        icons = this.context.getFeedIcons(modules.get(feed.getModuleId()), feed, FeedEnums.ThumbnailSize.Small);
                                    if (icons != null) {
                                        List<ImageRequest> requests = new ArrayList<ImageRequest>();
                                        for (String icon : icons) {
                                            try {
                                                requests.add(ImageRequestBuilder.newBuilderWithSource(Uri.parse(icon)).setLocalThumbnailPreviewsEnabled(false).setResizeOptions(smallImageSize).build());
                                            } catch (Exception ex) {
                                                ErrorLogger.logException(ex);
                                            }
                                        }
                                        // INVISIBLE when every icon URI failed, which keeps the
                                        // icon's space in the line. GONE when the feed has no
                                        // icons at all.
                                        if (requests.size() > 0) {
                                            DraweeController controller = Fresco.newDraweeControllerBuilder().setFirstAvailableImageRequests(requests.toArray(new ImageRequest[requests.size()]), false)
                                                    .setAutoPlayAnimations(false)
                                                    .setOldController(vh.subtitleIcon.getController()).build();
                                            vh.subtitleIcon.setController(controller);
                                            vh.subtitleIcon.setVisibility(View.VISIBLE);
                                        } else
                                            vh.subtitleIcon.setVisibility(View.INVISIBLE);
                                    } else {
                                        if (vh.subtitleIcon != null)
                                            vh.subtitleIcon.setVisibility(View.GONE);
                                    }
                                }
                            } else {
                                if (vh.subtitleLayout != null)
                                    vh.subtitleLayout.setVisibility(View.GONE);
                                else
                                    vh.subtitle.setVisibility(View.GONE);
                            }
                        } else {
                            if (vh.subtitleLayout != null)
                                vh.subtitleLayout.setVisibility(View.GONE);
                        }

                        if (vh.snippet != null)
                            vh.snippet.setText(item.getSnippet());

                        if (vh.starIcon != null) {
                            // The star is tinted with the accent colour. It is set again after the
                            // title-only branch, so title-only rows show it too.
                            if (item.getIsStar() == true) {
                                vh.starIcon.setVisibility(View.VISIBLE);
                                vh.starIcon.setColorFilter(context.themeManager.getAccentColor());
                            } else
                                vh.starIcon.setVisibility(View.GONE);
                        }

                        if (vh.podcastIcon != null) {
                            if (item.getEnclosureLink() != null) {
                                vh.podcastIcon.setVisibility(View.VISIBLE);
                                // The enclosure type decides the badge: any MIME type containing
                                // "video" gets the movie icon, everything else the audio icon.
                                if (item.getEnclosureType().toLowerCase().contains("video"))
                                    vh.podcastIcon.setImageResource(R.drawable.status_movie);
                                else
                                    vh.podcastIcon.setImageResource(R.drawable.status_audio);
                            } else
                                vh.podcastIcon.setVisibility(View.GONE);
                        }

                        if (vh.progressBar != null) {
                            if (item.getEnclosureLink() != null) {
                                // The bar's maximum is the enclosure duration. A missing or zero
                                // duration uses 1, so the maximum is never 0. The bar shows only
                                // once a current position is known.
                                if (item.getEnclosureDuration() != null && item.getEnclosureDuration() > 0) {
                                    int max = item.getEnclosureDuration();
                                    vh.progressBar.setMax(max);
                                } else {
                                    vh.progressBar.setMax(1);
                                }

                                if (item.getEnclosureCurrentPosition() != null) {
                                    vh.progressBar.setProgress(item.getEnclosureCurrentPosition().intValue());
                                    vh.progressBar.setVisibility(View.VISIBLE);
                                } else
                                    vh.progressBar.setVisibility(View.GONE);
                            } else
                                vh.progressBar.setVisibility(View.GONE);
                        }

                        if (item.getPubDate() == null) {
                            if (vh.pubDate != null)
                                vh.pubDate.setVisibility(View.INVISIBLE);
                        } else {
                            // Relative time from the publish date to now, at minute resolution
                            // with abbreviated units, so nothing finer than a minute is shown.
                            final CharSequence timeSpanString = DateUtils.getRelativeTimeSpanString(item.getPubDate().getTime(), System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_ALL);

                            if (vh.pubDate != null) {
                                vh.pubDate.setText(timeSpanString);
                                // A date that exists is still hidden when the feed turns off
                                // publish dates. A missing date uses INVISIBLE, which keeps the
                                // space.
                                if (feed.getIsShowPubDate())
                                    vh.pubDate.setVisibility(View.VISIBLE);
                                else
                                    vh.pubDate.setVisibility(View.GONE);
                            }
                        }

                        if (vh.comments != null && vh.commentsIcon != null) {

                            // The comment count and icon are always hidden in this adapter.
                            vh.comments.setVisibility(View.GONE);
                            vh.commentsIcon.setVisibility(View.GONE);
                        }

                        if (vh.downloadWrap != null) {
                            // DownloadState -2 means not yet looked up. The tracker is queried by
                            // media URL once, and the result is cached on the item as the
                            // ExoPlayer download state and percentage, or -1 when there is no
                            // download. Later binds skip the lookup until the item is reset to -2.
                            if (item.DownloadState == -2) {
                                Download download = null;
                                DownloadTracker exoDownloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
                                if (item.getMediaUrl() != null && exoDownloadTracker != null) {
                                    download = exoDownloadTracker.getDownload(item.getMediaUrl());
                                }
                                if (download != null) {
                                    item.DownloadState = download.state;
                                    item.PercentDownloaded = download.getPercentDownloaded();
                                } else {
                                    item.DownloadState = -1;
                                }
                            }

                            // Negative states hide the whole download area. Any ExoPlayer state of
                            // 0 or more shows the icon, picked per state below.
                            if (item.DownloadState >= 0) {

                                if (item.DownloadState == Download.STATE_COMPLETED) {
                                    vh.downloadIcon.setImageResource(R.drawable.arrow_down_circle_outline);
                                    vh.downloadIcon.setColorFilter(context.themeManager.getSecondaryColor());
                                    vh.downloadProgress.setVisibility(View.GONE);
                                } else if (item.DownloadState == Download.STATE_DOWNLOADING) {

                                    // The percentage is cut to an int. A drop jumps without
                                    // animation, for example 40 to 35 on a reused ring. A rise
                                    // animates, for example 40 to 55. An equal value leaves the
                                    // ring untouched.
                                    int percentDownloaded = (int) item.PercentDownloaded;

                                    double lastValue = vh.downloadProgress.getProgress();

                                    if (lastValue > percentDownloaded) {
                                        vh.downloadProgress.setAnimationEnabled(false);
                                        vh.downloadProgress.setCurrentProgress(percentDownloaded);

                                    } else if (vh.downloadProgress.getProgress() < percentDownloaded) { // only for increase progress
                                        vh.downloadProgress.setAnimationEnabled(true);
                                        vh.downloadProgress.setCurrentProgress(percentDownloaded);
                                    }

                                    // At 0 percent the ring hides and the plain download icon
                                    // shows. Once progress is above zero, the ring appears in the
                                    // accent colour with the in-progress arrow icon.
                                    if (percentDownloaded <= 0) {
                                        if (vh.downloadProgress.getVisibility() != View.GONE) {
                                            vh.downloadProgress.setVisibility(View.GONE);
                                        }
                                        vh.downloadIcon.setImageResource(R.drawable.arrow_down_circle_outline);

                                        vh.downloadIcon.setColorFilter(context.themeManager.getAccentColor());
                                    } else {
                                        if (vh.downloadProgress.getVisibility() != View.VISIBLE) {
                                            vh.downloadProgress.setVisibility(View.VISIBLE);
                                            vh.downloadProgress.setProgressColor(context.themeManager.getAccentColor());
                                        }
                                        vh.downloadIcon.setImageResource(R.drawable.arrow_down_circle_outline_down);
                                        vh.downloadIcon.setColorFilter(context.themeManager.getAccentColor());
                                    }
                                } else if (item.DownloadState == Download.STATE_QUEUED) {

                                    vh.downloadIcon.setImageResource(R.drawable.clock_check_outline);

                                    vh.downloadIcon.setColorFilter(context.themeManager.getAccentColor());

                                    vh.downloadProgress.setVisibility(View.GONE);
                                } else {
                                    // Any other non-negative state, such as stopped, failed or
                                    // removing, falls back to the plain accent download icon.
                                    vh.downloadIcon.setImageResource(R.drawable.arrow_down_circle_outline);

                                    vh.downloadIcon.setColorFilter(context.themeManager.getAccentColor());

                                    vh.downloadProgress.setVisibility(View.GONE);
                                }

                                vh.downloadIcon.setVisibility(View.VISIBLE);
                                vh.downloadWrap.setVisibility(View.VISIBLE);
                            } else {
                                vh.downloadWrap.setVisibility(View.GONE);
                                vh.downloadIcon.setVisibility(View.GONE);
                                vh.downloadProgress.setVisibility(View.GONE);
                            }
                        }

                        if (vh.podcastLayout != null && vh.podcastText != null) {
                            if (item.getEnclosureLink() != null) {
                                vh.podcastLayout.setVisibility(View.VISIBLE);
                                // The duration text comes from DateUtils2.formatDuration on the
                                // enclosure duration, shown only for items with an enclosure link.
                                vh.podcastText.setText(DateUtils2.formatDuration(item.getEnclosureDuration()));
                            } else
                                vh.podcastLayout.setVisibility(View.GONE);
                        }

                        // Set FontSize
                        float headlineFontScale = 1;
                        float snippetFontScale = 1;
                        float screensizeMultiplier = 1;
                        // Tablets scale all text by 1.2. A 17 dp title becomes 20.4 dp, and the
                        // snippet 16.8 dp.
                        if (this.context.getResources().getBoolean(R.bool.is_tablet)) {
                            screensizeMultiplier = 1.2f;
                        }
                        headlineFontScale *= screensizeMultiplier;
                        snippetFontScale *= screensizeMultiplier;

                        if (vh.snippet != null) {
                            // Only the ClassicRich list style shows the snippet. ClassicSimple and
                            // every other style hide it, including on the magazine card layout.
                            if (this.context.preferences.getListStyle() == FeedEnums.ListStyle.ClassicSimple)
                                vh.snippet.setVisibility(View.GONE);
                            else if (this.context.preferences.getListStyle() == FeedEnums.ListStyle.ClassicRich)
                                vh.snippet.setVisibility(View.VISIBLE);
                            else if (this.itemLayout == R.layout.feeditem_list_item_classic_mg_card_light && (item.getThumbnailMD5() != null || vh.thumb.getVisibility() == View.VISIBLE)) {
                                vh.snippet.setVisibility(View.GONE);
                            } else {
                                vh.snippet.setVisibility(View.GONE);
                            }
                        }

                        if (vh.articleIcon != null) {
                            // Only an article whose download is pending shows the red article
                            // icon. Completed and all other states hide it.
                            if (item.getArticleStatus() == FeedItem.ArticleStatusEnum.DownloadCompleted)
                                vh.articleIcon.setVisibility(View.GONE);
                            else if (item.getArticleStatus() == FeedItem.ArticleStatusEnum.DownloadPending) {
                                vh.articleIcon.setImageResource(R.drawable.article_red);
                                vh.articleIcon.setVisibility(View.VISIBLE);
                            } else
                                vh.articleIcon.setVisibility(View.GONE);
                        }

                        if (vh.title != null) {
                            // Sizes are in dp, not sp, so the system font scale setting does not
                            // change them. The subtitle and pubDate use the headline scale, and
                            // the snippet uses its own.
                            vh.title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17 * headlineFontScale);
                            if (vh.subtitle != null)
                                vh.subtitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11 * headlineFontScale);
                            if (vh.snippet != null)
                                vh.snippet.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14 * snippetFontScale);
                            if (vh.pubDate != null) {
                                vh.pubDate.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12 * headlineFontScale);
                            }
                            if (vh.podcastText != null) {
                                vh.podcastText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14 * headlineFontScale);
                            }
                        }

                        // Set Font Color
                        this.context.themeManager.applyItemStyle(item.getIsRead(), vh.title, vh.pubDate, vh.snippet, vh.podcastText, vh.subtitle, null, null, null, vh.cardView, vh.frame, this.displayMode);
                    } else {
                        // Title-only rows take fixed dark-theme colours: the title colour for
                        // unread items and the footer colour for read ones.
                        if (vh.title != null) {
                            vh.title.setText(item.getTitle());
                            vh.title.setVisibility(View.VISIBLE);
                            if (!item.getIsRead())
                                vh.title.setTextColor(this.context.getResources().getColor(R.color.theme_dark_title));
                            else
                                vh.title.setTextColor(this.context.getResources().getColor(R.color.theme_dark_footer));
                        }
                    }

                    if (vh.starIcon != null) {
                        if (item.getIsStar() == true) {
                            vh.starIcon.setVisibility(View.VISIBLE);
                            vh.starIcon.setColorFilter(context.themeManager.getAccentColor());
                        } else
                            vh.starIcon.setVisibility(View.GONE);
                    }

                    if (vh.mediaInfo != null) {

                        // Media info shows only for items with an enclosure whose thumbnail is
                        // visible, because it sits on the image. The duration text hides when the
                        // duration is missing or zero.
                        if (item.getEnclosureLink() != null && vh.thumb.getVisibility() == View.VISIBLE) {

                            vh.mediaInfo.setVisibility(View.VISIBLE);
                            if (item.getEnclosureDuration()!= null && item.getEnclosureDuration() > 0 ) {

                                vh.mediaInfoText.setVisibility(View.VISIBLE);
                                vh.mediaInfoText.setText(DateUtils2.formatDuration(item.getEnclosureDuration()));
                            }
                            else {
                                vh.mediaInfoText.setVisibility(View.GONE);
                            }
                        } else
                            vh.mediaInfo.setVisibility(View.GONE);
                    }
                }
                catch (Exception ex)
                {
                    ErrorLogger.logException(ex);
                }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType)
    {
        // Returns null for any type not listed. RecyclerView needs a non-null holder, so every
        // type getItemViewType can return must appear here.
        View view ;
        RecyclerView.ViewHolder viewHolder = null;
        int paddingValue = 0;

        // With an ad present, 46 dp is added to the header height.
        if (this.hasAd) {
            paddingValue = 46;
        }

        switch (viewType)
        {
            // AdHelper builds the ad view in code, so no layout is inflated for it.
            case VIEW_TYPE_AD:
                view = AdHelper.createAdView(context);
                viewHolder  = new FeedItemAdapter.AdViewHolder(view);
                break;
            case -2:
                // The action bar mode 2 header is 48 dp plus the ad padding, then converted to
                // pixels. With hasAd and a density of 3.0, that is 94 dp or 282 px, before
                // topOffset is added.
                int header = paddingValue + 48;
                header = DisplayUtils.dpToPx(this.context, header);
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.actionbar_adapter_item, viewGroup, false);
                // The height adds topOffset in pixels to the dp-derived header height.
                view.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, this.topOffset +  header));
                // The minimum height holds the dp part even if topOffset is negative.
                view.setMinimumHeight(header);
                viewHolder  = new FeedItemAdapter.HeaderViewHolder(view);
                break;
            case -1:
                // Same as above but with a 56 dp base, so 102 dp with an ad.
                int header2 = paddingValue + 56;
                header2 = DisplayUtils.dpToPx(this.context, header2);
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.actionbar_adapter_item, viewGroup, false);
                view.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, this.topOffset + header2));
                view.setMinimumHeight(header2);
                viewHolder  = new FeedItemAdapter.HeaderViewHolder(view);
                break;
            case VIEW_TYPE_ITEM2:
            case VIEW_TYPE_ITEM5:
            case VIEW_TYPE_ITEM6:
            case VIEW_TYPE_ITEM7:
            case VIEW_TYPE_ITEM8:
            case VIEW_TYPE_ITEM9:
            case VIEW_TYPE_ITEM10:
            case VIEW_TYPE_ITEM11:
            case VIEW_TYPE_ITEM12:
            case VIEW_TYPE_ITEM13:
            case VIEW_TYPE_ITEM14:
            case VIEW_TYPE_ITEM15:
            case VIEW_TYPE_ITEM16:
            case VIEW_TYPE_ITEM30:
                // The card layout group: items with all three thumbnails and a card layout set.
                view = LayoutInflater.from(viewGroup.getContext()).inflate(cardLayout, viewGroup, false);
                viewHolder  = new FeedItemAdapter.FeedItemViewHolder(view);
                // Tints the progress drawable once at creation with SRC_IN, so recycled holders
                // keep the theme progress colour without re-tinting on each bind.
                if (((FeedItemViewHolder)viewHolder).progressBar != null)
                {
                    ((FeedItemViewHolder)viewHolder).progressBar.getProgressDrawable().setColorFilter(this.context.themeManager.getProgressColor(), android.graphics.PorterDuff.Mode.SRC_IN);
                }
                break;
            case VIEW_TYPE_ITEM1:
            case VIEW_TYPE_ITEM17:
            case VIEW_TYPE_ITEM18:
            case VIEW_TYPE_ITEM19:
            case VIEW_TYPE_ITEM20:
            case VIEW_TYPE_ITEM21:
            case VIEW_TYPE_ITEM22:
            case VIEW_TYPE_ITEM23:
            case VIEW_TYPE_ITEM24:
            case VIEW_TYPE_ITEM25:
            case VIEW_TYPE_ITEM26:
            case VIEW_TYPE_ITEM27:
            case VIEW_TYPE_ITEM28:
            case VIEW_TYPE_ITEM31:
                // The item layout group: items missing a thumbnail, or any item when cardLayout is
                // -1.
                view = LayoutInflater.from(viewGroup.getContext()).inflate(itemLayout, viewGroup, false);
                viewHolder  = new FeedItemAdapter.FeedItemViewHolder(view);
                if (((FeedItemViewHolder)viewHolder).progressBar != null)
                {
                    ((FeedItemViewHolder)viewHolder).progressBar.getProgressDrawable().setColorFilter(this.context.themeManager.getProgressColor(), android.graphics.PorterDuff.Mode.SRC_IN);
                }
                break;
            default:
                break;
        }
        return viewHolder;
    }
}
