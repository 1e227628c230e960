package app.feed.ui;

import android.content.SearchRecentSuggestionsProvider;

/**
 * Recent search queries, saved by the feed list when a search is submitted and offered back as
 * suggestions by the search view.
 */
public class SearchSuggestionProvider extends SearchRecentSuggestionsProvider {
    public static final String AUTHORITY = "com.wzayef.today.palestine_jobs.suggestion.provider";
    public static final int MODE = DATABASE_MODE_QUERIES;

    public SearchSuggestionProvider() {
        setupSuggestions(AUTHORITY, MODE);
    }
}
