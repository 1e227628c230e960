/*
 * Downloads a feed over HTTP and reads its items with a pull parser; each subclass only fixes the
 * root element, its namespace, the namespace of its own fields and the item tag. parse asks
 * conditionally with the stored ETag and Last-Modified, then read checks the root and walks the
 * document, opening an item at the item tag and closing it at the end tag of the same depth, where
 * fill adds thumbnail, snippet and thumbnail MD5. Title and image found outside items go to the
 * feed, and new validators are saved only after a full read.
 */
package app.feed.parser.xml;

import android.text.Html;
import android.text.TextUtils;
import android.util.Xml;

import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import org.xmlpull.v1.XmlPullParser;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.util.ErrorLogger;

/** Fetches a feed (conditionally on its ETag / Last-Modified) and reads its items; subclasses name the format. */
public abstract class BaseFeedParser {
    static final String ATOM = "http://www.w3.org/2005/Atom", RDF = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";
    /**
     * Captures the src of an img tag quoted with either quote kind; an unquoted src does not
     * match.
     */
    private static final Pattern IMG = Pattern.compile("<img[^>]+src\\s*=\\s*[\"']([^\"']+)", Pattern.CASE_INSENSITIVE);
    /**
     * Tried in order by date(): RFC 822 with and without weekday, then ISO 8601 with seconds, with
     * minutes only, and date only.
     */
    private static final String[] DATES = {"EEE, d MMM yyyy HH:mm:ss Z", "d MMM yyyy HH:mm:ss Z",
            "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mmZ", "yyyy-MM-dd"};

    /**
     * root and rootNs check the document element; ns is the namespace whose elements count as the
     * format's own, such as title, link and the item tag.
     */
    private final String root, rootNs, ns, itemTag;

    BaseFeedParser(String root, String rootNs, String ns, String itemTag) {
        this.root = root;
        this.rootNs = rootNs;
        this.ns = ns;
        this.itemTag = itemTag;
    }

