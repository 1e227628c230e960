package app.forum;

import app.data.forum.Conversation;

/**
 * What the forum screens hand to one another in the running app: the conversation chosen in the
 * conversation box (read by the conversation screen) and its module.
 */
public class ForumSession {
	/** Set by the conversation box just before it opens the conversation. */
	public Conversation selectedConversation;
	/** The module of {@link #selectedConversation}, when the opener sets it; -1 otherwise. */
	public long selectedModuleId = -1;

	public void select(long moduleId, Conversation conversation) {
		selectedModuleId = moduleId;
		selectedConversation = conversation;
	}

	public void clear() {
		selectedConversation = null;
		selectedModuleId = -1;
	}
}
