package app.data.forum;

import java.util.Date;
import java.util.HashMap;

/** A conversation of the conversation box. */
public class Conversation {
    public String id;
    public String title;
    /** The starter's user id: a key of {@link #users}. */
    public String author;
    /** The time of its latest message. */
    public Date time;
    /** The participants by user id, each a map with "username" (UTF-8 bytes) and "icon_url". */
    public HashMap<String, Object> users;
}
