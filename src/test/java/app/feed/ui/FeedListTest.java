/*
 * Robolectric tests drive MainActivity over the application database the way a user would. put()
 * and media() insert items into seeded feeds, and open() or all() puts a list fragment in the main
 * content frame. The list is then worked through its toolbar menu, dialogs, long-press sheet,
 * touches and broadcasts. Results are read back both from the adapter and from the stored rows.
 * Helpers that act end with settle(), so queued work on the main looper runs before anything is
 * asserted. Null adapter items are ad slots, so helpers that read titles skip them and tests that
 * count rows check where they fall.
 */
package app.feed.ui;

import static com.appyet.TestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.appyet.TestSupport;
import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.sun.net.httpserver.HttpServer;
import com.wzayef.today.palestine_jobs.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.core.ui.HomeSource;
import app.ui.ExploreHome;
import app.ui.list.FeedItemAdapter;
import app.ui.list.HomeListAdapter;

/** The feed list's jobs, driven through MainActivity as a user would, over the real database. */
@RunWith(RobolectricTestRunner.class)
public class FeedListTest {
    final ApplicationContext app = (ApplicationContext) RuntimeEnvironment.getApplication();
    ActivityController<MainActivity> controller;
    MainActivity activity;

    FeedItem put(long feedId, String title, long time) {
        FeedItem item = new FeedItem();
        item.setTitle(title);
        item.setLink("http://127.0.0.1/" + title);
        item.setPubDate(new Date(time));
        // The feed is found by its position in getFeeds(), so feed ids are assumed to start at 1
        // and follow that list's order; media() relies on the insert filling in the item's id.
        app.db.insertFeedItems(app.db.getFeeds().get((int) feedId - 1), Arrays.asList(item));
        return item;
    }

    FeedItem media(long feedId, String title, long time, Integer duration) {
        FeedItem item = put(feedId, title, time);
        // A null duration is stored as NULL, which the played-toggle test uses for items whose
        // length is unknown.
        app.db.getWritableDatabase().execSQL("UPDATE FeedItem SET EnclosureLink = ?, EnclosureType = 'audio/mpeg', EnclosureDuration = ? WHERE FeedItemId = ?",
                new Object[]{"http://127.0.0.1:1/" + item.getFeedItemId() + ".mp3", duration, item.getFeedItemId()});
        return item;
    }

    /** Job (jobs module), News (news), Notice (notices, whose feed forbids deleting), Episode (podcast). */
    void onePerFeed() {
        // Times rise from feed to feed, so newest first gives Episode, Notice, News, Job, the
        // order all() is expected to show.
        put(1, "Job", 1000);
        put(2, "News", 2000);
        put(3, "Notice", 3000);
        media(4, "Episode", 4000, 300);
    }

    void add(int count) {
        // For example, add(3) stores Item 0 at 0 ms, Item 1 at 1000 ms and Item 2 at 2000 ms, so a
        // newest-first list starts with Item 2.
        for (int i = 0; i < count; i++) put(1, "Item " + i, i * 1000L);
    }

    void start() {
        // The activity is built only once per test, so open() and all() called again reuse the
        // same activity and controller.
        if (activity != null) return;
        // setup() takes the activity through create, start, resume and visible before the test
        // touches it.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    FeedArticleListFragment open(long moduleId) {
        start();
        Module module = app.db.getModule(moduleId);
        // The module's type and guid are read from the database, so only the seeded module id has
        // to be known.
        activity.openModule(module.getType(), moduleId, module.getGuid(), true, false);
        settle();
        return list();
    }

