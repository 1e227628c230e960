package com.appyet.activity.forum;

import com.wzayef.today.palestine_jobs.R;

/** Starts a conversation with another member; returns result 1 once the forum has it. */
public class ForumNewConversationActivity extends ForumScreenActivity {
    public ForumNewConversationActivity() {
        super(R.string.forum_new_conversation, R.string.forum_to, R.string.forum_title, R.string.forum_text);
    }

    @Override
    protected Object[] request(String[] v) {
        return new Object[]{"forum.newConversation", v[0], v[1], v[2]};
    }

    @Override
    protected void sent(String[] v) {
        setResult(1);
        finish();
    }
}
