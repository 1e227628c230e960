package app.feed.parser.xml;

import com.appyet.data.Feed;

/**
 * What a parse of a feed came to: Success (the feed carries its new title, image, validators and
 * items), NoChange (the server answered 304 against the stored ETag / Last-Modified) or Failed
 * (an IO or HTTP error, or a document that is not of the parser's format).
 */
public class FeedParserResult {
    public enum Status { Success, Failed, NoChange }

    private Status status;
    private Feed feed;
    private String message;

    public FeedParserResult() {
    }

    public FeedParserResult(Status status, Feed feed) {
        this.status = status;
        this.feed = feed;
    }

    public FeedParserResult(Status status, Feed feed, String message) {
        this.status = status;
        this.feed = feed;
        this.message = message;
    }

    public Status getStatus() { return status; }
    public void setStatus(Status status) { this.status = status; }
    public Feed getFeed() { return feed; }
    public void setFeed(Feed feed) { this.feed = feed; }
    /** Why a parse failed (null on success). */
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }

    @Override
    public String toString() {
        return "FeedParserResult{" + status + (message != null ? ", " + message : "") + "}";
    }
}
