package app.feed.parser.xml;

import com.appyet.context.ApplicationContext;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.Locale;

/**
 * Atom 1.0 (and 0.3) (root &lt;feed&gt;): feed title, alternate link and logo (else icon);
 * entries with id, title, alternate link, link rel="enclosure", summary, content, published
 * (else updated), and the media / itunes extensions. Relative links are resolved against
 * xml:base and the feed's address. Any other document is Failed.
 */
public class AtomParser extends BaseFeedParser {

    public AtomParser(ApplicationContext context) {
        super(context);
    }

    @Override
    protected String formatName() {
        return "Atom";
    }

    private static boolean isAtomNs(String ns) {
        return NS_ATOM.equals(ns) || NS_ATOM_03.equals(ns);
    }

    @Override
    protected boolean isRoot(XmlPullParser p) {
        return "feed".equals(p.getName()) && isAtomNs(p.getNamespace());
    }

    private static String xmlBase(XmlPullParser p, String base) {
        String xmlBase = trimToNull(p.getAttributeValue(NS_XML, "base"));
        return xmlBase != null ? resolve(base, xmlBase) : base;
    }

    @Override
    protected void parseRoot(XmlPullParser p, ParsedFeed out) throws XmlPullParserException, IOException {
        String base = xmlBase(p, out.baseUrl);
        out.baseUrl = base;
        String icon = null;
        int depth = p.getDepth();
        while (true) {
            int event = p.next();
            if (event == XmlPullParser.END_DOCUMENT) break;
            if (event == XmlPullParser.END_TAG && p.getDepth() == depth) break;
            if (event != XmlPullParser.START_TAG) continue;
            if (!isAtomNs(p.getNamespace())) {
                skip(p);
                continue;
            }
            switch (p.getName()) {
                case "title":
                    out.title = readPlainText(p);
                    break;
                case "link": {
                    String rel = relOf(p);
                    String href = trimToNull(attr(p, "href"));
                    if ("alternate".equals(rel) && href != null && out.link == null) out.link = resolve(base, href);
                    skip(p);
                    break;
                }
                case "logo": {
                    String logo = trimToNull(readText(p));
                    if (logo != null) out.imageLink = resolve(base, logo);
                    break;
                }
                case "icon":
                    icon = trimToNull(readText(p));
                    break;
                case "entry":
                    out.items.add(buildItem(readEntry(p, base)));
                    break;
                default:
                    skip(p);
            }
        }
        if (out.imageLink == null && icon != null) out.imageLink = resolve(base, icon);
    }

    private static String relOf(XmlPullParser p) {
        String rel = trimToNull(attr(p, "rel"));
        return rel == null ? "alternate" : rel.toLowerCase(Locale.US);
    }

    private ItemData readEntry(XmlPullParser p, String feedBase) throws XmlPullParserException, IOException {
        ItemData d = new ItemData();
        d.baseUrl = xmlBase(p, feedBase);
        d.guidIsPermaLink = false;
        int depth = p.getDepth();
        while (true) {
            int event = p.next();
            if (event == XmlPullParser.END_DOCUMENT) break;
            if (event == XmlPullParser.END_TAG && p.getDepth() == depth) break;
            if (event != XmlPullParser.START_TAG) continue;
            if (!isAtomNs(p.getNamespace())) {
                if (!readCommonItemElement(p, d)) skip(p);
                continue;
            }
            switch (p.getName()) {
                case "id":
                    d.guid = trimToNull(readText(p));
                    break;
                case "title":
                    d.title = readPlainText(p);
                    break;
                case "link": {
                    String rel = relOf(p);
                    String href = trimToNull(attr(p, "href"));
                    if (href != null) {
                        if ("alternate".equals(rel)) {
                            if (d.link == null) d.link = href;
                        } else if ("enclosure".equals(rel)) {
                            MediaRef m = readEnclosureAttributes(p, "href");
                            d.enclosures.add(m);
                        }
                    }
                    skip(p);
                    break;
                }
                case "summary":
                    d.description = readHtml(p);
                    break;
                case "content":
                    if (attr(p, "src") != null) {
                        skip(p); // out-of-line content
                    } else {
                        d.content = readHtml(p);
                    }
                    break;
                case "published":
                case "issued":
                    d.pubDate = readText(p);
                    break;
                case "updated":
                case "modified":
                    d.updated = readText(p);
                    break;
                default:
                    skip(p);
            }
        }
        return d;
    }

    /** An Atom text construct as html (type text is escaped). */
    private static String readHtml(XmlPullParser p) throws XmlPullParserException, IOException {
        String type = trimToNull(attr(p, "type"));
        String t = type == null ? "text" : type.toLowerCase(Locale.US);
        String value = readText(p);
        if (t.equals("text") || t.equals("text/plain")) {
            return escapeHtml(value).replace("\n", "<br/>\n");
        }
        return value; // html, xhtml (children written back as markup), other types as given
    }

    /** An Atom text construct as plain text. */
    private static String readPlainText(XmlPullParser p) throws XmlPullParserException, IOException {
        String type = trimToNull(attr(p, "type"));
        String t = type == null ? "text" : type.toLowerCase(Locale.US);
        String value = readText(p);
        if (t.equals("html") || t.equals("xhtml") || t.equals("text/html")) {
            return htmlToText(value);
        }
        return collapseWhitespace(value);
    }
}
