/*
 * Robolectric tests of MainActivity's home screen, its routing of module types to fragments and
 * the one-time seeding of the database, plus helpers the other activity tests import. start builds
 * and resumes the activity and settles the app's worker threads, texts reads the visible text of a
 * view tree in layout order, and content returns the fragment in the main content frame. Tests
 * write rows through ApplicationContext.db before calling start, so the first load already sees
 * them.
 */
package com.appyet.activity;

import static com.appyet.TestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.metadata.Metadata;
import com.wzayef.today.palestine_jobs.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import app.core.ui.HomeSource;
import app.feed.ui.FeedArticleListFragment;
import app.forum.account.ForumBrowseHostFragment;
import app.ui.ExploreHome;
import app.ui.FilesFragment;
import app.ui.LocalMediaFragment;
import app.ui.list.HomeListAdapter;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Guid, title and link all come from the title, so distinct titles give distinct items; time
     * is in milliseconds since the epoch and decides the newest-first order.
     */
    private static FeedItem item(String title, long time) {
        FeedItem item = new FeedItem();
        item.setGuid(title);
        item.setTitle(title);
        item.setLink("http://127.0.0.1/" + title);
        item.setPubDate(new Date(time));
        return item;
    }

    /**
     * setup() takes the activity through create, start, resume and visible; settle then drains the
     * background queue and main looper so screens filled asynchronously are complete when the
     * activity is returned.
     */
    public static MainActivity start() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        return controller.get();
    }

    /**
     * Depth-first, a parent before its children and children in index order, so list indexes
     * follow on-screen order; isShown drops any TextView that is hidden itself or through an
     * ancestor. Duplicates are kept.
     */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView && view.isShown()) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    static Fragment content(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_content_frame);
    }

    @Test
    public void homeListsSubscribedModulesAndOpensAFeedWithItsItems() {
        ApplicationContext app = (ApplicationContext) RuntimeEnvironment.getApplication();
        Feed feed = app.db.getModuleFeeds(1).get(0);
        // Both items go into the first feed of module 1 before start, so that module's home tile
        // counts them as unread.
        app.db.insertFeedItems(feed, Arrays.asList(item("Older job", 1000), item("Newer job", 2000)));

        MainActivity activity = start();
        assertTrue(content(activity) instanceof HomeSource);
        List<String> home = texts(activity.findViewById(R.id.main_content_frame));
        assertTrue(home.contains("Jobs"));
        assertFalse("unsubscribed modules stay off home", home.contains("Events"));

        RecyclerView list = activity.findViewById(R.id.home_recycler);
        // Position 1 is the tile of module 1, whose badge counts the two items inserted above;
        // position 4 is the "Jobs and news" tile.
        assertEquals("unread count as the badge", "2", ((HomeListAdapter) list.getAdapter()).getItem(1).badgeText);
        assertEquals("Jobs and news", ((HomeListAdapter) list.getAdapter()).getItem(4).title);
        View groupBadge = (View) ((HomeListAdapter.ItemViewHolder) list.findViewHolderForAdapterPosition(4)).badge;
        // A width above zero shows the badge was laid out, not only marked visible.
        assertTrue("a tile without an image shows its count too", groupBadge.isShown() && groupBadge.getWidth() > 0);
        // Clicking the tile opens its module; settle lets the item query finish before the article
        // list is read.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        settle();

        assertTrue(content(activity) instanceof FeedArticleListFragment);
        List<String> shown = texts(activity.findViewById(R.id.main_content_frame));
        assertTrue(shown.indexOf("Newer job") >= 0);
        // Text order follows layout order, so the lower index of "Newer job" (pubDate 2000 ms)
        // than "Older job" (1000 ms) proves newest-first sorting.
        assertTrue("newest first", shown.indexOf("Newer job") < shown.indexOf("Older job"));
    }

    @Test
    public void aFeedModuleWithoutItemsShowsTheEmptyView() {
        MainActivity activity = start();
        // Module 2 gets no inserted items, so once its load finishes the empty view must be
        // visible.
        activity.openModule("Feed", 2L, "news", true, false);
        settle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty).getVisibility());
    }

    @Test
    public void modulesOpenTheScreenOfTheirType() {
        MainActivity activity = start();
        // The five feed-like types share one fragment class, told apart only by the DisplayType
        // argument, which must equal the type name.
        for (String type : new String[]{"Feed", "FeedGroup", "FeedQuery", "Media", "Download"}) {
            Fragment fragment = activity.createModuleFragment(type, 1L);
            assertTrue(type, fragment instanceof FeedArticleListFragment);
            assertEquals(type, fragment.getArguments().getString("DisplayType"));
        }
        assertTrue(activity.createModuleFragment("Forum", 10L) instanceof ForumBrowseHostFragment);
        assertTrue(activity.createModuleFragment("Explore", 11L) instanceof ExploreHome);
        assertTrue(activity.createModuleFragment("Files", 8L) instanceof FilesFragment);
        assertTrue(activity.createModuleFragment("LocalMedia", 9L) instanceof LocalMediaFragment);
        // A type without a screen gives null rather than an exception.
        assertEquals(null, activity.createModuleFragment("Unknown", 1L));
    }

    @Test
    public void theDatabaseIsSeededFromTheMetadataOnlyOnce() {
        ApplicationContext app = (ApplicationContext) RuntimeEnvironment.getApplication();
        int modules = app.db.getModules().size();
        // The seeded database holds one module per metadata module.
        assertEquals(app.metadata.MetadataModules.size(), modules);
        // Unsubscribing module 1 first makes the next checks meaningful: seed is expected to
        // return false on an already seeded database and to leave both the module count and this
        // change in place.
        app.db.updateModuleSubscription(1, false);
        Metadata metadata = app.metadata;
        assertFalse(app.db.seed(metadata));
        assertEquals(modules, app.db.getModules().size());
        assertFalse(app.db.getModule(1).getIsSubscribed());
        assertNotNull(app.db.getModule(12));
    }
}
