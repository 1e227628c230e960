package app.feed.ui;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Asks for the next page when the last visible row comes within VISIBLE_THRESHOLD rows of the end
 * of the list. After asking it waits until the list has grown before it can ask again, so one
 * approach to the end gives one onLoadMore call. reset() starts over from page 0.
 */
public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {
    /** Rows (of the grid's span count each) left below the last visible one when a page is asked for. */
    private static final int VISIBLE_THRESHOLD = 5;

    private final GridLayoutManager layoutManager;
    private int currentPage = 0;
    private int previousTotal = 0;
    private boolean loading = false;

    public EndlessScrollListener(GridLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    /** Called with the number of the page to load, counted from 1. */
    public abstract void onLoadMore(int page);

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        int total = layoutManager.getItemCount();
        if (loading) {
            // Waits for the asked-for rows; a list that has not grown asks nothing more.
            if (total <= previousTotal) return;
            loading = false;
        }
        int lastVisible = layoutManager.findLastVisibleItemPosition();
        if (lastVisible >= 0 && lastVisible + VISIBLE_THRESHOLD * layoutManager.getSpanCount() >= total) {
            loading = true;
            previousTotal = total;
            currentPage++;
            onLoadMore(currentPage);
        }
    }

    /** Forgets the pages asked for, for a list that is loaded again from the start. */
    public void reset() {
        currentPage = 0;
        previousTotal = 0;
        loading = false;
    }
}
