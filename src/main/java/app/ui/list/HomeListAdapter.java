/*
 * Shows home sources in a RecyclerView as header rows, which bind nothing, and card rows with a
 * title, an optional badge and a thumbnail. Each item's isHeader flag picks the view type, and
 * hasTabBar picks which header layout is inflated. The items list is shared with the caller and
 * changed in place by removeItem and updateItems, which also send the matching change
 * notifications. getItemId gives the first and last rows the fixed ids -1 and -2 when they carry
 * no id. Card thumbnails are shaped once per holder, from a metadata setting and the theme.
 */
package app.ui.list;

import com.facebook.drawee.backends.pipeline.Fresco;
import androidx.recyclerview.widget.DiffUtil;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import q.rorbin.badgeview.Badge;
import q.rorbin.badgeview.QBadgeView;

import com.wzayef.today.palestine_jobs.R;

import com.appyet.context.ApplicationContext;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.material.card.MaterialCardView;

import app.util.ErrorLogger;
import app.core.ui.HomeSource;
import app.util.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

//Home List Adapter
public class HomeListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Supplies resources, the theme manager and the metadata setting for the thumbnail shape.
     */
    public ApplicationContext context;
    /**
     * Backing list, held by reference; removeItem and updateItems edit this same object.
     */
    public List<HomeSource.Item> items;
    public int itemLayout;
    /**
     * Chooses between the two header layouts in onCreateViewHolder.
     */
    public boolean hasTabBar;
    /**
     * Title size in dp: 13, or 15 on tablets after the int cast in the constructor.
     */
    public int titleTextSize;
    /**
     * Square decode size of 144 dp, shared by all thumbnail requests.
     */
    public ResizeOptions resizeOptions;

    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        public MaterialCardView cardView;
        public TextView titleView;
        public TextView subtitleView;
        public SimpleDraweeView thumbView;
        public Badge badge;
        public LinearLayout thumbWrap;

        public ItemViewHolder(View view) {
            super(view);

            this.cardView = (MaterialCardView) view.findViewById(R.id.card_view);
            this.titleView = (TextView) view.findViewById(R.id.home_item_title);
            this.subtitleView = (TextView) view.findViewById(R.id.home_item_subtitle);
            this.thumbView = (SimpleDraweeView) view.findViewById(R.id.home_item_thumb);

            this.thumbWrap = (LinearLayout) view.findViewById(R.id.home_item_thumb_wrap);
            // The badge is bound to thumbWrap with no colors set; onCreateViewHolder gives it the
            // theme's colors right after.
            this.badge = new QBadgeView(view.getContext())
                    .setShowShadow(false)
                    .setGravityOffset(0, 0, true)
                    .bindTarget(thumbWrap);
        }
    }

    public static class HeaderViewHolder extends RecyclerView.ViewHolder {

        public HeaderViewHolder(View view) {
            super(view);
        }
    }

    public HomeListAdapter(ApplicationContext context, List<HomeSource.Item> items, int itemLayout, boolean hasTabBar) {
        this.context = context;
        this.items = items;
        this.itemLayout = itemLayout;
        this.hasTabBar = hasTabBar;

        // dpToPx converts 144 dp to pixels for the current density, and the value is used for both
        // sides.
        int imageSize = DisplayUtils.dpToPx(context, 144f);
        resizeOptions = new ResizeOptions(imageSize, imageSize);

        this.titleTextSize = 13;
        if (context.getResources().getBoolean(R.bool.is_tablet))
        {
            // 13 * 1.2f is 15.6, which the compound assignment casts back to 15.
            this.titleTextSize *= 1.2f;
        }
    }

    public HomeSource.Item getItem(int position) {
        return items.get(position);
    }

    /**
     * Looks the item up with equals, removes the first match and notifies the removal. It then
     * asks for the rows from that index on to be rebound, so the rows that moved up bind at their
     * new positions. A null list, a null item or an item not in the list is ignored.
     */
    public void removeItem(HomeSource.Item item) {
        if (items == null || item == null)
            return;

        int i = items.indexOf(item);
        if (i >= 0) {
            items.remove(i);
            notifyItemRemoved(i);
            notifyItemRangeChanged(i, items.size());
        }
    }

    /**
     * newItems must be a different object from items, because otherwise clear would empty both and
     * the adapter would be left with nothing.
     */
    public void updateItems(List<HomeSource.Item> newItems) {
        DiffUtil.calculateDiff(new HomeDiffCallback(newItems, items)).dispatchUpdatesTo(this);
        items.clear();
        items.addAll(newItems);
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    /**
     * A row with no id gets a fixed id: -1 for the first row and -2 for the last, for example a
     * header at index 0 whose id is null. With a single row, index 0 matches first and gives -1.
     * Rows in between must carry an id, because it is unboxed to long.
     */
    @Override
    public long getItemId(int index) {
        if ((index == 0) && (items.get(index).id == null)) {
            return -1;
        }
        if ((index == items.size() - 1) && (items.get(index).id == null)) {
            return -2;
        }
        return items.get(index).id;
    }

    @Override
    public int getItemViewType(int position) {
        HomeSource.Item item = items.get(position);
        // isHeader alone decides the type: 0 for a header, 1 for a card.
        if(item.isHeader) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        HomeSource.Item item = items.get(position);

        if(item.isHeader) {
            //header
        } else {
            ((ItemViewHolder)holder).titleView.setText(item.title);
            // Color, size and weight are set on each bind, so a recycled holder takes on this
            // item's look.
            if(context.themeManager.isDarkTheme()) {
                ((ItemViewHolder)holder).titleView.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
            } else {
                ((ItemViewHolder)holder).titleView.setTextColor(context.getResources().getColor(R.color.theme_light_title));
            }
            ((ItemViewHolder)holder).titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, this.titleTextSize);

            if (context.getResources().getBoolean(R.bool.is_tablet))
            {
                ((ItemViewHolder)holder).titleView.setTypeface(null, Typeface.BOLD);
            }

            // A null text hides the badge, and any other text replaces the badge text, so a
            // recycled holder does not keep the previous item's badge.
            if(item.badgeText == null) {
                ((ItemViewHolder)holder).badge.hide(false);
            } else {
                ((ItemViewHolder)holder).badge.setBadgeText(item.badgeText);
            }

            // Each thumbnail URL becomes a request at the resizeOptions size; one that fails to
            // parse or build is logged and skipped.
            List<ImageRequest> requests = new ArrayList<>();
            if (!item.isHeader) {
                if (item.thumbnails != null && item.thumbnails.size() > 0) {
                    for (String s : item.thumbnails) {
                        try {
                            Uri uri = Uri.parse(s);
                            ImageRequest tempImageRequest = ImageRequestBuilder.newBuilderWithSource(uri)
                                    .setLocalThumbnailPreviewsEnabled(false)
                                    .setResizeOptions(resizeOptions)
                                    .build();
                            requests.add(tempImageRequest);
                        } catch (Exception ex) {
                            ErrorLogger.logException(ex);
                        }
                    }
                }

                //request the images
                ImageRequest[] array = requests.toArray(new ImageRequest[requests.size()]);
                // Visibility is set both ways because holders are recycled: a row without
                // thumbnails hides the view, and a later row with thumbnails must make it visible
                // again.
                if(array.length > 0) {
                    // Fresco loads the requests in order and shows the first one that succeeds,
                    // reusing the holder's old controller.
                    DraweeController controller = Fresco.newDraweeControllerBuilder()
                            .setFirstAvailableImageRequests(array, false)
                            .setAutoPlayAnimations(false)
                            .setOldController(((ItemViewHolder)holder).thumbView.getController())
                            .build();
                    ((ItemViewHolder)holder).thumbView.setController(controller);
                    ((ItemViewHolder)holder).thumbView.setVisibility(View.VISIBLE);
                } else {
                    ((ItemViewHolder)holder).thumbView.setVisibility(View.GONE);
                }
            } else {
                ((ItemViewHolder)holder).thumbView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Header rows use the tab-bar or no-tab-bar layout, depending on hasTabBar. Every other type
     * inflates itemLayout and gets the theme's badge colors and thumbnail rounding once per
     * holder.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        if(viewType == 0) {
            View v;
            if(hasTabBar) {
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.home_list_header_footer, parent, false);
            } else {
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.home_list_header_footer_notabbar, parent, false);
            }
            HeaderViewHolder vh = new HeaderViewHolder(v);
            return vh;
        } else {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(itemLayout, parent, false);
            ItemViewHolder vh = new ItemViewHolder(v);
            vh.badge.setBadgeBackgroundColor(context.themeManager.getBadgeBackgroundColor());
            vh.badge.setBadgeTextColor(context.themeManager.getBadgeTextColor());
            // Rounding starts at a zero radius and is then set either to a circle or to 10 dp
            // corners.
            RoundingParams roundingParams = RoundingParams.fromCornersRadius(0.0f);
            // shape 1 draws the thumbnail as a circle, otherwise with rounded corners
            if (context.metadata.MetadataSetting.ThumbnailShape == 1) {
                roundingParams.setRoundAsCircle(true);
            } else {
                roundingParams.setCornersRadius(DisplayUtils.dpToPx(context, 10f));
            }
            // The overlay color is the theme's background color, painted outside the rounded
            // shape, so the corners match the surface around the thumbnail.
            if(context.themeManager.isDarkTheme()) {
                roundingParams.setOverlayColor(context.getResources().getColor(R.color.main_background_dark));
            } else {
                roundingParams.setOverlayColor(context.getResources().getColor(R.color.card_background_light));
            }
            // Set once at creation, so a change of theme or of the shape setting only reaches
            // holders created afterwards.
            vh.thumbView.getHierarchy().setRoundingParams(roundingParams);
            return vh;
        }
    }
}
