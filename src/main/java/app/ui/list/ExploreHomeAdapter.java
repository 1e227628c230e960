package app.ui.list;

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

import chuangyuan.ycj.videolibrary.R;

import com.appyet.context.ApplicationContext;
import com.appyet.view.ClearableEditText;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.material.card.MaterialCardView;

import app.core.common.ErrorLogger;
import app.core.ui.ExploreSource;
import app.core.util.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

//Explore Home Adapter
public class ExploreHomeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Shared application context; its theme, RTL flag and system services are read while binding
     * and creating views.
     */
    public ApplicationContext context;
    public List<ExploreSource.Item> items;
    public int itemLayout;
    public ExploreSource callback;
    public int titleTextSize;
    /**
     * Decode size for every thumbnail request, a square of 150 dp converted to pixels in the
     * constructor.
     */
    public f.g.e.d.e resizeOptions;

    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        public MaterialCardView cardView;
        public RelativeLayout itemRoot;
        public TextView titleView;
        public TextView subtitleView;
        public SimpleDraweeView thumbView;
        public s.a.a.a_2 badge;
        public LinearLayout thumbWrap;

        public ItemViewHolder(View view) {
            super(view);

            this.cardView = (MaterialCardView) view.findViewById(com.wzayef.today.palestine_jobs.R.id.card_view);
            this.itemRoot = (RelativeLayout) view.findViewById(com.wzayef.today.palestine_jobs.R.id.home_item_root);
            this.titleView = (TextView) view.findViewById(com.wzayef.today.palestine_jobs.R.id.home_item_title);
            this.subtitleView = (TextView) view.findViewById(com.wzayef.today.palestine_jobs.R.id.home_item_subtitle);
            this.thumbView = (SimpleDraweeView) view.findViewById(com.wzayef.today.palestine_jobs.R.id.home_item_thumb);

            this.thumbWrap = (LinearLayout) view.findViewById(com.wzayef.today.palestine_jobs.R.id.home_item_thumb_wrap);
            // Badge is attached to the thumbnail wrapper, so a layout without home_item_thumb_wrap
            // passes null here.
            this.badge = new s.a.a.e(view.getContext())
                    .z(0, true)
                    .h(17, true)
                    .a(view.getContext().getResources().getColor(com.wzayef.today.palestine_jobs.R.color.explore_badge_text_color))
                    .d(view.getContext().getResources().getColor(com.wzayef.today.palestine_jobs.R.color.explore_badge_bg_color))
                    .g(false)
                    .f(0, 0, true)
                    .b(thumbWrap);

            // Colours are set again after building; onCreateViewHolder then overrides both with
            // the theme's badge colours, so the resource colours only show until that call.
            this.badge.a(view.getContext().getResources().getColor(com.wzayef.today.palestine_jobs.R.color.explore_badge_text_color));
            this.badge.d(view.getContext().getResources().getColor(com.wzayef.today.palestine_jobs.R.color.explore_badge_bg_color));
        }
    }

    public static class HeaderViewHolder extends RecyclerView.ViewHolder {

        public HeaderViewHolder(View view) {
            super(view);
        }
    }

    public static class SearchViewHolder extends RecyclerView.ViewHolder {
        public ClearableEditText searchEdit;

        public SearchViewHolder(View view) {
            super(view);
            searchEdit = (ClearableEditText) view.findViewById(com.wzayef.today.palestine_jobs.R.id.search_edittext);
        }
    }

    public static class GroupViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;

        public GroupViewHolder(View view) {
            super(view);

            this.titleView = (TextView) view.findViewById(com.wzayef.today.palestine_jobs.R.id.group_title);
        }
    }

    public ExploreHomeAdapter(ApplicationContext context, ExploreSource callback, List<ExploreSource.Item> items, int itemLayout) {
        this.context = context;
        this.items = items;
        this.itemLayout = itemLayout;
        this.callback = callback;

        // At density 2.0 this is 300 px, so each thumbnail decodes at most to 300 by 300.
        int imageSize = DisplayUtils.dpToPx(context, 150f);
        resizeOptions = new f.g.e.d.e(imageSize, imageSize);

        this.titleTextSize = 13;

        if (context.getResources().getBoolean(R.bool.is_tablet))
        {
            // The field is an int, so the compound assignment truncates: 13 * 1.2 = 15.6 becomes
            // 15 dp on tablets.
            this.titleTextSize *= 1.2f;
        }
    }

    public ExploreSource.Item getItem(int position) {
        return items.get(position);
    }

    public List<ExploreSource.Item> getItems() {
        return items;
    }

    /**
     * Looks the item up by equals, so it must be the same instance or an equal one; unknown or
     * null items are ignored. The item is passed as the change payload.
     */
    public void refreshItem(ExploreSource.Item item) {
        if (items == null || item == null)
            return;

        int i = items.indexOf(item);
        if (i >= 0)
            notifyItemChanged(i, item);
    }

    public void updateItems(List<ExploreSource.Item> newItems) {
        // The diff runs against the old contents before they are replaced; its updates go to this
        // adapter first, and only then is the list changed in place, so the same list object stays
        // owned by the adapter.
        b.x.e.f_2.b(new ExploreDiffCallback(newItems, items)).c(this);
        items.clear();
        items.addAll(newItems);
    }

    @Override
    public int getItemCount() {
        // A null list shows as empty, though getItem, updateItems and binding still assume a
        // non-null list.
        return items != null ? items.size() : 0;
    }

    // 0: header, 1: item, 2: group, 3: search
    @Override
    public int getItemViewType(int position) {
        // The type string picks the view type; a null or unknown type is a normal item. These
        // numbers must match the branches in onCreateViewHolder.
        ExploreSource.Item item = items.get(position);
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
        ExploreSource.Item item = items.get(position);

        // This branch order must match getItemViewType, because each cast assumes the holder
        // created for that type.
        if(item.type != null && item.type.equals("_HEADER")) {
            //header
        } else if(item.type != null && item.type.equals("_GROUP")) {
            ((GroupViewHolder)holder).titleView.setText(item.title);
        } else if(item.type != null && item.type.equals("_SEARCH")) {
            // Listeners are reset on each bind, so a recycled search row never keeps callbacks
            // from an earlier bind.
            final SearchViewHolder holder2 = (SearchViewHolder)holder;
            if(context.isRtl())
                holder2.searchEdit.setClearIconLocation(ClearableEditText.Location.LEFT);
            else
                holder2.searchEdit.setClearIconLocation(ClearableEditText.Location.RIGHT);
            holder2.searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean consumed = false;
                    // Only the search action hides the keyboard and consumes the event; other
                    // actions go on to the default handling.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(holder2.searchEdit.getWindowToken(), 0);
                        consumed = true;
                    }
                    return consumed;
                }
            });
            holder2.searchEdit.setListener(new ClearableEditText.Listener() {
                @Override
                public void didClearText() {
                }
            });
        } else {
            ((ItemViewHolder)holder).titleView.setText(item.title);
            // Colour, size and typeface are set on every bind because recycled holders keep what
            // the last item set.
            if(context.theme.isDark()) {
                ((ItemViewHolder)holder).titleView.setTextColor(context.getResources().getColor(com.wzayef.today.palestine_jobs.R.color.theme_dark_title));
            } else {
                ((ItemViewHolder)holder).titleView.setTextColor(context.getResources().getColor(com.wzayef.today.palestine_jobs.R.color.theme_light_title));
            }
            ((ItemViewHolder)holder).titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, this.titleTextSize);

            if (context.getResources().getBoolean(R.bool.is_tablet))
            {
                ((ItemViewHolder)holder).titleView.setTypeface(null, Typeface.BOLD);
            }

            // With no badge text the badge is hidden, but the selected check below still sets
            // text, so selection decides the final text.
            if(item.badgeText == null) {
                ((ItemViewHolder)holder).badge.e(false);
            } else {
                ((ItemViewHolder)holder).badge.c(item.badgeText);
            }

            // A selected item shows a check mark and the highlighted background; otherwise the
            // badge text is cleared to empty.
            if(item.selected)
            {
                ((ItemViewHolder)holder).badge.c("√");
                ((ItemViewHolder)holder).itemRoot.setBackgroundColor(context.getResources().getColor(com.wzayef.today.palestine_jobs.R.color.home_item_background_selected));
            }
            else
            {
                ((ItemViewHolder)holder).badge.c("");
                ((ItemViewHolder)holder).itemRoot.setBackgroundColor(context.getResources().getColor(com.wzayef.today.palestine_jobs.R.color.home_item_background));
            }

            // Each thumbnail URL becomes one request; a string that fails to parse or build is
            // logged and skipped, so the rest still load.
            List<f.g.e.q.a_2> requests = new ArrayList<>();
            if (item.thumbnails != null && item.thumbnails.size() > 0) {
                for (String s : item.thumbnails) {
                    try {
                        f.g.e.q.a_2 tempImageRequest = ImageRequestBuilder.t(Uri.parse(s))
                                .y(false)
                                .E(resizeOptions)
                                .a();
                        requests.add(tempImageRequest);
                    } catch (Exception ex) {
                        ErrorLogger.log(ex);
                    }
                }
            }

            //request the images
            f.g.e.q.a_2[] array = requests.toArray(new f.g.e.q.a_2[requests.size()]);
            // With no requests the previous controller and visibility stay, so a recycled row can
            // keep an older item's thumbnail.
            if(array.length > 0) {
                // Requests are tried in order until one loads; reusing the old controller lets the
                // view keep it instead of starting over.
                com.facebook.drawee.d.a_2 controller = com.facebook.drawee.b.a.c_2.g()
                        .C(array, false)
                        .y(false)
                        .b(((ItemViewHolder)holder).thumbView.getController())
                        .build();
                ((ItemViewHolder)holder).thumbView.setController(controller);
                ((ItemViewHolder)holder).thumbView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        if(viewType == 0) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(com.wzayef.today.palestine_jobs.R.layout.home_list_header_footer, parent, false);
            HeaderViewHolder vh = new HeaderViewHolder(v);
            return vh;
        } else if(viewType == 2) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(com.wzayef.today.palestine_jobs.R.layout.explore_home_list_group, parent, false);
            // The group tag takes the theme's primary colour once, when the view is created, not
            // on each bind.
            v.findViewById(com.wzayef.today.palestine_jobs.R.id.group_title_tag).setBackgroundColor(context.theme.getPrimaryColor());
            GroupViewHolder vh = new GroupViewHolder(v);
            return vh;
        } else if(viewType == 3) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(com.wzayef.today.palestine_jobs.R.layout.explore_home_list_search, parent, false);
            SearchViewHolder vh = new SearchViewHolder(v);
            return vh;
        } else {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(itemLayout, parent, false);
            ItemViewHolder vh = new ItemViewHolder(v);
            // Theme badge colours replace those set in the holder's constructor.
            vh.badge.d(context.theme.getBadgeBackgroundColor());
            vh.badge.a(context.theme.getBadgeTextColor());
            return vh;
        }
    }
}
