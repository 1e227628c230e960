package app.feed.parser.xml;

import com.appyet.context.ApplicationContext;

/** RSS 2.0: root rss, items item. */
public class RssParser extends BaseFeedParser {
    public RssParser(ApplicationContext context) {
        super("rss", "", "", "item");
    }
}
