package app.feed.parser.xml;

import com.appyet.context.ApplicationContext;

/** RSS 1.0 (RDF): root rdf:RDF, items item. */
public class RdfParser extends BaseFeedParser {
    public RdfParser(ApplicationContext context) {
        super("RDF", RDF, "http://purl.org/rss/1.0/", "item");
    }
}
