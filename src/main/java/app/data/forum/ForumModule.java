package app.data.forum;

import java.util.Map;

/** A forum module's state: its server (module data), the forum's features once loaded, and the signed-in account. */
public class ForumModule {
    public long moduleId;
    public String url;
    /** The forum's answer to forum.getInfo (name and features); null until loaded. */
    public Map<String, Object> forum;
    /** Null while signed out. */
    public Account account;

    public static class Account {
        public String userId;
        public String userName;
        public String avatarUrl;
    }

    public boolean isSignedIn() {
        return account != null;
    }

    private boolean on(String feature) {
        return forum != null && Boolean.TRUE.equals(forum.get(feature));
    }

    public boolean isSignUpEnabled() {
        return on("signUp");
    }

    public boolean isMessageEnabled() {
        return on("messages");
    }

    public boolean isConversationEnabled() {
        return on("conversations");
    }

    public boolean isPeopleEnabled() {
        return on("people");
    }

    public boolean isStatisticsEnabled() {
        return on("statistics");
    }

    public boolean isGuestSearchAllowed() {
        return on("guestSearch");
    }
}
