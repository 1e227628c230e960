package com.appyet.activity.forum;

import com.wzayef.today.palestine_jobs.R;

import java.util.List;
import java.util.Map;

/** The profile of the member ARG_USER_ID. */
public class ForumProfileActivity extends ForumScreenActivity {
    public ForumProfileActivity() {
        super(R.string.profile);
    }

    @Override
    protected Object[] request(String[] v) {
        return new Object[]{"forum.getProfile", getIntent().getStringExtra("ARG_USER_ID")};
    }

    @Override
    protected void rows(Map<String, Object> data, List<String> out) {
        out.add(line(data, "username", "location"));
        out.add(getString(R.string.forum_joined, line(data, "joined")));
        out.add(getString(R.string.forum_posts, data.get("posts")));
    }
}
