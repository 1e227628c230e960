package com.appyet.activity.forum;

import com.wzayef.today.palestine_jobs.R;

/** Registers a member with the forum, then keeps the credentials as signing in does. */
public class ForumSignUpActivity extends ForumSignInActivity {
    public ForumSignUpActivity() {
        super(R.string.sign_up);
    }

    @Override
    protected Object[] request(String[] v) {
        return new Object[]{"forum.register", v[0], v[1]};
    }
}
