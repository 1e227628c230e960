/*
 * Builds the home grid on the shared worker thread: a header row first, then one cell per
 * subscribed module with its thumbnails and unread badge. onResume sets the toolbar and reloads
 * every time, and the task's main-thread step creates the adapter on the first load or hands the
 * existing one the new list. The adapter field outlives the view, so a recreated view reattaches
 * it at once, and taps read their rows from it.
 */
package app.core.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.Module;
import com.wzayef.today.palestine_jobs.R;

import java.util.ArrayList;
import java.util.List;

import app.common.BackgroundTask;
import app.feed.ui.ItemClickSupport;
import app.ui.list.HomeListAdapter;

/**
 * Home, the first screen: the subscribed modules, each with its name, the unread count of its
 * feeds (a feed group's: of the feeds it gathers) as the badge, and its thumbnail. A tap opens the module by its type.
 */
public class HomeSource extends Fragment {
    /** A row of home: the header, or a module. */
    public static class Item {
        public Long id;
        public boolean isHeader;
        public String title;
        public String type;
        public String guid;
        public String badgeText;
        public List<String> thumbnails = new ArrayList<>();
    }

    private ApplicationContext appContext;
    private RecyclerView recyclerView;
    private HomeListAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        appContext = (ApplicationContext) requireActivity().getApplicationContext();
        View view = inflater.inflate(R.layout.home_source, container, false);
        recyclerView = view.findViewById(R.id.home_recycler);
        final GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 2);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Reads the adapter field at call time, so before the first load every position
                // takes one column; a row of view type 0 takes both of the 2 columns.
                return adapter != null && adapter.getItemViewType(position) == 0 ? layoutManager.getSpanCount() : 1;
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        // Back from a module, the view is new and the adapter kept.
        if (adapter != null) recyclerView.setAdapter(adapter);
        // Taps go through open, which reads the row from the adapter.
        ItemClickSupport.addTo(recyclerView).setOnItemClickListener((parent, position, v) -> open(position));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) requireActivity()).setToolbarTitle(getString(R.string.app_name));
        ((MainActivity) requireActivity()).resetTabHost();
        // Reloads on every resume, not only on first creation, so the grid shows the database as
        // it stands when the screen is shown again.
        refresh();
    }

    /** Reads the modules and their counts again and shows them. */
    public void refresh() {
        new BackgroundTask<Void, Void, List<Item>>() {
            @Override
            public List<Item> doInBackground(Void... params) {
                return loadItems();
            }

            @Override
            public void onPostExecute(List<Item> items) {
                // This runs on the main thread after the worker step; if the fragment was removed
                // meanwhile, its views are left untouched.
                if (!isAdded()) return;
                if (adapter == null) {
                    adapter = new HomeListAdapter(appContext, items, R.layout.home_list_item, false);
                    recyclerView.setAdapter(adapter);
                } else {
                    adapter.updateItems(items);
                }
            }
        }.execute();
    }

    /**
     * Runs on the worker thread. Row 0 is always the header; modules keep the order getModules
     * returns, with unsubscribed ones skipped. Thumbnails are the module icon first, then the
     * image links of feeds whose module id matches, in feed order.
     */
    private List<Item> loadItems() {
        List<Item> items = new ArrayList<>();
        Item header = new Item();
        header.isHeader = true;
        items.add(header);
        List<Feed> feeds = appContext.db.getFeeds();
        for (Module module : appContext.db.getModules()) {
            if (!module.getIsSubscribed()) continue;
            Item item = new Item();
            item.id = module.getModuleId();
            item.title = module.getName();
            item.type = module.getType();
            item.guid = module.getGuid();
            // Unread counts use these ids, which for a feed group are the feeds it gathers, while
            // the thumbnails below come only from feeds whose own module id is this module.
            List<Long> feedIds = appContext.db.getModuleFeedIds(module);
            if (module.getIcon() != null) item.thumbnails.add(module.getIcon());
            for (Feed feed : feeds) {
                if (!module.getModuleId().equals(feed.getModuleId())) continue;
                if (feed.getImageLink() != null) item.thumbnails.add(feed.getImageLink());
            }
            // An empty id list skips the query and counts 0; the badge is set only above zero, so
            // 0 unread leaves badgeText null and 12 gives "12".
            int unread = feedIds.isEmpty() ? 0 : appContext.db.getUnreadCount(feedIds);
            if (unread > 0) item.badgeText = String.valueOf(unread);
            items.add(item);
        }
        return items;
    }

    private void open(int position) {
        Item item = adapter.getItem(position);
        // The header row opens nothing.
        if (item.isHeader) return;
        ((MainActivity) requireActivity()).openModule(item.type, item.id, item.guid, true, true);
    }
}
