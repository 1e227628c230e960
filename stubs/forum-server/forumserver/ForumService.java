/*
 * Stand-in for a forum's XML-RPC service (test and run stub, not shipped in the app).
 * ForumService answers the XML-RPC methods (all named "forum.*") over a ForumStore. Every answer
 * is a struct with "success" (boolean) and "message" (string); user names travel as base64
 * (byte[]), and a conversation's users are a struct keyed by user id.
 */
package forumserver;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcHandler;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.server.XmlRpcHandlerMapping;
import org.apache.xmlrpc.server.XmlRpcNoSuchHandlerException;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import forumserver.ForumStore.ConversationData;
import forumserver.ForumStore.MessageData;
import forumserver.ForumStore.UserData;

public class ForumService implements XmlRpcHandler, XmlRpcHandlerMapping {

    /** The HTTP side of one request: its cookies in, headers out. */
    public interface Exchange {
        String getCookie(String name);

        void setResponseHeader(String name, String value);
    }

    /** Finds the HTTP exchange of an XML-RPC request (given by the web server). */
    public interface ExchangeResolver {
        Exchange resolve(XmlRpcRequest request);
    }

    public static final String SESSION_COOKIE = "forum_session";

    public static final List<String> METHODS = Arrays.asList(
            "forum.getInfo", "forum.login", "forum.logout", "forum.register", "forum.getAccount",
            "forum.getConversations", "forum.getMessages", "forum.reply", "forum.newConversation",
            "forum.getInbox", "forum.getProfile", "forum.getPeople", "forum.getStatistics", "forum.search");

    private static final int MAX_PAGE_SIZE = 100;

    private final ForumStore store;
    private final ExchangeResolver resolver;
    /** Session token to user id. */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();

    public ForumService(ForumStore store, ExchangeResolver resolver) {
        this.store = store;
        this.resolver = resolver;
    }

    public ForumStore getStore() {
        return store;
    }

    public int getSessionCount() {
        return sessions.size();
    }

    @Override
    public XmlRpcHandler getHandler(String name) throws XmlRpcException {
        if (!METHODS.contains(name)) throw new XmlRpcNoSuchHandlerException("No such method: " + name);
        return this;
    }

    @Override
    public Object execute(XmlRpcRequest request) throws XmlRpcException {
        Exchange exchange = resolver.resolve(request);
        Object[] p = new Object[request.getParameterCount()];
        for (int i = 0; i < p.length; i++) p[i] = request.getParameter(i);
        String token = exchange == null ? null : exchange.getCookie(SESSION_COOKIE);
        String userId = token == null ? null : sessions.get(token);
        if (userId != null && store.findUser(userId) == null) userId = null;
        try {
            switch (request.getMethodName()) {
                case "forum.getInfo": return getInfo(userId);
                case "forum.login": return login(exchange, str(p, 0), str(p, 1));
                case "forum.logout": return logout(exchange, token);
                case "forum.register": return register(str(p, 0), str(p, 1), str(p, 2));
                case "forum.getAccount": return getAccount(userId);
                case "forum.getConversations": return getConversations(userId, num(p, 0), num(p, 1));
                case "forum.getMessages": return getMessages(userId, str(p, 0), num(p, 1), num(p, 2));
                case "forum.reply": return reply(userId, str(p, 0), str(p, 1));
                case "forum.newConversation": return newConversation(userId, p.length > 0 ? p[0] : null, str(p, 1), str(p, 2));
                case "forum.getInbox": return getInbox(userId, num(p, 0), num(p, 1));
                case "forum.getProfile": return getProfile(str(p, 0));
                case "forum.getPeople": return getPeople(num(p, 0), num(p, 1));
                case "forum.getStatistics": return getStatistics();
                case "forum.search": return search(userId, str(p, 0), num(p, 1), num(p, 2));
                default: throw new XmlRpcNoSuchHandlerException("No such method: " + request.getMethodName());
            }
        } catch (BadRequest ex) {
            return fail(ex.getMessage());
        }
    }

    // ---- methods ----

    private Map<String, Object> getInfo(String userId) {
        Map<String, Object> r = ok();
        r.put("name", store.getName());
        r.put("description", store.getDescription());
        r.put("minPasswordLength", store.getMinPasswordLength());
        for (String f : ForumStore.FEATURES) r.put(f, store.isFeatureOn(f));
        r.put("loggedIn", userId != null);
        return r;
    }

