/*
 * Stand-in for a forum's XML-RPC service: an Apache XML-RPC 3.1.3 server on 127.0.0.1 (over the
 * JDK's HttpServer) with the users, conversations and messages of forum-data.json in memory.
 * Signing in sets a "sid" session cookie; user names go out as base64 bytes.
 * Run: bash stubs/forum-server/run.sh [port]; tests: ForumServer.start(0) ... ForumServer.stop().
 */
package forumserver;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import org.apache.xmlrpc.common.ServerStreamConnection;
import org.apache.xmlrpc.common.XmlRpcHttpRequestConfigImpl;
import org.apache.xmlrpc.server.XmlRpcStreamServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Answers XML-RPC calls over HTTP from in-memory lists loaded at construction, where users and
 * conversations are addressed by list index + 1. For each request the handler looks up the sid
 * cookie's user, stores it in the shared field me, clears newSid, and then runs the XML-RPC stream
 * server, whose handler mapping passes every method name to answer. answer serves getInfo, login,
 * register, getProfile, getPeople, getStatistics and search to anyone and asks for a signed-in
 * user for the rest. It reports refusals and unknown methods as maps with success false and a
 * message. A login's new session reaches the client in a Set-Cookie header added after the call
 * runs, and start stops any running instance before it returns the bound port.
 */
public class ForumServer {
    private static ForumServer shared;
    private final HttpServer http;
    private final Map<String, Object> forum;
    /** name, password, joined, location; a user's id is its index + 1. */
    private final List<String[]> users = new ArrayList<>();
    private final List<Conv> convs = new ArrayList<>();
    private final Map<String, Integer> sessions = new HashMap<>();
    /** The signed-in user of the request being answered (0: a guest), and a session it opened. */
    private int me;
    private String newSid;

    private static class Conv {
        String title;
        int a, b;
        /** author id, Date, text */
        List<Object[]> msgs = new ArrayList<>();

        Date time() {
            return (Date) msgs.get(msgs.size() - 1)[1];
        }
    }

    public static synchronized int start(int port) throws IOException {
        stop();
        shared = new ForumServer(port);
        return shared.http.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (shared != null) shared.http.stop(0);
        shared = null;
    }

    public static void main(String[] args) throws IOException {
        System.out.println("Forum stand-in at http://127.0.0.1:" + start(args.length > 0 ? Integer.parseInt(args[0]) : 8090) + "/RPC2");
    }

