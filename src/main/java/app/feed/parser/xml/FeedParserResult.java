package app.feed.parser.xml;

import com.appyet.data.Feed;

/** A parse's outcome: Success (the feed carries its items), NoChange (HTTP 304) or Failed. */
public class FeedParserResult {
    public enum Status { Success, Failed, NoChange }

    private final Status status;
    private final Feed feed;

    public FeedParserResult(Status status, Feed feed) {
        this.status = status;
        this.feed = feed;
    }

    public Status getStatus() { return status; }

    public Feed getFeed() { return feed; }
}
