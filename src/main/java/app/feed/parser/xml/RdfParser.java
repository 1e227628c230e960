package app.feed.parser.xml;

import com.appyet.context.ApplicationContext;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * RSS 1.0 / 0.90 (root rdf:RDF): channel title and link, image url; items (siblings of the
 * channel) with title, link, description, dc:date, content:encoded, enc:enclosure and the
 * media / itunes extensions. The guid is dc:identifier, else the link, else rdf:about. Any other
 * document is Failed.
 */
public class RdfParser extends BaseFeedParser {

    public RdfParser(ApplicationContext context) {
        super(context);
    }

    @Override
    protected String formatName() {
        return "RDF";
    }

    @Override
    protected boolean isRoot(XmlPullParser p) {
        return "RDF".equals(p.getName()) && NS_RDF.equals(p.getNamespace());
    }

    private static boolean isRssNs(String ns) {
        return isEmpty(ns) || NS_RSS_10.equals(ns) || NS_RSS_090.equals(ns);
    }

    @Override
    protected void parseRoot(XmlPullParser p, ParsedFeed out) throws XmlPullParserException, IOException {
        int depth = p.getDepth();
        while (true) {
            int event = p.next();
            if (event == XmlPullParser.END_DOCUMENT) return;
            if (event == XmlPullParser.END_TAG && p.getDepth() == depth) return;
            if (event != XmlPullParser.START_TAG) continue;
            if (!isRssNs(p.getNamespace())) {
                skip(p);
                continue;
            }
            switch (p.getName()) {
                case "channel":
                    readChannel(p, out);
                    break;
                case "image":
                    readImage(p, out);
                    break;
                case "item":
                    out.items.add(buildItem(readItem(p, out)));
                    break;
                default:
                    skip(p);
            }
        }
    }

    private void readChannel(XmlPullParser p, ParsedFeed out) throws XmlPullParserException, IOException {
        int depth = p.getDepth();
        while (true) {
            int event = p.next();
            if (event == XmlPullParser.END_DOCUMENT) return;
            if (event == XmlPullParser.END_TAG && p.getDepth() == depth) return;
            if (event != XmlPullParser.START_TAG) continue;
            if (isRssNs(p.getNamespace()) && "title".equals(p.getName())) {
                out.title = RssParser.cleanTitle(readText(p));
            } else if (isRssNs(p.getNamespace()) && "link".equals(p.getName())) {
                out.link = trimToNull(readText(p));
            } else if (isRssNs(p.getNamespace()) && "image".equals(p.getName())) {
                // <image rdf:resource="..."/> names the image; RSS 0.90 may nest url
                String resource = trimToNull(p.getAttributeValue(NS_RDF, "resource"));
                if (resource != null && out.imageLink == null) out.imageLink = resolve(out.baseUrl, resource);
                readImage(p, out);
            } else {
                skip(p);
            }
        }
    }

    private void readImage(XmlPullParser p, ParsedFeed out) throws XmlPullParserException, IOException {
        int depth = p.getDepth();
        while (true) {
            int event = p.next();
            if (event == XmlPullParser.END_DOCUMENT) return;
            if (event == XmlPullParser.END_TAG && p.getDepth() == depth) return;
            if (event != XmlPullParser.START_TAG) continue;
            if (isRssNs(p.getNamespace()) && "url".equals(p.getName())) {
                String url = trimToNull(readText(p));
                if (url != null) out.imageLink = resolve(out.baseUrl, url);
            } else {
                skip(p);
            }
        }
    }

    private ItemData readItem(XmlPullParser p, ParsedFeed out) throws XmlPullParserException, IOException {
        ItemData d = new ItemData();
        d.baseUrl = out.link != null ? resolve(out.baseUrl, out.link) : out.baseUrl;
        d.rdfAbout = trimToNull(p.getAttributeValue(NS_RDF, "about"));
        String identifier = null;
        int depth = p.getDepth();
        while (true) {
            int event = p.next();
            if (event == XmlPullParser.END_DOCUMENT) break;
            if (event == XmlPullParser.END_TAG && p.getDepth() == depth) break;
            if (event != XmlPullParser.START_TAG) continue;
            String ns = p.getNamespace();
            String name = p.getName();
            if (isRssNs(ns) && "title".equals(name)) {
                d.title = RssParser.cleanTitle(readText(p));
            } else if (isRssNs(ns) && "link".equals(name)) {
                d.link = trimToNull(readText(p));
            } else if (isRssNs(ns) && "description".equals(name)) {
                d.description = readText(p);
            } else if (NS_DC.equals(ns) && "identifier".equals(name)) {
                identifier = trimToNull(readText(p));
            } else if (!readCommonItemElement(p, d)) {
                skip(p);
            }
        }
        d.guid = identifier;
        d.guidIsPermaLink = false;
        return d;
    }
}
