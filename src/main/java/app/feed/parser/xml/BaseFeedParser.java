package app.feed.parser.xml;

import android.util.Xml;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

/**
 * What the RSS, Atom and RDF parsers share: fetching a feed over HTTP (conditional on its stored
 * ETag / Last-Modified, following redirects), running an XmlPullParser over the answer, the
 * elements of the extension namespaces every format carries (media, itunes, content, dc, enc),
 * and turning what was read of an item into a {@link FeedItem}. A parse never throws: any error
 * is a Failed result, and the feed is changed only on success.
 */
public abstract class BaseFeedParser {
    public static final String NS_ATOM = "http://www.w3.org/2005/Atom";
    public static final String NS_ATOM_03 = "http://purl.org/atom/ns#";
    public static final String NS_RDF = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";
    public static final String NS_RSS_10 = "http://purl.org/rss/1.0/";
    public static final String NS_RSS_090 = "http://my.netscape.com/rdf/simple/0.9/";
    public static final String NS_MEDIA = "http://search.yahoo.com/mrss/";
    public static final String NS_ITUNES = "http://www.itunes.com/dtds/podcast-1.0.dtd";
    public static final String NS_CONTENT = "http://purl.org/rss/1.0/modules/content/";
    public static final String NS_DC = "http://purl.org/dc/elements/1.1/";
    public static final String NS_ENC = "http://purl.oclc.org/net/rss_2.0/enc#";
    public static final String NS_XML = "http://www.w3.org/XML/1998/namespace";

