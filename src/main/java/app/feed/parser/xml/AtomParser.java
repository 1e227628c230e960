package app.feed.parser.xml;

import com.appyet.context.ApplicationContext;

/** Atom 1.0: root feed, items entry. */
public class AtomParser extends BaseFeedParser {
    public AtomParser(ApplicationContext context) {
        super("feed", ATOM, ATOM, "entry");
    }
}
