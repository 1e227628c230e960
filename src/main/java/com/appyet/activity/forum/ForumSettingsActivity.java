/*
 * Asks the forum for its info and lists the forum's name, then this module's url, then a yes or no
 * line for each of six features.
 */
package com.appyet.activity.forum;

import com.wzayef.today.palestine_jobs.R;

import java.util.List;
import java.util.Map;

/** The forum's name, server and which of its features are on. */
public class ForumSettingsActivity extends ForumScreenActivity {
    /**
     * FEATURES and NAMES are parallel arrays: index i pairs a data key with its label, so both
     * must keep the same length and order.
     */
    private static final String[] FEATURES = {"signUp", "messages", "conversations", "people", "statistics", "guestSearch"};
    private static final int[] NAMES = {R.string.sign_up, R.string.messages, R.string.conversations, R.string.people, R.string.statistics, R.string.search};

    public ForumSettingsActivity() {
        super(R.string.forum_settings);
    }

    @Override
    protected Object[] request(String[] v) {
        return new Object[]{"forum.getInfo"};
    }

    @Override
    protected void rows(Map<String, Object> data, List<String> out) {
        out.add(line(data, "name"));
        out.add(appContext.forumManager.getForumModule(moduleId).url);
        for (int i = 0; i < FEATURES.length; i++) {
            // Only a Boolean true counts as on; a missing key or any other value shows no.
            out.add(getString(NAMES[i]) + ": " + getString(Boolean.TRUE.equals(data.get(FEATURES[i])) ? R.string.yes : R.string.no));
        }
    }
}
