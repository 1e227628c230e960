/*
 * Runs a forum search for the text passed in the ARG_SEARCH_QUERY intent extra, then lists one
 * line per result built from its title and user name.
 */
package com.appyet.activity.forum;

import com.wzayef.today.palestine_jobs.R;

import java.util.List;
import java.util.Map;

/** The members and the member's conversations that hold ARG_SEARCH_QUERY. */
public class ForumSearchActivity extends ForumScreenActivity {
    public ForumSearchActivity() {
        super(R.string.search);
    }

    @Override
    protected Object[] request(String[] v) {
        // The query comes from the starting intent, not from the entered values in v.
        return new Object[]{"forum.search", getIntent().getStringExtra("ARG_SEARCH_QUERY")};
    }

    @Override
    protected void rows(Map<String, Object> data, List<String> out) {
        for (Map<String, Object> row : list(data)) out.add(line(row, "title", "username"));
    }
}