    @SuppressWarnings("unchecked")
    private ForumServer(int port) throws IOException {
        Map<String, Object> data = new Gson().fromJson(new String(Files.readAllBytes(Paths.get("stubs/forum-server/forum-data.json")), StandardCharsets.UTF_8), Map.class);
        forum = (Map<String, Object>) data.get("forum");
        for (Object u : (List<?>) data.get("users")) users.add(((List<String>) u).toArray(new String[0]));
        for (Object o : (List<?>) data.get("conversations")) {
            List<Object> c = (List<Object>) o;
            Conv v = new Conv();
            v.title = (String) c.get(0);
            v.a = n(c.get(1));
            v.b = n(c.get(2));
            v.msgs.add(new Object[]{v.a, date(c.get(3)), c.get(4)});
            convs.add(v);
        }
        for (Object o : (List<?>) data.get("messages")) {
            List<Object> m = (List<Object>) o;
            convs.get(n(m.get(0)) - 1).msgs.add(new Object[]{n(m.get(1)), date(m.get(2)), m.get(3)});
        }
        XmlRpcStreamServer rpc = new XmlRpcStreamServer() {
        };
        rpc.setHandlerMapping(method -> request -> {
            Object[] p = new Object[request.getParameterCount()];
            for (int i = 0; i < p.length; i++) p[i] = request.getParameter(i);
            return answer(method, p);
        });
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", exchange -> {
            String cookie = exchange.getRequestHeaders().getFirst("Cookie");
            Integer user = cookie == null ? null : sessions.get(cookie.replaceAll(".*sid=([^;]*).*", "$1"));
            me = user == null ? 0 : user;
            newSid = null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                rpc.execute(new XmlRpcHttpRequestConfigImpl(), new ServerStreamConnection() {
                    public InputStream newInputStream() {
                        return exchange.getRequestBody();
                    }

                    public OutputStream newOutputStream() {
                        return out;
                    }

                    public void close() {
                    }
                });
            } catch (Exception ex) {
                throw new IOException(ex);
            }
            if (newSid != null) exchange.getResponseHeaders().add("Set-Cookie", "sid=" + newSid + "; Path=/");
            exchange.getResponseHeaders().add("Content-Type", "text/xml");
            exchange.sendResponseHeaders(200, out.size());
            exchange.getResponseBody().write(out.toByteArray());
            exchange.close();
        });
        http.start();
    }

    private Map<String, Object> answer(String method, Object[] p) {
        Map<String, Object> r = new HashMap<>();
        r.put("success", true);
        List<Object> rows = new ArrayList<>();
        switch (method) {
            case "forum.getInfo":
                r.putAll(forum);
                return r;
            case "forum.login": {
                int id = find((String) p[0]);
                if (id == 0 || !users.get(id - 1)[1].equals(p[1])) return fail("Wrong user name or password.");
                newSid = UUID.randomUUID().toString();
                sessions.put(newSid, id);
                return user(id);
            }
            case "forum.register": {
                String name = ((String) p[0]).trim();
                if (name.isEmpty() || find(name) > 0) return fail("That user name is taken.");
                if (((String) p[1]).length() < 6) return fail("A password needs at least 6 characters.");
                users.add(new String[]{name, (String) p[1], new SimpleDateFormat("yyyy-MM-dd'T'HH:mm").format(new Date()), ""});
                return user(users.size());
            }
            case "forum.getProfile": {
                int id = Integer.parseInt((String) p[0]);
                r = user(id);
                r.put("joined", date(users.get(id - 1)[2]));
                r.put("location", users.get(id - 1)[3]);
                r.put("posts", posts(id));
                return r;
            }
            case "forum.getPeople":
                for (int id = 1; id <= users.size(); id++) rows.add(user(id));
                r.put("rows", rows);
                return r;
            case "forum.getStatistics":
                r.put("users", users.size());
                r.put("conversations", convs.size());
                r.put("messages", convs.stream().mapToInt(c -> c.msgs.size()).sum());
                return r;
            case "forum.search":
                for (int id = 1; id <= users.size(); id++) if (users.get(id - 1)[0].contains((String) p[0])) rows.add(user(id));
                for (Conv c : mine()) if (c.title.toLowerCase().contains(((String) p[0]).toLowerCase())) rows.add(conv(c));
                r.put("rows", rows);
                return r;
        }
        if (me == 0) return fail("Please sign in to the forum.");
        switch (method) {
            case "forum.getAccount":
                return user(me);
            case "forum.getConversations": {
                List<Conv> mine = mine();
                int from = Math.min(mine.size(), n(p[0]) * n(p[1]));
                for (Conv c : mine.subList(from, Math.min(mine.size(), from + n(p[1])))) rows.add(conv(c));
                r.put("conversations", rows);
                r.put("total", mine.size());
                return r;
            }
            case "forum.getMessages": {
                Conv c = convs.get(Integer.parseInt((String) p[0]) - 1);
                if (c.a != me && c.b != me) return fail("This conversation is not yours.");
                for (Object[] m : c.msgs) rows.add(message(m));
                r.put("title", c.title);
                r.put("rows", rows);
                return r;
            }
            case "forum.getInbox":
                for (Conv c : mine()) for (Object[] m : c.msgs) if ((int) m[0] != me) rows.add(message(m));
                rows.sort((x, y) -> ((Date) ((Map<?, ?>) y).get("time")).compareTo((Date) ((Map<?, ?>) x).get("time")));
                r.put("rows", rows);
                return r;
            case "forum.newConversation": {
                int to = find((String) p[0]);
                if (to == 0 || to == me) return fail("No other member is called " + p[0] + ".");
                if (((String) p[1]).trim().isEmpty()) return fail("A conversation needs a title.");
                Conv c = new Conv();
                c.title = (String) p[1];
                c.a = me;
                c.b = to;
                c.msgs.add(new Object[]{me, new Date(), p[2]});
                convs.add(c);
                r.put("id", String.valueOf(convs.size()));
                return r;
            }
        }
        return fail("No such method: " + method);
    }

    /** The signed-in user's conversations, the latest first. */
    private List<Conv> mine() {
        List<Conv> mine = new ArrayList<>();
        for (Conv c : convs) if (c.a == me || c.b == me) mine.add(c);
        mine.sort((x, y) -> y.time().compareTo(x.time()));
        return mine;
    }

    private Map<String, Object> conv(Conv c) {
        Map<String, Object> r = new HashMap<>();
        Map<String, Object> who = new HashMap<>();
        who.put(String.valueOf(c.a), user(c.a));
        who.put(String.valueOf(c.b), user(c.b));
        r.put("id", String.valueOf(convs.indexOf(c) + 1));
        r.put("title", c.title);
        r.put("author", String.valueOf(c.a));
        r.put("time", c.time());
        r.put("users", who);
        return r;
    }

    private Map<String, Object> message(Object[] m) {
        Map<String, Object> r = user((int) m[0]);
        r.put("time", m[1]);
        r.put("text", m[2]);
        return r;
    }

    private Map<String, Object> user(int id) {
        Map<String, Object> r = new HashMap<>();
        r.put("success", true);
        r.put("user_id", String.valueOf(id));
        r.put("username", users.get(id - 1)[0].getBytes(StandardCharsets.UTF_8));
        r.put("icon_url", "");
        return r;
    }

    private int posts(int id) {
        int n = 0;
        for (Conv c : convs) for (Object[] m : c.msgs) if ((int) m[0] == id) n++;
        return n;
    }

    private int find(String name) {
        for (int i = 0; i < users.size(); i++) if (users.get(i)[0].equalsIgnoreCase(name.trim())) return i + 1;
        return 0;
    }

    private static Map<String, Object> fail(String message) {
        Map<String, Object> r = new HashMap<>();
        r.put("success", false);
        r.put("message", message);
        return r;
    }

    private static int n(Object o) {
        return ((Number) o).intValue();
    }

    private static Date date(Object o) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm").parse((String) o);
        } catch (ParseException ex) {
            throw new IllegalArgumentException(ex);
        }
    }
}
