package app.data.forum;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;

/** One conversation in a member's conversation box. */
public class Conversation {
	public String id;
	public String title;
	/** The user id of the member who started it: a key of {@link #users}. */
	public String author;
	/** The time of its latest message. */
	public Date time;
	public int messageCount;
	/** The latest message, shortened. */
	public String preview;
	/**
	 * The participants keyed by user id; each value is a HashMap&lt;String, Object&gt; with
	 * "username" (byte[], UTF-8), "icon_url" (String, may be empty) and "user_id" (String).
	 */
	public HashMap<String, Object> users = new HashMap<String, Object>();

	/** The name of the participant with this id, or null. */
	@SuppressWarnings("unchecked")
	public String getUserName(String userId) {
		Object info = users == null || userId == null ? null : users.get(userId);
		if (!(info instanceof HashMap)) {
			return null;
		}
		Object name = ((HashMap<String, Object>) info).get("username");
		if (name instanceof byte[]) {
			return new String((byte[]) name, StandardCharsets.UTF_8);
		}
		return name == null ? null : name.toString();
	}

	/** The avatar URL of the participant with this id, or null. */
	@SuppressWarnings("unchecked")
	public String getUserAvatar(String userId) {
		Object info = users == null || userId == null ? null : users.get(userId);
		if (!(info instanceof HashMap)) {
			return null;
		}
		Object url = ((HashMap<String, Object>) info).get("icon_url");
		return url == null ? null : url.toString();
	}

	/** The starter's name, or the author key when the name is not known. */
	public String getAuthorName() {
		String name = getUserName(author);
		return name == null ? author : name;
	}
}
