package app.data.forum;

import java.util.ArrayList;
import java.util.List;

/** One page of the member list, by name. */
public class UserPage {
	public List<ForumUser> users = new ArrayList<ForumUser>();
	public int page;
	public int pageSize;
	public int total;

	public boolean hasMore() {
		return (long) (page + 1) * pageSize < total;
	}
}
