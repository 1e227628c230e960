/*
 * Stand-in for a forum's XML-RPC service (test and run stub, not shipped in the app).
 * ForumStore is the forum's data: users, conversations and their messages, read once from a JSON
 * data file (forum-data.json beside this package) and then kept and changed in memory only.
 */
package forumserver;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** The forum's data in memory. Every method is synchronized: the web server runs requests on a pool. */
public class ForumStore {

    /** The data file's shape (Gson). */
    public static class Data {
        public ForumData forum = new ForumData();
        public List<UserData> users = new ArrayList<>();
        public List<ConversationData> conversations = new ArrayList<>();
    }

    public static class ForumData {
        public String name = "Forum";
        public String description = "";
        public int minPasswordLength = 6;
        /** signUp, messages, conversations, people, statistics, guestSearch. */
        public Map<String, Boolean> features = new LinkedHashMap<>();
    }

    public static class UserData {
        public String id;
        public String name;
        public String password;
        public String email = "";
        public String avatar = "";
        /** ISO-8601 instant, e.g. 2023-01-10T09:00:00Z. */
        public String joined;
        public String location = "";
        public String about = "";
    }

    public static class ConversationData {
        public String id;
        public String title;
        public List<String> participants = new ArrayList<>();
        public List<MessageData> messages = new ArrayList<>();
    }

    public static class MessageData {
        public String id;
        public String author;
        /** ISO-8601 instant. */
        public String time;
        public String text;
    }

    public static final String[] FEATURES = {"signUp", "messages", "conversations", "people", "statistics", "guestSearch"};

    private final Data data;

    public ForumStore(Data data) {
        this.data = data;
        if (data.forum == null) data.forum = new ForumData();
        if (data.forum.features == null) data.forum.features = new LinkedHashMap<>();
        if (data.users == null) data.users = new ArrayList<>();
        if (data.conversations == null) data.conversations = new ArrayList<>();
        for (ConversationData c : data.conversations) {
            if (c.participants == null) c.participants = new ArrayList<>();
            if (c.messages == null) c.messages = new ArrayList<>();
        }
    }

