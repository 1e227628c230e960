/*
 * Requests the forum's statistics and shows three lines, each a label followed by the value under
 * the users, conversations or messages key.
 */
package com.appyet.activity.forum;

import com.wzayef.today.palestine_jobs.R;

import java.util.List;
import java.util.Map;

/** How many members, conversations and messages the forum has. */
public class ForumStatisticsActivity extends ForumScreenActivity {
    public ForumStatisticsActivity() {
        super(R.string.statistics);
    }

    @Override
    protected Object[] request(String[] v) {
        return new Object[]{"forum.getStatistics"};
    }

    @Override
    protected void rows(Map<String, Object> data, List<String> out) {
        // String concatenation turns a missing key into the text null.
        out.add(getString(R.string.people) + ": " + data.get("users"));
        out.add(getString(R.string.conversations) + ": " + data.get("conversations"));
        out.add(getString(R.string.messages) + ": " + data.get("messages"));
    }
}
