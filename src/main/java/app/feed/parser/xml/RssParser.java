package app.feed.parser.xml;

import com.appyet.context.ApplicationContext;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * RSS 0.9x / 2.0 (root &lt;rss&gt;): channel title, link and image (or itunes:image); items
 * with title, link, guid, description, content:encoded, pubDate (or dc:date), enclosure and
 * the media / itunes extensions. Any other document is Failed.
 */
public class RssParser extends BaseFeedParser {

    public RssParser(ApplicationContext context) {
        super(context);
    }

    @Override
    protected String formatName() {
        return "RSS";
    }

    @Override
    protected boolean isRoot(XmlPullParser p) {
        return "rss".equals(p.getName()) && isEmpty(p.getNamespace());
    }

    @Override
    protected void parseRoot(XmlPullParser p, ParsedFeed out) throws XmlPullParserException, IOException {
        int depth = p.getDepth();
        while (true) {
            int event = p.next();
            if (event == XmlPullParser.END_DOCUMENT) return;
            if (event == XmlPullParser.END_TAG && p.getDepth() == depth) return;
            if (event != XmlPullParser.START_TAG) continue;
            if (isEmpty(p.getNamespace()) && "channel".equals(p.getName())) {
                readChannel(p, out);
            } else if (isEmpty(p.getNamespace()) && "item".equals(p.getName())) {
                out.items.add(buildItem(readItem(p, out)));
            } else {
                skip(p);
            }
        }
    }

    private void readChannel(XmlPullParser p, ParsedFeed out) throws XmlPullParserException, IOException {
        int depth = p.getDepth();
        String itunesImage = null;
        while (true) {
            int event = p.next();
            if (event == XmlPullParser.END_DOCUMENT) break;
            if (event == XmlPullParser.END_TAG && p.getDepth() == depth) break;
            if (event != XmlPullParser.START_TAG) continue;
            String ns = p.getNamespace();
            String name = p.getName();
            if (isEmpty(ns)) {
                switch (name) {
                    case "title":
                        out.title = cleanTitle(readText(p));
                        break;
                    case "link":
                        out.link = trimToNull(readText(p));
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
            } else if (NS_ITUNES.equals(ns) && "image".equals(name)) {
                if (itunesImage == null) itunesImage = trimToNull(attr(p, "href"));
                skip(p);
            } else {
                skip(p);
            }
        }
        if (out.imageLink == null && itunesImage != null) out.imageLink = resolve(out.baseUrl, itunesImage);
    }

    private void readImage(XmlPullParser p, ParsedFeed out) throws XmlPullParserException, IOException {
        int depth = p.getDepth();
        while (true) {
            int event = p.next();
            if (event == XmlPullParser.END_DOCUMENT) return;
            if (event == XmlPullParser.END_TAG && p.getDepth() == depth) return;
            if (event != XmlPullParser.START_TAG) continue;
            if (isEmpty(p.getNamespace()) && "url".equals(p.getName())) {
                String url = trimToNull(readText(p));
                if (url != null && out.imageLink == null) out.imageLink = resolve(out.baseUrl, url);
            } else {
                skip(p);
            }
        }
    }

    private ItemData readItem(XmlPullParser p, ParsedFeed out) throws XmlPullParserException, IOException {
        ItemData d = new ItemData();
        d.baseUrl = out.link != null ? resolve(out.baseUrl, out.link) : out.baseUrl;
        int depth = p.getDepth();
        while (true) {
            int event = p.next();
            if (event == XmlPullParser.END_DOCUMENT) break;
            if (event == XmlPullParser.END_TAG && p.getDepth() == depth) break;
            if (event != XmlPullParser.START_TAG) continue;
            if (isEmpty(p.getNamespace())) {
                switch (p.getName()) {
                    case "title":
                        d.title = cleanTitle(readText(p));
                        break;
                    case "link":
                        d.link = trimToNull(readText(p));
                        break;
                    case "guid": {
                        String permaLink = attr(p, "isPermaLink");
                        d.guidIsPermaLink = permaLink == null || !"false".equalsIgnoreCase(permaLink.trim());
                        d.guid = trimToNull(readText(p));
                        break;
                    }
                    case "description":
                        d.description = readText(p);
                        break;
                    case "pubDate":
                        d.pubDate = readText(p);
                        break;
                    case "enclosure": {
                        MediaRef m = readEnclosureAttributes(p, "url");
                        if (m.url != null) d.enclosures.add(m);
                        skip(p);
                        break;
                    }
                    default:
                        skip(p);
                }
            } else if (!readCommonItemElement(p, d)) {
                skip(p);
            }
        }
        return d;
    }

    static String cleanTitle(String title) {
        return title == null ? null : collapseWhitespace(decodeEntities(title));
    }
}
