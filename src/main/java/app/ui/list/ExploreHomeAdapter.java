/*
 * Feeds a RecyclerView from a list of explore entries and turns each entry's type string into one
 * of four rows: a spacer header, a group title, a search box, or a card with a title, a badge and
 * a thumbnail. getItemViewType and onBindViewHolder test the same type strings, so
 * onBindViewHolder casts to the holder that onCreateViewHolder built for that view type. The items
 * list is shared with the caller and changed in place by updateItems, while refreshItem only asks
 * for one row to be rebound. The image size and title size are fixed at construction, and theme
 * colors are read again on each bind.
 */
package app.ui.list;

import com.facebook.drawee.backends.pipeline.Fresco;
import androidx.recyclerview.widget.DiffUtil;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import q.rorbin.badgeview.Badge;
import q.rorbin.badgeview.QBadgeView;

import com.wzayef.today.palestine_jobs.R;

import com.appyet.context.ApplicationContext;
import com.appyet.view.ClearableEditText;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.material.card.MaterialCardView;

import app.util.ErrorLogger;
import app.ui.ExploreHome;
import app.util.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

//Explore Home Adapter
public class ExploreHomeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Supplies resources, the theme manager, the right-to-left check and the input method service.
     */
    public ApplicationContext context;
    /**
     * Backing list, held by reference and not copied; updateItems clears and refills this same
     * object, so the caller's list changes with it.
     */
    public List<ExploreHome.ExploreItem> items;
    /**
     * Layout resource inflated for ordinary card rows, view type 1.
     */
    public int itemLayout;
    public ExploreHome callback;
    /**
     * Title size in dp applied on every card bind: 13, or 15 on tablets (see the constructor).
     */
    public int titleTextSize;
    /**
     * Square decode target shared by every thumbnail request, so Fresco can decode thumbnails at
     * about 150 dp instead of full size.
     */
    public ResizeOptions resizeOptions;

    /**
     * Holds the views of an ordinary card row, plus a badge drawn over the thumbnail wrapper.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        public MaterialCardView cardView;
        public RelativeLayout itemRoot;
        public TextView titleView;
        public TextView subtitleView;
        public SimpleDraweeView thumbView;
        public Badge badge;
        public LinearLayout thumbWrap;

        public ItemViewHolder(View view) {
            super(view);

            this.cardView = (MaterialCardView) view.findViewById(R.id.card_view);
            this.itemRoot = (RelativeLayout) view.findViewById(R.id.home_item_root);
            this.titleView = (TextView) view.findViewById(R.id.home_item_title);
            this.subtitleView = (TextView) view.findViewById(R.id.home_item_subtitle);
            this.thumbView = (SimpleDraweeView) view.findViewById(R.id.home_item_thumb);

            this.thumbWrap = (LinearLayout) view.findViewById(R.id.home_item_thumb_wrap);
            // The badge is built once per holder and bound to thumbWrap; the same badge instance
            // is reused each time the holder is rebound to another item.
            this.badge = new QBadgeView(view.getContext())
                    .setBadgePadding(0, true)
                    .setBadgeTextSize(17, true)
                    .setBadgeTextColor(view.getContext().getResources().getColor(R.color.explore_badge_text_color))
                    .setBadgeBackgroundColor(view.getContext().getResources().getColor(R.color.explore_badge_bg_color))
                    .setShowShadow(false)
                    .setGravityOffset(0, 0, true)
                    .bindTarget(thumbWrap);

            // onCreateViewHolder later replaces both of these colors with the theme's badge
            // colors, so the resource colors only last until then.
            this.badge.setBadgeTextColor(view.getContext().getResources().getColor(R.color.explore_badge_text_color));
            this.badge.setBadgeBackgroundColor(view.getContext().getResources().getColor(R.color.explore_badge_bg_color));
        }
    }

    /**
     * Holds the header row, which binds no data.
     */
    public static class HeaderViewHolder extends RecyclerView.ViewHolder {

        public HeaderViewHolder(View view) {
            super(view);
        }
    }

    /**
     * Holds the search row's clearable text field.
     */
    public static class SearchViewHolder extends RecyclerView.ViewHolder {
        public ClearableEditText searchEdit;

        public SearchViewHolder(View view) {
            super(view);
            searchEdit = (ClearableEditText) view.findViewById(R.id.search_edittext);
        }
    }

    /**
     * Holds a group row's title text.
     */
    public static class GroupViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;

        public GroupViewHolder(View view) {
            super(view);

            this.titleView = (TextView) view.findViewById(R.id.group_title);
        }
    }

    public ExploreHomeAdapter(ApplicationContext context, ExploreHome callback, List<ExploreHome.ExploreItem> items, int itemLayout) {
        this.context = context;
        this.items = items;
        this.itemLayout = itemLayout;
        this.callback = callback;

        // dpToPx turns 150 dp into pixels for the current density, and the same value is used for
        // width and height.
        int imageSize = DisplayUtils.dpToPx(context, 150f);
        resizeOptions = new ResizeOptions(imageSize, imageSize);

        this.titleTextSize = 13;

        if (context.getResources().getBoolean(R.bool.is_tablet))
        {
            // The compound assignment casts back to int: 13 * 1.2f = 15.6, which is stored as 15.
            this.titleTextSize *= 1.2f;
        }
    }

    /**
     * Throws on a position outside the list or on a null list.
     */
    public ExploreHome.ExploreItem getItem(int position) {
        return items.get(position);
    }

    public List<ExploreHome.ExploreItem> getItems() {
        return items;
    }

    /**
     * Finds the row with indexOf, so it relies on the item's equals and takes the first match. The
     * item is passed as the change payload, and because only the two-argument onBindViewHolder is
     * overridden, the row is rebound in full. A null list, a null item or an item that is not in
     * the list is ignored.
     */
    public void refreshItem(ExploreHome.ExploreItem item) {
        if (items == null || item == null)
            return;

        int i = items.indexOf(item);
        if (i >= 0)
            notifyItemChanged(i, item);
    }

    /**
     * Computes the difference between the new list and the current one on the calling thread and
     * dispatches the notifications before the contents are copied over. newItems must be a
     * different object from items, because otherwise clear would empty both and addAll would add
     * nothing.
     */
    public void updateItems(List<ExploreHome.ExploreItem> newItems) {
        DiffUtil.calculateDiff(new ExploreItemDiffCallback(newItems, items)).dispatchUpdatesTo(this);
        items.clear();
        items.addAll(newItems);
    }

    @Override
    public int getItemCount() {
        // A null list is shown as empty.
        return items != null ? items.size() : 0;
    }

    // 0: header, 1: item, 2: group, 3: search
    @Override
    public int getItemViewType(int position) {
        // A null or unknown type falls through to 1, an ordinary card row. For example, a type of
        // _GROUP gives 2, which onCreateViewHolder turns into a GroupViewHolder.
        ExploreHome.ExploreItem item = items.get(position);
        if(item.type != null && item.type.equals("_HEADER")) {
            return 0;
        } else if(item.type != null && item.type.equals("_GROUP")) {
            return 2;
        } else if(item.type != null && item.type.equals("_SEARCH")) {
            return 3;
        }
        return 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The branches test the same type strings as getItemViewType, so each cast below matches
        // the holder created for that view type.
        ExploreHome.ExploreItem item = items.get(position);

        if(item.type != null && item.type.equals("_HEADER")) {
            //header
        } else if(item.type != null && item.type.equals("_GROUP")) {
            ((GroupViewHolder)holder).titleView.setText(item.title);
        } else if(item.type != null && item.type.equals("_SEARCH")) {
            final SearchViewHolder searchHolder = (SearchViewHolder)holder;
            // In right-to-left layouts the clear icon goes on the left, so it sits at the end of
            // the text.
            if(context.isRtl())
                searchHolder.searchEdit.setClearIconLocation(ClearableEditText.Location.LEFT);
            else
                searchHolder.searchEdit.setClearIconLocation(ClearableEditText.Location.RIGHT);
            // A new listener is installed on every bind and replaces the one from the holder's
            // previous binding.
            searchHolder.searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean consumed = false;
                    // Only the keyboard's search action is consumed, and all it does is hide the
                    // soft keyboard; any other action returns false, so the default handling runs.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(searchHolder.searchEdit.getWindowToken(), 0);
                        consumed = true;
                    }
                    return consumed;
                }
            });
            // Clearing the text triggers no further work here.
            searchHolder.searchEdit.setListener(new ClearableEditText.Listener() {
                @Override
                public void didClearText() {
                }
            });
        } else {
            ((ItemViewHolder)holder).titleView.setText(item.title);
            // Color and size are set on every bind because a recycled holder may still carry
            // another item's styling.
            if(context.themeManager.isDarkTheme()) {
                ((ItemViewHolder)holder).titleView.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
            } else {
                ((ItemViewHolder)holder).titleView.setTextColor(context.getResources().getColor(R.color.theme_light_title));
            }
            ((ItemViewHolder)holder).titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, this.titleTextSize);

            // is_tablet is a resource flag; on tablets, titles are bold as well as larger.
            if (context.getResources().getBoolean(R.bool.is_tablet))
            {
                ((ItemViewHolder)holder).titleView.setTypeface(null, Typeface.BOLD);
            }

            // With no badge text the badge is hidden; the selected check below then replaces the
            // text of a selected item.
            if(item.badgeText == null) {
                ((ItemViewHolder)holder).badge.hide(false);
            } else {
                ((ItemViewHolder)holder).badge.setBadgeText(item.badgeText);
            }

            // A selected item shows a check mark and the highlighted background; otherwise the
            // badge keeps the item's badge text.
            if(item.selected)
            {
                ((ItemViewHolder)holder).badge.setBadgeText("√");
                ((ItemViewHolder)holder).itemRoot.setBackgroundColor(context.getResources().getColor(R.color.home_item_background_selected));
            }
            else
            {
                ((ItemViewHolder)holder).badge.setBadgeText(item.badgeText);
                ((ItemViewHolder)holder).itemRoot.setBackgroundColor(context.getResources().getColor(R.color.home_item_background));
            }

            // Each URL becomes one request sized by resizeOptions; a URL that fails to parse or
            // build is logged and skipped, so the rest still load.
            List<ImageRequest> requests = new ArrayList<>();
            if (item.imageUrls != null && item.imageUrls.size() > 0) {
                for (String s : item.imageUrls) {
                    try {
                        ImageRequest tempImageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(s))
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
            // With no requests the previous controller is cleared, so a recycled row drops an
            // older item's thumbnail.
            if(array.length > 0) {
                // Fresco tries the requests in array order and shows the first one that loads;
                // passing the old controller lets the view reuse it.
                DraweeController controller = Fresco.newDraweeControllerBuilder()
                        .setFirstAvailableImageRequests(array, false)
                        .setAutoPlayAnimations(false)
                        .setOldController(((ItemViewHolder)holder).thumbView.getController())
                        .build();
                ((ItemViewHolder)holder).thumbView.setController(controller);
                ((ItemViewHolder)holder).thumbView.setVisibility(View.VISIBLE);
            } else {
                ((ItemViewHolder)holder).thumbView.setController(null);
            }
        }
    }

    /**
     * Inflates the row for a view type: 0 is the header, 2 a group, 3 the search box, and anything
     * else the caller's itemLayout.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        if(viewType == 0) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.home_list_header_footer, parent, false);
            HeaderViewHolder vh = new HeaderViewHolder(v);
            return vh;
        } else if(viewType == 2) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.explore_home_list_group, parent, false);
            // The group's tag strip gets the theme's primary color once, at creation; rebinding
            // does not change it.
            v.findViewById(R.id.group_title_tag).setBackgroundColor(context.themeManager.getPrimaryColor());
            GroupViewHolder vh = new GroupViewHolder(v);
            return vh;
        } else if(viewType == 3) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.explore_home_list_search, parent, false);
            SearchViewHolder vh = new SearchViewHolder(v);
            return vh;
        } else {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(itemLayout, parent, false);
            ItemViewHolder vh = new ItemViewHolder(v);
            // The theme's badge colors override the resource colors set in the ItemViewHolder
            // constructor.
            vh.badge.setBadgeBackgroundColor(context.themeManager.getBadgeBackgroundColor());
            vh.badge.setBadgeTextColor(context.themeManager.getBadgeTextColor());
            return vh;
        }
    }
}
