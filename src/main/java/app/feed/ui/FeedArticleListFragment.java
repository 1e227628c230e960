/*
 * Shows a paged list of feed items in one of several modes (module, feed group, stored query,
 * search, downloads, media, all items, or a parsed preview of a remote feed link), picked from the
 * fragment arguments. RefreshItemsTask rebuilds the list from offset 0. LoadMoreItemsTask appends
 * 50-row pages when the scroll listener asks. RefreshItemStateTask re-reads the rows already
 * shown. setupLayoutForWidth turns the module's layout string and the screen width into a
 * FeedItemAdapter on a GridLayoutManager, and item actions run as tasks that write appContext.db
 * and then redraw rows. Lists carry a null at index 0 and, unless premium, more null slots placed
 * by padItemList.
 */
package app.feed.ui;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.SearchRecentSuggestions;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.feed.base.ContentCallbacks;
import app.feed.base.ThemedBottomSheetDialog;
import app.common.BackgroundTask;
import app.util.DisplayUtils;
import app.common.IconTinter;
import app.feed.common.StringResolver;
import app.feed.core.FeedEnums;
import app.feed.helper.ConfigHelper;
import app.feed.model.FeedModuleGroup;
import app.feed.parser.xml.AtomParser;
import app.feed.parser.xml.FeedParserResult;
import app.feed.parser.xml.RdfParser;
import app.feed.parser.xml.RssParser;
import app.feed.receiver.UpdateListener;
import app.feed.receiver.UpdateReceiver;
import app.ui.list.FeedItemAdapter;
import app.util.ColorUtils;
import app.util.DisplayUtils;
import app.util.ErrorLogger;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.fragment.app.FragmentTransaction;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.exoplayer.DownloadTracker;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;
import com.appyet.metadata.MetadataModuleFeedSql;
import com.appyet.view.BottomSheetBehaviorEx;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.appyet.view.observablescrollview.ObservableRecyclerView;
import com.appyet.view.observablescrollview.ObservableScrollViewCallbacks;
import com.appyet.view.observablescrollview.ScrollState;
import com.flipboard.bottomsheet.commons.MenuSheetView;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.wzayef.today.palestine_jobs.R;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class FeedArticleListFragment extends Fragment implements UpdateListener, SearchView.OnQueryTextListener, SearchView.OnSuggestionListener, SearchView.OnCloseListener, SwipeRefreshLayout.OnRefreshListener, ObservableScrollViewCallbacks, ContentCallbacks, LayoutPickerFragment.OnLayoutSelectedListener {
    /**
     * Bundle keys under which onSaveInstanceState stores pauseOnScroll and pauseOnFling.
     * onActivityCreated reads a flag back only when its key is present, so a fresh start keeps the
     * field defaults of false and true.
     */
    private static final String STATE_PAUSE_ON_SCROLL = "STATE_PAUSE_ON_SCROLL";
    private static final String STATE_PAUSE_ON_FLING = "STATE_PAUSE_ON_FLING";

    /**
     * Main-thread handler used only by onRefresh, to clear the swipe spinner one second after a
     * pull.
     */
    public final Handler handler = new Handler();
    /**
     * The host activity, cast in onAttach. openItem hands it the current list and the paging
     * state.
     */
    public OnFeedItemsListener listener;
    
    public AppBarLayout appBarLayout;
    public ApplicationContext appContext;
    public MainActivity mainActivity;
    
    public FeedItemAdapter feedAdapter;
    /**
     * Every module from the database, keyed by module id. RefreshItemsTask fills it and uses it to
     * turn moduleId into module, and each new FeedItemAdapter receives it.
     */
    public Hashtable<Long, com.appyet.data.Module> modulesById;
    /**
     * Feeds keyed by feed id, filled by RefreshItemsTask. The same table is then assigned to
     * appContext.feedQueryHelper.feedsById, so entries added through either reference are seen by
     * both.
     */
    public Hashtable<Long, Feed> feedsById;
    /**
     * Listener whose onLoadMore starts LoadMoreItemsTask. setupScrollListener rebuilds it for each
     * new GridLayoutManager, and RefreshItemsTask resets it before a full reload.
     */
    public EndlessScrollListener scrollListener;
    public MultiSwipeRefreshLayout swipeContainer;
    public ObservableRecyclerView recyclerView;
    public TextView emptyView;
    public TextView appBarSearchView;
    public UpdateReceiver connectivityReceiver;
    
    public com.appyet.data.Module module;
    public FeedEnums.DisplayType displayType;
    public String searchTerm;
    public int thumbWidth;
    public int horizontalPadding;
    public int verticalPadding;
    public TabLayout tabLayout;
    public RelativeLayout homeTabFrame;
    /**
     * Id of the first fully visible item, saved in onConfigurationChanged. scrollToSavedPosition
     * looks it up and clears it in every case, so it anchors one restore only.
     */
    public Long lastVisibleItemId;
    public Long moduleId = null;
    public MenuItem searchMenuItem = null;
    public SearchView searchView;
    public boolean pauseOnScroll = false;
    public boolean pauseOnFling = true;
    /**
     * Count of indicator requests. showRefreshAfterDelay adds one, resetRefreshCount sets it to
     * zero, and the delayed show only happens while it is above zero.
     */
    public int refreshCount = 0;
    public static final Uri PIXEL_URI = Uri.parse("assets://html/pixel.webp");
    /**
     * Number of entries after the last load. RefreshItemsTask takes the size of the query result
     * before any padding or leading null is added; LoadMoreItemsTask takes the adapter's count
     * after appending.
     */
    public int loadedCount = 0;
    /**
     * Orientation the current layout was built for. It stays -1 until onActivityCreated records
     * the real value, and onResume and onConfigurationChanged compare against it to decide whether
     * to relayout.
     */
    public int orientation = -1;
    /**
     * Layout manager state waiting to be applied. It is written on pause, on save, on an
     * orientation change and on view state restore; setupLayoutForWidth applies it to the next
     * layout manager it creates and clears it at once.
     */
    public Parcelable savedListState;

    /**
     * The load-more task, if any. The scroll listener replaces it only when it is null, pending or
     * finished, so two pages never load at the same time.
     */
    public LoadMoreItemsTask changeTask = null;

    /**
     * Whether the host's tab strip is hidden while this list shows. It comes from the HideTabStrip
     * argument and is true when that argument is absent.
     */
    public boolean hideTabStrip = true;
    /**
     * Count of load-more pages fetched since pageSize was last set. RefreshItemsTask and a layout
     * rebuild that recounts pageSize set it to 0, and LoadMoreItemsTask increments it before
     * computing its offset.
     */
    public int pageIndex = 0;
    /**
     * Set once a load-more page comes back with fewer than 50 rows (null slots aside) or none.
     * LoadMoreItemsTask then stops querying until RefreshItemsTask clears it again.
     */
    public boolean allLoaded = true;
    /**
     * Row count of the first page. It is 50, or the number of entries already shown when that is
     * larger, so a refresh reloads everything visible and load-more offsets start after it.
     */
    public long pageSize;

    public String previewTitle;
    public String previewLink;
    public List<String> previewImages;

    /**
     * Set in onPause and consumed in onResume. There it starts a re-read of the rows already
     * shown.
     */
    public boolean resumed = false;
    /**
     * The row re-read task, if any. loadNextPage will not start another until this is null or
     * finished, and the task sets this field back to null when done.
     */
    public RefreshItemStateTask refreshItemsTask;

    /**
     * Carries the first playback refresh posted in onResume. onPause removes whatever is still
     * queued on it.
     */
    public Handler delayHandler = new Handler();
    /**
     * The full reload task, if any. loadItems ignores calls while it runs, and
     * RefreshItemsTask.onPostExecute sets it back to null.
     */
    public RefreshItemsTask loadTask;

    /**
     * 隐藏下拉刷新进度弹框
     */
    private void hideRefreshIndicator() {
        // Calls setRefreshing(false) only while the spinner is showing, so running it after a task
        // that never showed the spinner changes nothing.
        if (swipeContainer.isRefreshing()) {
            swipeContainer.setRefreshing(false);
        }
    }

    /**
     * Needs searchView already taken from the menu item in onCreateOptionsMenu. Searchable info is
     * attached only when the search service is available. This fragment is registered for the
     * query, close and suggestion callbacks, so all three reach its own handler methods.
     */
    public final void setupSearchView() {
        searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);

        searchView.setIconifiedByDefault(true);

        searchView.setQueryHint(getString(R.string.search));

        SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
        if (searchManager != null) {
            SearchableInfo info = searchManager.getSearchableInfo(getActivity().getComponentName());
            searchView.setSearchableInfo(info);
        }
        searchView.setOnQueryTextListener(this);
        searchView.setOnCloseListener(this);
        searchView.setOnSuggestionListener(this);
    }

    /**
     * Increments refreshCount at once, but shows the spinner only after 500 ms and only if the
     * count is still above zero. A task that finishes sooner calls resetRefreshCount, which zeroes
     * the count. For example, a toggle that completes in 200 ms leaves the count at 0 when the
     * delayed check runs at 500 ms, so the indicator never flashes.
     */
    public final void showRefreshAfterDelay() {
        refreshCount++;
        swipeContainer.postDelayed(new Runnable() {
            public void run() {
                if (refreshCount > 0) swipeContainer.setRefreshing(true);
            }

        }, 500L);
    }

    /**
     * Shows a single-choice list from sortarticleby_entries, with the stored sort index already
     * checked. Any failure while building the dialog is logged.
     */
    public final void showSortDialog() {
        try {
            CharSequence[] sortby = getResources().getTextArray(R.array.sortarticleby_entries);
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
            builder.setSingleChoiceItems(sortby, appContext.preferences.getSortArticleBy(), new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    appContext.preferences.setSortArticleBy(which);
                    // The adapter is dropped from both the field and the view. The reload in
                    // RefreshItemsTask.onPostExecute then takes its branch that builds a new
                    // adapter and layout, using the new order.
                    feedAdapter = null;
                    recyclerView.setAdapter(null);
                    loadItems();
                    dialog.dismiss();
                }
            }).show();
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }

    }
    /**
     * Asks syncManager to sync the module with id moduleId, passing true. onRefresh calls it after
     * a pull on a Feed module.
     */
    public final void syncModule() {
        appContext.syncManager.syncModule(moduleId, true);
    }

    /**
     * togglePlayed, toggleRead and toggleStar each start a fresh task for an adapter position. The
     * task looks the item up on the UI thread in onPreExecute, so the position must still point at
     * the same row by then.
     */
    public final void togglePlayed(int position) {
        try {
            new TogglePlayedTask(position).execute();
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    public final void toggleRead(int position) {
        try {
            new ToggleReadTask(position).execute();
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    public final void toggleStar(int position) {
        try {
            new ToggleStarTask(position).execute();
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Pairs with registerConnectivityReceiver in onResume. onPause calls it every time, and every
     * resume registers a new receiver instance.
     */
    public final void unregisterConnectivityReceiver() {
        getActivity().unregisterReceiver(connectivityReceiver);
    }

    /**
     * Shows a warning dialog. Only the confirm button starts UnsubscribeTask; cancel, or
     * cancelling by touch or back, just dismisses it.
     */
    public final void confirmUnsubscribe() {
        try {
            SweetAlertDialog pDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);
            pDialog.setContentText(getResources().getString(R.string.confirm_message));
            pDialog.setConfirmText(getResources().getString(R.string.yes).toUpperCase());
            pDialog.setCancelText(getResources().getString(R.string.cancel).toUpperCase());
            pDialog.setCancelable(true);
            pDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                public void onClick(SweetAlertDialog dialog) {
                    new UnsubscribeTask().execute();
                    dialog.dismiss();
                }
            });
            pDialog.setCancelButton(getResources().getString(R.string.cancel), new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    sweetAlertDialog.dismiss();
                }
            });
            pDialog.show();
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Reads the first text column of the suggestion row at position from the search view's cursor
     * adapter. The cursor must contain SUGGEST_COLUMN_TEXT_1, or getColumnIndex cannot find it.
     */
    public final String getSuggestionText(int position) {
        Cursor cursor = (Cursor) searchView.getSuggestionsAdapter().getItem(position);
        return cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1));
    }


    /**
     * Walks only the rows on screen and sends a payload change for a row when any of these holds:
     * its download state or percentage differs from the tracker; its playing flag disagrees with
     * appContext.playingFeedItemId; or it is the playing row and its playState differs. Null slots
     * and rows with a null or negative id are skipped. At the end it schedules itself again
     * through playbackRefreshRunnable, so it keeps polling about once a second while the view
     * exists.
     */
    public final void refreshPlaybackState() {
        try {
            DownloadTracker downloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
            GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            // With no layout manager there is nothing to scan. Returning here also skips the
            // rescheduling at the end, which stops the loop until onResume posts it again.
            if (layoutManager == null) return;
            int start = layoutManager.findFirstVisibleItemPosition();
            int end = layoutManager.findLastVisibleItemPosition();

            for (int i = start; i <= end; i++) {
                FeedItem item = feedAdapter.getItem(i);
                if (item != null) {
                    if (item.getFeedItemId() != null && item.getFeedItemId() >= 0) {
                        // update downloads
                        if (item.getEnclosureLink() != null && downloadTracker != null) {
                            Download download = downloadTracker.getDownload(item.getMediaUrl());

                            if (download != null) {
                                // The tracker's state and percentage are copied onto the item
                                // before the row is notified. The next pass therefore only fires
                                // again when the tracker reports new values.
                                if (item.DownloadState != download.state
                                        || item.PercentDownloaded != download.getPercentDownloaded()) {
                                    item.DownloadState = download.state;
                                    item.PercentDownloaded = download.getPercentDownloaded();
                                    feedAdapter.notifyItemChanged(i, item);
                                    ErrorLogger.debug("mAdapter: " + i);
                                }
                            } else {
                                // With no tracker entry, the item is set to -1 unless it already
                                // holds -2 or -1. Rows already in one of those states are then not
                                // redrawn every second.
                                if (item.DownloadState != -2 && item.DownloadState != -1) {
                                    item.DownloadState = -1;
                                    feedAdapter.notifyItemChanged(i, item);
                                    ErrorLogger.debug("mAdapter: " + i);
                                }
                            }
                        }
                        // update isPlaying
                        if (!item.isPlaying && item.getFeedItemId().equals(appContext.playingFeedItemId)
                                || item.isPlaying && !item.getFeedItemId().equals(appContext.playingFeedItemId)) {
                            feedAdapter.notifyItemChanged(i, item);
                            ErrorLogger.debug("mAdapter: " + i);
                        }
                        if ((item.isPlaying && item.getFeedItemId().equals(appContext.playingFeedItemId)) && item.playState != appContext.playState) {
                            feedAdapter.notifyItemChanged(i, item);
                            ErrorLogger.debug("mAdapter: " + i);
                        }

                    }
                }
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }


        // getView() is null once the view is gone, and that ends the once-a-second loop.
        if (getView() != null) {
            getView().postDelayed(playbackRefreshRunnable, 1000L);
        }
    }

    /**
     * Runs refreshPlaybackState, which posts this same runnable again. onResume starts the loop
     * through delayHandler; every later round is posted on the fragment's view.
     */
    public final Runnable playbackRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            refreshPlaybackState();
        }
    };

    /**
     * Needs a GridLayoutManager on recyclerView; without one, no new listener is built. Both
     * branches build the same listener, whose onLoadMore starts LoadMoreItemsTask unless one is
     * running. The old listeners are cleared before the new one is added, so only one can fire.
     */
    public final void setupScrollListener() {
        if (recyclerView == null || recyclerView.getLayoutManager() == null) {
        } else if (scrollListener == null) {
            scrollListener = new EndlessScrollListener((GridLayoutManager) recyclerView.getLayoutManager()) {
                @Override
                public void onLoadMore(int page) {
                    // A task that is still PENDING is replaced. A RUNNING one blocks, so load
                    // requests made while a page is being fetched are dropped rather than queued.
                    if (changeTask == null || changeTask.getStatus() == BackgroundTask.Status.PENDING || changeTask.getStatus() == BackgroundTask.Status.FINISHED) {
                        changeTask = new LoadMoreItemsTask();
                        changeTask.execute();
                    }
                }
            };
        } else {
            scrollListener = new EndlessScrollListener((GridLayoutManager) recyclerView.getLayoutManager()) {
                @Override
                public void onLoadMore(int page) {
                    if (changeTask == null || changeTask.getStatus() == BackgroundTask.Status.PENDING || changeTask.getStatus() == BackgroundTask.Status.FINISHED) {
                        changeTask = new LoadMoreItemsTask();
                        changeTask.execute();
                    }
                }
            };

            // When a listener already existed, pageSize is also recomputed from the adapter: the
            // rows it holds, without its null slots, and the next page counts from there. 130
            // entries give their rows, and anything up to 50 gives 50.
            if (feedAdapter != null && feedAdapter.getItemCount() > 50) {
                pageSize = feedAdapter.getItemCount() - Collections.frequency(feedAdapter.getItems(), null);
                pageIndex = 0;
            } else {
                pageSize = 50;
            }
        }
        recyclerView.clearOnScrollListeners();
        recyclerView.addOnScrollListener(scrollListener);
    }

    /**
     * Removing index 0 again and again empties the list however many decorations were added, so
     * layout rebuilds never stack spacing.
     */
    public final void clearItemDecorations() {
        while (recyclerView.getItemDecorationCount() > 0) {
            recyclerView.removeItemDecorationAt(0);
        }
    }

    /**
     * Chooses the row and column geometry from the module's layout string and the screen width.
     * createAdapter builds a new FeedItemAdapter around items. The layout manager, span lookup,
     * scroll listener and click listeners are rebuilt only when the view has no layout manager or
     * forceSetAdapter is true. The adapter is not attached here; callers do that. Each layout
     * branch returns, and a null module or an unmatched layout falls through to the plain list at
     * the end.
     */
    public final void setupLayoutForWidth(boolean createAdapter, List<FeedItem> items, boolean restoreInstance, boolean forceSetAdapter) {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        float displayDensity = getResources().getDisplayMetrics().density;
        // dpWidth is the screen width in dp. 1080 px at density 2.625 is about 411 dp, which
        // gives one column. 1600 px at density 2 is 800 dp; that passes 640 + 2 ×
        // horizontalPadding + 20, which is 660 dp with the zero padding set in onCreate, and gives
        // two columns. Widths past the 960-dp test also give two.
        float dpWidth = dm.widthPixels / displayDensity;
        int numOfColumns = 1;
        Activity activity = getActivity();

        //定义2列布局
        if (activity != null) {
            if (dpWidth >= 640 + 2 * horizontalPadding + 20) {
                numOfColumns = 2;
            }
            if (dpWidth >= 960 + 2 * horizontalPadding + 20) {
                numOfColumns = 2;
            }
        }
        if (module != null) {

            // 定义模块布局
            if (TextUtils.isEmpty(module.getLayout())) {
                module.setLayout(appContext.preferences.getDefaultLayout());
            }

            // GRID
            if (module.getLayout().equals("GRID")
                    || module.getLayout().equals("GRID_COMPACT")
                    || module.getLayout().equals("TILE")) {

                // background
                if (appContext.themeManager.isDarkTheme()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.main_background_light);
                }

                // Grids use three cells per screen column and tiles use two, so a two-column
                // screen gets 6 or 4 cells per row.
                int spanCount = 3 * numOfColumns;

                //定义3列布局代码
                int itemLayout;
                if (module.getLayout().equals("GRID_COMPACT")) {
                    itemLayout = R.layout.feeditem_grid_item_classic_simple_compact;
                } else if (module.getLayout().equals("TILE")) {
                    spanCount = 2 * numOfColumns;
                    itemLayout = R.layout.feeditem_tile_item_classic_simple;
                } else {
                    itemLayout = R.layout.feeditem_grid_item_classic_simple;
                }
                if (createAdapter) {


                    feedAdapter = new FeedItemAdapter(appContext, items, module, feedsById, modulesById, itemLayout, -1, DisplayUtils.dpToPx(appContext, 6F), true, false, module.getLayout(), mainActivity.getListConfig(), spanCount + 1);

                    feedAdapter.setHasStableIds(false);
                }

                // The existing layout manager is kept when there is one and rebuilding is not
                // forced, so a plain reload swaps only the adapter.
                if (recyclerView.getLayoutManager() == null || forceSetAdapter) {
                    GridLayoutManager lm = new GridLayoutManager(appContext, spanCount);

                    final int _spanCount = spanCount;

                    lm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            if (feedAdapter == null) {
                                return 1;
                            }
                            switch (feedAdapter.getItemViewType(position)) {
                                case -2:
                                    return _spanCount;
                                case -1:
                                    return _spanCount;
                                case 0:
                                    return _spanCount;
                                default:
                                    return 1;
                            }
                        }
                    });

                    // restore list position
                    if (savedListState != null) {
                        // The saved state is applied to the new manager before it is attached,
                        // then cleared at once so a later rebuild cannot apply an old position
                        // again.
                        lm.onRestoreInstanceState(savedListState);
                        savedListState = null;
                    }

                    recyclerView.setLayoutManager(lm);
                    // Must come after setLayoutManager, because the scroll listener is built
                    // around the view's current GridLayoutManager.
                    setupScrollListener();
                    clearItemDecorations();

                    getToolbarHeight();

                    setupItemClickListeners();

                    if (restoreInstance) {
                        // The grid passes spanCount as the offset, so the scroll target is one
                        // full row of cells before the saved item. List layouts pass 0 and card
                        // layouts pass 1.
                        scrollToSavedPosition(spanCount);
                    }
                }
                return;
            }

            // LIST or LIST(RICH)
            else if (module.getLayout().equals("LIST")|| module.getLayout().equals("LIST_RICH")) {
                // In the light theme, lists use card_background_light, while every other layout
                // uses main_background_light.
                if (appContext.themeManager.isDarkTheme()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.card_background_light);
                }
                if (createAdapter) {
                    // LIST_RICH picks the _ex row layout and LIST the plain rich one. Both use the
                    // three-thumbnail layout as the adapter's second layout.
                    int layoutId = module.getLayout().equals("LIST_RICH") ? R.layout.feeditem_list_item_classic_rich_ex : R.layout.feeditem_list_item_classic_rich;


                    feedAdapter = new FeedItemAdapter(appContext, items, module, feedsById, modulesById, layoutId, R.layout.feeditem_list_item_classic_rich_3thumb, DisplayUtils.dpToPx(appContext, 4F), false, true, module.getLayout(), mainActivity.getListConfig(), numOfColumns + 1);
                    feedAdapter.setHasStableIds(false);
                }

                if (recyclerView.getLayoutManager() == null || forceSetAdapter) {
                    GridLayoutManager lm = new GridLayoutManager(appContext, numOfColumns);

                    final int _spanCount = numOfColumns;
                    final int _numOfColumns = numOfColumns;

                    lm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            if (feedAdapter == null) {
                                return 1;
                            }
                            // Here the type-0 case returns numOfColumns, which is the same value
                            // as the span, so those entries still cover the full row as in the
                            // other branches.
                            switch (feedAdapter.getItemViewType(position)) {
                                case -2:
                                    return _spanCount;
                                case -1:
                                    return _spanCount;
                                case 0:
                                    return _numOfColumns;
                                default:
                                    return 1;
                            }
                        }
                    });

                    // restore list position
                    if (savedListState != null) {
                        lm.onRestoreInstanceState(savedListState);
                        savedListState = null;
                    }

                    recyclerView.setLayoutManager(lm);
                    setupScrollListener();
                    clearItemDecorations();

                    getToolbarHeight();

                    setupItemClickListeners();

                    if (restoreInstance) {
                        scrollToSavedPosition(0);
                    }
                }
                return;
            }

            // CARD_MAGAZINE
            else if (module.getLayout().equals("CARD_MAGAZINE") || module.getLayout().equals("CARD_MAGAZINE_X2") || module.getLayout().equals("CARD_MAGAZINE_X3")
                    || module.getLayout().equals("CARD_MAGAZINE_FLAT") || module.getLayout().equals("CARD_MAGAZINE_FLAT_X2") || module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {

                if (appContext.themeManager.isDarkTheme()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.main_background_light);
                }
                int cardLayout;
                int itemLayout;
                int spanCount = numOfColumns;

                // The FLAT variants and the plain cards differ only in their row layouts. The X2
                // and X3 suffixes multiply the span by 2 or 3; for example, CARD_MAGAZINE_X3 on a
                // two-column screen gives 6 cells per row. Within each variant the header and item
                // layouts are the same.
                if (module.getLayout().contains("FLAT")) {
                    if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X2")) {
                        spanCount = 2 * numOfColumns;
                        itemLayout = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                        cardLayout = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                    } else if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                        spanCount = 3 * numOfColumns;
                        itemLayout = R.layout.feeditem_list_item_classic_mg_card_flat_x3_light;
                        cardLayout = R.layout.feeditem_list_item_classic_mg_card_flat_x3_light;
                    } else {
                        itemLayout = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                        cardLayout = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                    }
                } else {
                    if (module.getLayout().equals("CARD_MAGAZINE_X2")) {
                        spanCount = 2 * numOfColumns;
                        itemLayout = R.layout.feeditem_list_item_classic_mg_card_light;
                        cardLayout = R.layout.feeditem_list_item_classic_mg_card_light;
                    } else if (module.getLayout().equals("CARD_MAGAZINE_X3")) {
                        spanCount = 3 * numOfColumns;
                        itemLayout = R.layout.feeditem_list_item_classic_mg_card_x3_light;
                        cardLayout = R.layout.feeditem_list_item_classic_mg_card_x3_light;
                    } else {
                        itemLayout = R.layout.feeditem_list_item_classic_mg_card_light;
                        cardLayout = R.layout.feeditem_list_item_classic_mg_card_light;
                    }
                }
                if (createAdapter) {
                    feedAdapter = new FeedItemAdapter(appContext, items, module, feedsById, modulesById, itemLayout, cardLayout, DisplayUtils.dpToPx(appContext, 4F), false, false, module.getLayout(), mainActivity.getListConfig(), spanCount + 1);
                    feedAdapter.setHasStableIds(false);
                }

                if (recyclerView.getLayoutManager() == null || forceSetAdapter) {
                    GridLayoutManager lm = new GridLayoutManager(appContext, spanCount);

                    final int _spanCount = spanCount;

                    lm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            if (feedAdapter == null) {
                                return 1;
                            }
                            switch (feedAdapter.getItemViewType(position)) {
                                case -2:
                                    return _spanCount;
                                case -1:
                                    return _spanCount;
                                case 0:
                                    return _spanCount;
                                default:
                                    return 1;
                            }
                        }
                    });

                    // restore list position
                    if (savedListState != null) {
                        lm.onRestoreInstanceState(savedListState);
                        savedListState = null;
                    }

                    recyclerView.setLayoutManager(lm);
                    setupScrollListener();
                    clearItemDecorations();

                    getToolbarHeight();

                    setupItemClickListeners();

                    if (restoreInstance) {
                        scrollToSavedPosition(1);
                    }
                }
                return;
            }

            // CARD_FLAT
            else if (module.getLayout().equals("CARD_FLAT")) {
                if (appContext.themeManager.isDarkTheme()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.main_background_light);
                }
                if (createAdapter) {
                    int thumbCountLayout = R.layout.feeditem_list_item_classic_nice_flat_stroke_3thumb;
                    feedAdapter = new FeedItemAdapter(appContext, items, module, feedsById, modulesById, R.layout.feeditem_list_item_classic_nice_flat_stroke, thumbCountLayout, DisplayUtils.dpToPx(appContext, 4F), false, false, module.getLayout(), mainActivity.getListConfig(), numOfColumns + 1);
                    feedAdapter.setHasStableIds(false);
                }

                if (recyclerView.getLayoutManager() == null || forceSetAdapter) {
                    GridLayoutManager lm = new GridLayoutManager(appContext, numOfColumns);

                    final int _spanCount = numOfColumns;
                    final int _numOfColumns = numOfColumns;

                    lm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            if (feedAdapter == null) {
                                return 1;
                            }
                            switch (feedAdapter.getItemViewType(position)) {
                                case -2:
                                    return _spanCount;
                                case -1:
                                    return _spanCount;
                                case 0:
                                    return _numOfColumns;
                                default:
                                    return 1;
                            }
                        }
                    });

                    // restore list position
                    if (savedListState != null) {
                        lm.onRestoreInstanceState(savedListState);
                        savedListState = null;
                    }

                    recyclerView.setLayoutManager(lm);
                    setupScrollListener();
                    clearItemDecorations();

                    getToolbarHeight();

                    setupItemClickListeners();

                    if (restoreInstance) {
                        scrollToSavedPosition(1);
                    }
                }
                return;
            }
        }
        // Reached with no module, or with a layout name not matched above. It uses the plain list
        // layout with its three-thumbnail variant, and tells the adapter LIST when module is null.
        if (appContext.themeManager.isDarkTheme()) {
            getView().setBackgroundResource(R.color.main_background_dark);
        } else {
            getView().setBackgroundResource(R.color.main_background_light);
        }

        if (createAdapter) {
            feedAdapter = new FeedItemAdapter(appContext, items, module, feedsById, modulesById, R.layout.feeditem_list_item_classic_nice, R.layout.feeditem_list_item_classic_nice_3thumb, DisplayUtils.dpToPx(appContext, 4F), false, true, module != null ? module.getLayout() : "LIST", mainActivity.getListConfig(), numOfColumns + 1);

            feedAdapter.setHasStableIds(false);
        }

        if (recyclerView.getLayoutManager() == null || forceSetAdapter) {
            GridLayoutManager lm = new GridLayoutManager(appContext, numOfColumns);


            final int _spanCount = numOfColumns;
            final int _numOfColumns = numOfColumns;

            lm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    if (feedAdapter == null) {
                        return 1;
                    }
                    switch (feedAdapter.getItemViewType(position)) {
                        case -2:
                            return _spanCount;
                        case -1:
                            return _spanCount;
                        case 0:
                            return _numOfColumns;
                        default:
                            return 1;
                    }
                }
            });

            // restore list position
            if (savedListState != null) {
                lm.onRestoreInstanceState(savedListState);
                savedListState = null;
            }

            recyclerView.setLayoutManager(lm);
            setupScrollListener();
            clearItemDecorations();

            getToolbarHeight();

            setupItemClickListeners();

            if (restoreInstance) {
                scrollToSavedPosition(1);
            }
        }
    }

    /**
     * Only the confirm button deletes. Passing null items makes DeleteItemsTask gather its own
     * candidates for the current display mode, and onlyRead limits them to read items.
     */
    public void confirmDeleteAll(boolean onlyRead) {
        try {
            SweetAlertDialog pDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);
            pDialog.setContentText(getResources().getString(R.string.confirm_message));
            pDialog.setConfirmText(getResources().getString(R.string.yes).toUpperCase());
            pDialog.setCancelText(getResources().getString(R.string.cancel).toUpperCase());
            pDialog.setCancelable(true);
            pDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                public void onClick(SweetAlertDialog dialog) {
                    new DeleteItemsTask(null, true, onlyRead).execute();
                    dialog.dismiss();
                }
            });
            pDialog.setCancelButton(getResources().getString(R.string.cancel), new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    sweetAlertDialog.dismiss();
                }
            });
            pDialog.show();
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * The deleted flag is set on the UI thread before the task starts, so a second tap on the same
     * row finds it already set and does nothing. The task is asked to offer undo.
     */
    public void deleteItem(int position) {
        FeedItem item = getFeedItem(position);
        if (item == null) return;

        if (!item.getIsDeleted()) {
            item.setIsDeleted(true);
            new DeleteItemTask(item, true).execute();
        }
    }

    /**
     * Starts a download only when the tracker has none for the item's media URL. The feed item id,
     * as a string, is passed as the download id, which is the form getDownloadedIds parses back
     * into a Long.
     */
    public void downloadMedia(int position) {
        FeedItem item = getFeedItem(position);
        if (item == null) return;
        if (ExoDownLoadManger.getSingle() == null) return;
        DownloadTracker downloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
        Download download = downloadTracker.getDownload(item.getMediaUrl());
        // A six-second snackbar names the item being downloaded, and the host's bottom view is
        // refreshed afterwards.
        if (download == null) {

            //开始下载
            downloadTracker.download(getFragmentManager(), item.getFeedItemId().toString(), item.getTitle(), item.getMediaUrl(), "mp4", new DefaultRenderersFactory(getContext()));
            Snackbar snackbar;
            snackbar = Snackbar.make(getActivity().findViewById(R.id.main_coordinator_layout), getResources().getString(R.string.downloading) + ": " + item.getTitle(), 6 * 1000);
            appContext.themeManager.styleSnackbar(snackbar);
            snackbar.show();

            mainActivity.refreshBottomView();
        }
    }

    /**
     * Returns the toolbar offset in pixels: 56 dp in portrait or 48 dp in landscape, or 102 and 94
     * dp when nested in a parent fragment. At density 3 a nested portrait list gets 306 px.
     * onResume adds this value to the swipe spinner margins.
     */
    public int getToolbarHeight() {
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (getParentFragment() != null) {

                return DisplayUtils.dpToPx(appContext, 94F);
            } else {

                return DisplayUtils.dpToPx(appContext, 48F);
            }
        } else {
            if (getParentFragment() != null) {
                return DisplayUtils.dpToPx(appContext, 102F);
            } else {
                return DisplayUtils.dpToPx(appContext, 56F);
            }
        }
    }

    /**
     * There is no bounds check; the position goes straight to the adapter. Position 0 holds the
     * leading null, which every caller checks for.
     */
    public final FeedItem getFeedItem(int position) {
        return feedAdapter.getItem(position);
    }

    /**
     * Collects an id for every download the tracker holds that has a request. The ids are read
     * with Long.valueOf, so they must be numeric strings, as downloadMedia creates them. The
     * Download mode passes this list to its queries.
     */
    public final List<Long> getDownloadedIds() {
        List<Long> ids = new ArrayList<>();

        Map<Uri, Download> downloads = ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownloads();
        Iterator<Map.Entry<Uri, Download>> iter = downloads.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<Uri, Download> entry = iter.next();

            Download download = entry.getValue();
            if (download != null && download.request != null) {
                // request.id is the string given when the download was started.
                Long id = Long.valueOf(download.request.id);
                ids.add(id);
            }
        }
        return ids;
    }

    /**
     * Saves the query as a recent suggestion under the package's .suggestion.provider authority.
     * It then builds a new instance of this fragment with Search arguments, the current moduleId
     * and the query, retained across configuration changes. That instance is passed through FragmentTransaction
     * ft, taken from the activity's support fragment manager, together with main_content_frame and
     * the ContentFrameFragment tag. The expanded search view is collapsed afterwards.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        // Save Search Suggestion
        SearchRecentSuggestions suggestions = new SearchRecentSuggestions(getActivity(), getActivity().getPackageName() + ".suggestion.provider", SearchSuggestionProvider.MODE);
        suggestions.saveRecentQuery(query, null);

        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        Fragment frag = new FeedArticleListFragment();
        Bundle args = new Bundle();
        args.putString("DisplayType", "Search");
        if (moduleId != null) args.putLong("ModuleId", moduleId);
        args.putString("SearchTerm", query);
        args.putBoolean("HideTabStrip", true);
        frag.setArguments(args);
        frag.setRetainInstance(true);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.replace(R.id.main_content_frame, frag, "ContentFrameFragment");
        ft.addToBackStack(null);
        ft.commitAllowingStateLoss();

        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        }

        return true;
    }

    @Override
    public void onContentClosed() {
        mainActivity.handleContentClosed();
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }

    @Override
    public boolean onSuggestionSelect(int position) {
        return false;
    }

    /**
     * Copies the chosen suggestion's text into the search box and submits it, which reaches the
     * query text listener set in setupSearchView, namely this fragment.
     */
    @Override
    public boolean onSuggestionClick(int position) {
        String suggestion = getSuggestionText(position);
        searchView.setQuery(suggestion, true);
        return true;
    }

    public final void openChannel(int position) {
        new OpenChannelTask(position).execute();
    }

    /**
     * Zeroing the count makes any pending delayed show skip. The hide is also delayed by 500 ms,
     * so it runs after a show that was already posted with the same delay. Example: a task starts
     * and finishes 300 ms later; at 500 ms the show sees a count of 0 and does nothing, and at 800
     * ms the hide finds nothing showing.
     */
    public final void resetRefreshCount() {
        refreshCount = 0;
        swipeContainer.postDelayed(() -> hideRefreshIndicator(), 500L);

    }

    /**
     * Clears the swipe spinner after one second and starts a full reload. Outside Preview it also
     * syncs: the current module when it is a Feed module, and otherwise everything, but only when
     * no sync is already active. The sync_started toast shows in both of those last branches.
     */
    @Override
    public void onRefresh() {
        handler.postDelayed(new Runnable() {
            public void run() {
                swipeContainer.setRefreshing(false);
            }
        }, 1000L);
        loadItems();
        // Preview lists come from a parsed link rather than stored feeds, so nothing is synced for
        // them.
        if (displayType != FeedEnums.DisplayType.Preview) {
            if (module != null && module.getType().equals("Feed")) {
                syncModule();
            } else {
                if (appContext.getActiveSyncCount() == 0) {
                    Toast.makeText(appContext, R.string.sync_started, Toast.LENGTH_LONG).show();
                    appContext.syncManager.syncAll(true);
                } else {
                    Toast.makeText(appContext, R.string.sync_started, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            View rootView = getView();

            // These views are looked up on the activity, not on this fragment's view, so the
            // activity layout must contain them.
            appBarLayout = (AppBarLayout) getActivity().findViewById(R.id.appBarLayout);

            tabLayout = (TabLayout) getActivity().findViewById(R.id.home_tab_pager_tab);

            homeTabFrame = (RelativeLayout) getActivity().findViewById(R.id.home_tab_frame);

            emptyView = (TextView) rootView.findViewById(R.id.empty);
            if (appContext.themeManager.isDarkTheme()) {
                emptyView.setTextColor(getResources().getColor(R.color.theme_dark_footer));
            } else {
                emptyView.setTextColor(getResources().getColor(R.color.theme_light_footer));
            }

            recyclerView = (ObservableRecyclerView) rootView.findViewById(R.id.feeditem_recycler);
            recyclerView.setHasFixedSize(true);
            recyclerView.setScrollViewCallbacks(this);
            recyclerView.setVerticalFadingEdgeEnabled(false);
            // One view pool from the application context is shared by every list, so row views can
            // be reused across them.
            recyclerView.setRecycledViewPool(appContext.feedItemViewPool);

            swipeContainer = (MultiSwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
            swipeContainer.setOnRefreshListener(this);
            swipeContainer.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_blue_light, android.R.color.holo_orange_light, android.R.color.holo_green_light);

            // The swipe gesture is accepted on the list, on the empty container and on the empty
            // text.
            swipeContainer.setSwipeableChildren(R.id.feeditem_recycler, R.id.feeditem_empty_container, R.id.empty);

            // loading parameters
            Bundle args = getArguments();
            // The arguments pick the mode. Feed maps to the Module mode, Search also reads
            // SearchTerm, and Preview reads the link, title and images. Bundle.getLong gives 0
            // when ModuleId is missing. Without DisplayType the mode is All and moduleId stays
            // null, which later hides the layout menu.
            if (args != null && args.containsKey("DisplayType")) {
                String type = args.getString("DisplayType");
                moduleId = args.getLong("ModuleId");
                if (type.equals("Module")) {
                    displayType = FeedEnums.DisplayType.Module;
                } else if (type.equals("Search")) {
                    displayType = FeedEnums.DisplayType.Search;
                    searchTerm = args.getString("SearchTerm");
                } else if (type.equals("FeedQuery")) {
                    displayType = FeedEnums.DisplayType.FeedQuery;
                } else if (type.equals("Feed")) {
                    displayType = FeedEnums.DisplayType.Module;
                } else if (type.equals("FeedGroup")) {
                    displayType = FeedEnums.DisplayType.FeedGroup;
                } else if (type.equals("Preview")) {
                    displayType = FeedEnums.DisplayType.Preview;
                    previewLink = args.getString("PreviewLink");
                    previewTitle = args.getString("PreviewTitle");
                    previewImages = args.getStringArrayList("PreviewImages");
                } else if (type.equals("Download")) {
                    displayType = FeedEnums.DisplayType.Download;
                } else if (type.equals("Media")) {
                    displayType = FeedEnums.DisplayType.Media;
                }
            } else {
                displayType = FeedEnums.DisplayType.All;
            }
            if (args != null && args.containsKey("HideTabStrip")) {
                hideTabStrip = args.getBoolean("HideTabStrip");
            } else {
                hideTabStrip = true;
            }

            if (hideTabStrip) {
                mainActivity.setTabStripVisibility(View.GONE);
            }

            // tab view host
            if (!(getParentFragment() instanceof TabsHostFragment)) {
                mainActivity.resetTabHost();
            }

            // restore data
            if (savedInstanceState != null && savedInstanceState.containsKey(STATE_PAUSE_ON_SCROLL)) {
                // A missing key keeps the field's default, so only values that were actually saved
                // are restored.
                pauseOnScroll = savedInstanceState.getBoolean(STATE_PAUSE_ON_SCROLL, false);
            }
            if (savedInstanceState != null && savedInstanceState.containsKey(STATE_PAUSE_ON_FLING)) {
                pauseOnFling = savedInstanceState.getBoolean(STATE_PAUSE_ON_FLING, true);
            }

            appContext.analytics.trackView("FeedArticleList");

            // save orientation
            orientation  = getActivity().getResources().getConfiguration().orientation;

            // restore data
            if (feedAdapter == null) {
                loadItems();
            } else {
                // update width
                setupLayoutForWidth(false, null, false, false);

                // This branch tests for zero entries, while the tasks test for one, because their
                // lists always start with a null.
                if (feedAdapter.getItemCount() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    if (recyclerView.getAdapter() == null) {
                        recyclerView.setAdapter(feedAdapter);
                    }
                    recyclerView.setVisibility(View.VISIBLE);
                }
            }
            resumed = false;
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host activity must implement OnFeedItemsListener. Any other host fails at attach
            // time with a ClassCastException that names the context.
            listener = (OnFeedItemsListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnHeadlineSelectedListener");
        }
    }

    /**
     * Remembers the first fully visible item so that a later restore can scroll back to it.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        try {
            ConfigHelper.apply(getActivity());

            // save first visible item
            if (recyclerView.getLayoutManager() != null && feedAdapter != null) {
                int firstVisibleItemPosition = ((GridLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
                FeedItem firstVisibleItem = feedAdapter.getItem(firstVisibleItemPosition);
                if (firstVisibleItem != null) {
                    lastVisibleItemId = firstVisibleItem.getFeedItemId();
                }
            }

            // switch adapter based on orientation
            if (newConfig.orientation != orientation) {
                // On an orientation change, the layout state is saved and the layout manager
                // removed. That makes setupLayoutForWidth build a new one for the new width. For
                // non-premium users the null slots are also placed again for the new column count.
                orientation = newConfig.orientation;

                // save recycleview state
                if (recyclerView != null && recyclerView.getLayoutManager() != null)
                    savedListState = recyclerView.getLayoutManager().onSaveInstanceState();

                // reset layout manager
                recyclerView.setLayoutManager(null);

                // remove filler items
                if (feedAdapter != null && feedAdapter.getItems() != null && !appContext.isPremium) {

                    // skipOnly first removes every null, including the leading one, which is why a
                    // null is put back at index 0 straight after.
                    padItemList(feedAdapter.getItems(), true, false);
                    feedAdapter.getItems().add(0, null);
                }
            }

            setupLayoutForWidth(false, null, false, false);
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    @Override
    public boolean onClose() {
        return false;
    }

    public boolean k() {
        return false;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        ContextMenu.ContextMenuInfo info = item.getMenuInfo();
        // Assumes the menu info is an AdapterContextMenuInfo, and uses its position directly as
        // the adapter index.
        AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) info;

        try {
            int pos = getAdapterPosition(acmi.position);

            if (item.getItemId() == R.id.feeditem_context_menu_toggle_star) {
                toggleStar(pos);
                return true;
            } else if (item.getItemId() == R.id.feeditem_context_menu_toggle_read) {
                toggleRead(pos);
                return true;
            } else if (item.getItemId() == R.id.feeditem_context_menu_toggle_played) {
                togglePlayed(pos);
                return true;
            } else if (item.getItemId() == R.id.feeditem_context_menu_delete) {
                deleteItem(pos);
                return true;
            } else {
                return super.onContextItemSelected(item);
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
        // Reached only when one of the handlers above threw.
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //初始化上下文变量
        appContext = (ApplicationContext) getActivity().getApplicationContext();
        mainActivity = (MainActivity) getActivity();

        // Paging starts from the first page with more rows still expected.
        pageIndex = 0;
        allLoaded = false;

        lastVisibleItemId = null;

        // make menus
        setHasOptionsMenu(true);

        appContext.preferences.load();

        // Thumb Width
        boolean isTablet = appContext.getResources().getBoolean(R.bool.is_tablet);
        // The thumbnail width is 150 dp on tablets and 130 dp otherwise, converted to pixels; at
        // density 2 that is 300 or 260 px.
        thumbWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, isTablet ? 150 : 130, appContext.getResources().getDisplayMetrics());

        // Zero horizontal padding makes the column thresholds in setupLayoutForWidth and
        // padItemList 660 and 980 dp.
        horizontalPadding = DisplayUtils.dpToPx(appContext, 0F);
        verticalPadding = DisplayUtils.dpToPx(appContext, 2F);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        try {
            AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
            int pos = getAdapterPosition(acmi.position);
            FeedItem item = getFeedItem(pos);
            if (item == null) return;

            if (item.getTitle() != null) menu.setHeaderTitle(item.getTitle());

            // Delete stays visible unless the item's feed has metadata that forbids deleting.
            // Feeds without metadata always offer it.
            MetadataModuleFeed metadataFeed = appContext.feedQueryHelper.metadataFeedsById.get(item.getFeed().getFeedId());

            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.feeditem_context_menu, menu);
            MenuItem deleteMenuItem = menu.findItem(R.id.feeditem_context_menu_delete);
            if (metadataFeed != null) {
                deleteMenuItem.setVisible(metadataFeed.IsAllowDelete);
            } else {
                deleteMenuItem.setVisible(true);
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.feeditem_option_menu, menu);
        try {
            searchMenuItem = menu.findItem(R.id.menu_search);
            // Location 1 shows the menu search item. Location 2 instead uses the app bar search
            // view wired up in onResume.
            if (appContext.metadata.MetadataSetting.SearchLocation == 1) {
                searchMenuItem.setVisible(true);
            }
            searchView = (SearchView) searchMenuItem.getActionView();

            // Must run after searchView has been taken from the menu item, because it configures
            // that view.
            setupSearchView();

            //Change menu icon color
            if (ColorUtils.getContrastColor(appContext.themeManager.getThemeSettings().ActionBarBgColor) == Color.WHITE) {
                // The icon is tinted white when white text stands out on the action bar colour,
                // and grey600 on a light bar.
                searchMenuItem.setIcon(R.drawable.magnify);
                IconTinter.tint(appContext, searchMenuItem, R.color.white);
            } else {
                searchMenuItem.setIcon(R.drawable.magnify);
                IconTinter.tint(appContext, searchMenuItem, R.color.grey600);

            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.feeditem, null);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (recyclerView != null) recyclerView.setAdapter(null);

        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    @Override
    public void onLowMemory() {
        appContext.trimMemory();
        super.onLowMemory();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Show-read and hide-read write the preference and reload the list. Every item, handled or
        // not, falls through to super, and its result is returned.
        switch (item.getItemId()) {
            case R.id.menu_sortby:
                showSortDialog();
                break;
            case R.id.menu_search:
                getActivity().onSearchRequested();
                break;
            case R.id.menu_deleteallread:
                confirmDeleteAll(true);
                break;
            case R.id.menu_delete_all:
                confirmDeleteAll(false);
                break;

            case R.id.menu_mark_all_read:
                markAllRead();
                break;
            case R.id.menu_show_read:
                // show read items
                appContext.preferences.setHideRead(false);
                loadItems();
                break;
            case R.id.menu_hide_read:
                appContext.preferences.setHideRead(true);
                loadItems();
                break;
            case R.id.menu_layout:
                showLayoutPicker();
                break;
            case R.id.menu_unsubscribe:
                confirmUnsubscribe();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Undoes what onResume set up: selection mode off, receiver unregistered, bottom sheet
        // callback removed and the first playback refresh cancelled.
        super.onPause();

        if (feedAdapter != null) {
            feedAdapter.setSelectionMode(false);
        }
        unregisterConnectivityReceiver();
        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();

        }
        // save recycleview state
        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            // The state is kept for the next layout manager that setupLayoutForWidth creates.
            savedListState = recyclerView.getLayoutManager().onSaveInstanceState();
        }
        resumed = true;
        // Removes only runnables still waiting on delayHandler. Rounds already posted on the view
        // are not on this handler.
        delayHandler.removeCallbacksAndMessages(null);

        BottomSheetBehaviorEx bottomSheetBehavior;
        bottomSheetBehavior = (BottomSheetBehaviorEx) BottomSheetBehavior.from(getActivity().findViewById(R.id.bottom_sheet_frame));
        // Must remove the same sheetCallback object that onResume added, which is why it is a
        // field.
        bottomSheetBehavior.removeBottomSheetCallback(sheetCallback);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Preview hides every action except the layout picker. Otherwise exactly one of show-read
        // and hide-read is visible, the opposite of the current preference, and metadata settings
        // can hide the read toggles, the delete actions and the layout picker. Unsubscribe is
        // hidden in both cases.
        MenuItem menuShowRead = menu.findItem(R.id.menu_show_read);
        MenuItem menuHideRead = menu.findItem(R.id.menu_hide_read);
        MenuItem menuUnsubscribe = menu.findItem(R.id.menu_unsubscribe);
        MenuItem menuSearch = menu.findItem(R.id.menu_search);
        MenuItem menuMarkAllRead = menu.findItem(R.id.menu_mark_all_read);
        MenuItem deleteAll = menu.findItem(R.id.menu_delete_all);
        MenuItem menuDeleteAllRead = menu.findItem(R.id.menu_deleteallread);
        MenuItem menuSortBy = menu.findItem(R.id.menu_sortby);
        MenuItem menuLayout = menu.findItem(R.id.menu_layout);

        // hide some menu
        if (displayType == FeedEnums.DisplayType.Preview) {
            menuShowRead.setVisible(false);
            menuHideRead.setVisible(false);
            menuSearch.setVisible(false);
            menuMarkAllRead.setVisible(false);
            deleteAll.setVisible(false);
            menuDeleteAllRead.setVisible(false);
            menuSortBy.setVisible(false);
            menuUnsubscribe.setVisible(false);
        } else {
            menuShowRead.setEnabled(true);
            menuHideRead.setEnabled(true);

            if (appContext.preferences.isHideRead()) {
                menuShowRead.setVisible(true);
                menuHideRead.setVisible(false);
            } else {
                menuShowRead.setVisible(false);
                menuHideRead.setVisible(true);
            }

            if (!appContext.metadata.MetadataSetting.IsAllowHideRead) {
                menuShowRead.setVisible(false);
                menuHideRead.setVisible(false);
            }

            if (!appContext.metadata.MetadataSetting.IsAllowDelete) {
                deleteAll.setVisible(false);
                menuDeleteAllRead.setVisible(false);
            }

            menuUnsubscribe.setVisible(false);

            // The layout picker needs a module id, so it is offered only when ModuleId came with
            // the arguments.
            menuLayout.setVisible(moduleId != null);

            if (!appContext.metadata.MetadataSetting.IsAllowSwitchLayout) {
                menuLayout.setVisible(false);
            }
        }

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registers this fragment with the activity as the current feed list before anything else
        // runs.
        mainActivity.setCurrentFeedFragment(this);

        // Selection mode is switched on while resumed and off again in onPause.
        if (feedAdapter != null) {
            feedAdapter.setSelectionMode(true);
        }

        if (appContext.preferences.isHideRead()) {
            Toast.makeText(appContext, getString(R.string.read_hidden_hint), Toast.LENGTH_LONG).show();
        }

        setMenuVisibility(true);

        appBarLayout.setExpanded(true);

        // An expanded bottom sheet is collapsed when the list comes back.
        if (mainActivity.isBottomSheetExpanded()) {
            mainActivity.collapseBottomSheet(null, false);
        }

        // appBarSearchView is found here, which is also what lets updateTitle set titles. Nested
        // in ModulesFragment, or in Preview, the app bar search is hidden. Otherwise a tap on it
        // expands the menu search item.
        appBarSearchView = (TextView) getActivity().findViewById(R.id.app_bar_search);

        // modules
        if (getParentFragment() instanceof ModulesFragment || displayType == FeedEnums.DisplayType.Preview) {
            appBarSearchView.setVisibility(View.GONE);
        } else {
            if (appBarSearchView != null) {
                appBarSearchView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        searchMenuItem.expandActionView();
                    }
                });

                if (appContext.metadata.MetadataSetting.SearchLocation == 2) {
                    appBarSearchView.setVisibility(View.VISIBLE);
                } else {
                    appBarSearchView.setVisibility(View.GONE);
                }
            }
        }

        registerConnectivityReceiver();
        appContext.screenTracker.setCurrentScreen(FeedEnums.ScreenType.FeedArticleView);

        // check orientation change
        if (orientation != getActivity().getResources().getConfiguration().orientation) {

            // save recycleview state
            if (recyclerView != null && recyclerView.getLayoutManager() != null) {
                // When the orientation differs from the one the layout was built for, the list
                // state is saved and setupLayoutForWidth runs without building a new adapter. The
                // new orientation is then recorded.
                savedListState = recyclerView.getLayoutManager().onSaveInstanceState();
            }

            // recreate layout
            setupLayoutForWidth(false, null, false, false);

            orientation = getActivity().getResources().getConfiguration().orientation;
        }

        updateTitle();
        // loadNextPage starts RefreshItemStateTask here, so rows changed while the fragment was
        // paused are picked up.
        if (resumed) {
            loadNextPage();
            resumed = false;
        }

        BottomSheetBehaviorEx bottomSheetBehavior;
        bottomSheetBehavior = (BottomSheetBehaviorEx) BottomSheetBehavior.from(getActivity().findViewById(R.id.bottom_sheet_frame));
        // The callback is added on every resume and removed on every pause, so only the visible
        // list reacts to the bottom sheet.
        bottomSheetBehavior.addBottomSheetCallback(sheetCallback);

        // Starts the once-a-second refreshPlaybackState loop.
        delayHandler.postDelayed(playbackRefreshRunnable, 1000L);

        // reset swipeview position
        int refreshBarTopMarginResId = R.dimen.swipe_refresh_progress_bar_start_margin;
        int refreshBarBottomMarginResId = R.dimen.swipe_refresh_progress_bar_end_margin;

        // The spinner's start and end offsets are the dimension margins plus this toolbar height.
        int toolbarHeight = getToolbarHeight();

        //设置上下拉刷新布局的显示参数
        swipeContainer.setProgressViewOffset(false, getResources().getDimensionPixelSize(refreshBarTopMarginResId) + toolbarHeight, getResources().getDimensionPixelSize(refreshBarBottomMarginResId) + toolbarHeight);
        // Non-premium users get the host's bottom view refreshed on every resume.
        if (!appContext.isPremium) {
            mainActivity.refreshBottomView();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves the two pause flags, and also the layout manager state under LIST_STATE_KEY, which
        // onViewStateRestored reads back into savedListState.
        outState.putBoolean(STATE_PAUSE_ON_SCROLL, pauseOnScroll);
        outState.putBoolean(STATE_PAUSE_ON_FLING, pauseOnFling);

        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            savedListState = recyclerView.getLayoutManager().onSaveInstanceState();
            outState.putParcelable("LIST_STATE_KEY", savedListState);
        }
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {

    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        // An upward gesture hides the toolbar and the media bottom bar, and a downward one shows
        // them. Each acts only when the toolbar is in the opposite state, so repeated gestures do
        // nothing.
        if (scrollState == ScrollState.UP) {
            if (mainActivity.isToolbarShown()) {
                mainActivity.hideToolbar(null);
                appContext.mediaController.hideBottomBar();
            }
        } else if (scrollState == ScrollState.DOWN) {
            if (!mainActivity.isToolbarShown()) {
                mainActivity.showToolbar(null);
                appContext.mediaController.showBottomBar();
            }
        }
    }

    @Override
    public void onDownMotionEvent() {

    }

    @Override
    public void onStart() {
        super.onStart();
    }


    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        if (savedInstanceState != null) {
            // The restored state waits in savedListState until setupLayoutForWidth next creates a
            // layout manager.
            savedListState = savedInstanceState.getParcelable("LIST_STATE_KEY");
        }
    }

    public BottomSheetBehavior.BottomSheetCallback sheetCallback = new BottomSheetBehavior.BottomSheetCallback() {

        @Override
        public void onStateChanged(View bottomSheet, int newState) {
            try {
                // Reloads whenever the bottom sheet becomes hidden or collapsed; other states are
                // ignored.
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    loadItems();
                } else if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    loadItems();
                }
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }

        }

        @Override
        public void onSlide(View bottomSheet, float offset) {

        }
    };

    public interface OnFeedItemsListener {

        /**
         * Receives the whole current list, null slots included, together with the module, the
         * display mode, the search term, pageIndex, allLoaded, the tapped position and moduleId.
         */
        void onFeedItemSelected(List<FeedItem> items, com.appyet.data.Module module, FeedEnums.DisplayType displayType, String searchTerm, int pageIndex, boolean allLoaded, int position, Long moduleId);
    }

    public void markAllRead() {

        try {
            // One listener serves both dialog buttons, and only the positive button starts
            // MarkAllReadTask.
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        new MarkAllReadTask().execute();
                    }
                }
            };

            // With the confirmation preference off, the task starts at once with no dialog.
            if (appContext.preferences.isConfirmMarkAllRead()) {
                MaterialAlertDialogBuilder mDialog = new MaterialAlertDialogBuilder(getActivity());
                mDialog.setMessage(R.string.confirm_message).setPositiveButton(getString(R.string.ok), listener).setNegativeButton(getString(R.string.cancel), listener).show();
            } else {
                new MarkAllReadTask().execute();
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    @Override
    public void onLayoutSelected(String layout) {

        // Stores the chosen layout on module; a list without one (a search from the All list)
        // keeps its plain layout. The adapter's own list is reused for the new adapter.
        if (module != null) module.setLayout(layout);
        List<FeedItem> items = feedAdapter.getItems();
        // Non-premium lists are stripped of nulls and padded again for the new layout, then get
        // the leading null back.
        if (!appContext.isPremium) {
            padItemList(items, true, false);
            items.add(0, null);
        }

        // reset view & adapter
        recyclerView.setAdapter(null);
        // Removing both the adapter and the layout manager, then forcing the rebuild, makes
        // setupLayoutForWidth build a new adapter, span lookup and listeners for the new layout.
        recyclerView.setLayoutManager(null);
        setupLayoutForWidth(true, items, false, true);

        // adapter
        if (feedAdapter.getItemCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(feedAdapter);
            }
            recyclerView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Scans every adapter entry for lastVisibleItemId and scrolls to that index minus offset;
     * found at 10 with an offset of 1, it scrolls to 9. With duplicates the last match wins.
     */
    public final void scrollToSavedPosition(int offset) {
        try {
            if (lastVisibleItemId != null && feedAdapter != null) {
                for (int i = 0; i < feedAdapter.getItemCount(); i++) {
                    FeedItem feedItem = feedAdapter.getItem(i);
                    if (feedItem != null && feedItem.getFeedItemId().equals(lastVisibleItemId)) {
                        recyclerView.getLayoutManager().scrollToPosition(i - offset);
                    }
                }
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        } finally {
            // Cleared whether or not the item was found, so the restore happens only once.
            lastVisibleItemId = null;
        }
    }

    @Override
    public void onUpdate(Intent intent) {
        try {
            // Reloads only while isVisible() is true, so lists that are not shown skip the query.
            if (isVisible()) loadItems();
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Looks the item up on the UI thread, flips isRead both in memory and in the database off the
     * UI thread, then redraws that row and refreshes the host's counts.
     */
    public class ToggleReadTask extends BackgroundTask<Void, Void, Void> {
        public FeedItem item;
        public int position;

        public ToggleReadTask(int pos) {
            this.position = pos;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            showRefreshAfterDelay();
            try {
                item = getFeedItem(position);
                if (item == null) return;
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                if (item.getIsRead()) {
                    item.setIsRead(false);
                    appContext.db.updateRead(item, false);
                } else {
                    item.setIsRead(true);
                    appContext.db.updateRead(item, true);
                }
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            // A fragment that was detached while the task ran skips all UI work.
            if (!isAdded()) return;
            resetRefreshCount();
            feedAdapter.updateItem(item);//更新单个item
            mainActivity.refreshCounts();
        }
    }


    /**
     * Unstarring only clears the star. Starring sets it and, when the mark-unread-on-star
     * preference is on, also marks the item unread in memory and in the database.
     */
    public class ToggleStarTask extends BackgroundTask<Void, Void, Void> {

        public int position;
        public FeedItem item;

        public ToggleStarTask(int pos) {
            position = pos;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            showRefreshAfterDelay();
            try {
                item = getFeedItem(position);
                if (item == null) return;
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                if (item == null) return null;

                if (item.getIsStar()) {
                    item.setIsStar(false);
                    appContext.db.updateStar(item.getFeedItemId(), false);
                } else {
                    item.setIsStar(true);
                    appContext.db.updateStar(item.getFeedItemId(), true);

                    if (appContext.preferences.isMarkUnreadOnStar()) {
                        item.setIsRead(false);
                        appContext.db.updateRead(item, false);
                    }
                }
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (!isAdded()) return;
            resetRefreshCount();
            feedAdapter.updateItem(item);
        }
    }

    /**
     * Finds the tapped item's feed in feedsById and reads that feed's module from the database in
     * the background. It then asks the host to open the module by its type, id and guid.
     */
    public class OpenChannelTask extends BackgroundTask<Void, Void, Void> {
        public final int position;
        public com.appyet.data.Module module;

        public OpenChannelTask(int pos) {
            this.position = pos;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            try {
                showRefreshAfterDelay();
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                FeedItem item = feedAdapter.getItem(position);
                if (item != null && item.getFeed() != null) {
                    Feed feed = feedsById.get(item.getFeed().getFeedId());
                    if (feed != null) {
                        module = appContext.db.getModule(feed.getModuleId());
                    }

                }
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                if (!isAdded()) return;
                // Nothing opens when the item, its feed or the module could not be found.
                if (module != null) {
                    mainActivity.openModule(module.getType(), module.getModuleId(), module.getGuid(), true, true);
                }

            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
        }
    }

    /**
     * Refreshes the fields of rows already shown without changing which rows the list holds.
     * reloadFeedItems is given the adapter's list, and its results are indexed by id. Each shown
     * item whose stored copy differs takes the stored values through applyChange, and one
     * notifyDataSetChanged then covers every change.
     */
    public class RefreshItemStateTask extends BackgroundTask<Void, Void, Void> {
        public List<FeedItem> items;
        public boolean changed;
        public Hashtable<Long, FeedItem> itemsById;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            emptyView.setVisibility(View.GONE);
            showRefreshAfterDelay();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                items = appContext.db.reloadFeedItems(feedAdapter.getItems());

                itemsById = new Hashtable<>();
                for (FeedItem item : items) {
                    itemsById.put(item.getFeedItemId(), item);
                }

                for (int i = 0; i < feedAdapter.getItemCount(); i++) {
                    FeedItem item = feedAdapter.getItem(i);
                    if (item == null) continue;
                    // Null slots and negative ids have no stored copy to compare with, so they are
                    // skipped.
                    if (item.getFeedItemId() == null || item.getFeedItemId() < 0) continue;
                    FeedItem fromDbItem = itemsById.get(item.getFeedItemId());

                    if (fromDbItem != null && !fromDbItem.compare(item, appContext)) {
                        item.applyChange(fromDbItem);
                        changed = true;
                    }
                }
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                if (!isAdded()) return;
                resetRefreshCount();

                if (!(getParentFragment() instanceof TabsHostFragment)) {
                    updateTitle();
                }

                if (feedAdapter != null && recyclerView.getAdapter() != null && changed) {
                    feedAdapter.notifyDataSetChanged();
                }

                // A count of 1 means only the leading null is left, so the empty view shows.
                if (feedAdapter.getItemCount() == 1) {
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);

                    if (recyclerView.getAdapter() == null) {
                        recyclerView.setAdapter(feedAdapter);
                    }
                    recyclerView.setVisibility(View.VISIBLE);

                }

                // Called without createAdapter or force, so a layout manager is built only when
                // the view has none.
                setupLayoutForWidth(false, null, false, false);
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
            // Cleared even after an error, so loadNextPage can start another task later.
            refreshItemsTask = null;
        }
    }

    /**
     * Appends one 50-row page after the rows a refresh already loaded. The offset is pageSize +
     * (pageIndex - 1) × 50, with pageIndex incremented first. With pageSize 50 the first call
     * starts at 50 and the second at 100; after a refresh that kept 130 rows they start at 130 and
     * 180.
     */
    public class LoadMoreItemsTask extends BackgroundTask<Void, Void, Void> {
        public List<FeedItem> items;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // Incremented even when allLoaded stops the query below.
                pageIndex++;

                if (feedAdapter != null) {
                    // Preview has no case here, so its items stay null and the page counts as the
                    // last.
                    if (!allLoaded) {
                        switch (displayType) {
                            case Module:
                            case Media:
                                items = appContext.db.getModuleFeedItems(moduleId, 50L, pageSize + (pageIndex - 1) * 50L);
                                break;
                            case FeedGroup:
                                FeedModuleGroup feedGroupItem;
                                Gson gson = new Gson();
                                // The module's JSON data is read into a FeedModuleGroup through
                                // Gson.fromJson. A null group or an empty feed id list leaves items null,
                                // which ends paging.
                                feedGroupItem = gson.fromJson(module.getJsonData(), FeedModuleGroup.class);
                                if (feedGroupItem != null) {
                                    List<Long> feedIds = feedGroupItem.feedIds;
                                    if (feedIds != null && feedIds.size() > 0) {
                                        items = appContext.db.getFeedGroupItems(feedGroupItem, 50L, pageSize + (pageIndex - 1) * 50L);
                                    }
                                }
                                break;
                            case All:
                                items = appContext.db.getAllFeedItems(50L, pageSize + (pageIndex - 1) * 50L);
                                break;
                            case Search:
                                items = appContext.db.searchFeedItems(searchTerm, 50L, pageSize + (pageIndex - 1) * 50L);
                                break;
                            case FeedQuery:
                                items = appContext.feedQueryHelper.queryFeedItems(module, 50L, pageSize + (pageIndex - 1) * 50L);
                                break;
                            case Download:
                                // Download mode keeps items with an enclosure that are not
                                // deleted, and passes the tracker's download ids as well.
                                items = appContext.db.getFeedItemsWhere("EnclosureLink is not null AND IsDeleted = 0", getDownloadedIds(), 50L, pageSize + (pageIndex - 1) * 50L);
                                break;
                        }
                    }
                }

                // padding
                if (!appContext.isPremium) {
                    // paddingBottom makes padItemList carry the null-slot pattern on from where
                    // the current list ends.
                    padItemList(items, false, true);
                }
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                if (!isAdded()) return;
                // A page with fewer than 50 rows, null slots aside, marks the end.
                if (items != null && items.size() != 0) {
                    // adapter
                    feedAdapter.addItems(items);

                    // page size
                    loadedCount = feedAdapter.getItemCount();

                    // all loaded
                    if (items.size() - Collections.frequency(items, null) < 50L) allLoaded = true;
                } else {
                    // A null or empty page also marks the end.
                    allLoaded = true;
                }
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }

        }
    }

    /**
     * Full reload. It resets paging, reloads the module and feed tables, and queries the first
     * page for the current mode from offset 0; Preview parses the remote feed instead.
     * onPostExecute builds the layout when no adapter is attached, and otherwise swaps the
     * adapter's items.
     */
    public class RefreshItemsTask extends BackgroundTask<Void, Void, Void> {

        public List<FeedItem> items;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            emptyView.setVisibility(View.GONE);
            showRefreshAfterDelay();
            // pageSize keeps the number of rows already shown. With 173 entries in the adapter the
            // first query asks for 173 rows, while a small or empty list asks for 50.
            pageIndex = 0;
            allLoaded = false;

            // The scroll listener is reset along with pageIndex and allLoaded.
            if (scrollListener != null)
                scrollListener.reset();

            // page size
            if (feedAdapter != null && feedAdapter.getItemCount() > 50L)
                pageSize = feedAdapter.getItemCount();
            else
                pageSize = 50L;
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                List<com.appyet.data.Module> modules = appContext.db.getModules();
                // The table is created once and afterwards only added to, or cleared when the
                // query returns null. Modules missing from a non-null result keep their old
                // entries.
                if (modulesById == null) {
                    modulesById = new Hashtable<>();
                }
                if (modules != null) {
                    for (com.appyet.data.Module feedModule : modules) {

                        modulesById.put(feedModule.getModuleId(), feedModule);
                    }
                } else {
                    modulesById.clear();
                }
                if (moduleId != null) {
                    // module is looked up again from moduleId on every refresh. With no moduleId
                    // it is null, and the layout falls back to the plain list.
                    module = modulesById.get(moduleId);
                } else {
                    module = null;

                }

                // load feeds
                List<Feed> feedList = appContext.db.getFeeds();
                // The same feed list also goes to feedQueryHelper.
                appContext.feedQueryHelper.feeds = feedList;
                if (feedsById == null) {
                    feedsById = new Hashtable<>();
                }
                // Feed metadata is rebuilt from scratch on every refresh.
                if (appContext.feedQueryHelper.metadataFeedsById == null) {
                    appContext.feedQueryHelper.metadataFeedsById = new Hashtable<>();
                }
                else {
                    appContext.feedQueryHelper.metadataFeedsById.clear();
                }
                if (feedList != null) {

                    for (com.appyet.data.Feed feed : feedList) {
                        feedsById.put(feed.getFeedId(), feed);

                        // metadata
                        for (MetadataModuleFeed mFeed : appContext.metadata.MetadataModuleFeeds) {
                            // Each feed is matched to the first MetadataModuleFeeds entry with the
                            // same Guid.
                            if (mFeed.Guid.equals(feed.getGuid())) {
                                appContext.feedQueryHelper.metadataFeedsById.put(feed.getFeedId(), mFeed);
                                break;
                            }
                        }
                    }
                } else {
                    feedsById.clear();
                }
                // From here on, feedQueryHelper and this fragment share one feed table.
                appContext.feedQueryHelper.feedsById = feedsById;

                switch (displayType) {
                    case Module:
                    case Media:
                        // Module and Media modes share one query by module id. The count is
                        // pageSize × (pageIndex + 1), and pageIndex is 0 here.
                        items = appContext.db.getModuleFeedItems(moduleId, pageSize * (pageIndex + 1), 0L);
                        break;
                    case FeedGroup:
                        FeedModuleGroup feedGroupItem;
                        Gson gson = new Gson();
                        feedGroupItem = gson.fromJson(module.getJsonData(), FeedModuleGroup.class);
                        if (feedGroupItem != null) {
                            List<Long> feedIds = feedGroupItem.feedIds;
                            if (feedIds != null && feedIds.size() > 0) {
                                items = appContext.db.getFeedGroupItems(feedGroupItem, pageSize * (pageIndex + 1), 0L);
                            }
                        }
                        break;
                    case All:
                        items = appContext.db.getAllFeedItems(pageSize * (pageIndex + 1), 0L);
                        break;
                    case Search:
                        items = appContext.db.searchFeedItems(searchTerm, pageSize * (pageIndex + 1), 0L);
                        break;
                    case FeedQuery:
                        items = appContext.feedQueryHelper.queryFeedItems(module, pageSize * (pageIndex + 1), 0L);
                        break;
                    case Download:
                        items = appContext.db.getFeedItemsWhere("EnclosureLink is not null AND IsDeleted = 0", getDownloadedIds(), pageSize * (pageIndex + 1), 0L);
                        break;
                    // Preview tries to parse the link as RSS, then Atom, then RDF. Each parser
                    // runs only when the previous result is null or Failed, and a success is
                    // tagged with its feed type.
                    case Preview:
                        Feed f = new Feed();
                        f.setLink(previewLink);
                        try {
                            FeedParserResult result = null;
                            // RssParser
                            result = new RssParser(appContext).parse(f);
                            if (result != null && result.getStatus() == FeedParserResult.Status.Success) {
                                result.getFeed().setFeedType(Feed.FeedTypeEnum.RSS);
                            }
                            // AtomParser
                            if (result == null || result.getStatus() == FeedParserResult.Status.Failed) {
                                result = new AtomParser(appContext).parse(f);
                                if (result != null && result.getStatus() == FeedParserResult.Status.Success) {
                                    result.getFeed().setFeedType(Feed.FeedTypeEnum.ATOM);
                                }
                            }
                            // RdfParser
                            if (result == null || result.getStatus() == FeedParserResult.Status.Failed) {
                                result = new RdfParser(appContext).parse(f);
                                if (result != null && result.getStatus() == FeedParserResult.Status.Success) {
                                    result.getFeed().setFeedType(Feed.FeedTypeEnum.RDF);
                                }
                            }
                            // check result
                            if (result == null || result.getStatus() == FeedParserResult.Status.Failed
                                    || result.getFeed() == null || result.getFeed().getFeedItems() == null)
                                break;
                            // A failure, missing items or NoChange leaves the case before items is
                            // set, so the list below is empty.
                            if (result.getStatus() == FeedParserResult.Status.NoChange)
                                break;
                            items = result.getFeed().getFeedItems();

                            // Preview items get a blank module, and a synthetic feed with id -1
                            // that carries the link, the title and the first preview image.
                            module = new com.appyet.data.Module();

                            Feed feed = new Feed();
                            feed.setFeedId(-1L);
                            feed.setLink(previewLink);
                            feed.setTitle(previewTitle);
                            if (previewImages != null && previewImages.size() > 0) {
                                feed.setImageLink(previewImages.get(0));
                            }

                            // feedQueryHelper.feedsById is the same table as feedsById, so the
                            // synthetic feed is added to both.
                            appContext.feedQueryHelper.feedsById.put(feed.getFeedId(), feed);

                            long id = 0;
                            for (FeedItem item : items) {
                                // item
                                item.setFeed(feed);
                                // Preview items get sequential ids from 0 in list order.
                                // prepareFeedItem runs on each one, and warmUp then receives the
                                // whole list.
                                item.setFeedItemId(id);

                                // fetch feed item
                                appContext.syncManager.prepareFeedItem(feed, item);
                                id++;
                            }

                            // warm up
                            appContext.syncManager.warmUp(items, false);

                        } catch (Exception ex) {
                            ErrorLogger.logException(ex);
                        }
                        break;
                }
                // From here on items is never null, so the leading null below always has a list to
                // go into.
                if (items == null) items = new ArrayList<FeedItem>();

                // page size
                loadedCount = items.size();

                // reset flags
                if (items != null) {
                    for (int i = 0; i < items.size(); i++) {
                        // Every loaded item's flag is reset to None before it is shown.
                        items.get(i).setFlag(FeedItem.FlagEnum.None);
                    }
                }

                // padding
                if (!appContext.isPremium) {
                    // Padding is applied before the leading null is added. On a one-column screen,
                    // the default list's slots at 1, 12 and 23 therefore end up at 2, 13 and 24.
                    padItemList(items, false, false);
                }
                // This null at index 0 is why the empty checks compare the count with 1.
                items.add(0, null);

            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                // A fragment detached while the reload ran skips all UI work.
                if (!isAdded()) return;

                resetRefreshCount();
                if (!(getParentFragment() instanceof TabsHostFragment)) {
                    updateTitle();
                }
                // A new adapter and layout are built when there is no adapter, or when it was
                // detached as the sort dialog does. Otherwise the adapter's rows are replaced.
                if (feedAdapter == null || recyclerView.getAdapter() == null) {
                    setupLayoutForWidth(true, items, false, false);
                } else {
                    feedAdapter.replaceItems(items);
                }

                if (feedAdapter.getItemCount() == 1) {
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    if (recyclerView.getAdapter() == null) {
                        recyclerView.setAdapter(feedAdapter);
                    }
                    recyclerView.setVisibility(View.VISIBLE);
                }
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
            // Cleared in every case, so loadItems can start the next reload.
            loadTask = null;
        }
    }

    /**
     * Marks the module as unsubscribed and runs the database cleanUp off the UI thread.
     */
    public class UnsubscribeTask extends BackgroundTask<Void, Void, Void> {

        public UnsubscribeTask() {
        }

        @Override
        public void onPreExecute() {
        }

        @Override
        public Void doInBackground(Void... params) {
            appContext.db.updateModuleSubscription(moduleId, false);
            appContext.db.cleanUp();
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            if (!isAdded()) return;
            // Runs only while the fragment is still added; it pops the back stack of the
            // activity's support fragment manager.
            getActivity().getSupportFragmentManager().popBackStack();
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }

    }

    /**
     * Toggles the played state using the enclosure's position and duration. Duration 300 with
     * position 300 counts as played, so position becomes 0 and the item unread. Duration 300 with
     * position 120 jumps to 300 and marks the item read. Without a duration, a positive position
     * goes back to 0 and unread, and no position becomes 1 and read.
     */
    public class TogglePlayedTask extends BackgroundTask<Void, Void, Void> {
        public FeedItem item;
        public final int position;

        public TogglePlayedTask(int pos) {
            position = pos;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            showRefreshAfterDelay();
            try {
                item = getFeedItem(position);
                if (item == null) return;
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                if (item.getEnclosureCurrentPosition() != null && item.getEnclosureDuration() != null &&
                        item.getEnclosureDuration() > 0 && item.getEnclosureDuration().equals(item.getEnclosureCurrentPosition())) {
                    if (item.getIsRead()) {
                        item.setIsRead(false);
                        appContext.db.updateRead(item, false);
                    }
                    item.setEnclosureCurrentPosition(0);
                    appContext.db.updateEnclosurePosition(item.getFeedItemId(), 0);
                } else {
                    if (item.getEnclosureDuration() != null && item.getEnclosureDuration() != 0) {
                        item.setEnclosureCurrentPosition(item.getEnclosureDuration());
                        if (!item.getIsRead()) {
                            item.setIsRead(true);
                            appContext.db.updateRead(item, true);
                        }
                    } else if (item.getEnclosureCurrentPosition() != null && item.getEnclosureCurrentPosition() > 0) {
                        item.setEnclosureCurrentPosition(0);
                        if (item.getIsRead()) {
                            item.setIsRead(false);
                            appContext.db.updateRead(item, false);
                        }
                    } else {
                        item.setEnclosureCurrentPosition(1);
                        if (!item.getIsRead()) {
                            item.setIsRead(true);
                            appContext.db.updateRead(item, true);
                        }
                    }
                    // Every branch except the played-to-unplayed one stores the new position here;
                    // that one stores 0 above.
                    appContext.db.updateEnclosurePosition(item.getFeedItemId(), item.getEnclosureCurrentPosition());
                }
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            if (!isAdded()) return;
            resetRefreshCount();
            feedAdapter.updateItem(item);
            mainActivity.refreshCounts();
        }
    }

    /**
     * Marks items read according to the module type, then reloads the whole list, resets the
     * indicator and refreshes counts.
     */
    public class MarkAllReadTask extends BackgroundTask<Void, Void, Void> {
        public MarkAllReadTask() {
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            showRefreshAfterDelay();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // A list with no module (All) and a Search list mark the rows they show. Feed, Media
                // and FeedGroup modules are all marked read by module id.
                if (module == null || displayType == FeedEnums.DisplayType.Search) {
                    appContext.db.markItemsRead(feedAdapter.getItems());
                } else if (module.getType().equals("Feed") || module.getType().equals("Media")) {
                    appContext.db.markModuleRead(moduleId);
                } else if (module.getType().equals("FeedGroup")) {
                    appContext.db.markModuleRead(moduleId);
                } else if (module.getType().equals("FeedQuery")) {
                    // A FeedQuery module runs the read query of the first metadata SQL entry whose
                    // module has the same Guid as this one.
                    List<MetadataModuleFeedSql> sqls = appContext.metadata.MetadataModuleFeedSqls;
                    for (MetadataModuleFeedSql sql : sqls) {
                        for (MetadataModule metadataModule : appContext.metadata.MetadataModules) {
                            if (metadataModule.Id == sql.ModuleId && metadataModule.Guid.equals(module.getGuid())) {
                                // Returns at the first match, so at most one query runs.
                                appContext.db.markReadByQuery(sql.Query);
                                return null;
                            }
                        }
                    }
                } else {
                    // Any other type marks the adapter's current list, null slots included.
                    List<FeedItem> items = feedAdapter.getItems();
                    appContext.db.markItemsRead(items);
                }
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (!isAdded()) return;
            loadItems();
            resetRefreshCount();
            mainActivity.refreshCounts();

        }
    }

    /**
     * Deletes one item through deleteFeedItem, passing the showUndo flag on.
     */
    public class DeleteItemTask extends BackgroundTask<Void, Void, Void> {

        public FeedItem item;
        public final boolean showUndo;

        public DeleteItemTask(FeedItem item, boolean showUndo) {
            this.item = item;
            this.showUndo = showUndo;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            showRefreshAfterDelay();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                MetadataModuleFeed metadataFeed = appContext.feedQueryHelper.metadataFeedsById.get(item.getFeed().getFeedId());
                // Feeds without metadata allow deletion; feeds whose metadata forbids it are
                // skipped.
                if (metadataFeed == null || metadataFeed.IsAllowDelete) {
                    appContext.db.deleteFeedItem(item, showUndo);
                }
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }

            return null;
        }

        private void undoDelete(View v) {
            new DeleteItemTask(item, false).execute();
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (!isAdded()) return;

            // With showUndo, the row is removed from the adapter and its list, and a six-second
            // snackbar offers undo. Without showUndo, the list reloads after 500 ms.
            if (showUndo) {
                // list items
                feedAdapter.removeItem(item);

                List<FeedItem> items = feedAdapter.getItems();
                if (appContext.feedQueryHelper != null && items != null) {
                    // If removeItem already took the item out of this same list, remove finds
                    // nothing and leaves the list unchanged.
                    items.remove(item);
                }

                Snackbar snackbar;
                snackbar = Snackbar.make(getActivity().findViewById(R.id.main_coordinator_layout), "1 " + getResources().getString(R.string.deleted), 6 * 1000);
                appContext.themeManager.styleSnackbar(snackbar);
                // Undo runs a new DeleteItemTask on the same item with showUndo false, and that
                // run ends in the delayed reload branch.
                snackbar.setAction(R.string.undo, (view) -> undoDelete(view));//撤销
                snackbar.show();
                mainActivity.refreshBottomView();
            } else {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadItems();
                    }
                }, 500L);
            }

            // indicator

            resetRefreshCount();
            // Both branches reset the indicator and refresh the host's counts.
            mainActivity.refreshCounts();
        }
    }

    /**
     * Deletes many items. Given a list, it deletes exactly those entries. Given null, it loads up
     * to 50000 entries for the current mode and keeps those that pass the filters below.
     * deletedCount is the value deleteFeedItems returns, and the undo snackbar shows it.
     */
    public class DeleteItemsTask extends BackgroundTask<Void, Void, Void> {

        public List<FeedItem> items;
        public int deletedCount = 0;
        public boolean onlyRead;
        public final boolean showUndo;
        public boolean hasItems;
        public List<FeedItem> loaded;

        public DeleteItemsTask(List<FeedItem> items, boolean showUndo, boolean onlyRead) {
            this.showUndo = showUndo;
            // hasItems records whether the caller supplied the list, which decides whether
            // doInBackground gathers candidates itself.
            if (items == null) {
                this.items = new ArrayList<FeedItem>();
                this.onlyRead = onlyRead;
                hasItems = false;
            } else {
                this.items = items;
                this.onlyRead = onlyRead;
                hasItems = true;
            }
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            try {
                showRefreshAfterDelay();
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // The 50000 count is passed with offset 0 in every mode.
                if (!hasItems) {
                    // load
                    switch (displayType) {
                        case Module:
                        case Media:
                            loaded = appContext.db.getModuleFeedItems(moduleId, 50000L, 0L);
                            break;
                        case FeedGroup:
                            FeedModuleGroup feedGroupItem;
                            Gson gson = new Gson();
                            feedGroupItem = gson.fromJson(module.getJsonData(), FeedModuleGroup.class);
                            if (feedGroupItem != null) {
                                List<Long> feedIds = feedGroupItem.feedIds;
                                if (feedIds != null && feedIds.size() > 0) {
                                    loaded = appContext.db.getFeedGroupItems(feedGroupItem, 50000L, 0L);
                                }
                            }
                            break;
                        case All:
                            loaded = appContext.db.getAllFeedItems(50000L, 0L);
                            break;
                        case Search:
                            loaded = appContext.db.searchFeedItems(searchTerm, 50000L, 0L);
                            break;
                        case FeedQuery:
                            loaded = appContext.feedQueryHelper.queryFeedItems(module, 50000L, 0L);
                            break;
                        case Download:
                            loaded = appContext.db.getFeedItemsWhere("EnclosureLink is not null AND IsDeleted = 0", getDownloadedIds(), 50000L, 0L);
                            break;
                    }

                    // With onlyRead, unread items are skipped. Starred items are always kept, even
                    // without onlyRead.
                    for (FeedItem item : loaded) {
                        // only read
                        if (onlyRead) {
                            if (!item.getIsRead()) {
                                continue;
                            }
                        }

                        // star
                        if (item.getIsStar()) continue;

                        // metadata
                        MetadataModuleFeed metadataFeed = appContext.feedQueryHelper.metadataFeedsById.get(item.getFeed().getFeedId());
                        // Items in feeds whose metadata forbids deleting are also kept.
                        if (metadataFeed != null && !metadataFeed.IsAllowDelete) continue;

                        items.add(item);
                    }

                }

                // delete
                if (items != null) {
                    // The filtered list goes to the database in one call.
                    deletedCount = appContext.db.deleteFeedItems(items, showUndo);
                }
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }

            return null;
        }

        private void undoDelete(View v) {
            // Undo reruns the task with the same list and showUndo false. hasItems is then true,
            // so no candidates are gathered again.
            new DeleteItemsTask(items, false, onlyRead).execute();
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            try {
                if (!isAdded()) return;

                // Both branches reload the list. The undo branch also resets the indicator,
                // refreshes counts, shows the snackbar and refreshes the bottom view.
                if (showUndo) {
                    loadItems();
                    resetRefreshCount();
                    mainActivity.refreshCounts();
                    Snackbar snackbar;
                    snackbar = Snackbar.make(getActivity().findViewById(R.id.main_coordinator_layout), deletedCount + " " + getResources().getString(R.string.deleted), 6 * 1000);
                    appContext.themeManager.styleSnackbar(snackbar);
                    snackbar.setAction(R.string.undo, (view) -> undoDelete(view));
                    snackbar.show();

                    mainActivity.refreshBottomView();
                } else {
                    loadItems();
                }
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }

        }
    }

    /**
     * Sets the toolbar title only once onResume has found appBarSearchView.
     */
    public void updateTitle() {
        try {
            if (appBarSearchView != null) {
                // The search term comes first, then the preview title, then the module name passed
                // through StringResolver. When all three are empty the title is left as it was.
                String title = "";
                if (!TextUtils.isEmpty(searchTerm)) {
                    title = searchTerm;
                    mainActivity.setToolbarTitle(title);
                } else if (!TextUtils.isEmpty(previewTitle)) {
                    title = previewTitle;
                    mainActivity.setToolbarTitle(title);

                } else if (module != null) {
                    title = module.getName();
                    title = StringResolver.resolve(appContext, title);
                    mainActivity.setToolbarTitle(title);
                }
            }
        } catch (Exception ex) {
            // Exceptions are logged only when they carry a message.
            String message = ex.getMessage();
            if (message != null)
                ErrorLogger.logException(ex);
        }
    }

    /**
     * A fresh UpdateReceiver is built around this fragment and registered for
     * appContext.updateAction on every resume. onPause unregisters it.
     */
    public final void registerConnectivityReceiver() {
        connectivityReceiver = new UpdateReceiver(this);
        IntentFilter filter = new IntentFilter(appContext.updateAction);
        getActivity().registerReceiver(connectivityReceiver, filter);
    }

    /**
     * Builds the long-press bottom sheet for one row. No sheet appears for a null module, in
     * Preview mode, or for a null slot.
     */
    public final void showItemMenu(int position) {
        if (module == null) return;
        if (displayType == FeedEnums.DisplayType.Preview) return;
        int pos = getAdapterPosition(position);
        FeedItem feedItem = getFeedItem(pos);
        if (feedItem == null) return;

        // Metadata for the row's feed may be null; the delete rule below treats that as no
        // restriction.
        MetadataModuleFeed metadataFeed = appContext.feedQueryHelper.metadataFeedsById.get(feedItem.getFeed().getFeedId());

        int bottomThemeStyle = appContext.themeManager.isDarkTheme() ? R.style.BottomSheetDialogDark : R.style.BottomSheetDialogLight;

        final ThemedBottomSheetDialog bottomDialog = new ThemedBottomSheetDialog(getActivity(), bottomThemeStyle);


        MenuSheetView grid = new MenuSheetView(getActivity(), MenuSheetView.MenuType.LIST, null, new MenuSheetView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The sheet is dismissed before any action runs, so it never stays open over the
                // result.
                if (bottomDialog.isShowing()) {
                    bottomDialog.dismiss();
                }
                if (item.getItemId() == R.id.feeditem_context_menu_toggle_star) {
                    toggleStar(position);
                    return true;
                } else if (item.getItemId() == R.id.feeditem_context_menu_toggle_read) {
                    toggleRead(position);
                    return true;
                } else if (item.getItemId() == R.id.feeditem_context_menu_goto_channel) {
                    openChannel(position);
                    return true;
                } else if (item.getItemId() == R.id.feeditem_context_menu_toggle_played) {
                    togglePlayed(position);
                    return true;
                } else if (item.getItemId() == R.id.feeditem_context_menu_delete) {
                    deleteItem(position);
                    return true;
                } else if (item.getItemId() == R.id.menu_media_download) {
                    downloadMedia(position);
                    return true;
                } else if (item.getItemId() == R.id.menu_delete) {
                    // Delete, resume and pause act on the download through mediaController, then
                    // redraw the row.
                    appContext.mediaController.removeDownload(feedItem);
                    feedAdapter.updateItem(feedItem);
                    return true;
                } else if (item.getItemId() == R.id.menu_resume) {
                    appContext.mediaController.resumeDownload(feedItem);
                    feedAdapter.updateItem(feedItem);
                    return true;
                } else if (item.getItemId() == R.id.menu_pause) {
                    appContext.mediaController.pauseDownload(feedItem);
                    feedAdapter.updateItem(feedItem);
                    return true;
                }
                return true;
            }
        }, appContext.themeManager.isDarkTheme());

        // Collects the ids of the menu entries to hide; the list goes to inflateMenu along with the
        // context menu resource.
        List<Integer> hiddenMenuIds = new ArrayList<Integer>();

        // hide metadata controled menu
        if (metadataFeed != null && (!metadataFeed.IsAllowDelete || !appContext.metadata.MetadataSetting.IsAllowDelete)) {
            // Delete is hidden only when the feed has metadata and either that feed or the global
            // settings forbid deleting.
            hiddenMenuIds.add(R.id.feeditem_context_menu_delete);
        }

        // hide channel
        if (!module.getType().equals("FeedQuery") && !module.getType().equals("FeedGroup")) {
            // Go-to-channel is offered only for FeedQuery and FeedGroup modules.
            hiddenMenuIds.add(R.id.feeditem_context_menu_goto_channel);
        }
        if (feedItem.getEnclosureLink() != null) {
            // Without a download manager, no sheet is shown at all.
            if (ExoDownLoadManger.getSingle() == null) return;
            Download download = ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownload(feedItem.getMediaUrl());
            // When no download exists yet, resume, pause and delete are hidden.
            if (download == null) {
                hiddenMenuIds.add(R.id.menu_resume);
                hiddenMenuIds.add(R.id.menu_pause);
                hiddenMenuIds.add(R.id.menu_delete);

            } else {
                // An existing download hides the download entry, and the state decides the rest:
                // downloading hides resume, queued, stopped and failed hide pause, and completed
                // hides both.
                hiddenMenuIds.add(R.id.menu_media_download);

                if (download.state == Download.STATE_DOWNLOADING) {
                    hiddenMenuIds.add(R.id.menu_resume);
                }
                if (download.state == Download.STATE_FAILED || download.state == Download.STATE_STOPPED || download.state == Download.STATE_QUEUED) {
                    hiddenMenuIds.add(R.id.menu_pause);
                }
                if (download.state == Download.STATE_COMPLETED) {
                    hiddenMenuIds.add(R.id.menu_resume);
                    hiddenMenuIds.add(R.id.menu_pause);
                }

            }
        } else {
            // Items without an enclosure lose every media action and the played toggle.
            hiddenMenuIds.add(R.id.menu_resume);
            hiddenMenuIds.add(R.id.menu_pause);
            hiddenMenuIds.add(R.id.menu_delete);
            hiddenMenuIds.add(R.id.menu_media_download);
            hiddenMenuIds.add(R.id.feeditem_context_menu_toggle_played);

        }
        // isDownload is true when a download exists or the item has no enclosure. menu_download
        // therefore stays only for an enclosure that has not been downloaded.
        boolean isDownload = true;
        if (feedItem.getEnclosureLink() != null) {
            if (ExoDownLoadManger.getSingle() == null) return;
            isDownload = ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownload(feedItem.getMediaUrl()) != null;
        } else {
            isDownload = true;
        }
        if (isDownload)
            hiddenMenuIds.add(R.id.menu_download);
        // With podcast downloads switched off, every media download action is hidden, whatever the
        // state.
        if (!appContext.metadata.MetadataSetting.IsAllowPodcastDownload) {
            hiddenMenuIds.add(R.id.menu_resume);
            hiddenMenuIds.add(R.id.menu_pause);
            hiddenMenuIds.add(R.id.menu_delete);
            hiddenMenuIds.add(R.id.menu_media_download);
        }

        grid.inflateMenu(R.menu.feeditem_context_menu, hiddenMenuIds);

        if (appContext.themeManager.isDarkTheme()) {
            grid.setBackgroundResource(R.drawable.menu_bottom_sheet_dark);
        } else {
            grid.setBackgroundResource(R.drawable.menu_bottom_sheet_light);
        }

        bottomDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                BottomSheetDialog dialog = (BottomSheetDialog) dialogInterface;
                FrameLayout bottomSheet = dialog.findViewById(R.id.design_bottom_sheet);
                BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
                // The sheet opens fully expanded and skips the collapsed state.
                behavior.setSkipCollapsed(true);
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });
        bottomDialog.setContentView(grid);
        bottomDialog.setCanceledOnTouchOutside(true);
        bottomDialog.setCancelable(true);
        bottomDialog.show();
    }

    /**
     * Shows LayoutPickerFragment for this module with this fragment as its listener, so a choice
     * arrives at onLayoutSelected.
     */
    public final void showLayoutPicker() {
        LayoutPickerFragment fragment = LayoutPickerFragment.newInstance();
        fragment.moduleId = moduleId;
        fragment.module = module;
        fragment.listener = FeedArticleListFragment.this;
        fragment.show(getActivity().getSupportFragmentManager(), "exoVideoPlayerSpeedFragment");
        fragment.setDismissListener(dialog -> {
        });
    }

    /**
     * Inserts null slots into items. skipItemCount is the index of the first slot, and itemsInPage
     * is the number of entries between slots; both come from the layout and the screen width. On
     * one column: a plain list gives 1 and 10, GRID 3 and 15, TILE 2 and 10, and CARD_MAGAZINE_X2
     * 2 and 10.
     */
    public final void padItemList(List<FeedItem> items, boolean skipOnly, boolean paddingBottom) {
        // skipOnly first removes every existing null, so the slots can be placed afresh for a new
        // layout or width.
        if (skipOnly) {
            Iterator<FeedItem> iterator = items.iterator();
            while (iterator.hasNext()) {
                FeedItem item = iterator.next();
                if (item == null) iterator.remove();
            }
        }

        int itemsInPage = 10;

        int skipItemCount;
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        float displayDensity = getResources().getDisplayMetrics().density;
        float dpWidth = dm.widthPixels / displayDensity;
        int numOfColumns = 1;
        Activity activity = getActivity();

        // The same width test as setupLayoutForWidth. A two-column screen moves the first slot of
        // a plain list to index 2.
        if (activity != null) {
            if (dpWidth >= 640 + 2 * horizontalPadding + 20) {
                numOfColumns = 2;
                skipItemCount = 2;
            } else {
                skipItemCount = 1;
            }
            if (dpWidth >= 960 + 2 * horizontalPadding  + 20) {
                numOfColumns = 2;
                skipItemCount = 2;
            }
        } else {
            skipItemCount = 1;
        }

        // module
        if (module != null) {
            if (TextUtils.isEmpty(module.getLayout())) {
                module.setLayout(appContext.preferences.getDefaultLayout());
            }

            // Grids use 3 cells per column and 5 rows per gap. TILE doubles the columns instead,
            // giving 2 cells per column and 10 entries per gap.
            if (module.getLayout().equals("GRID") || module.getLayout().equals("GRID_COMPACT") || module.getLayout().equals("TILE")) {
                skipItemCount = 3 * numOfColumns;
                itemsInPage = skipItemCount * 5;
                if (module.getLayout().equals("TILE")) {
                    numOfColumns *= 2;
                    itemsInPage = numOfColumns * 5;
                    skipItemCount = numOfColumns;
                }
            } else if (module.getLayout().equals("CARD_MAGAZINE") || module.getLayout().equals("CARD_MAGAZINE_X2") || module.getLayout().equals("CARD_MAGAZINE_X3")
                    || module.getLayout().equals("CARD_MAGAZINE_FLAT") || module.getLayout().equals("CARD_MAGAZINE_FLAT_X2") || module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {

                // X2 and X3 cards multiply the columns and use 5 rows per gap. Plain cards keep
                // the default gap of 10, and their first slot is at the column count.
                if (module.getLayout().contains("FLAT")) {
                    if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X2")) {
                        numOfColumns *= 2;
                        itemsInPage = numOfColumns * 5;
                    } else if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                        numOfColumns *= 3;
                        itemsInPage = numOfColumns * 5;
                    }
                } else {
                    if (module.getLayout().equals("CARD_MAGAZINE_X2")) {
                        numOfColumns *= 2;
                        itemsInPage = numOfColumns * 5;
                    } else if (module.getLayout().equals("CARD_MAGAZINE_X3")) {
                        numOfColumns *= 3;
                        itemsInPage = numOfColumns * 5;
                    }
                }
                skipItemCount = numOfColumns;
            }
        }

        // padding
        if (paddingBottom && !skipOnly) {
            // For load-more, itemSize is the adapter's size minus skipItemCount minus 2, and the
            // first slot of the new page goes at itemsInPage minus itemSize mod (itemsInPage + 1).
            // On a one-column default list holding 52 entries, 49 mod 11 is 5, so slots land at 5,
            // 16, 27 and so on in the new page.
            int itemSize = (feedAdapter.getItems().size() - skipItemCount - 2);
            int extraCount = itemSize % (itemsInPage + 1);
            if (items != null) {
                for (int i = itemsInPage - extraCount; i <= items.size(); i += itemsInPage + 1) {
                    items.add(i, null);
                }
            }
        } else {
            if (items != null) {
                // Slots go at skipItemCount and then every itemsInPage + 1; the bound is read
                // again after each insert. A 25-item plain list on one column gets nulls at 1, 12
                // and 23 and ends with 28 entries.
                for (int i = skipItemCount; i <= items.size(); i += itemsInPage + 1) {
                    items.add(i, null);
                }
            }
        }
    }

    public void loadItems() {
        try {
            // Only one full reload runs at a time. A call made while one is running is dropped,
            // not queued, and the task clears loadTask when it is done.
            if (loadTask == null || loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
                loadTask = new RefreshItemsTask();
                loadTask.execute();
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Starts RefreshItemStateTask, which re-reads the rows already shown. Calls made while one is
     * running are dropped.
     */
    public void loadNextPage() {
        try {
            if (refreshItemsTask == null || refreshItemsTask.getStatus() == BackgroundTask.Status.FINISHED) {
                refreshItemsTask = new RefreshItemStateTask();
                refreshItemsTask.execute();
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * A tap opens the item. A long press shows the bottom-sheet menu and returns true, so the
     * press is consumed.
     */
    public final void setupItemClickListeners() {
        ItemClickSupport.addTo(recyclerView).setOnItemClickListener((recyclerView, position, view) -> {
            onItemClick(recyclerView, position, view);
        });
        ItemClickSupport.addTo(recyclerView).setOnItemLongClickListener( (recyclerView, position, view)  -> {
            return onItemLongClick(recyclerView, position, view);
        });
    }

    /**
     * Returns the position unchanged: adapter indexes equal view positions, with the leading null
     * at 0.
     */
    public final int getAdapterPosition(int recyclerViewPosition) {
        return recyclerViewPosition;
    }

    private void onItemClick(RecyclerView parent, int position, View view) {
        openItem(position);
    }

    private boolean onItemLongClick(RecyclerView parent, int position, View view) {
        showItemMenu(position);
        return true;
    }

    /**
     * Hands the host the full current list, null slots included, along with the paging state and
     * the tapped adapter position.
     */
    public final void openItem(int position) {
        listener.onFeedItemSelected(feedAdapter.getItems(), module, displayType, searchTerm, pageIndex, allLoaded, position, moduleId);
    }

}
