package app.data.forum;

import java.util.ArrayList;
import java.util.List;

/** One page of a member's conversations, the latest activity first. */
public class ConversationPage {
	/** A mutable list: the conversation box's adapter adds to it. */
	public List<Conversation> conversations = new ArrayList<Conversation>();
	/** Zero-based. */
	public int page;
	public int pageSize;
	/** How many conversations there are on all pages. */
	public int total;

	public boolean hasMore() {
		return (long) (page + 1) * pageSize < total;
	}
}
