package com.appyet.activity.forum;

import com.wzayef.today.palestine_jobs.R;

import java.util.List;
import java.util.Map;

/** The messages of ARG_CONVERSATION_ID, or without one the messages others wrote to the member. */
public class ForumMessageActivity extends ForumScreenActivity {
    public ForumMessageActivity() {
        super(R.string.messages);
    }

    @Override
    protected Object[] request(String[] v) {
        String id = getIntent().getStringExtra("ARG_CONVERSATION_ID");
        return id == null ? new Object[]{"forum.getInbox"} : new Object[]{"forum.getMessages", id};
    }

    @Override
    protected void rows(Map<String, Object> data, List<String> out) {
        if (data.containsKey("title")) setTitle((String) data.get("title"));
        for (Map<String, Object> row : list(data)) out.add(line(row, "username", "text", "time"));
    }
}
