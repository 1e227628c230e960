package app.data.forum;

/** A forum's counts. */
public class ForumStatistics {
	public int userCount;
	public int conversationCount;
	public int messageCount;
	public String newestUserId;
	public String newestUserName;
}
