package app.data.forum;

import java.util.Date;

/** A forum member as the member list, the search and the profile show one. */
public class ForumUser {
	public String userId;
	public String userName;
	public String avatarUrl;
	public int postCount;
	public Date joined;
	/** Profile only; null when the member has written nothing. */
	public Date lastActive;
	/** Profile only. */
	public String location;
	/** Profile only. */
	public String about;
}
