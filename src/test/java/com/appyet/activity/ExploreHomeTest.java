/*
 * Robolectric tests of the Explore screen, which the main activity opens as a module and which
 * lists the app's modules under type headers. Each test starts a fresh activity through
 * MainActivityTest.start, opens Explore with explore, and finds rows by title with row, since
 * positions depend on the seeded modules. The tests cover row types and subscription marks,
 * filtering through the search field, and a tap that subscribes a module which home then lists.
 */
package com.appyet.activity;

import static com.appyet.TestSupport.settle;
import static com.appyet.activity.MainActivityTest.start;
import static com.appyet.activity.MainActivityTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.appyet.context.ApplicationContext;
import com.wzayef.today.palestine_jobs.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import app.ui.list.ExploreListAdapter;
import app.ui.list.HomeListAdapter;

@RunWith(RobolectricTestRunner.class)
public class ExploreHomeTest {

    /**
     * Explore is opened as module 11 with the "explore" tag; settle lets its background query fill
     * the adapter before the list is returned. The list is found under the home_recycler id.
     */
    private static RecyclerView explore(MainActivity activity) {
        activity.openModule("Explore", 11L, "explore", true, false);
        settle();
        return activity.findViewById(R.id.home_recycler);
    }

    /**
     * Linear scan by exact, case-sensitive title; -1 when no row matches, which the tests use to
     * assert that a module is absent. Header rows are scanned too.
     */
    private static int row(RecyclerView list, String title) {
        ExploreListAdapter adapter = (ExploreListAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) if (title.equals(adapter.getItem(i).title)) return i;
        return -1;
    }

    @Test
    public void listsTheModulesUnderTheirTypes() {
        ApplicationContext app = (ApplicationContext) RuntimeEnvironment.getApplication();
        // Giving feed 1 an image link before the activity starts lets the Jobs row load a
        // thumbnail, which the rebinding check at the end of this test needs.
        app.db.getWritableDatabase().execSQL("UPDATE Feed SET ImageLink = 'http://127.0.0.1/jobs.png' WHERE FeedId = 1");
        RecyclerView list = explore(start());
        ExploreListAdapter adapter = (ExploreListAdapter) list.getAdapter();
        // The first rows are expected as view types 0, 3, 2 and 1: index 2 is the "Feeds" header
        // and index 3 the first row under it.
        assertEquals(0, adapter.getItemViewType(0));
        assertEquals(3, adapter.getItemViewType(1));
        assertEquals(2, adapter.getItemViewType(2));
        assertEquals("Feeds", adapter.getItem(2).title);
        assertEquals(1, adapter.getItemViewType(3));
        // selected follows the subscription stored in the seeded database: Jobs starts subscribed,
        // Events does not.
        assertTrue(adapter.getItem(row(list, "Jobs")).selected);
        assertFalse(adapter.getItem(row(list, "Events")).selected);
        assertTrue(row(list, "Forums") < row(list, "Community forum"));
        assertEquals(-1, row(list, "Explore"));
        // Row 3 is bound on screen, so its holder exists; its subtitle counts the module's feeds
        // ("1 feed") and uses the light theme's footer colour.
        TextView subtitle = list.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.home_item_subtitle);
        assertEquals("1 feed", subtitle.getText().toString());
        assertTrue(subtitle.isShown());
        assertEquals(list.getContext().getColor(R.color.theme_light_footer), subtitle.getCurrentTextColor());
        // A row recycled for a module without images drops the last one's thumbnail.
        ExploreListAdapter.ItemViewHolder jobs = (ExploreListAdapter.ItemViewHolder) list.findViewHolderForAdapterPosition(row(list, "Jobs"));
        assertNotNull(jobs.thumbView.getController());
        // Calling onBindViewHolder by hand on the Jobs holder reproduces a recycle without
        // scrolling; a null controller means no image request stays attached to the reused row.
        adapter.onBindViewHolder(jobs, row(list, "Community forum"));
        assertNull(jobs.thumbView.getController());
    }

    @Test
    public void searchFiltersByNameAndClearingShowsAll() {
        RecyclerView list = explore(start());
        EditText search = list.findViewById(R.id.search_edittext);
        // The query is upper case while titles are mixed case, so matching is expected to ignore
        // case; the test submits it through the search editor action and settles before reading
        // the rows.
        search.setText("JOB");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        settle();
        List<String> shown = texts(list);
        assertTrue(shown.contains("Jobs and news"));
        // The "Feed groups" header is expected to stay while "Jobs and news" is shown, and the
        // "News" and "Media" texts must vanish.
        assertTrue(shown.contains("Feed groups"));
        assertFalse(shown.contains("News"));
        assertFalse(shown.contains("Media"));
        // A release one pixel inside the field's right edge (x = width - 1, y = 1) is expected to
        // clear the query; after settle the unfiltered list returns.
        search.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, search.getWidth() - 1, 1, 0));
        settle();
        assertTrue(texts(list).contains("News"));
    }

    @Test
    public void aTapTogglesTheSubscriptionAndHomeShowsIt() {
        ApplicationContext app = (ApplicationContext) RuntimeEnvironment.getApplication();
        MainActivity activity = start();
        RecyclerView list = explore(activity);
        int events = row(list, "Events");
        // The subscription for module 12 is checked without a settle, so the click must write it
        // at once and flip the row's selected flag in place.
        list.findViewHolderForAdapterPosition(events).itemView.performClick();
        assertTrue(app.db.getModule(12).getIsSubscribed());
        assertTrue(((ExploreListAdapter) list.getAdapter()).getItem(events).selected);
        // Popping the back stack returns to home; after settle its adapter is rebuilt and the
        // newly subscribed Events is expected as the last tile.
        activity.getSupportFragmentManager().popBackStackImmediate();
        settle();
        HomeListAdapter home = (HomeListAdapter) ((RecyclerView) activity.findViewById(R.id.home_recycler)).getAdapter();
        assertEquals("Events", home.getItem(home.getItemCount() - 1).title);
    }
}