    /** Success with the feed's items, NoChange on 304, Failed on an error or another format. */
    public FeedParserResult parse(Feed feed) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(feed.getLink()).openConnection();
            // 15 s to connect and 15 s per read; a timeout lands in the outer catch and gives
            // Failed.
            c.setConnectTimeout(15000);
            c.setReadTimeout(15000);
            // With either validator sent, a server with nothing new can answer 304, which returns
            // NoChange without reading a body.
            if (feed.getETag() != null) c.setRequestProperty("If-None-Match", feed.getETag());
            if (feed.getLastModified() != null) c.setRequestProperty("If-Modified-Since", feed.getLastModified());
            try {
                int code = c.getResponseCode();
                if (code == 304) return new FeedParserResult(FeedParserResult.Status.NoChange, feed);
                // Any other code outside 2xx becomes an exception and so Failed; e.g. 404 gives
                // 404 / 100 = 4, not 2.
                if (code / 100 != 2) throw new IOException("HTTP " + code + " " + feed.getLink());
                try (InputStream in = c.getInputStream()) {
                    read(in, feed);
                }
                // Set only after the body was read, so a failed read keeps the old validators; an
                // absent header stores null.
                feed.setETag(c.getHeaderField("ETag"));
                feed.setLastModified(c.getHeaderField("Last-Modified"));
                return new FeedParserResult(FeedParserResult.Status.Success, feed);
            } finally {
                // Runs on every path out of the inner try, including the 304 return.
                c.disconnect();
            }
        } catch (Exception e) {
            // Any failure, a wrong root included, is logged and reported as Failed, which is what
            // lets SyncManager try the next format.
            ErrorLogger.logException(e);
            return new FeedParserResult(FeedParserResult.Status.Failed, feed);
        }
    }

    private void read(InputStream in, Feed feed) throws Exception {
        XmlPullParser p = Xml.newPullParser();
        // A null encoding lets the parser work it out from the document itself.
        p.setInput(in, null);
        p.nextTag();
        // RSS 2.0 passes an empty namespace, so an rss root in any namespace is refused; an Atom
        // document fed to RssParser fails here.
        if (!root.equals(p.getName()) || !rootNs.equals(p.getNamespace())) throw new IOException("not " + root);
        List<FeedItem> items = new ArrayList<>();
        String title = null, image = null;
        FeedItem item = null;
        // Parser depth of the open item's start tag; its end tag has the same depth, which tells
        // it apart from the end tags of nested elements.
        int depth = 0;
        for (int e = p.next(); e != XmlPullParser.END_DOCUMENT; e = p.next()) {
            // Checked before the START_TAG filter below because closing happens on END_TAG. An
            // item with no enclosure has its duration cleared, so a podcast duration alone is not
            // kept.
            if (e == XmlPullParser.END_TAG && item != null && p.getDepth() == depth) {
                if (item.getEnclosureLink() == null) item.setEnclosureDuration(null);
                items.add(fill(item));
                item = null;
            }
            if (e != XmlPullParser.START_TAG) continue;
            String n = p.getName(), space = p.getNamespace();
            boolean own = ns.equals(space);
            // The item == null check keeps an item tag nested inside an item from starting a new
            // one.
            if (own && n.equals(itemTag) && item == null) {
                item = new FeedItem();
                item.setIsRead(false);
                depth = p.getDepth();
            } else if (item == null) {
                // Outside items the first title and the first url or logo win; later ones are
                // ignored.
                if (own && n.equals("title") && title == null) title = plain(text(p));
                else if (own && (n.equals("url") || n.equals("logo")) && image == null) image = text(p);
            } else if (space.endsWith("/mrss/") && n.equals("thumbnail")) {
                item.setThumbnail(p.getAttributeValue(null, "url"));
            } else if (space.endsWith("podcast-1.0.dtd") && n.equals("duration")) {
                item.setEnclosureDuration(duration(text(p)));
            } else if (space.endsWith("/content/") && n.equals("encoded")) {
                item.setDescription(text(p));
            } else if (space.endsWith("/dc/elements/1.1/") || own) {
                element(p, n, item);
            }
        }
        // A title the feed already has is kept; the stored image is replaced only when one was
        // found.
        if (TextUtils.isEmpty(feed.getTitle())) feed.setTitle(title);
        if (image != null) feed.setImageLink(image);
        feed.setFeedItems(items);
    }

    private static void element(XmlPullParser p, String n, FeedItem item) throws Exception {
        // Read here because the attributes are only available while the parser sits on this start
        // tag, before text(p) moves past it.
        String href = p.getAttributeValue(null, "href"), rel = p.getAttributeValue(null, "rel");
        switch (n) {
            case "title":
                if (item.getTitle() == null) item.setTitle(plain(text(p)));
                break;
            // The last of guid, id or identifier wins, unlike the title, which keeps the first.
            case "guid": case "id": case "identifier":
                item.setGuid(text(p));
                break;
            case "link":
                // An enclosure link is handled as an enclosure; a link without href always
                // overwrites with its text, while one with href fills only an empty link and only
                // when rel is absent or alternate.
                if ("enclosure".equals(rel)) enclosure(p, href, item);
                else if (href == null) item.setLink(text(p));
                else if ((rel == null || rel.equals("alternate")) && item.getLink() == null) item.setLink(href);
                break;
            case "enclosure":
                enclosure(p, p.getAttributeValue(null, "url"), item);
                break;
            case "description": case "summary": case "content":
                // content overrides whatever came before; description and summary only fill an
                // empty slot.
                if (item.getDescription() == null || n.equals("content")) item.setDescription(text(p));
                break;
            case "pubDate": case "published": case "date": case "updated":
                // published overrides; the others only fill an empty date, so updated followed by
                // published ends with published.
                if (item.getPubDate() == null || n.equals("published")) item.setPubDate(date(text(p)));
        }
    }

    private static void enclosure(XmlPullParser p, String url, FeedItem item) {
        String type = p.getAttributeValue(null, "type");
        // An image enclosure only fills a missing thumbnail and does not become the item's
        // enclosure.
        if (type != null && type.startsWith("image/")) {
            if (item.getThumbnail() == null) item.setThumbnail(url);
            return;
        }
        item.setEnclosureLink(url);
        item.setEnclosureType(type);
        try {
            // A missing length passes null to Long.valueOf, which throws NumberFormatException, so
            // the length is simply left unset.
            item.setEnclosureLength(Long.valueOf(p.getAttributeValue(null, "length")));
        } catch (NumberFormatException ignored) {
            // no length given
        }
    }

    /** The element's text, or its child elements written back as markup (xhtml); leaves the parser on its end tag. */
    static String text(XmlPullParser p) throws Exception {
        StringBuilder raw = new StringBuilder(), xml = new StringBuilder();
        // The loop stops at the END_TAG of this same depth, which is this element's own end.
        int depth = p.getDepth();
        boolean markup = false;
        for (int e = p.next(); e != XmlPullParser.END_DOCUMENT && !(e == XmlPullParser.END_TAG && p.getDepth() == depth); e = p.next()) {
            if (e == XmlPullParser.TEXT) {
                raw.append(p.getText());
                xml.append(TextUtils.htmlEncode(p.getText()));
            } else if (e == XmlPullParser.START_TAG) {
                // Once any child element appears, the escaped markup copy is returned instead of
                // the raw text; text parts in it are html-encoded, so a & becomes &amp;.
                markup = true;
                xml.append('<').append(p.getName());
                for (int i = 0; i < p.getAttributeCount(); i++) {
                    xml.append(' ').append(p.getAttributeName(i)).append("=\"").append(TextUtils.htmlEncode(p.getAttributeValue(i))).append('"');
                }
                xml.append('>');
            } else if (e == XmlPullParser.END_TAG) {
                xml.append("</").append(p.getName()).append('>');
            }
        }
        return (markup ? xml : raw).toString().trim();
    }

    /** Plain text of html: tags dropped, entities decoded, white space collapsed. */
    public static String plain(String html) {
        return html == null ? null : Html.fromHtml(html).toString().replace('\uFFFC', ' ').replaceAll("[\\s\\u00A0]+", " ").trim();
    }

    /**
     * Fills a missing thumbnail with the description's first image and a missing snippet with its
     * plain text; an item with a thumbnail gets ThumbnailMD5, the MD5 hex of the thumbnail's address.
     */
    public static FeedItem fill(FeedItem item) {
        String html = item.getDescription();
        if (html != null) {
            Matcher m = IMG.matcher(html);
            // The image is only searched for when no thumbnail is set.
            if (TextUtils.isEmpty(item.getThumbnail()) && m.find()) item.setThumbnail(m.group(1));
            if (TextUtils.isEmpty(item.getSnippet())) {
                String text = plain(html);
                // The snippet is capped at 300 characters: 450 characters of text keep the first
                // 300.
                item.setSnippet(text.length() > 300 ? text.substring(0, 300) : text);
            }
        }
        if (!TextUtils.isEmpty(item.getThumbnail())) {
            try {
                byte[] digest = MessageDigest.getInstance("MD5").digest(item.getThumbnail().getBytes(StandardCharsets.UTF_8));
                // BigInteger(1, ...) reads the digest as positive, and %032x pads with leading
                // zeros to all 32 hex digits.
                item.setThumbnailMD5(String.format("%032x", new BigInteger(1, digest)));
            } catch (NoSuchAlgorithmException e) {
                ErrorLogger.logException(e);
            }
        }
        return item;
    }

    /** An RFC 822 or ISO 8601 date, or null. */
    static Date date(String s) {
        // Drops fractional seconds, turns a trailing Z into +0000 and an offset +05:30 into +0530,
        // so that pattern letter Z accepts it.
        s = s.replaceFirst("\\.\\d+", "").replaceFirst("[Zz]$", "+0000").replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2");
        for (String pattern : DATES) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            // The zone only matters for strings without one, as with the date-only pattern.
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            // The ParsePosition form returns null instead of throwing and accepts trailing text
            // after a match.
            Date d = format.parse(s, new ParsePosition(0));
            if (d != null) return d;
        }
        return null;
    }

    /** Seconds of "h:mm:ss", "mm:ss" or "ss", or null. */
    static Integer duration(String s) {
        int total = 0;
        try {
            // Each part shifts the total by 60: "1:02:03" gives (1×60+2)×60+3 = 3723; a part that
            // is not a number, an empty one included, gives null.
            for (String part : s.split(":")) total = total * 60 + Integer.parseInt(part.trim());
        } catch (NumberFormatException e) {
            return null;
        }
        return total;
    }
}
