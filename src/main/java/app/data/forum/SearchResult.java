package app.data.forum;

import java.util.ArrayList;
import java.util.List;

/**
 * What a search found: the members whose name holds the query (all of them) and one page of the
 * signed-in member's conversations whose title or messages hold it (none for guests).
 */
public class SearchResult {
	public String query;
	public List<Conversation> conversations = new ArrayList<Conversation>();
	public List<ForumUser> users = new ArrayList<ForumUser>();
	public int page;
	public int pageSize;
	/** How many conversations matched on all pages. */
	public int total;

	public boolean hasMore() {
		return (long) (page + 1) * pageSize < total;
	}
}
