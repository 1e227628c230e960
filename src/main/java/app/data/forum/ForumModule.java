package app.data.forum;

/**
 * A forum module's state in the app: its server address (module data), what the forum says about
 * itself once loaded ({@link #forum}) and the signed-in account ({@link #account}, null when
 * signed out). ForumManager keeps one per module id.
 */
public class ForumModule {
	public long moduleId;
	/** The module's name in the app. */
	public String name;
	/** The forum's XML-RPC endpoint, from the module's JSON data ("url"). */
	public String url;
	/** Null until the forum has been loaded. */
	public ForumInfo forum;
	/** Null while nobody is signed in. */
	public ForumAccount account;

	public ForumModule() {
	}

	public ForumModule(long moduleId, String url) {
		this.moduleId = moduleId;
		this.url = url;
	}

	public long getModuleId() {
		return moduleId;
	}

	public String getUrl() {
		return url;
	}

	public boolean isSignedIn() {
		return account != null;
	}

	public boolean isSignUpEnabled() {
		return forum != null && forum.signUpEnabled;
	}

	public boolean isMessageEnabled() {
		return forum != null && forum.messagesEnabled;
	}

	public boolean isConversationEnabled() {
		return forum != null && forum.conversationsEnabled;
	}

	public boolean isPeopleEnabled() {
		return forum != null && forum.peopleEnabled;
	}

	public boolean isStatisticsEnabled() {
		return forum != null && forum.statisticsEnabled;
	}

	public boolean isGuestSearchAllowed() {
		return forum != null && forum.guestSearchAllowed;
	}

	/** The forum's own name once loaded, else the module's name. */
	public String getTitle() {
		if (forum != null && forum.name != null && forum.name.length() > 0) {
			return forum.name;
		}
		return name;
	}
}