    private Map<String, Object> login(Exchange exchange, String name, String password) {
        UserData u = store.checkPassword(name, password);
        if (u == null) return fail("Wrong user name or password.");
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, u.id);
        if (exchange != null) exchange.setResponseHeader("Set-Cookie", SESSION_COOKIE + "=" + token + "; Path=/; HttpOnly");
        Map<String, Object> r = ok();
        r.put("userId", u.id);
        r.put("userName", bytes(u.name));
        r.put("avatar", nn(u.avatar));
        return r;
    }

    private Map<String, Object> logout(Exchange exchange, String token) {
        if (token != null) sessions.remove(token);
        if (exchange != null) exchange.setResponseHeader("Set-Cookie", SESSION_COOKIE + "=; Path=/; Max-Age=0");
        return ok();
    }

    private Map<String, Object> register(String name, String password, String email) {
        if (!store.isFeatureOn("signUp")) return fail("Sign-up is closed on this forum.");
        String[] out = new String[1];
        String error = store.register(name, password, email, out);
        if (error != null) return fail(error);
        Map<String, Object> r = ok();
        r.put("userId", out[0]);
        return r;
    }

    private Map<String, Object> getAccount(String userId) {
        if (userId == null) return loginRequired();
        UserData u = store.findUser(userId);
        Map<String, Object> r = ok();
        r.put("userId", u.id);
        r.put("userName", bytes(u.name));
        r.put("avatar", nn(u.avatar));
        r.put("email", nn(u.email));
        return r;
    }

    private Map<String, Object> getConversations(String userId, int page, int pageSize) {
        if (!store.isFeatureOn("conversations")) return fail("Conversations are turned off on this forum.");
        if (userId == null) return loginRequired();
        checkPaging(page, pageSize);
        List<ConversationData> all = store.conversationsOf(userId);
        Map<String, Object> r = paged(all.size(), page, pageSize);
        List<Object> list = new ArrayList<>();
        for (ConversationData c : slice(all, page, pageSize)) list.add(conversationStruct(c));
        r.put("conversations", list);
        return r;
    }

    private Map<String, Object> getMessages(String userId, String conversationId, int page, int pageSize) {
        if (!store.isFeatureOn("conversations")) return fail("Conversations are turned off on this forum.");
        if (userId == null) return loginRequired();
        checkPaging(page, pageSize);
        ConversationData c = store.findConversation(conversationId);
        if (c == null || !c.participants.contains(userId)) return fail("This conversation does not exist or is not yours.");
        List<MessageData> all;
        synchronized (store) {
            all = new ArrayList<>(c.messages);
        }
        all.sort((a, b) -> ForumStore.parseTime(a.time).compareTo(ForumStore.parseTime(b.time)));
        Map<String, Object> r = paged(all.size(), page, pageSize);
        r.put("conversationId", c.id);
        r.put("title", nn(c.title));
        r.put("users", usersStruct(c.participants));
        List<Object> list = new ArrayList<>();
        for (MessageData m : slice(all, page, pageSize)) list.add(messageStruct(c, m));
        r.put("messages", list);
        return r;
    }

    private Map<String, Object> reply(String userId, String conversationId, String text) {
        if (!store.isFeatureOn("conversations")) return fail("Conversations are turned off on this forum.");
        if (userId == null) return loginRequired();
        ConversationData c = store.findConversation(conversationId);
        if (c == null || !c.participants.contains(userId)) return fail("This conversation does not exist or is not yours.");
        if (text == null || text.trim().isEmpty()) return fail("The message is empty.");
        MessageData m = store.addMessage(c, userId, text.trim());
        Map<String, Object> r = ok();
        r.put("messageId", m.id);
        return r;
    }

    private Map<String, Object> newConversation(String userId, Object recipients, String title, String text) {
        if (!store.isFeatureOn("conversations")) return fail("Conversations are turned off on this forum.");
        if (userId == null) return loginRequired();
        List<String> names = new ArrayList<>();
        if (recipients instanceof Object[]) {
            for (Object o : (Object[]) recipients) names.add(asString(o));
        } else if (recipients instanceof Collection) {
            for (Object o : (Collection<?>) recipients) names.add(asString(o));
        } else if (recipients != null) {
            names.addAll(Arrays.asList(asString(recipients).split(",")));
        }
        List<String> ids = new ArrayList<>();
        for (String name : names) {
            if (name == null || name.trim().isEmpty()) continue;
            UserData u = store.findUserByName(name);
            if (u == null) return fail("There is no user named '" + name.trim() + "'.");
            if (!u.id.equals(userId) && !ids.contains(u.id)) ids.add(u.id);
        }
        if (ids.isEmpty()) return fail("Please name at least one other member.");
        if (title == null || title.trim().isEmpty()) return fail("The title is empty.");
        if (text == null || text.trim().isEmpty()) return fail("The message is empty.");
        ConversationData c = store.newConversation(userId, ids, title, text.trim());
        Map<String, Object> r = ok();
        r.put("conversationId", c.id);
        return r;
    }

    private Map<String, Object> getInbox(String userId, int page, int pageSize) {
        if (!store.isFeatureOn("messages")) return fail("Messages are turned off on this forum.");
        if (userId == null) return loginRequired();
        checkPaging(page, pageSize);
        List<Object[]> all = store.inboxOf(userId);
        Map<String, Object> r = paged(all.size(), page, pageSize);
        List<Object> list = new ArrayList<>();
        for (Object[] cm : slice(all, page, pageSize)) list.add(messageStruct((ConversationData) cm[0], (MessageData) cm[1]));
        r.put("messages", list);
        return r;
    }

    private Map<String, Object> getProfile(String userIdOrName) {
        UserData u = store.findUser(userIdOrName == null ? "" : userIdOrName);
        if (u == null) u = store.findUserByName(userIdOrName);
        if (u == null) return fail("No such member.");
        Map<String, Object> r = ok();
        r.put("user", userStruct(u, true));
        return r;
    }

    private Map<String, Object> getPeople(int page, int pageSize) {
        if (!store.isFeatureOn("people")) return fail("The member list is turned off on this forum.");
        checkPaging(page, pageSize);
        List<UserData> all = store.getUsers();
        Map<String, Object> r = paged(all.size(), page, pageSize);
        List<Object> list = new ArrayList<>();
        for (UserData u : slice(all, page, pageSize)) list.add(userStruct(u, false));
        r.put("users", list);
        return r;
    }

    private Map<String, Object> getStatistics() {
        if (!store.isFeatureOn("statistics")) return fail("Statistics are turned off on this forum.");
        Map<String, Object> r = ok();
        r.put("users", store.getUsers().size());
        r.put("conversations", store.countConversations());
        r.put("messages", store.countMessages());
        UserData newest = store.newestUser();
        r.put("newestUserId", newest == null ? "" : newest.id);
        r.put("newestUserName", bytes(newest == null ? "" : newest.name));
        return r;
    }

    /** Members whose name holds the query, and the caller's conversations whose title or messages hold it. */
    private Map<String, Object> search(String userId, String query, int page, int pageSize) {
        if (userId == null && !store.isFeatureOn("guestSearch")) return loginRequired();
        checkPaging(page, pageSize);
        String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        if (q.isEmpty()) return fail("Please enter something to search for.");
        List<ConversationData> found = new ArrayList<>();
        if (userId != null && store.isFeatureOn("conversations")) {
            for (ConversationData c : store.conversationsOf(userId)) {
                boolean hit = c.title != null && c.title.toLowerCase(Locale.ROOT).contains(q);
                synchronized (store) {
                    for (MessageData m : c.messages) hit |= m.text != null && m.text.toLowerCase(Locale.ROOT).contains(q);
                }
                if (hit) found.add(c);
            }
        }
        Map<String, Object> r = paged(found.size(), page, pageSize);
        List<Object> conversations = new ArrayList<>();
        for (ConversationData c : slice(found, page, pageSize)) conversations.add(conversationStruct(c));
        r.put("conversations", conversations);
        List<Object> users = new ArrayList<>();
        for (UserData u : store.getUsers()) if (u.name.toLowerCase(Locale.ROOT).contains(q)) users.add(userStruct(u, false));
        r.put("users", users);
        return r;
    }

    // ---- structs ----

    private Map<String, Object> conversationStruct(ConversationData c) {
        Map<String, Object> s = new HashMap<>();
        List<MessageData> messages;
        synchronized (store) {
            messages = new ArrayList<>(c.messages);
        }
        s.put("id", c.id);
        s.put("title", nn(c.title));
        s.put("author", messages.isEmpty() ? "" : messages.get(0).author);
        s.put("time", ForumStore.lastTime(c));
        s.put("messageCount", messages.size());
        MessageData last = messages.isEmpty() ? null : messages.get(messages.size() - 1);
        s.put("preview", last == null ? "" : preview(last.text));
        s.put("users", usersStruct(c.participants));
        return s;
    }

    /** Keyed by user id; each value holds "username" (byte[]), "icon_url" and "user_id". */
    private Map<String, Object> usersStruct(List<String> ids) {
        Map<String, Object> users = new HashMap<>();
        for (String id : ids) {
            UserData u = store.findUser(id);
            if (u == null) continue;
            Map<String, Object> info = new HashMap<>();
            info.put("user_id", u.id);
            info.put("username", bytes(u.name));
            info.put("icon_url", nn(u.avatar));
            users.put(u.id, info);
        }
        return users;
    }

    private Map<String, Object> messageStruct(ConversationData c, MessageData m) {
        Map<String, Object> s = new HashMap<>();
        UserData u = store.findUser(m.author);
        s.put("id", m.id);
        s.put("conversationId", c.id);
        s.put("conversationTitle", nn(c.title));
        s.put("author", nn(m.author));
        s.put("username", bytes(u == null ? "" : u.name));
        s.put("icon_url", u == null ? "" : nn(u.avatar));
        s.put("time", ForumStore.parseTime(m.time));
        s.put("text", nn(m.text));
        return s;
    }

    private Map<String, Object> userStruct(UserData u, boolean full) {
        Map<String, Object> s = new HashMap<>();
        s.put("userId", u.id);
        s.put("username", bytes(u.name));
        s.put("icon_url", nn(u.avatar));
        s.put("postCount", store.countMessagesBy(u.id));
        s.put("joined", ForumStore.parseTime(u.joined));
        if (full) {
            s.put("location", nn(u.location));
            s.put("about", nn(u.about));
            Date last = store.lastActive(u.id);
            if (last != null) s.put("lastActive", last);
        }
        return s;
    }

    // ---- helpers ----

    private static class BadRequest extends RuntimeException {
        private static final long serialVersionUID = 1L;

        BadRequest(String message) {
            super(message);
        }
    }

    private static Map<String, Object> ok() {
        Map<String, Object> r = new HashMap<>();
        r.put("success", true);
        r.put("message", "");
        return r;
    }

    private static Map<String, Object> fail(String message) {
        Map<String, Object> r = new HashMap<>();
        r.put("success", false);
        r.put("message", message);
        return r;
    }

    private static Map<String, Object> loginRequired() {
        Map<String, Object> r = fail("Please sign in first.");
        r.put("loginRequired", true);
        return r;
    }

    private static void checkPaging(int page, int pageSize) {
        if (page < 0) throw new BadRequest("The page number must not be negative.");
        if (pageSize < 1 || pageSize > MAX_PAGE_SIZE) throw new BadRequest("The page size must be 1 to " + MAX_PAGE_SIZE + ".");
    }

    private static Map<String, Object> paged(int total, int page, int pageSize) {
        Map<String, Object> r = ok();
        r.put("total", total);
        r.put("page", page);
        r.put("pageSize", pageSize);
        return r;
    }

    private static <T> List<T> slice(List<T> all, int page, int pageSize) {
        long from = (long) page * pageSize;
        if (from >= all.size()) return new ArrayList<>();
        return new ArrayList<>(all.subList((int) from, (int) Math.min(all.size(), from + pageSize)));
    }

    private static String preview(String text) {
        if (text == null) return "";
        String t = text.replaceAll("\\s+", " ").trim();
        return t.length() <= 80 ? t : t.substring(0, 77) + "...";
    }

    private static String nn(String s) {
        return s == null ? "" : s;
    }

    private static byte[] bytes(String s) {
        return nn(s).getBytes(StandardCharsets.UTF_8);
    }

    private static String asString(Object o) {
        if (o == null) return null;
        if (o instanceof byte[]) return new String((byte[]) o, StandardCharsets.UTF_8);
        return o.toString();
    }

    private static String str(Object[] p, int i) {
        return i < p.length ? asString(p[i]) : null;
    }

    private static int num(Object[] p, int i) {
        if (i >= p.length || p[i] == null) throw new BadRequest("Parameter " + (i + 1) + " is missing.");
        if (p[i] instanceof Number) return ((Number) p[i]).intValue();
        try {
            return Integer.parseInt(asString(p[i]).trim());
        } catch (NumberFormatException ex) {
            throw new BadRequest("Parameter " + (i + 1) + " must be a number.");
        }
    }
}
