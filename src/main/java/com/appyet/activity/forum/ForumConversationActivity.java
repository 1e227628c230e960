package com.appyet.activity.forum;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.wzayef.today.palestine_jobs.R;

import app.forum.account.ForumConversationBoxFragment;

/** Hosts the conversation box, hands it its activity results and opens a chosen conversation. */
public class ForumConversationActivity extends ForumScreenActivity implements ForumConversationBoxFragment.OnConversationSelectedListener {
    public ForumConversationActivity() {
        super(R.string.conversations);
    }

    @Override
    protected void build() {
        if (getSupportFragmentManager().findFragmentById(R.id.forum_body) != null) return;
        Fragment box = new ForumConversationBoxFragment();
        Bundle args = new Bundle();
        args.putLong("ARG_MODULE_ID", moduleId);
        box.setArguments(args);
        getSupportFragmentManager().beginTransaction().add(R.id.forum_body, box).commit();
    }

    @Override
    protected Object[] request(String[] v) {
        return null;
    }

    @Override
    public void onConversationSelected(Long moduleId, String conversationId) {
        startActivity(new Intent(this, ForumMessageActivity.class).putExtra("ARG_MODULE_ID", moduleId).putExtra("ARG_CONVERSATION_ID", conversationId));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (Fragment f : getSupportFragmentManager().getFragments()) f.onActivityResult(requestCode, resultCode, data);
    }
}
