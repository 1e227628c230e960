package app.data.forum;

/** What a forum says about itself: its name and which of its features are on. */
public class ForumInfo {
	public String name;
	public String description;
	public int minPasswordLength;
	public boolean signUpEnabled;
	public boolean messagesEnabled;
	public boolean conversationsEnabled;
	public boolean peopleEnabled;
	public boolean statisticsEnabled;
	public boolean guestSearchAllowed;
}