    FeedArticleListFragment all() {
        start();
        // A fragment with no arguments, which the tests expect to list the items of every module.
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.main_content_frame, new FeedArticleListFragment()).commitNow();
        settle();
        return list();
    }

    FeedArticleListFragment list() {
        return (FeedArticleListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_content_frame);
    }

    static List<String> titles(FeedArticleListFragment list) {
        List<String> titles = new ArrayList<>();
        // Ad slots are null items and are left out, so this list holds only item titles in adapter
        // order.
        for (FeedItem item : list.feedAdapter.getItems()) if (item != null) titles.add(item.getTitle());
        return titles;
    }

    FeedItem stored(long moduleId, String title) {
        // Reads at most 999 items of the module; null means the item is no longer stored, for
        // example after a delete.
        for (FeedItem item : app.db.getModuleFeedItems(moduleId, 999, 0)) if (item.getTitle().equals(title)) return item;
        return null;
    }

    static View find(View view, String text) {
        // Depth first, so the first shown TextView with exactly this text is returned; hidden
        // views never match.
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) return view;
        // The instanceof test in the loop condition ends the loop at once for a view that has no
        // children.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView && view.isShown()) texts.add(((TextView) view).getText().toString());
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return texts;
    }

    static Dialog dialog() {
        // Robolectric keeps the most recently shown dialog, so this is the dialog the last step
        // opened.
        return ShadowDialog.getLatestDialog();
    }

    static FeedItemAdapter.FeedItemViewHolder row(FeedArticleListFragment list, String title) {
        int position = 0;
        while (list.feedAdapter.getItem(position) == null || !title.equals(list.feedAdapter.getItem(position).getTitle())) position++;
        return holder(list, position);
    }

    static FeedItemAdapter.FeedItemViewHolder holder(FeedArticleListFragment list, int position) {
        // Rows off screen have no holder, so the list is scrolled and laid out before the holder
        // is looked up.
        list.recyclerView.scrollToPosition(position);
        settle();
        return (FeedItemAdapter.FeedItemViewHolder) list.recyclerView.findViewHolderForAdapterPosition(position);
    }

    void menu(int id) {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        settle();
    }

    void confirm() {
        // The confirm button belongs to the latest dialog, so a confirming step must directly
        // follow the step that opened it.
        dialog().findViewById(R.id.confirm_button).performClick();
        settle();
    }

    void undo() {
        // Taps the action of the snackbar on screen, which undoes the last delete.
        activity.findViewById(R.id.snackbar_action).performClick();
        settle();
    }

    /** Long-presses the row and taps the entry of the sheet; with entry null, lists the entries. */
    List<String> sheet(FeedArticleListFragment list, String title, String entry) {
        row(list, title).itemView.performLongClick();
        settle();
        View view = dialog().getWindow().getDecorView();
        // Every shown text in the sheet is collected before the tap, so callers get the entry list
        // even when an entry is picked.
        List<String> entries = texts(view);
        if (entry != null) {
            ((View) find(view, entry).getParent()).performClick();
            settle();
        }
        return entries;
    }

    static void scrollToEnd(FeedArticleListFragment list) {
        // Bringing the last row into view is what makes the list load its next page, 50 items at a
        // time, as the paging tests show.
        list.recyclerView.scrollToPosition(list.feedAdapter.getItemCount() - 1);
        settle();
    }

    @Test
    public void aModuleShowsItsItemsNewestFirstIn50RowPagesWithAdSlots() {
        add(120);
        FeedArticleListFragment list = open(1);
        // 120 items are stored but only the first page of 50 is shown, with Item 119, the newest,
        // at the top.
        assertEquals(50, titles(list).size());
        assertEquals("Item 119", titles(list).get(0));
        // Position 2 is an ad slot: a null item whose row shows the text Ad.
        assertNull(list.feedAdapter.getItem(2));
        assertTrue(find(list.recyclerView.findViewHolderForAdapterPosition(2).itemView, "Ad") != null);
        scrollToEnd(list);
        assertEquals(100, titles(list).size());
        scrollToEnd(list);
        // Each scroll to the end adds a page: 50, then 100, then the last 20 for 120, after which
        // allLoaded is set.
        assertEquals(120, titles(list).size());
        assertEquals("Item 0", titles(list).get(119));
        assertTrue(list.allLoaded);
    }

    @Test
    public void eachLayoutBuildsItsRowsAndSpans() {
        add(30);
        // Even ids get three thumbnails, so those rows use the card layout while the odd ones use
        // the item layout.
        app.db.getWritableDatabase().execSQL("UPDATE FeedItem SET Thumbnail = 'http://127.0.0.1/a.png', Thumbnail1 = 'http://127.0.0.1/b.png',"
                + " Thumbnail2 = 'http://127.0.0.1/c.png' WHERE FeedItemId % 2 = 0");
        FeedArticleListFragment list = open(1);
        // Columns: layout name, item layout, card layout (-1 when the layout has none) and span
        // count.
        Object[][] layouts = {
                {"LIST", R.layout.feeditem_list_item_classic_rich, R.layout.feeditem_list_item_classic_rich_3thumb, 1},
                {"LIST_RICH", R.layout.feeditem_list_item_classic_rich_ex, R.layout.feeditem_list_item_classic_rich_3thumb, 1},
                {"CARD_FLAT", R.layout.feeditem_list_item_classic_nice_flat_stroke, R.layout.feeditem_list_item_classic_nice_flat_stroke_3thumb, 1},
                {"CARD_MAGAZINE", R.layout.feeditem_list_item_classic_mg_card_light, R.layout.feeditem_list_item_classic_mg_card_light, 1},
                {"CARD_MAGAZINE_X2", R.layout.feeditem_list_item_classic_mg_card_light, R.layout.feeditem_list_item_classic_mg_card_light, 2},
                {"CARD_MAGAZINE_X3", R.layout.feeditem_list_item_classic_mg_card_x3_light, R.layout.feeditem_list_item_classic_mg_card_x3_light, 3},
                {"CARD_MAGAZINE_FLAT", R.layout.feeditem_list_item_classic_mg_card_flat_light, R.layout.feeditem_list_item_classic_mg_card_flat_light, 1},
                {"CARD_MAGAZINE_FLAT_X2", R.layout.feeditem_list_item_classic_mg_card_flat_light, R.layout.feeditem_list_item_classic_mg_card_flat_light, 2},
                {"CARD_MAGAZINE_FLAT_X3", R.layout.feeditem_list_item_classic_mg_card_flat_x3_light, R.layout.feeditem_list_item_classic_mg_card_flat_x3_light, 3},
                {"GRID", R.layout.feeditem_grid_item_classic_simple, -1, 3},
                {"GRID_COMPACT", R.layout.feeditem_grid_item_classic_simple_compact, -1, 3},
                {"TILE", R.layout.feeditem_tile_item_classic_simple, -1, 2},
                {"OTHER", R.layout.feeditem_list_item_classic_nice, R.layout.feeditem_list_item_classic_nice_3thumb, 1}};
        for (Object[] layout : layouts) {
            String name = (String) layout[0];
            list.onLayoutSelected(name);
            settle();
            FeedItemAdapter adapter = list.feedAdapter;
            assertEquals(name, layout[1], adapter.itemLayout);
            assertEquals(name, layout[2], adapter.cardLayout);
            GridLayoutManager grid = (GridLayoutManager) list.recyclerView.getLayoutManager();
            int span = (Integer) layout[3];
            // Searches positions 1 to 29 for the first ad slot and adds 1 to get its adapter
            // position; for LIST the null is at index 1 of the sublist, so ad is 2.
            int ad = adapter.getItems().subList(1, 30).indexOf(null) + 1;
            assertEquals(name, span, grid.getSpanCount());
            // Position 0 and the ad slot both take the full width of the grid.
            assertEquals(span, grid.getSpanSizeLookup().getSpanSize(0));
            assertEquals(span, grid.getSpanSizeLookup().getSpanSize(ad));
            // The item after the ad slot takes a single span, even in the multi-column layouts.
            assertEquals(1, grid.getSpanSizeLookup().getSpanSize(ad + 1));
            for (int row = ad + 1; row <= ad + 2; row++) {
                // Both rows after the ad are bound with their own titles, whatever layout is in
                // use.
                assertEquals(name, adapter.getItem(row).getTitle(), holder(list, row).title.getText().toString());
            }
        }
    }

    @Test
    public void rowsShowWhatTheAdapterBinds() {
        // Set before the list is opened, so the rows are built in this style.
        app.getSharedPreferences("settings", 0).edit().putString("ListStyle", "ClassicRich").commit();
        Feed feed = app.db.getFeeds().get(0);
        feed.setImageLink("http://127.0.0.1/icon.png");
        app.db.updateFeed(feed);
        FeedItem episode = media(1, "Episode", 5000, 300);
        app.db.updateStar(episode.getFeedItemId(), true);
        // With a 300 duration and a position of 120, the row is expected to show "5:00" and a
        // progress bar at 120.
        app.db.updateEnclosurePosition(episode.getFeedItemId(), 120);
        // Five minutes old, so its date is expected to read as minutes ago.
        FeedItem read = put(1, "Read", System.currentTimeMillis() - 5 * 60000);
        app.db.updateRead(read, true);
        FeedItem pictures = put(1, "Pictures", 1000);
        // DownloadPending makes the article icon show, and three thumbnails bring in the
        // three-picture row.
        app.db.getWritableDatabase().execSQL("UPDATE FeedItem SET Snippet = 'Three pictures', ArticleStatus = 'DownloadPending', Thumbnail = 'http://127.0.0.1/a.png',"
                + " Thumbnail1 = 'http://127.0.0.1/b.png', Thumbnail2 = 'http://127.0.0.1/c.png' WHERE FeedItemId = " + pictures.getFeedItemId());
        FeedArticleListFragment list = open(1);

        FeedItemAdapter.FeedItemViewHolder row = row(list, "Episode");
        // The subtitle is expected to be the feed's name, next to the feed image set above.
        assertEquals("Job listings", row.subtitle.getText().toString());
        assertEquals(View.VISIBLE, row.subtitleIcon.getVisibility());
        assertEquals(View.VISIBLE, row.starIcon.getVisibility());
        assertEquals(View.VISIBLE, row.podcastIcon.getVisibility());
        assertEquals("5:00", row.podcastText.getText().toString());
        assertEquals(View.VISIBLE, row.progressBar.getVisibility());
        assertEquals(120, row.progressBar.getProgress());
        assertEquals(View.GONE, row.articleIcon.getVisibility());
        // Unread titles use the title colour, while read ones use the footer colour.
        assertEquals(app.getColor(R.color.theme_light_title), row.title.getCurrentTextColor());

        row = row(list, "Read");
        assertTrue(row.pubDate.getText().toString().startsWith("5 min"));
        // The Read item was marked read, so its title takes the footer colour, and as it is not
        // starred the star stays hidden.
        assertEquals(app.getColor(R.color.theme_light_footer), row.title.getCurrentTextColor());
        assertEquals(View.GONE, row.starIcon.getVisibility());

        row = row(list, "Pictures");
        assertTrue(row.itemView.findViewById(R.id.feeditem_item_thumbs) != null);
        assertEquals(View.VISIBLE, row.thumb2.getVisibility());
        assertEquals("Three pictures", row.snippet.getText().toString());
        assertEquals(View.VISIBLE, row.snippet.getVisibility());
        assertEquals(View.VISIBLE, row.articleIcon.getVisibility());
    }

    @Test
    public void eachModeListsItsItems() {
        onePerFeed();
        assertEquals(Arrays.asList("Job"), titles(open(1)));
        // Module 4 lists the items of feeds 1 and 2 together, newest first.
        assertEquals(Arrays.asList("News", "Job"), titles(open(4)));
        assertEquals(Arrays.asList("Episode"), titles(open(5)));
        // Module 7 shows nothing until the episode is downloaded from the sheet in module 6.
        assertEquals(Arrays.asList(), titles(open(7)));
        sheet(open(6), "Episode", "Download");
        assertEquals(Arrays.asList("Episode"), titles(open(7)));
        // The all-items list holds every feed's items, newest first.
        assertEquals(Arrays.asList("Episode", "Notice", "News", "Job"), titles(all()));
    }

    @Test
    public void theMenuSortsByTitleAndHidesOrShowsReadItems() {
        put(1, "b", 1000);
        app.db.updateRead(put(1, "a", 2000), true);
        put(1, "c", 3000);
        // The default order is newest first: c at 3000, a at 2000, b at 1000.
        assertEquals(Arrays.asList("c", "a", "b"), titles(open(1)));
        menu(R.id.menu_sortby);
        ((AlertDialog) dialog()).getListView().performItemClick(null, 2, 2);
        settle();
        assertEquals(2, app.getSharedPreferences("settings", 0).getInt("SortArticleBy", 0));
        assertEquals(Arrays.asList("a", "b", "c"), titles(list()));
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        // Show-read is hidden while read items are shown.
        assertFalse(menu.findItem(R.id.menu_show_read).isVisible());
        menu(R.id.menu_hide_read);
        // Hiding read items drops a, and the menu then offers show-read in place of hide-read.
        assertEquals(Arrays.asList("b", "c"), titles(list()));
        assertTrue(menu.findItem(R.id.menu_show_read).isVisible());
        assertFalse(menu.findItem(R.id.menu_hide_read).isVisible());
        menu(R.id.menu_show_read);
        assertEquals(Arrays.asList("a", "b", "c"), titles(list()));
    }

    @Test
    public void markAllReadConfirmsAndMarksByModuleType() {
        onePerFeed();
        open(4);
        menu(R.id.menu_mark_all_read);
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // Both feeds of module 4 are marked, and so is the item already in the adapter; module 6's
        // episode is not touched.
        assertTrue(stored(1, "Job").getIsRead() && stored(2, "News").getIsRead() && list().feedAdapter.getItem(1).getIsRead());
        assertFalse(stored(6, "Episode").getIsRead());
        // With the confirm setting off, mark all read acts as soon as the menu entry runs.
        app.getSharedPreferences("settings", 0).edit().putBoolean("ConfirmMarkAllRead", false).commit();
        open(5);
        menu(R.id.menu_mark_all_read);
        assertTrue(stored(6, "Episode").getIsRead());
        assertFalse(stored(3, "Notice").getIsRead());
        all();
        menu(R.id.menu_mark_all_read);
        // From the all-items list, mark all read reaches the notice feed as well.
        assertTrue(stored(3, "Notice").getIsRead());
        put(1, "Nurse", 5000);
        put(2, "Nurse news", 6000);
        put(1, "Driver", 7000);
        open(1);
        menu(R.id.menu_search);
        list().searchView.setQuery("nurse", true);
        settle();
        menu(R.id.menu_mark_all_read);
        // In a search list only the matches are marked, across feeds and regardless of case;
        // Driver stays unread.
        assertTrue(stored(1, "Nurse").getIsRead() && stored(2, "Nurse news").getIsRead());
        assertFalse(stored(1, "Driver").getIsRead());
    }

    @Test
    public void deleteAllKeepsStarredAndProtectedItemsAndCanBeUndone() {
        app.db.updateRead(put(1, "Read", 1000), true);
        put(1, "Unread", 2000);
        FeedItem starred = put(1, "Starred", 3000);
        app.db.updateStar(starred.getFeedItemId(), true);
        app.db.updateRead(starred, true);
        app.db.updateRead(put(3, "Kept", 4000), true);
        all();
        menu(R.id.menu_deleteallread);
        confirm();
        // Delete all read removes only Read: Starred is kept although read, and Kept stays because
        // its feed forbids deleting.
        assertEquals(Arrays.asList("Kept", "Starred", "Unread"), titles(list()));
        // The snackbar reports the one item deleted.
        assertTrue(texts(activity.getWindow().getDecorView()).contains("1 Deleted"));
        undo();
        assertEquals(4, titles(list()).size());
        menu(R.id.menu_delete_all);
        confirm();
        // Delete all also removes unread items but still keeps the starred and protected ones.
        assertEquals(Arrays.asList("Kept", "Starred"), titles(list()));
    }

    @Test
    public void theLayoutPickerStoresTheChoiceAndRebuildsTheList() {
        add(3);
        FeedArticleListFragment list = open(1);
        menu(R.id.menu_layout);
        AlertDialog picker = (AlertDialog) dialog();
        // The picker offers 12 layouts, with the first checked for a module still on its default.
        assertEquals(12, picker.getListView().getAdapter().getCount());
        assertEquals(0, picker.getListView().getCheckedItemPosition());
        // Entry 9 is GRID; the choice is stored on the module and the adapter and grid are rebuilt
        // at once.
        picker.getListView().performItemClick(null, 9, 9);
        settle();
        assertEquals("GRID", app.db.getModule(1).getLayout());
        assertEquals(R.layout.feeditem_grid_item_classic_simple, list.feedAdapter.itemLayout);
        assertEquals(3, ((GridLayoutManager) list.recyclerView.getLayoutManager()).getSpanCount());
    }

    @Test
    public void unsubscribeConfirmsAndGoesBack() {
        open(1);
        menu(R.id.menu_unsubscribe);
        confirm();
        assertFalse(app.db.getModule(1).getIsSubscribed());
        // After unsubscribing, the main content frame is back on a home screen.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_content_frame) instanceof HomeSource);
    }

    @Test
    public void aSearchFromTheAppBarIsSavedAndATappedSuggestionSearchesAgain() {
        put(1, "Nurse wanted", 1000);
        put(2, "Election news", 2000);
        // Set before the list is opened, so the list is built with this search location.
        app.metadata.MetadataSetting.SearchLocation = 2;
        FeedArticleListFragment list = open(1);
        activity.findViewById(R.id.app_bar_search).performClick();
        settle();
        assertTrue(list.searchMenuItem.isActionViewExpanded());
        list.searchView.setQuery("Nurse", true);
        settle();
        FeedArticleListFragment search = list();
        assertEquals("Search", search.getArguments().getString("DisplayType"));
        // The query opens a new search list that matches across feeds, so only Nurse wanted is
        // shown.
        assertEquals(Arrays.asList("Nurse wanted"), titles(search));
        // The platform's SearchManager would give the search view this adapter over the provider.
        Cursor saved = app.getContentResolver().query(Uri.parse("content://" + SearchSuggestionProvider.AUTHORITY + "/search_suggest_query"),
                null, null, new String[]{"Nu"}, null);
        search.searchView.setSuggestionsAdapter(new SimpleCursorAdapter(activity, android.R.layout.simple_list_item_1, saved,
                new String[]{SearchManager.SUGGEST_COLUMN_TEXT_1}, new int[]{android.R.id.text1}, 0));
        ((SearchView.SearchAutoComplete) search.searchView.findViewById(R.id.search_src_text)).getOnItemClickListener().onItemClick(null, null, 0, 0);
        settle();
        assertTrue(list() != search);
        assertEquals("Nurse", list().searchTerm);
    }

    @Test
    public void theMenuSearchAndTheSearchDialogOpenASearchListAndSaveTheQuery() {
        put(1, "Nurse wanted", 1000);
        put(2, "Election news", 2000);
        FeedArticleListFragment list = open(1);
        menu(R.id.menu_search);
        assertTrue(list.searchMenuItem.isActionViewExpanded());
        list.searchView.setQuery("nurse", true);
        settle();
        assertEquals("Search", list().getArguments().getString("DisplayType"));
        assertEquals(Arrays.asList("Nurse wanted"), titles(list()));
        // A search list uses its query as the action bar title.
        assertEquals("nurse", activity.getSupportActionBar().getTitle().toString());
        activity.getOnBackPressedDispatcher().onBackPressed();
        settle();
        // An empty query changes nothing; the module list stays in place.
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, ""));
        settle();
        assertTrue(list() == list);
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "nurse"));
        settle();
        assertEquals("nurse", list().searchTerm);
        assertEquals(Arrays.asList("Nurse wanted"), titles(list()));
        Cursor saved = app.getContentResolver().query(Uri.parse("content://" + SearchSuggestionProvider.AUTHORITY + "/search_suggest_query"),
                null, null, new String[]{"nu"}, null);
        assertTrue(saved.moveToFirst());
        // The searched query is saved, so the prefix nu returns it as a suggestion.
        assertEquals("nurse", saved.getString(saved.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
        all();
        menu(R.id.menu_search);
        list().searchView.setQuery("nurse", true);
        settle();
        assertEquals(Arrays.asList("Nurse wanted"), titles(list()));
        // With no module to keep it, a layout picked for this list changes nothing.
        menu(R.id.menu_layout);
        ((AlertDialog) dialog()).getListView().performItemClick(null, 9, 9);
        settle();
        // A search list started from all items has no module to store a layout, so picking GRID
        // leaves the rows unchanged.
        assertEquals(Arrays.asList("Nurse wanted"), titles(list()));
    }

    @Test
    public void theLongPressSheetStarsReadsAndDeletesWithUndo() {
        // With this setting, starring a read item also marks it unread.
        app.getSharedPreferences("settings", 0).edit().putBoolean("MarkUnreadOnStar", true).commit();
        app.db.updateRead(put(1, "Job", 1000), true);
        FeedArticleListFragment list = open(1);
        // For a jobs item the sheet offers exactly these three entries.
        assertEquals(Arrays.asList("Star / unstar", "Mark read / unread", "Delete"), sheet(list, "Job", "Star / unstar"));
        assertTrue(stored(1, "Job").getIsStar());
        assertFalse(stored(1, "Job").getIsRead());
        assertEquals(View.VISIBLE, row(list, "Job").starIcon.getVisibility());
        sheet(list, "Job", "Mark read / unread");
        assertTrue(stored(1, "Job").getIsRead());
        sheet(list, "Job", "Delete");
        assertEquals(Arrays.asList(), titles(list));
        assertNull(stored(1, "Job"));
        undo();
        // Moves the main looper clock ahead by a second so delayed work posted after the undo runs
        // before the list is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        settle();
        assertEquals(Arrays.asList("Job"), titles(list()));
    }

    @Test
    public void theSheetOffersEntriesByModuleAndItem() {
        onePerFeed();
        // The notice feed forbids deleting, so its sheet has no Delete entry.
        assertFalse(sheet(open(3), "Notice", null).contains("Delete"));
        List<String> entries = sheet(open(6), "Episode", null);
        assertTrue(entries.containsAll(Arrays.asList("Mark played / unplayed", "Download")));
        assertFalse(entries.contains("Go to channel"));
        sheet(open(4), "Job", "Go to channel");
        // Go to channel opens the item's own module, here module 1, which holds only Job.
        assertEquals(1L, (long) list().moduleId);
        assertEquals(Arrays.asList("Job"), titles(list()));
    }

    @Test
    public void togglePlayedFollowsThePositionRules() {
        FeedItem done = media(4, "Done", 4000, 300);
        app.db.updateEnclosurePosition(done.getFeedItemId(), 300);
        app.db.updateRead(done, true);
        app.db.updateEnclosurePosition(media(4, "Half", 3000, 300).getFeedItemId(), 120);
        FeedItem started = media(4, "Started", 2000, null);
        app.db.updateEnclosurePosition(started.getFeedItemId(), 5);
        app.db.updateRead(started, true);
        media(4, "New", 1000, null);
        FeedArticleListFragment list = open(6);
        // Each row: title, expected position after the toggle, expected read state. A played item
        // (Done, or Started, which is read) is reset to 0 and unread. An unplayed one gets its
        // duration as its position (Half: 300), or 1 when no duration is stored (New), and is
        // marked read.
        String[][] expected = {{"Done", "0", "false"}, {"Half", "300", "true"}, {"Started", "0", "false"}, {"New", "1", "true"}};
        for (String[] e : expected) {
            sheet(list, e[0], "Mark played / unplayed");
            assertEquals(e[0], Integer.valueOf(e[1]), stored(6, e[0]).getEnclosureCurrentPosition());
            assertEquals(e[0], Boolean.valueOf(e[2]), stored(6, e[0]).getIsRead());
        }
    }

    @Test
    public void tappingAnItemOpensItMarksItReadAndClosingItReloads() {
        put(1, "Job", 1000);
        FeedItem episode = media(1, "Episode", 2000, 300);
        FeedArticleListFragment list = open(1);
        row(list, "Job").itemView.performClick();
        settle();
        // Tapping an article row starts a view intent for its link, waiting for a result.
        Intent opened = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://127.0.0.1/Job", opened.getDataString());
        // The item is marked read as soon as it is opened, before the result comes back.
        assertTrue(stored(1, "Job").getIsRead());
        put(1, "Later", 3000);
        shadowOf(activity).receiveResult(opened, Activity.RESULT_OK, null);
        settle();
        // A RESULT_OK return reloads the list, which brings in Later, stored while the article was
        // open.
        assertEquals(Arrays.asList("Later", "Episode", "Job"), titles(list));
        assertEquals(app.getColor(R.color.theme_light_footer), row(list, "Job").title.getCurrentTextColor());
        row(list, "Episode").itemView.performClick();
        settle();
        // Tapping a row with an enclosure plays it and shows the media bar instead of opening a
        // link.
        assertEquals(episode.getFeedItemId(), app.playingFeedItemId);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.media_bar).getVisibility());
        assertEquals(app.getColor(R.color.theme_light_footer), row(list, "Episode").title.getCurrentTextColor());
        activity.getOnBackPressedDispatcher().onBackPressed();
        settle();
        RecyclerView home = activity.findViewById(R.id.home_recycler);
        // Back on the home screen, the badge of home item 1 reads 1, the one item still unread.
        assertEquals("1", ((HomeListAdapter) home.getAdapter()).getItem(1).badgeText);
    }

    void drag(View view, float from, float to) {
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            // Down at y from, then move and up at y to, all at x 100 and time 0; the drag is
            // purely vertical.
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 100, action == MotionEvent.ACTION_DOWN ? from : to, 0));
        }
        settle();
    }

    @Test
    public void draggingUpHidesTheToolbarAndMediaBarAndDownShowsThem() {
        add(30);
        FeedArticleListFragment list = open(1);
        media(1, "Episode", 0, 300);
        app.mediaController.play(stored(1, "Episode"));
        // A finger moving from 400 up to 100 is expected to hide the toolbar and the media bar,
        // and the reverse drag shows them again.
        drag(list.recyclerView, 400, 100);
        assertFalse(activity.isToolbarShown());
        assertEquals(View.GONE, activity.findViewById(R.id.media_bar).getVisibility());
        drag(list.recyclerView, 100, 400);
        assertTrue(activity.isToolbarShown());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.media_bar).getVisibility());
    }

    @Test
    public void aLongPressInExplorePreviewsTheModulesFeedWithEachItemsDateAndImage() throws Exception {
        HttpServer server = TestSupport.serve(new File("stubs/feeds"), 0);
        // Only module 12's feeds are pointed at the RSS sample, so the Events entry in Explore
        // previews that file.
        app.db.getWritableDatabase().execSQL("UPDATE Feed SET Link = ? WHERE ModuleId = 12", new Object[]{"http://127.0.0.1:" + server.getAddress().getPort() + "/rss.xml"});
        start();
        activity.openModule("Explore", 11L, "explore", true, false);
        settle();
        RecyclerView explore = activity.findViewById(R.id.home_recycler);
        // The long press goes to the whole row that holds the Events label, found from the label.
        explore.findContainingItemView(find(explore, "Events")).performLongClick();
        settle();
        FeedArticleListFragment preview = list();
        assertEquals("Preview", preview.getArguments().getString("DisplayType"));
        // The preview keeps the sample's item order rather than sorting it.
        assertEquals(Arrays.asList("Episode 1: Getting Started", "Photo of the Week", "Article with an inline image"), titles(preview));
        assertEquals("Events", activity.getSupportActionBar().getTitle().toString());
        Set<String> dates = new HashSet<>();
        for (String title : titles(preview)) dates.add(row(preview, title).pubDate.getText().toString());
        // Each row shows its own non-empty date, so no two of the three dates are the same.
        assertEquals(3, dates.size());
        assertFalse(dates.contains(""));
        assertEquals(R.layout.feeditem_list_item_classic_rich, preview.feedAdapter.itemLayout);
        assertEquals(View.VISIBLE, row(preview, "Photo of the Week").thumb.getVisibility());
        activity.getOnBackPressedDispatcher().onBackPressed();
        settle();
        // Back leaves the preview and restores the Explore screen and its title.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_content_frame) instanceof ExploreHome);
        assertEquals("Explore", activity.getSupportActionBar().getTitle().toString());
        server.stop(0);
    }

    static int firstVisible(FeedArticleListFragment list) {
        return ((GridLayoutManager) list.recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
    }

    @Test
    public void anOrientationChangePastPageOneKeepsTheRowsAndTheFirstVisibleItem() {
        add(160);
        FeedArticleListFragment list = open(1);
        scrollToEnd(list);
        // After two pages (100 rows), position 55 is brought into view so the first visible row is
        // past page one.
        list.recyclerView.scrollToPosition(55);
        settle();
        FeedItem first = list.feedAdapter.getItem(firstVisible(list));
        assertEquals(100, titles(list).size());
        RuntimeEnvironment.setQualifiers("+land");
        activity = controller.configurationChange().visible().get();
        settle();
        assertEquals(100, titles(list()).size());
        // The same item instance sits first after the rotation, so the rows are kept across it
        // rather than loaded again.
        assertSame(first, list().feedAdapter.getItem(firstVisible(list())));
        // Paging goes on after the rows shown, none skipped.
        scrollToEnd(list());
        scrollToEnd(list());
        List<String> all = new ArrayList<>();
        for (int i = 159; i >= 0; i--) all.add("Item " + i);
        // Two more scrolls load the remaining 60 rows, ending with all 160 newest first, none
        // skipped or doubled.
        assertEquals(all, titles(list()));
    }

    @Test
    public void theListReloadsWhenTheBottomSheetCollapsesAndOnAnUpdate() {
        put(1, "Job", 1000);
        FeedArticleListFragment list = open(1);
        put(1, "Synced", 2000);
        BottomSheetBehavior<View> sheet = BottomSheetBehavior.from(activity.findViewById(R.id.bottom_sheet_frame));
        sheet.setState(BottomSheetBehavior.STATE_EXPANDED);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Collapsing the bottom sheet after it was expanded reloads the list, which brings in
        // Synced.
        sheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        settle();
        assertEquals(Arrays.asList("Synced", "Job"), titles(list));
        put(1, "Updated", 3000);
        // setPackage sends the update only to this app's own receivers; receiving it reloads the
        // list.
        app.sendBroadcast(new Intent(app.updateAction).setPackage(app.getPackageName()));
        settle();
        assertEquals(Arrays.asList("Updated", "Synced", "Job"), titles(list));
    }

    // The rules the jobs rest on.

    @Test
    public void aReloadKeepsTheRowsShownAndPagingGoesOnAfterThem() {
        add(130);
        FeedArticleListFragment list = open(1);
        scrollToEnd(list);
        assertEquals(100, titles(list).size());
        app.sendBroadcast(new Intent(app.updateAction).setPackage(app.getPackageName()));
        settle();
        // The reload keeps at least the 100 rows already shown rather than falling back to one
        // page.
        assertTrue(titles(list).size() > 100);
        scrollToEnd(list);
        List<String> all = new ArrayList<>();
        for (int i = 129; i >= 0; i--) all.add("Item " + i);
        // Paging after the reload goes on from where it stopped, ending with all 130 newest first.
        assertEquals(all, titles(list));
    }

    @Test
    public void adSlotsFollowTheLayoutAndCarryOnAcrossPages() {
        add(120);
        // Per layout: first ad position and gap. For LIST the slots are at 2, 13, 24 and so on;
        // for GRID at 4, 20, 36.
        int[][] slots = {{2, 11}, {4, 16}, {3, 11}, {3, 11}};
        String[] layouts = {"LIST", "GRID", "TILE", "CARD_MAGAZINE_X2"};
        for (int l = 0; l < layouts.length; l++) {
            app.db.updateModuleLayout(1, layouts[l]);
            FeedArticleListFragment list = open(1);
            scrollToEnd(list);
            List<FeedItem> items = list.feedAdapter.getItems();
            assertEquals(100, titles(list).size());
            for (int i = 1; i < items.size(); i++) {
                // Position 0 is never a slot, so checking starts at 1, and every position must be
                // null exactly where the rule puts a slot.
                assertEquals(layouts[l] + " " + i, i >= slots[l][0] && (i - slots[l][0]) % slots[l][1] == 0, items.get(i) == null);
            }
        }
    }

    static String join(List<FeedItem> items) {
        StringBuilder titles = new StringBuilder();
        // Joins the titles in order, so three one-letter titles give a string such as cab.
        for (FeedItem item : items) titles.append(item.getTitle());
        return titles.toString();
    }

    @Test
    public void sortAndHideReadApplyToModuleListsAndStoredQueries() {
        media(1, "b", 1000, 60);
        app.db.updateRead(media(1, "a", 2000, 60), true);
        media(1, "c", 3000, 60);
        // Expected order per sort value: 0 newest first, 1 oldest first, 2 by title; hiding read
        // items removes a.
        String[] orders = {"cab", "bac", "abc"};
        for (int sort = 0; sort < 3; sort++) {
            for (boolean hide : new boolean[]{false, true}) {
                app.preferences.setSortArticleBy(sort);
                app.preferences.setHideRead(hide);
                String expected = hide ? orders[sort].replace("a", "") : orders[sort];
                assertEquals(expected, join(app.db.getModuleFeedItems(1L, 50, 0)));
                // Module 5's stored query is expected to give the same order under each setting,
                // since all three items carry an enclosure.
                assertEquals(expected, join(app.feedQueryHelper.queryFeedItems(app.db.getModule(5), 50, 0)));
            }
        }
    }
}
