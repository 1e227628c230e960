/*
 * Sends the entered user name and password as a forum login, and in sent stores both for this
 * forum module, returns RESULT_OK and closes the screen.
 */
package com.appyet.activity.forum;

import com.wzayef.today.palestine_jobs.R;

import app.data.forum.ForumModule;

/** Checks the user name and password with the forum, keeps them and returns RESULT_OK. */
public class ForumSignInActivity extends ForumScreenActivity {
    public ForumSignInActivity() {
        this(R.string.sign_in);
    }

    /**
     * Takes the title so a subclass can keep the two fields and the storing in sent under its own
     * heading.
     */
    protected ForumSignInActivity(int title) {
        super(title, R.string.forum_user_name, R.string.forum_password);
    }

    @Override
    protected Object[] request(String[] v) {
        return new Object[]{"forum.login", v[0], v[1]};
    }

    @Override
    protected void sent(String[] v) {
        ForumModule module = appContext.forumManager.getForumModule(moduleId);
        // v[0] is kept as the user name and v[1] as the password, matching the order of the login
        // call's arguments.
        appContext.preferences.setForumUserName(module, v[0]);
        appContext.preferences.setForumPassword(module, v[1]);
        setResult(RESULT_OK);
        finish();
    }
}
