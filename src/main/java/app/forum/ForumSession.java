package app.forum;

import app.data.forum.Conversation;

/** What the forum screens hand on: the conversation last chosen in the conversation box. */
public class ForumSession {
    public Conversation selectedConversation;
}
