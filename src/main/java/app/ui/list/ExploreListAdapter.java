/*
 * Feeds a RecyclerView from a list of ExploreHome.ExploreItem and turns each item's type string
 * into one of four row kinds: header, group title, search box, or an ordinary item with a
 * thumbnail and a badge. getItemViewType and onBindViewHolder test the same type strings in the
 * same order, so the holder created for a position always matches the cast made when binding it.
 * The dark flag, title size and shared resize options are fixed in the constructor and applied on
 * every bind. The search row passes queries back to the ExploreHome given at construction.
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
import android.text.TextUtils;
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

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import q.rorbin.badgeview.Badge;
import q.rorbin.badgeview.QBadgeView;

import app.util.ErrorLogger;
import app.ui.ExploreHome;
import app.util.DisplayUtils;

import com.appyet.context.ApplicationContext;
import com.appyet.view.ClearableEditText;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.material.card.MaterialCardView;
import com.wzayef.today.palestine_jobs.R;

import java.util.ArrayList;
import java.util.List;

public class ExploreListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Square decode bound shared by every thumbnail request: 150 dp converted to pixels once, in
     * the constructor.
     */
    private ResizeOptions resizeOptions;

    private ApplicationContext context;
    private boolean isDark;
    private int itemLayoutId;
    private List<ExploreHome.ExploreItem> items;
    private ExploreHome searchListener;
    private boolean isTabbed;

    private int textSize;

    /**
     * The items list is stored by reference, not copied, so updateItems clearing and refilling it
     * also changes the caller's list.
     */
    public ExploreListAdapter(ApplicationContext context, ExploreHome searchListener, List<ExploreHome.ExploreItem> items, int layout, boolean isTabbed, boolean isDark) {

        this.context = context;
        this.items = items;
        this.itemLayoutId = layout;
        this.isDark = isDark;
        this.searchListener = searchListener;
        this.isTabbed = isTabbed;

        int resize = DisplayUtils.dpToPx(context, 150);
        resizeOptions = new ResizeOptions(resize,resize);

        // Title size in dp. On a tablet, 13 * 1.2f = 15.6, and the compound assignment narrows
        // that back to int, giving 15.
        textSize = 13;
        if(context.getResources().getBoolean(R.bool.is_tablet)){
            textSize *= 1.2f;
        }
    }

    /**
     * Reads the list directly, so an out-of-range position throws the list's
     * IndexOutOfBoundsException.
     */
    public ExploreHome.ExploreItem getItem(int position) {
        return items.get(position);
    }

    /**
     * Finds the row with indexOf, which relies on equals, so the first equal item wins. Does
     * nothing if either value is null or the item is absent. The item is passed as the change
     * payload, but binding here ignores payloads, so the whole row is bound again.
     */
    public void refreshItem(ExploreHome.ExploreItem item) {
        if (items != null && item != null) {
            int position = items.indexOf(item);
            if(position >= 0) {
                notifyItemChanged(position, item);
            }
        }
    }

    /**
     * calculateDiff compares against items while it still holds the old contents, so the diff must
     * run before the clear and addAll. Those two lines then make getItemCount and later binds
     * reflect the new list.
     */
    public void updateItems(List<ExploreHome.ExploreItem> newItems)
    {
        DiffUtil.calculateDiff(new ExploreItemDiffCallback(newItems, items))
                .dispatchUpdatesTo(this);

        items.clear();
        items.addAll(newItems);
    }

    @Override
    public int getItemCount() {
        if (items != null)
            return items.size();
        else
            return 0;
    }

    /**
     * Type strings map as follows: "_HEADER" gives 0, "_GROUP" gives 2, "_SEARCH" gives 3.
     * Anything else, including a null type, gives 1. For example, an item of type "_GROUP" gets a
     * GroupViewHolder.
     */
    @Override
    public int getItemViewType(int position) {
        ExploreHome.ExploreItem item = items.get(position);
        if(item.type != null && item.type.equals("_HEADER")) {
            return 0;
        } else if(item.type != null && item.type.equals("_GROUP")) {
            return 2;
        } else if(item.type != null && item.type.equals("_SEARCH")) {
            return 3;
        } else {
            return 1;
        }
    }

    /**
     * The header layout depends on whether the screen is tabbed. The group's tag strip and the
     * item badge colors come from the theme once, at creation, not at each bind. The theme badge
     * colors override the defaults set in the ItemViewHolder constructor.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        if(viewType == 0) {
            int headerLayoutId = isTabbed ? R.layout.home_list_header_footer : R.layout.home_list_header_footer_notabbar;
            View view = LayoutInflater.from(parent.getContext()).inflate(headerLayoutId, parent, false);
            return new HeaderViewHolder(view);
        } else if (viewType == 2) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.explore_home_list_group, parent, false);
            View tagView = view.findViewById(R.id.group_title_tag);
            tagView.setBackgroundColor(context.themeManager.getPrimaryColor());
            return new GroupViewHolder(view);
        } else if (viewType == 3) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.explore_home_list_search, parent, false);
            return new SearchViewHolder(view);
        } else {

            // Every type other than 0, 2 and 3 uses the caller's layout, which must contain the
            // ids that ItemViewHolder looks up.
            View view = LayoutInflater.from(parent.getContext()).inflate(itemLayoutId, parent, false);
            ItemViewHolder holder = new ItemViewHolder(view);
            holder.badge.setBadgeBackgroundColor(context.themeManager.getBadgeBackgroundColor());
            holder.badge.setBadgeTextColor(context.themeManager.getBadgeTextColor());

            // Return a new holder instance
            return holder;
        }
    }

    // Involves populating data into the item through holder
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder vh, final int position) {
        // The branches here must test the same strings as getItemViewType, or the casts below fail
        // for a mismatched holder.
        final ExploreHome.ExploreItem item = items.get(position);
        if(item.type != null && item.type.equals("_HEADER")) {
            // header rows need no binding
        } else if(item.type != null && item.type.equals("_GROUP")) {
            final GroupViewHolder holder = (GroupViewHolder) vh;
            holder.titleView.setText(item.title);
            if(isDark) {
                holder.titleView.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
            } else {
                holder.titleView.setTextColor(context.getResources().getColor(R.color.theme_light_title));
            }
        } else if(item.type != null && item.type.equals("_SEARCH")) {
            final SearchViewHolder holder = (SearchViewHolder) vh;
            // In right-to-left layouts the clear icon goes on the left, so it stays at the end of
            // the text.
            if(context.isRtl()) {
                holder.searchView.setClearIconLocation(ClearableEditText.Location.LEFT);
            } else {
                holder.searchView.setClearIconLocation(ClearableEditText.Location.RIGHT);
            }
            // The editor listener is set again on each bind. Only the keyboard's search action
            // starts a query, with the text trimmed, and then the keyboard is hidden. Returning
            // false for any other action leaves it to the default handling.
            holder.searchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        searchListener.search(textView.getText().toString().trim());
                        InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputManager.hideSoftInputFromWindow(holder.searchView.getWindowToken(), 0);
                        return true;
                    }
                    return false;
                }
            });

            holder.searchView.setListener(new ClearableEditText.Listener() {
                @Override
                public void didClearText() {
                    // Clearing the box sends null, not an empty string, to search.
                    searchListener.search(null);
                }
            });

            if(isDark) {
                holder.searchView.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
            } else {
                holder.searchView.setTextColor(context.getResources().getColor(R.color.theme_light_title));
            }
        } else {
            final ItemViewHolder holder = (ItemViewHolder) vh;
            // Set item views based on your views and data model
            holder.titleView.setText(item.title);
            if (isDark) {
                holder.titleView.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
                holder.subtitleView.setTextColor(context.getResources().getColor(R.color.theme_dark_footer));
            } else {
                holder.titleView.setTextColor(context.getResources().getColor(R.color.theme_light_title));
                holder.subtitleView.setTextColor(context.getResources().getColor(R.color.theme_light_footer));
            }
            // COMPLEX_UNIT_DIP makes textSize a dp value, not sp.
            holder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
            if(context.getResources().getBoolean(R.bool.is_tablet)){
                holder.titleView.setTypeface(null, Typeface.BOLD);
            }
            // An empty or null subtitle is removed from the layout with GONE, not just made blank.
            if (TextUtils.isEmpty(item.subtitle)) {
                holder.subtitleView.setVisibility(View.GONE);
            } else {
                holder.subtitleView.setVisibility(View.VISIBLE);
                holder.subtitleView.setText(item.subtitle);
            }

            if (item.badgeText == null) {
                holder.badge.hide(false);
            } else {
                holder.badge.setBadgeText(item.badgeText);
            }

            // Selection sets the final badge state. A selected row shows the check mark in place
            // of any text set above, and an unselected row hides the badge.
            if(item.selected) {
                holder.badge.setBadgeText("√");
                holder.rootLayout.setBackgroundColor(context.getResources().getColor(R.color.home_item_background_selected));
            } else {
                holder.badge.hide(false);
                holder.rootLayout.setBackgroundColor(context.getResources().getColor(R.color.home_item_background));
            }

            // Each URL becomes one request. If building a request throws, the error is logged and
            // that URL is skipped, so the remaining URLs still load.
            List<ImageRequest> dataSourceList = new ArrayList<>();

            if (item.imageUrls != null && item.imageUrls.size() > 0) {
                for (String url : item.imageUrls) {
                    try {
                        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(url))
                                .setLocalThumbnailPreviewsEnabled(false)
                        .setResizeOptions(resizeOptions)
                        .build();

                        dataSourceList.add(request);
                    } catch (Exception ex) {
                        ErrorLogger.logException(ex);
                    }
                }
            }

            ImageRequest[] requests = dataSourceList.toArray(new ImageRequest[dataSourceList.size()]);
            // The thumbnail is made visible only when at least one request exists. Otherwise its
            // controller is cleared, so a recycled row drops the image it showed before.
            if(requests.length > 0) {
                // Fresco shows the first of these requests that is available, in list order.
                // Passing the holder's old controller lets a recycled row reuse it rather than
                // build from scratch.
                DraweeController controller = Fresco.newDraweeControllerBuilder()
                        .setFirstAvailableImageRequests(requests, false)
                        .setAutoPlayAnimations(false)
                        .setOldController(holder.thumbView.getController())
                        .build();
                holder.thumbView.setController(controller);

                holder.thumbView.setVisibility(View.VISIBLE);
            } else {
                holder.thumbView.setController(null);
            }
        }
    }

    public static class SearchViewHolder extends RecyclerView.ViewHolder  {

        public ClearableEditText searchView;

        public SearchViewHolder(View v) {
            super(v);
            searchView = (ClearableEditText) v.findViewById(R.id.search_edittext);
        }
    }

    public static class GroupViewHolder extends RecyclerView.ViewHolder  {

        public TextView titleView;

        public GroupViewHolder(View v) {
            super(v);
            titleView = (TextView) v.findViewById(R.id.group_title);
        }
    }

    /**
     * Has no fields because header rows are never bound.
     */
    public static class HeaderViewHolder extends RecyclerView.ViewHolder  {

        public HeaderViewHolder(View v) {
            super(v);
        }
    }

    /**
     * Holds the views of an ordinary item. The badge is drawn over the thumbnail wrapper, and its
     * colors set here are later replaced by the theme colors in onCreateViewHolder.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder  {

        public RelativeLayout rootLayout;
        public Badge badge;
        public MaterialCardView cardView;
        public TextView titleView;
        public TextView subtitleView;
        public SimpleDraweeView thumbView;
        public LinearLayout thumbWrap;

        public ItemViewHolder(View v) {
            super(v);
            rootLayout = (RelativeLayout) v.findViewById(R.id.home_item_root);
            cardView = (MaterialCardView) v.findViewById(R.id.card_view);
            titleView = (TextView) v.findViewById(R.id.home_item_title);
            subtitleView = (TextView) v.findViewById(R.id.home_item_subtitle);
            thumbView = (SimpleDraweeView) v.findViewById(R.id.home_item_thumb);
            thumbWrap = (LinearLayout) v.findViewById(R.id.home_item_thumb_wrap);
            badge = new QBadgeView(v.getContext())
                    .setBadgePadding(0, true)
                    .setBadgeTextSize(17, true)
                    .setBadgeTextColor(v.getContext().getResources().getColor(R.color.explore_badge_text_color))
                    .setBadgeBackgroundColor(v.getContext().getResources().getColor(R.color.explore_badge_bg_color))
                    .setShowShadow(false)
                    .setGravityOffset(0, 0, true)
                    .bindTarget(thumbWrap);
        }
    }
}