    public static ForumStore load(Path file) throws IOException {
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            Data data = new Gson().fromJson(reader, Data.class);
            if (data == null) throw new IOException("Empty forum data file: " + file);
            return new ForumStore(data);
        } catch (JsonParseException ex) {
            throw new IOException("Bad forum data file " + file + ": " + ex.getMessage(), ex);
        }
    }

    // ---- forum ----

    public synchronized String getName() { return data.forum.name == null ? "" : data.forum.name; }

    public synchronized String getDescription() { return data.forum.description == null ? "" : data.forum.description; }

    public synchronized int getMinPasswordLength() { return data.forum.minPasswordLength; }

    public synchronized boolean isFeatureOn(String feature) {
        Boolean on = data.forum.features.get(feature);
        return on != null && on;
    }

    /** Turns a feature on or off (for tests: the account page shows rows by these flags). */
    public synchronized void setFeature(String feature, boolean on) {
        data.forum.features.put(feature, on);
    }

    // ---- users ----

    public synchronized List<UserData> getUsers() {
        List<UserData> users = new ArrayList<>(data.users);
        users.sort(Comparator.comparing(u -> u.name.toLowerCase(Locale.ROOT)));
        return users;
    }

    public synchronized UserData findUser(String id) {
        for (UserData u : data.users) if (u.id.equals(id)) return u;
        return null;
    }

    public synchronized UserData findUserByName(String name) {
        if (name == null) return null;
        for (UserData u : data.users) if (u.name.equalsIgnoreCase(name.trim())) return u;
        return null;
    }

    /** The user when the name and password match, else null. */
    public synchronized UserData checkPassword(String name, String password) {
        UserData u = findUserByName(name);
        if (u == null || password == null || !password.equals(u.password)) return null;
        return u;
    }

    /** Adds a user; returns an error text, or null when the user was added (its id is in out[0]). */
    public synchronized String register(String name, String password, String email, String[] out) {
        if (name == null || name.trim().length() < 3 || name.trim().length() > 30) {
            return "The user name must have 3 to 30 characters.";
        }
        if (findUserByName(name) != null) return "The user name '" + name.trim() + "' is taken.";
        if (password == null || password.length() < data.forum.minPasswordLength) {
            return "The password must have at least " + data.forum.minPasswordLength + " characters.";
        }
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+")) return "Please enter a valid email address.";
        UserData u = new UserData();
        u.id = String.valueOf(nextId(idsOfUsers()));
        u.name = name.trim();
        u.password = password;
        u.email = email.trim();
        u.joined = Instant.now().toString();
        data.users.add(u);
        out[0] = u.id;
        return null;
    }

    public synchronized int countMessagesBy(String userId) {
        int n = 0;
        for (ConversationData c : data.conversations) for (MessageData m : c.messages) if (userId.equals(m.author)) n++;
        return n;
    }

    public synchronized Date lastActive(String userId) {
        Date last = null;
        for (ConversationData c : data.conversations) {
            for (MessageData m : c.messages) {
                if (userId.equals(m.author)) {
                    Date t = parseTime(m.time);
                    if (last == null || t.after(last)) last = t;
                }
            }
        }
        return last;
    }

    // ---- conversations ----

    /** The user's conversations, the latest activity first. */
    public synchronized List<ConversationData> conversationsOf(String userId) {
        List<ConversationData> list = new ArrayList<>();
        for (ConversationData c : data.conversations) if (c.participants.contains(userId)) list.add(c);
        list.sort(Comparator.comparing(ForumStore::lastTime).reversed());
        return list;
    }

    public synchronized ConversationData findConversation(String id) {
        for (ConversationData c : data.conversations) if (c.id.equals(id)) return c;
        return null;
    }

    public synchronized ConversationData newConversation(String authorId, List<String> recipientIds, String title, String text) {
        ConversationData c = new ConversationData();
        c.id = String.valueOf(nextId(idsOfConversations()));
        c.title = title.trim();
        c.participants.add(authorId);
        for (String r : recipientIds) if (!c.participants.contains(r)) c.participants.add(r);
        data.conversations.add(c);
        addMessage(c, authorId, text);
        return c;
    }

    public synchronized MessageData addMessage(ConversationData c, String authorId, String text) {
        List<Long> ids = new ArrayList<>();
        for (ConversationData x : data.conversations) for (MessageData m : x.messages) ids.add(parseId(m.id));
        MessageData m = new MessageData();
        m.id = String.valueOf(nextId(ids));
        m.author = authorId;
        m.time = Instant.now().toString();
        m.text = text;
        c.messages.add(m);
        return m;
    }

    /** Messages others wrote in the user's conversations, the newest first: the user's inbox. */
    public synchronized List<Object[]> inboxOf(String userId) {
        List<Object[]> list = new ArrayList<>();
        for (ConversationData c : data.conversations) {
            if (!c.participants.contains(userId)) continue;
            for (MessageData m : c.messages) if (!userId.equals(m.author)) list.add(new Object[] {c, m});
        }
        list.sort((a, b) -> parseTime(((MessageData) b[1]).time).compareTo(parseTime(((MessageData) a[1]).time)));
        return list;
    }

    public synchronized int countConversations() { return data.conversations.size(); }

    public synchronized int countMessages() {
        int n = 0;
        for (ConversationData c : data.conversations) n += c.messages.size();
        return n;
    }

    public synchronized UserData newestUser() {
        UserData newest = null;
        for (UserData u : data.users) {
            if (newest == null || parseTime(u.joined).after(parseTime(newest.joined))) newest = u;
        }
        return newest;
    }

    // ---- helpers ----

    public static Date lastTime(ConversationData c) {
        Date last = new Date(0);
        for (MessageData m : c.messages) {
            Date t = parseTime(m.time);
            if (t.after(last)) last = t;
        }
        return last;
    }

    public static Date parseTime(String iso) {
        if (iso == null || iso.isEmpty()) return new Date(0);
        return Date.from(Instant.parse(iso));
    }

    private List<Long> idsOfUsers() {
        List<Long> ids = new ArrayList<>();
        for (UserData u : data.users) ids.add(parseId(u.id));
        return ids;
    }

    private List<Long> idsOfConversations() {
        List<Long> ids = new ArrayList<>();
        for (ConversationData c : data.conversations) ids.add(parseId(c.id));
        return ids;
    }

    private static long parseId(String id) {
        try {
            return Long.parseLong(id);
        } catch (RuntimeException ex) {
            return 0;
        }
    }

    private static long nextId(List<Long> ids) {
        long max = 0;
        for (long id : ids) max = Math.max(max, id);
        return max + 1;
    }
}
