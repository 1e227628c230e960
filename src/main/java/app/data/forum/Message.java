package app.data.forum;

import java.util.Date;

/** One message in a conversation (or in the inbox, which lists messages of many conversations). */
public class Message {
	public String id;
	public String conversationId;
	public String conversationTitle;
	/** The author's user id. */
	public String authorId;
	public String authorName;
	public String avatarUrl;
	public Date time;
	public String text;
}
