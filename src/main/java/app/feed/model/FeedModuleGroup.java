package app.feed.model;

import java.util.List;

/** The JsonData of a FeedGroup module: the ids of the feeds it gathers. */
public class FeedModuleGroup {
    public List<Long> feedIds;
}
