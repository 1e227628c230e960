/*
 * Builds the explore list: every module that is not itself of type "Explore" becomes a row. Its
 * type, subscription flag, icon and feed images are collected on a background task. When the task
 * finishes, rows() groups the modules by type behind a header row and a search row, and the
 * adapter is installed. search() rebuilds the rows from the same module list with a
 * case-insensitive name filter. Taps and long presses resolve the row through the adapter and act
 * only on module rows.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.Module;
import com.wzayef.today.palestine_jobs.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.common.BackgroundTask;
import app.feed.ui.FeedArticleListFragment;
import app.feed.ui.ItemClickSupport;
import app.ui.list.ExploreListAdapter;

/**
 * Explore: every module under its type with its feed count; search filters them by name, a tap
 * subscribes or unsubscribes, a long press previews the module's first feed.
 */
public class ExploreHome extends Fragment {

    /** A row: the header, the search box, a type's group title, or a module. */
    public static class ExploreItem {
        /**
         * Null for the header, search and group rows; only module rows carry their module id.
         */
        public Long id;
        public String type, title, subtitle, badgeText;
        /**
         * For module rows, whether the module is subscribed; tapping flips it.
         */
        public boolean selected;
        /**
         * The module's icon first if it has one, then each feed's image in feed order.
         */
        public List<String> imageUrls = new ArrayList<>();

        ExploreItem(String type, String title) {
            this.type = type;
            this.title = title;
        }
    }

    /**
     * Shared rows put at the top of every list that rows() builds.
     */
    private final ExploreItem header = new ExploreItem("_HEADER", null), searchRow = new ExploreItem("_SEARCH", null);
    /**
     * Filled once the background load finishes; rows() reads it, so search depends on that load
     * having completed.
     */
    private List<ExploreItem> modules;
    private ExploreListAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ApplicationContext app = (ApplicationContext) requireActivity().getApplicationContext();
        MainActivity activity = (MainActivity) requireActivity();
        // The "ModuleId" argument is required; the toolbar title is set only when that module
        // exists.
        Module self = app.db.getModule(requireArguments().getLong("ModuleId"));
        if (self != null) activity.setToolbarTitle(self.getName());
        RecyclerView list = (RecyclerView) inflater.inflate(R.layout.home_source, container, false);
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        // addTo returns the same instance both times, so the click and long-click listeners sit
        // side by side.
        ItemClickSupport.addTo(list).setOnItemClickListener((parent, position, v) -> {
            ExploreItem item = adapter.getItem(position);
            // Header, search and group rows have no id and ignore taps.
            if (item.id == null) return;
            item.selected = !item.selected;
            // The new state is written to the database at once and the row redrawn.
            app.db.updateModuleSubscription(item.id, item.selected);
            adapter.refreshItem(item);
        });
        // A long press previews the module's first feed, with the module's name and the row's images.
        ItemClickSupport.addTo(list).setOnItemLongClickListener((parent, position, v) -> {
            ExploreItem item = adapter.getItem(position);
            List<Feed> feeds = item.id == null ? new ArrayList<>() : app.db.getModuleFeeds(item.id);
            // Returning false leaves the long press unconsumed, for rows with no id or modules
            // with no feeds.
            if (feeds.isEmpty()) return false;
            Bundle args = new Bundle();
            args.putString("DisplayType", "Preview");
            args.putString("PreviewLink", feeds.get(0).getLink());
            args.putString("PreviewTitle", item.title);
            args.putStringArrayList("PreviewImages", new ArrayList<>(item.imageUrls));
            FeedArticleListFragment preview = new FeedArticleListFragment();
            preview.setArguments(args);
            activity.showContent(preview, true);
            return true;
        });
        // Module and feed rows are read in doInBackground; the adapter is created and attached in
        // onPostExecute.
        new BackgroundTask<Void, Void, List<ExploreItem>>() {
            @Override
            public List<ExploreItem> doInBackground(Void... params) {
                List<ExploreItem> items = new ArrayList<>();
                // All feeds are read once and scanned for each module, rather than queried per
                // module.
                List<Feed> feeds = app.db.getFeeds();
                for (Module module : app.db.getModules()) {
                    // Explore modules are left out, so this screen does not list itself.
                    if (module.getType().equals("Explore")) continue;
                    ExploreItem item = new ExploreItem(module.getType(), module.getName());
                    item.id = module.getModuleId();
                    item.selected = module.getIsSubscribed();
                    if (module.getIcon() != null) item.imageUrls.add(module.getIcon());
                    int count = 0;
                    for (Feed feed : feeds) {
                        if (!item.id.equals(feed.getModuleId())) continue;
                        count++;
                        if (feed.getImageLink() != null) item.imageUrls.add(feed.getImageLink());
                    }
                    // The count picks the plural form, for example 3 gives the quantity string for
                    // 3; with no feeds the subtitle stays null.
                    if (count > 0) item.subtitle = app.getResources().getQuantityString(R.plurals.explore_feeds, count, count);
                    items.add(item);
                }
                return items;
            }

            @Override
            public void onPostExecute(List<ExploreItem> items) {
                modules = items;
                // The first list shows all modules, since a null query filters nothing.
                adapter = new ExploreListAdapter(app, ExploreHome.this, rows(null), R.layout.explore_home_list_item, false, app.themeManager.isDarkTheme());
                list.setAdapter(adapter);
            }
        }.execute();
        return list;
    }

    /** Shows the modules whose name holds the query, or all of them for null. */
    public void search(String query) {
        // The query is lowered once and each title is lowered in rows(), so matching ignores case.
        adapter.updateItems(rows(query == null ? null : query.toLowerCase()));
    }

    private List<ExploreItem> rows(String query) {
        // A LinkedHashMap keeps the groups in the order their type first appears among the
        // modules.
        Map<String, List<ExploreItem>> groups = new LinkedHashMap<>();
        for (ExploreItem item : modules) {
            if (query != null && !item.title.toLowerCase().contains(query)) continue;
            // A new group starts with its title row, read from the string named "explore_group_"
            // plus the type, for example explore_group_News; each type needs such a string, since
            // getString fails for an unknown id.
            groups.computeIfAbsent(item.type, type -> new ArrayList<>(Arrays.asList(new ExploreItem("_GROUP",
                    getString(getResources().getIdentifier("explore_group_" + type, "string", requireContext().getPackageName())))))).add(item);
        }
        // Header and search rows come first even when no module matches.
        List<ExploreItem> rows = new ArrayList<>(Arrays.asList(header, searchRow));
        for (List<ExploreItem> group : groups.values()) rows.addAll(group);
        return rows;
    }
}
