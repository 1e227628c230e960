package app.data.forum;

/** The signed-in member of a forum. */
public class ForumAccount {
	public String userName;
	public String userId;
	/** Empty or null when the member has no avatar. */
	public String avatarUrl;
	public String email;

	public ForumAccount() {
	}

	public ForumAccount(String userId, String userName, String avatarUrl) {
		this.userId = userId;
		this.userName = userName;
		this.avatarUrl = avatarUrl;
	}
}
