package com.appyet.activity.forum;

import com.wzayef.today.palestine_jobs.R;

import java.util.List;
import java.util.Map;

/** The forum's members. */
public class ForumPeopleActivity extends ForumScreenActivity {
    public ForumPeopleActivity() {
        super(R.string.people);
    }

    @Override
    protected Object[] request(String[] v) {
        return new Object[]{"forum.getPeople"};
    }

    @Override
    protected void rows(Map<String, Object> data, List<String> out) {
        for (Map<String, Object> row : list(data)) out.add(line(row, "username"));
    }
}