    public static final int TIMEOUT_MS = 15000;
    public static final int MAX_REDIRECTS = 6;
    public static final int MAX_BODY_BYTES = 20 * 1024 * 1024;
    public static final int SNIPPET_LENGTH = 300;

    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) FeedReader/1.0";
    private static final String ACCEPT = "application/rss+xml, application/atom+xml, application/rdf+xml, "
            + "application/xml;q=0.9, text/xml;q=0.9, */*;q=0.8";

    protected final ApplicationContext context;

    protected BaseFeedParser(ApplicationContext context) {
        this.context = context;
    }

    // ------------------------------------------------------------------------------------------
    // Entry points

    /**
     * Fetches feed.getLink() and parses it. 304 is NoChange; an IO/HTTP error or a document of
     * another format is Failed; on Success the same feed carries title (when it had none),
     * image, validators and items.
     */
    public FeedParserResult parse(Feed feed) {
        if (feed == null || isEmpty(feed.getLink())) {
            return new FeedParserResult(FeedParserResult.Status.Failed, feed, "no link");
        }
        try {
            Response response = fetch(feed);
            if (response.code == HttpURLConnection.HTTP_NOT_MODIFIED) {
                return new FeedParserResult(FeedParserResult.Status.NoChange, feed);
            }
            if (response.code < 200 || response.code >= 300) {
                return new FeedParserResult(FeedParserResult.Status.Failed, feed, "HTTP " + response.code);
            }
            FeedParserResult result = parse(feed, new ByteArrayInputStream(response.body),
                    encodingFor(response.body, response.contentType), response.url);
            if (result.getStatus() == FeedParserResult.Status.Success) {
                feed.setETag(response.eTag);
                feed.setLastModified(response.lastModified);
            }
            return result;
        } catch (Throwable e) {
            return new FeedParserResult(FeedParserResult.Status.Failed, feed, String.valueOf(e));
        }
    }

    /**
     * Parses a document already at hand (no HTTP, validators untouched). encoding may be null
     * (taken from the document); baseUrl (may be null) resolves relative links, else the feed's
     * link does.
     */
    public FeedParserResult parse(Feed feed, InputStream in, String encoding, String baseUrl) {
        if (feed == null) {
            return new FeedParserResult(FeedParserResult.Status.Failed, null, "no feed");
        }
        try {
            XmlPullParser parser = newParser();
            parser.setInput(in, encoding);
            int event = parser.getEventType();
            while (event != XmlPullParser.START_TAG && event != XmlPullParser.END_DOCUMENT) {
                event = parser.next();
            }
            if (event != XmlPullParser.START_TAG || !isRoot(parser)) {
                return new FeedParserResult(FeedParserResult.Status.Failed, feed,
                        "the document is not " + formatName());
            }
            ParsedFeed parsed = new ParsedFeed();
            parsed.baseUrl = baseUrl != null ? baseUrl : feed.getLink();
            parseRoot(parser, parsed);

            if (isEmpty(feed.getTitle()) && !isEmpty(parsed.title)) {
                feed.setTitle(parsed.title);
            }
            if (!isEmpty(parsed.imageLink)) {
                feed.setImageLink(parsed.imageLink);
            }
            feed.setFeedItems(parsed.items);
            return new FeedParserResult(FeedParserResult.Status.Success, feed);
        } catch (Throwable e) {
            return new FeedParserResult(FeedParserResult.Status.Failed, feed, String.valueOf(e));
        }
    }

    /** Name of the format, for messages. */
    protected abstract String formatName();

    /** True when the parser stands on the root element of a document of this format. */
    protected abstract boolean isRoot(XmlPullParser parser);

    /** Reads the document from its root start tag up to the root end tag into out. */
    protected abstract void parseRoot(XmlPullParser parser, ParsedFeed out) throws XmlPullParserException, IOException;

    // ------------------------------------------------------------------------------------------
    // What a parse collects

    /** A feed as read: title, site link, image and items. */
    protected static class ParsedFeed {
        public String title;
        public String link;
        public String imageLink;
        public String baseUrl;
        public final List<FeedItem> items = new ArrayList<>();
    }

    /** An enclosure-like reference (RSS enclosure, Atom enclosure link, media:content). */
    protected static class MediaRef {
        public String url;
        public String type;
        public String medium;
        public Long length;
        public Integer duration;

        boolean isImage() {
            if (type != null) return type.toLowerCase(Locale.US).startsWith("image/");
            if (medium != null) return "image".equalsIgnoreCase(medium);
            return url != null && url.toLowerCase(Locale.US).matches(".*\\.(jpe?g|png|gif|webp|bmp)([?#].*)?");
        }

        boolean isAudioVideo() {
            if (type != null) {
                String t = type.toLowerCase(Locale.US);
                return t.startsWith("audio/") || t.startsWith("video/");
            }
            return medium != null && ("audio".equalsIgnoreCase(medium) || "video".equalsIgnoreCase(medium));
        }
    }

    /** Everything an item may say, before it becomes a FeedItem. */
    protected static class ItemData {
        public String guid;
        public boolean guidIsPermaLink = true;
        public String title;
        public String link;
        public String rdfAbout;
        /** Summary-like html: RSS/RDF description, Atom summary. */
        public String description;
        /** Full html: content:encoded, Atom content. */
        public String content;
        /** Plain text fallbacks: media:description, itunes:summary. */
        public String mediaDescription;
        public String pubDate;
        public String updated;
        public String duration;
        public String itunesImage;
        public String mediaThumbnail;
        public String baseUrl;
        public final List<MediaRef> enclosures = new ArrayList<>();
        public final List<MediaRef> mediaContents = new ArrayList<>();
    }

    /** Makes a FeedItem from what was read of an item. */
    protected FeedItem buildItem(ItemData d) {
        String base = d.baseUrl;
        FeedItem item = new FeedItem();

        String link = trimToNull(d.link);
        if (link == null && d.guid != null && d.guidIsPermaLink && looksLikeUrl(d.guid)) {
            link = d.guid.trim();
        }
        link = resolve(base, link);
        item.setLink(link);

        String guid = trimToNull(d.guid);
        if (guid == null) guid = link;
        if (guid == null) guid = trimToNull(d.rdfAbout);
        if (guid == null) guid = trimToNull(d.title);
        item.setGuid(guid);

        item.setTitle(d.title != null ? collapseWhitespace(d.title) : null);

        String description = !isEmpty(d.content) ? d.content
                : !isEmpty(d.description) ? d.description
                : !isEmpty(d.mediaDescription) ? escapeHtml(d.mediaDescription) : null;
        item.setDescription(description != null ? description.trim() : null);

        String snippetSource = !isEmpty(d.description) ? d.description
                : !isEmpty(d.content) ? d.content
                : !isEmpty(d.mediaDescription) ? escapeHtml(d.mediaDescription) : null;
        item.setSnippet(snippetSource != null ? makeSnippet(snippetSource) : null);

        Date date = parseDate(d.pubDate);
        if (date == null) date = parseDate(d.updated);
        item.setPubDate(date);

        // Enclosure: the first non-image enclosure, else the first audio/video media:content.
        MediaRef enclosure = null;
        for (MediaRef m : d.enclosures) {
            if (!isEmpty(m.url) && !m.isImage()) { enclosure = m; break; }
        }
        if (enclosure == null) {
            for (MediaRef m : d.mediaContents) {
                if (!isEmpty(m.url) && m.isAudioVideo()) { enclosure = m; break; }
            }
        }
        if (enclosure != null) {
            item.setEnclosureLink(resolve(base, enclosure.url.trim()));
            item.setEnclosureType(trimToNull(enclosure.type));
            item.setEnclosureLength(enclosure.length);
            Integer duration = parseDuration(d.duration);
            if (duration == null) duration = enclosure.duration;
            if (duration == null) {
                for (MediaRef m : d.mediaContents) {
                    if (m.duration != null && (m.isAudioVideo() || enclosure.url.equals(m.url))) {
                        duration = m.duration;
                        break;
                    }
                }
            }
            item.setEnclosureDuration(duration);
        }

        // Thumbnail: media:thumbnail, an image enclosure / media:content, itunes:image, or the
        // first image of the description.
        String thumbnail = trimToNull(d.mediaThumbnail);
        if (thumbnail == null) {
            for (MediaRef m : d.enclosures) {
                if (!isEmpty(m.url) && m.isImage()) { thumbnail = m.url.trim(); break; }
            }
        }
        if (thumbnail == null) {
            for (MediaRef m : d.mediaContents) {
                if (!isEmpty(m.url) && m.isImage()) { thumbnail = m.url.trim(); break; }
            }
        }
        if (thumbnail == null) thumbnail = trimToNull(d.itunesImage);
        if (thumbnail == null) thumbnail = firstImage(d.description);
        if (thumbnail == null) thumbnail = firstImage(d.content);
        item.setThumbnail(resolve(base, thumbnail));

        item.setIsRead(false);
        return item;
    }

    // ------------------------------------------------------------------------------------------
    // Extension elements shared by the formats

    /**
     * Reads an extension element of an item (media:*, itunes:*, content:encoded, dc:date,
     * enc:enclosure) when the parser stands on one. Returns false (having read nothing) when the
     * element is not one of them.
     */
    protected boolean readCommonItemElement(XmlPullParser p, ItemData d) throws XmlPullParserException, IOException {
        String ns = p.getNamespace();
        String name = p.getName();
        if (ns == null || name == null) return false;
        if (isMediaNs(ns)) {
            switch (name) {
                case "thumbnail":
                    if (d.mediaThumbnail == null) d.mediaThumbnail = trimToNull(attr(p, "url"));
                    skip(p);
                    return true;
                case "content": {
                    MediaRef m = new MediaRef();
                    m.url = trimToNull(attr(p, "url"));
                    m.type = trimToNull(attr(p, "type"));
                    m.medium = trimToNull(attr(p, "medium"));
                    m.length = parseLength(attr(p, "fileSize"));
                    m.duration = parseDuration(attr(p, "duration"));
                    if (m.url != null) d.mediaContents.add(m);
                    readChildren(p, d);
                    return true;
                }
                case "group":
                    readChildren(p, d);
                    return true;
                case "description":
                    if (d.mediaDescription == null) d.mediaDescription = readText(p);
                    else skip(p);
                    return true;
                default:
                    skip(p);
                    return true;
            }
        }
        switch (ns) {
            case NS_ITUNES:
                if ("duration".equals(name)) {
                    d.duration = readText(p);
                } else if ("image".equals(name)) {
                    if (d.itunesImage == null) d.itunesImage = trimToNull(attr(p, "href"));
                    skip(p);
                } else if ("summary".equals(name) && d.mediaDescription == null) {
                    d.mediaDescription = readText(p);
                } else {
                    skip(p);
                }
                return true;
            case NS_CONTENT:
                if ("encoded".equals(name)) d.content = readText(p);
                else skip(p);
                return true;
            case NS_DC:
                if ("date".equals(name) && d.pubDate == null) d.pubDate = readText(p);
                else skip(p);
                return true;
            case NS_ENC:
                if ("enclosure".equals(name)) {
                    MediaRef m = new MediaRef();
                    m.url = trimToNull(p.getAttributeValue(NS_RDF, "resource"));
                    if (m.url == null) m.url = trimToNull(attr(p, "url"));
                    m.type = trimToNull(firstNonNull(p.getAttributeValue(NS_ENC, "type"), attr(p, "type")));
                    m.length = parseLength(firstNonNull(p.getAttributeValue(NS_ENC, "length"), attr(p, "length")));
                    if (m.url != null) d.enclosures.add(m);
                }
                skip(p);
                return true;
            default:
                return false;
        }
    }

    /** Reads the children of the current element with {@link #readCommonItemElement}. */
    private void readChildren(XmlPullParser p, ItemData d) throws XmlPullParserException, IOException {
        int depth = p.getDepth();
        while (true) {
            int event = p.next();
            if (event == XmlPullParser.END_DOCUMENT) return;
            if (event == XmlPullParser.END_TAG && p.getDepth() == depth) return;
            if (event == XmlPullParser.START_TAG && !readCommonItemElement(p, d)) skip(p);
        }
    }

    protected static boolean isMediaNs(String ns) {
        return ns != null && (ns.equals(NS_MEDIA) || ns.startsWith("http://search.yahoo.com/mrss"));
    }

    /** The enclosure of an RSS &lt;enclosure&gt; or Atom &lt;link rel="enclosure"&gt;. */
    protected static MediaRef readEnclosureAttributes(XmlPullParser p, String urlAttribute) {
        MediaRef m = new MediaRef();
        m.url = trimToNull(attr(p, urlAttribute));
        m.type = trimToNull(attr(p, "type"));
        m.length = parseLength(attr(p, "length"));
        return m;
    }

    // ------------------------------------------------------------------------------------------
    // Pull parser helpers

    protected XmlPullParser newParser() throws XmlPullParserException {
        XmlPullParser parser = Xml.newPullParser();
        try {
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        } catch (XmlPullParserException | RuntimeException ignored) {
            // already on
        }
        try {
            // kXML's lenient mode: tolerates undeclared HTML entities and similar slips of
            // real-world feeds.
            parser.setFeature("http://xmlpull.org/v1/doc/features.html#relaxed", true);
        } catch (XmlPullParserException | RuntimeException ignored) {
            // not supported: strict parsing
        }
        return parser;
    }

    /** An attribute without namespace. */
    protected static String attr(XmlPullParser p, String name) {
        String v = p.getAttributeValue(null, name);
        if (v == null) v = p.getAttributeValue("", name);
        return v;
    }

    /** Skips the current element with everything in it. */
    protected static void skip(XmlPullParser p) throws XmlPullParserException, IOException {
        if (p.getEventType() != XmlPullParser.START_TAG) return;
        int depth = 1;
        while (depth > 0) {
            int event = p.next();
            if (event == XmlPullParser.START_TAG) depth++;
            else if (event == XmlPullParser.END_TAG) depth--;
            else if (event == XmlPullParser.END_DOCUMENT) return;
        }
    }

    /**
     * The content of the current element as a string: its text, with any child elements written
     * back as markup (for descriptions that carry unescaped html or xhtml). Leaves the parser on
     * the element's end tag.
     */
    protected static String readText(XmlPullParser p) throws XmlPullParserException, IOException {
        StringBuilder text = new StringBuilder();   // the text alone
        StringBuilder markup = new StringBuilder(); // text escaped, child elements as markup
        boolean hasChildren = false;
        int depth = 0;
        while (true) {
            int event = p.next();
            if (event == XmlPullParser.END_DOCUMENT) break;
            if (event == XmlPullParser.TEXT) {
                text.append(p.getText());
                markup.append(escapeMarkupText(p.getText()));
            } else if (event == XmlPullParser.START_TAG) {
                hasChildren = true;
                markup.append('<').append(p.getName());
                for (int i = 0; i < p.getAttributeCount(); i++) {
                    markup.append(' ').append(p.getAttributeName(i)).append("=\"")
                            .append(escapeHtml(p.getAttributeValue(i)).replace("\"", "&quot;")).append('"');
                }
                boolean empty = false;
                try {
                    empty = p.isEmptyElementTag();
                } catch (XmlPullParserException ignored) {
                    // unknown
                }
                if (empty) {
                    markup.append("/>");
                    p.next(); // its end tag
                } else {
                    markup.append('>');
                    depth++;
                }
            } else if (event == XmlPullParser.END_TAG) {
                if (depth == 0) break;
                depth--;
                markup.append("</").append(p.getName()).append('>');
            }
        }
        return hasChildren ? markup.toString() : text.toString();
    }

    // ------------------------------------------------------------------------------------------
    // HTTP

    /** The answer to a fetch. */
    protected static class Response {
        public int code;
        public byte[] body;
        public String eTag;
        public String lastModified;
        public String contentType;
        public String url;
    }

    protected Response fetch(Feed feed) throws IOException {
        URL url = new URL(feed.getLink().trim());
        for (int redirects = 0; redirects <= MAX_REDIRECTS; redirects++) {
            URLConnection connection = url.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setUseCaches(false);
            connection.setRequestProperty("User-Agent", USER_AGENT);
            connection.setRequestProperty("Accept", ACCEPT);
            Response response = new Response();
            if (!(connection instanceof HttpURLConnection)) {
                // file: and the like, for local documents
                try (InputStream in = connection.getInputStream()) {
                    response.code = 200;
                    response.body = readAll(in);
                    response.contentType = connection.getContentType();
                    response.url = url.toString();
                    return response;
                }
            }
            HttpURLConnection http = (HttpURLConnection) connection;
            try {
                http.setInstanceFollowRedirects(true);
                if (!isEmpty(feed.getETag())) http.setRequestProperty("If-None-Match", feed.getETag());
                if (!isEmpty(feed.getLastModified())) http.setRequestProperty("If-Modified-Since", feed.getLastModified());
                int code = http.getResponseCode();
                if (code == 301 || code == 302 || code == 303 || code == 307 || code == 308) {
                    // a redirect the connection did not follow (another protocol)
                    String location = http.getHeaderField("Location");
                    if (isEmpty(location)) throw new IOException("redirect without Location");
                    url = new URL(http.getURL(), location);
                    continue;
                }
                response.code = code;
                response.url = http.getURL().toString();
                response.eTag = http.getHeaderField("ETag");
                response.lastModified = http.getHeaderField("Last-Modified");
                response.contentType = http.getContentType();
                if (code >= 200 && code < 300) {
                    InputStream in = http.getInputStream();
                    String contentEncoding = http.getContentEncoding();
                    if (contentEncoding != null) {
                        String ce = contentEncoding.trim().toLowerCase(Locale.US);
                        if (ce.equals("gzip") || ce.equals("x-gzip")) in = new GZIPInputStream(in);
                        else if (ce.equals("deflate")) in = new InflaterInputStream(in);
                    }
                    try (InputStream body = in) {
                        response.body = readAll(body);
                    }
                }
                return response;
            } finally {
                http.disconnect();
            }
        }
        throw new IOException("too many redirects");
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
            if (out.size() > MAX_BODY_BYTES) throw new IOException("feed too large");
        }
        return out.toByteArray();
    }

    private static final Pattern XML_DECL_ENCODING = Pattern.compile("^\\s*<\\?xml[^>]*encoding\\s*=", Pattern.CASE_INSENSITIVE);
    private static final Pattern CHARSET = Pattern.compile("charset\\s*=\\s*\"?([^\";\\s]+)", Pattern.CASE_INSENSITIVE);

    /**
     * The encoding to hand the parser: null when the document declares its own (or has none
     * anywhere; the parser then detects it), else the charset of the Content-Type.
     */
    static String encodingFor(byte[] body, String contentType) {
        int n = Math.min(body.length, 200);
        String head = new String(body, 0, n, StandardCharsets.ISO_8859_1);
        if (head.startsWith("\u00EF\u00BB\u00BF") || head.startsWith("\u00FE\u00FF") || head.startsWith("\u00FF\u00FE")) {
            return null; // a byte order mark
        }
        if (XML_DECL_ENCODING.matcher(head).find()) return null;
        if (contentType != null) {
            Matcher m = CHARSET.matcher(contentType);
            if (m.find()) return m.group(1);
        }
        return null;
    }

    // ------------------------------------------------------------------------------------------
    // Text

    private static final Pattern SCRIPT_STYLE = Pattern.compile("<(script|style)\\b[^>]*>.*?</\\1\\s*>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern COMMENT = Pattern.compile("<!--.*?-->", Pattern.DOTALL);
    private static final Pattern TAG = Pattern.compile("<[^>]*>");
    private static final Pattern ENTITY = Pattern.compile("&(#[0-9]+|#[xX][0-9a-fA-F]+|[a-zA-Z][a-zA-Z0-9]*);");
    private static final Pattern IMG_SRC = Pattern.compile(
            "<img\\b[^>]*?\\ssrc\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))", Pattern.CASE_INSENSITIVE);

    /** Plain text of html: tags dropped, entities decoded, whitespace collapsed, cut to ~300 chars. */
    public static String makeSnippet(String html) {
        String text = htmlToText(html);
        if (text.length() > SNIPPET_LENGTH) {
            int cut = text.lastIndexOf(' ', SNIPPET_LENGTH);
            if (cut < SNIPPET_LENGTH * 2 / 3) cut = SNIPPET_LENGTH;
            text = text.substring(0, cut).trim() + "\u2026";
        }
        return text;
    }

    /** Plain text of html, without a length limit. */
    public static String htmlToText(String html) {
        if (html == null) return "";
        String s = SCRIPT_STYLE.matcher(html).replaceAll(" ");
        s = COMMENT.matcher(s).replaceAll(" ");
        s = TAG.matcher(s).replaceAll(" ");
        s = decodeEntities(s);
        return collapseWhitespace(s);
    }

    /** Decodes numeric entities and the common named ones; leaves unknown ones as they are. */
    public static String decodeEntities(String s) {
        if (s == null || s.indexOf('&') < 0) return s;
        Matcher m = ENTITY.matcher(s);
        StringBuilder sb = new StringBuilder(s.length());
        int last = 0;
        while (m.find()) {
            sb.append(s, last, m.start());
            String e = m.group(1);
            String replacement = null;
            if (e.charAt(0) == '#') {
                try {
                    int cp = (e.charAt(1) == 'x' || e.charAt(1) == 'X')
                            ? Integer.parseInt(e.substring(2), 16) : Integer.parseInt(e.substring(1));
                    if (Character.isValidCodePoint(cp)) replacement = new String(Character.toChars(cp));
                } catch (NumberFormatException ignored) {
                    // left as is
                }
            } else {
                replacement = namedEntity(e);
            }
            sb.append(replacement != null ? replacement : m.group());
            last = m.end();
        }
        sb.append(s, last, s.length());
        return sb.toString();
    }

    private static String namedEntity(String name) {
        switch (name) {
            case "amp": return "&";
            case "lt": return "<";
            case "gt": return ">";
            case "quot": return "\"";
            case "apos": return "'";
            case "nbsp": return " ";
            case "hellip": return "\u2026";
            case "mdash": return "\u2014";
            case "ndash": return "\u2013";
            case "lsquo": return "\u2018";
            case "rsquo": return "\u2019";
            case "ldquo": return "\u201C";
            case "rdquo": return "\u201D";
            case "laquo": return "\u00AB";
            case "raquo": return "\u00BB";
            case "copy": return "\u00A9";
            case "reg": return "\u00AE";
            case "trade": return "\u2122";
            case "bull": return "\u2022";
            case "middot": return "\u00B7";
            case "euro": return "\u20AC";
            case "pound": return "\u00A3";
            case "deg": return "\u00B0";
            default: return null;
        }
    }

    public static String escapeHtml(String s) {
        if (s == null) return null;
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static final Pattern BARE_AMP = Pattern.compile("&(?!#[0-9]+;|#[xX][0-9a-fA-F]+;|[a-zA-Z][a-zA-Z0-9]*;)");

    /**
     * Text written back as markup: &lt; and &gt; escaped, and &amp; unless it starts an entity
     * (a lenient parser leaves undeclared entities such as &amp;nbsp; in the text as they are).
     */
    static String escapeMarkupText(String s) {
        if (s == null) return null;
        return BARE_AMP.matcher(s).replaceAll("&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    public static String collapseWhitespace(String s) {
        if (s == null) return null;
        return s.replaceAll("[\\s\\u00A0]+", " ").trim();
    }

    /** The src of the first &lt;img&gt; in html, or null. */
    public static String firstImage(String html) {
        if (html == null || html.isEmpty()) return null;
        Matcher m = IMG_SRC.matcher(html);
        while (m.find()) {
            String src = m.group(1) != null ? m.group(1) : m.group(2) != null ? m.group(2) : m.group(3);
            src = trimToNull(decodeEntities(src));
            if (src != null && !src.startsWith("data:")) return src;
        }
        return null;
    }

    protected static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    protected static String trimToNull(String s) {
        if (s == null) return null;
        String t = s.trim();
        return t.isEmpty() ? null : t;
    }

    private static String firstNonNull(String a, String b) {
        return a != null ? a : b;
    }

    private static boolean looksLikeUrl(String s) {
        String t = s.trim().toLowerCase(Locale.US);
        return t.startsWith("http://") || t.startsWith("https://");
    }

    /** href resolved against base; href itself when either is not a usable URL. */
    public static String resolve(String base, String href) {
        if (href == null) return null;
        href = href.trim();
        if (href.isEmpty()) return null;
        if (base == null || base.isEmpty() || href.matches("(?i)^[a-z][a-z0-9+.-]*:.*")) return href;
        try {
            return new URL(new URL(base), href).toString();
        } catch (Exception e) {
            try {
                return URI.create(base).resolve(href).toString();
            } catch (Exception e2) {
                return href;
            }
        }
    }

    // ------------------------------------------------------------------------------------------
    // Numbers, durations and dates

    public static Long parseLength(String s) {
        s = trimToNull(s);
        if (s == null) return null;
        try {
            long v = Long.parseLong(s);
            return v > 0 ? v : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** "hh:mm:ss", "mm:ss" or seconds (fractions dropped) as seconds; null when unreadable. */
    public static Integer parseDuration(String s) {
        s = trimToNull(s);
        if (s == null) return null;
        String[] parts = s.split(":");
        if (parts.length > 3) return null;
        try {
            double total = 0;
            for (String part : parts) {
                String t = part.trim();
                if (t.isEmpty() || !t.matches("[0-9]+(\\.[0-9]*)?")) return null;
                total = total * 60 + Double.parseDouble(t);
            }
            if (total > Integer.MAX_VALUE) return null;
            return (int) total;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static final String[] RFC822_PATTERNS = {
            "EEE, d MMM yyyy HH:mm:ss Z",
            "EEE, d MMM yyyy HH:mm:ss z",
            "EEE, d MMM yyyy HH:mm Z",
            "EEE, d MMM yyyy HH:mm z",
            "d MMM yyyy HH:mm:ss Z",
            "d MMM yyyy HH:mm:ss z",
            "d MMM yyyy HH:mm Z",
            "d MMM yyyy HH:mm z",
            "EEE, d MMM yy HH:mm:ss Z",
            "EEE, d MMM yy HH:mm:ss z",
            "EEE, d MMM yyyy HH:mm:ss",
            "d MMM yyyy HH:mm:ss",
            "EEE, d MMM yyyy",
            "d MMM yyyy",
    };

    /** An RSS (RFC 822) or ISO 8601 date; null when neither reads it. */
    public static Date parseDate(String s) {
        s = trimToNull(s);
        if (s == null) return null;
        Date d = parseRfc822(s);
        return d != null ? d : parseIso8601(s);
    }

    public static Date parseRfc822(String s) {
        s = trimToNull(s);
        if (s == null) return null;
        s = s.replaceAll("\\s+", " ");
        // zones SimpleDateFormat does not know
        s = s.replaceAll(" (UT|Z)$", " GMT");
        s = s.replaceAll("(?i)^([a-z]{3})[a-z]*,", "$1,"); // "Tuesday," -> "Tue,"
        for (String pattern : RFC822_PATTERNS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date d = format.parse(s, position);
            if (d != null && position.getIndex() == s.length()) return d;
        }
        return null;
    }

    private static final Pattern ISO8601 = Pattern.compile(
            "(\\d{4})-(\\d{1,2})-(\\d{1,2})(?:[Tt ](\\d{1,2}):(\\d{2})(?::(\\d{2})(?:[.,](\\d+))?)?)?"
                    + "\\s*(Z|z|[+-]\\d{2}(?::?\\d{2})?)?");

    /** An ISO 8601 / W3C-DTF date (date only, minutes, seconds, fractions, zone); null when unreadable. */
    public static Date parseIso8601(String s) {
        s = trimToNull(s);
        if (s == null) return null;
        Matcher m = ISO8601.matcher(s);
        if (!m.matches()) return null;
        try {
            Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US);
            c.clear();
            c.setLenient(false);
            c.set(Calendar.YEAR, Integer.parseInt(m.group(1)));
            c.set(Calendar.MONTH, Integer.parseInt(m.group(2)) - 1);
            c.set(Calendar.DAY_OF_MONTH, Integer.parseInt(m.group(3)));
            if (m.group(4) != null) {
                c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(m.group(4)));
                c.set(Calendar.MINUTE, Integer.parseInt(m.group(5)));
                if (m.group(6) != null) c.set(Calendar.SECOND, Integer.parseInt(m.group(6)));
                if (m.group(7) != null) {
                    String f = (m.group(7) + "000").substring(0, 3);
                    c.set(Calendar.MILLISECOND, Integer.parseInt(f));
                }
            }
            long time = c.getTimeInMillis();
            String zone = m.group(8);
            if (zone != null && !zone.equalsIgnoreCase("Z")) {
                int sign = zone.charAt(0) == '-' ? -1 : 1;
                String digits = zone.substring(1).replace(":", "");
                int hours = Integer.parseInt(digits.substring(0, 2));
                int minutes = digits.length() >= 4 ? Integer.parseInt(digits.substring(2, 4)) : 0;
                time -= sign * (hours * 3600000L + minutes * 60000L);
            }
            return new Date(time);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
