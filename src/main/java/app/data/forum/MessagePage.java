package app.data.forum;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * One page of messages: of a conversation, oldest first (then {@link #conversationId}, {@link #title}
 * and {@link #users} are set), or of the inbox, newest first.
 */
public class MessagePage {
	public List<Message> messages = new ArrayList<Message>();
	public int page;
	public int pageSize;
	public int total;
	public String conversationId;
	public String title;
	/** As in {@link Conversation#users}. */
	public HashMap<String, Object> users = new HashMap<String, Object>();

	public boolean hasMore() {
		return (long) (page + 1) * pageSize < total;
	}
}
