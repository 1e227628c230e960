package app.api;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.apache.xmlrpc.client.XmlRpcClientException;
import org.apache.xmlrpc.client.XmlRpcSunHttpTransport;
import org.apache.xmlrpc.client.XmlRpcTransport;
import org.apache.xmlrpc.client.XmlRpcTransportFactoryImpl;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.data.forum.Conversation;
import app.data.forum.ConversationPage;
import app.data.forum.ForumAccount;
import app.data.forum.ForumInfo;
import app.data.forum.ForumStatistics;
import app.data.forum.ForumUser;
import app.data.forum.Message;
import app.data.forum.MessagePage;
import app.data.forum.SearchResult;
import app.data.forum.UserPage;

/**
 * XML-RPC client of one forum (Apache XML-RPC 3.1.3 over HttpURLConnection). It keeps the forum's
 * cookies, so the session that signing in opens is sent back with every later call. Every call
 * answers a {@link Result} and never throws: a network error or a server fault is a failed Result
 * with its message. Plain Java (no Android classes); calls block, so run them off the main thread.
 */
public class ForumApi {

	/** The outcome of a call: success, a message for the user (empty on success) and the data. */
	public static class Result<T> {
		public boolean success;
		public String message;
		public T data;
		/** True when the forum refused the call because nobody is signed in (or the session ended). */
		public boolean loginRequired;

		public Result() {
		}

		public Result(boolean success, String message, T data) {
			this.success = success;
			this.message = message;
			this.data = data;
		}

		public static <T> Result<T> ok(T data) {
			return new Result<T>(true, "", data);
		}

		public static <T> Result<T> fail(String message) {
			return new Result<T>(false, message, null);
		}

		/** A failure carrying another result's message and login flag. */
		public static <T> Result<T> failFrom(Result<?> other) {
			Result<T> r = new Result<T>(false, other.message, null);
			r.loginRequired = other.loginRequired;
			return r;
		}

		@Override
		public String toString() {
			return "Result[success=" + success + ", message=" + message + ", data=" + data + "]";
		}
	}

	public static final int CONNECT_TIMEOUT_MS = 15000;
	public static final int REPLY_TIMEOUT_MS = 30000;

	private final String url;
	private final XmlRpcClient client;
	private final String urlError;
	/** Cookie name to value, as the forum set them. */
	private final Map<String, String> cookies = new LinkedHashMap<String, String>();
	private volatile boolean loggedIn;
	private volatile ForumAccount account;

	public ForumApi(String url) {
		this.url = url;
		XmlRpcClient c = null;
		String error = null;
		try {
			if (url == null || url.trim().length() == 0) {
				throw new MalformedURLException("no address");
			}
			XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
			config.setServerURL(new URL(url.trim()));
			config.setEnabledForExtensions(false);
			config.setConnectionTimeout(CONNECT_TIMEOUT_MS);
			config.setReplyTimeout(REPLY_TIMEOUT_MS);
			c = new XmlRpcClient();
			c.setConfig(config);
			final XmlRpcClient rpc = c;
			c.setTransportFactory(new XmlRpcTransportFactoryImpl(rpc) {
				@Override
				public XmlRpcTransport getTransport() {
					return new CookieTransport(rpc);
				}
			});
		} catch (MalformedURLException ex) {
			c = null;
			error = url == null || url.trim().length() == 0 ? "This forum has no server address."
					: "The forum address is not valid (" + url + ").";
		}
		this.client = c;
		this.urlError = error;
	}

	public String getUrl() {
		return url;
	}

	/** True after a successful login, until logout, {@link #clearSession()} or the forum ending the session. */
	public boolean isLoggedIn() {
		return loggedIn;
	}

	/** The account the last successful login answered (no network), or null. */
	public ForumAccount getAccount() {
		return account;
	}

	/** A copy of the cookies the forum has set. */
	public Map<String, String> getCookies() {
		synchronized (cookies) {
			return new LinkedHashMap<String, String>(cookies);
		}
	}

	/** Forgets the session here (cookies and login state) without asking the forum. */
	public void clearSession() {
		synchronized (cookies) {
			cookies.clear();
		}
		loggedIn = false;
		account = null;
	}

	// ---- forum methods ----

	/** The forum's name and which features are on. */
	public Result<ForumInfo> getForumInfo() {
		Result<Map<String, Object>> r = call("forum.getInfo");
		if (!r.success) {
			return Result.failFrom(r);
		}
		Map<String, Object> m = r.data;
		ForumInfo info = new ForumInfo();
		info.name = str(m, "name");
		info.description = str(m, "description");
		info.minPasswordLength = num(m, "minPasswordLength");
		info.signUpEnabled = bool(m, "signUp");
		info.messagesEnabled = bool(m, "messages");
		info.conversationsEnabled = bool(m, "conversations");
		info.peopleEnabled = bool(m, "people");
		info.statisticsEnabled = bool(m, "statistics");
		info.guestSearchAllowed = bool(m, "guestSearch");
		return Result.ok(info);
	}

	/** Signs in; the forum's session cookie is kept for the later calls. */
	public Result<ForumAccount> login(String userName, String password) {
		if (userName == null || userName.trim().length() == 0) {
			return Result.fail("Please enter your user name.");
		}
		if (password == null || password.length() == 0) {
			return Result.fail("Please enter your password.");
		}
		Result<Map<String, Object>> r = call("forum.login", bytes(userName.trim()), bytes(password));
		if (!r.success) {
			loggedIn = false;
			account = null;
			return Result.failFrom(r);
		}
		ForumAccount a = accountOf(r.data);
		account = a;
		loggedIn = true;
		return Result.ok(a);
	}

	/** Ends the session at the forum and here. */
	public Result<Void> logout() {
		Result<Map<String, Object>> r = call("forum.logout");
		clearSession();
		return r.success ? Result.<Void>ok(null) : Result.<Void>failFrom(r);
	}

	/** Creates a member; the data is the new user id. It does not sign in. */
	public Result<String> register(String userName, String password, String email) {
		Result<Map<String, Object>> r = call("forum.register", bytes(userName == null ? "" : userName.trim()),
				bytes(password == null ? "" : password), email == null ? "" : email.trim());
		return r.success ? Result.ok(str(r.data, "userId")) : Result.<String>failFrom(r);
	}

	/** The signed-in member. */
	public Result<ForumAccount> getAccountInfo() {
		Result<Map<String, Object>> r = call("forum.getAccount");
		if (!r.success) {
			return Result.failFrom(r);
		}
		ForumAccount a = accountOf(r.data);
		account = a;
		return Result.ok(a);
	}

	/** A page (zero-based) of the signed-in member's conversations, the latest activity first. */
	public Result<ConversationPage> getConversations(int page, int pageSize) {
		Result<Map<String, Object>> r = call("forum.getConversations", page, pageSize);
		if (!r.success) {
			return Result.failFrom(r);
		}
		ConversationPage p = new ConversationPage();
		p.page = num(r.data, "page");
		p.pageSize = num(r.data, "pageSize");
		p.total = num(r.data, "total");
		for (Object o : list(r.data, "conversations")) {
			if (o instanceof Map) {
				p.conversations.add(conversationOf(asMap(o)));
			}
		}
		return Result.ok(p);
	}

	/** A page of a conversation's messages, oldest first. */
	public Result<MessagePage> getMessages(String conversationId, int page, int pageSize) {
		Result<Map<String, Object>> r = call("forum.getMessages", conversationId == null ? "" : conversationId, page, pageSize);
		if (!r.success) {
			return Result.failFrom(r);
		}
		MessagePage p = messagePageOf(r.data);
		p.conversationId = str(r.data, "conversationId");
		p.title = str(r.data, "title");
		p.users = usersOf(r.data.get("users"));
		return Result.ok(p);
	}

	/** Adds a message to a conversation; the data is the new message id. */
	public Result<String> reply(String conversationId, String text) {
		Result<Map<String, Object>> r = call("forum.reply", conversationId == null ? "" : conversationId, text == null ? "" : text);
		return r.success ? Result.ok(str(r.data, "messageId")) : Result.<String>failFrom(r);
	}

	/** Starts a conversation with the named members; the data is the new conversation id. */
	public Result<String> newConversation(List<String> recipientNames, String title, String text) {
		Object[] names = new Object[recipientNames == null ? 0 : recipientNames.size()];
		for (int i = 0; i < names.length; i++) {
			String n = recipientNames.get(i);
			names[i] = bytes(n == null ? "" : n.trim());
		}
		Result<Map<String, Object>> r = call("forum.newConversation", names, title == null ? "" : title, text == null ? "" : text);
		return r.success ? Result.ok(str(r.data, "conversationId")) : Result.<String>failFrom(r);
	}

	/** A page of the messages others wrote to the signed-in member, newest first. */
	public Result<MessagePage> getInbox(int page, int pageSize) {
		Result<Map<String, Object>> r = call("forum.getInbox", page, pageSize);
		return r.success ? Result.ok(messagePageOf(r.data)) : Result.<MessagePage>failFrom(r);
	}

	/** A member's profile, by user id or user name. */
	public Result<ForumUser> getProfile(String userIdOrName) {
		Result<Map<String, Object>> r = call("forum.getProfile", userIdOrName == null ? "" : userIdOrName);
		if (!r.success) {
			return Result.failFrom(r);
		}
		Object user = r.data.get("user");
		if (!(user instanceof Map)) {
			return Result.fail("The forum sent no profile.");
		}
		return Result.ok(userOf(asMap(user)));
	}

	/** A page of the member list, by name. */
	public Result<UserPage> getPeople(int page, int pageSize) {
		Result<Map<String, Object>> r = call("forum.getPeople", page, pageSize);
		if (!r.success) {
			return Result.failFrom(r);
		}
		UserPage p = new UserPage();
		p.page = num(r.data, "page");
		p.pageSize = num(r.data, "pageSize");
		p.total = num(r.data, "total");
		for (Object o : list(r.data, "users")) {
			if (o instanceof Map) {
				p.users.add(userOf(asMap(o)));
			}
		}
		return Result.ok(p);
	}

	public Result<ForumStatistics> getStatistics() {
		Result<Map<String, Object>> r = call("forum.getStatistics");
		if (!r.success) {
			return Result.failFrom(r);
		}
		ForumStatistics s = new ForumStatistics();
		s.userCount = num(r.data, "users");
		s.conversationCount = num(r.data, "conversations");
		s.messageCount = num(r.data, "messages");
		s.newestUserId = str(r.data, "newestUserId");
		s.newestUserName = str(r.data, "newestUserName");
		return Result.ok(s);
	}

	/** Members by name, and a page of the signed-in member's conversations, holding the query. */
	public Result<SearchResult> search(String query, int page, int pageSize) {
		Result<Map<String, Object>> r = call("forum.search", query == null ? "" : query, page, pageSize);
		if (!r.success) {
			return Result.failFrom(r);
		}
		SearchResult s = new SearchResult();
		s.query = query;
		s.page = num(r.data, "page");
		s.pageSize = num(r.data, "pageSize");
		s.total = num(r.data, "total");
		for (Object o : list(r.data, "conversations")) {
			if (o instanceof Map) {
				s.conversations.add(conversationOf(asMap(o)));
			}
		}
		for (Object o : list(r.data, "users")) {
			if (o instanceof Map) {
				s.users.add(userOf(asMap(o)));
			}
		}
		return Result.ok(s);
	}

	/**
	 * Calls a forum method. The data is the answer's struct; the Result fails when the call does
	 * not go through or the struct's "success" is false (its "message" is the Result's message).
	 */
	public Result<Map<String, Object>> call(String method, Object... params) {
		if (client == null) {
			return Result.fail(urlError);
		}
		Object answer;
		try {
			answer = client.execute(method, params == null ? new Object[0] : params);
		} catch (XmlRpcException ex) {
			String text = ex.getMessage();
			if (ex.code == 0 && ex.getCause() != null) {
				text = "Could not reach the forum: " + (ex.getCause().getMessage() != null ? ex.getCause().getMessage() : ex.getCause().toString());
			}
			return Result.fail(text == null || text.length() == 0 ? ex.toString() : text);
		} catch (RuntimeException ex) {
			return Result.fail("Could not reach the forum: " + ex);
		}
		if (!(answer instanceof Map)) {
			return Result.fail("The forum sent an unexpected answer.");
		}
		Map<String, Object> m = asMap(answer);
		Result<Map<String, Object>> r = new Result<Map<String, Object>>(bool(m, "success"), str(m, "message"), m);
		if (!r.success) {
			r.loginRequired = bool(m, "loginRequired");
			if (r.message == null || r.message.length() == 0) {
				r.message = "The forum refused the request.";
			}
			if (r.loginRequired) {
				loggedIn = false;
				account = null;
			}
		}
		return r;
	}

	// ---- cookies ----

	/** Sends the kept cookies and keeps those the forum sets. */
	private class CookieTransport extends XmlRpcSunHttpTransport {
		CookieTransport(XmlRpcClient client) {
			super(client);
		}

		@Override
		protected void initHttpHeaders(XmlRpcRequest request) throws XmlRpcClientException {
			super.initHttpHeaders(request);
			String header = cookieHeader();
			if (header != null) {
				setRequestHeader("Cookie", header);
			}
		}

		@Override
		protected InputStream getInputStream() throws XmlRpcException {
			InputStream in = super.getInputStream();
			URLConnection connection = getURLConnection();
			if (connection != null) {
				for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
					if (header.getKey() != null && header.getKey().equalsIgnoreCase("Set-Cookie") && header.getValue() != null) {
						for (String value : header.getValue()) {
							storeCookie(value);
						}
					}
				}
			}
			return in;
		}
	}

	private String cookieHeader() {
		synchronized (cookies) {
			if (cookies.isEmpty()) {
				return null;
			}
			StringBuilder sb = new StringBuilder();
			for (Map.Entry<String, String> c : cookies.entrySet()) {
				if (sb.length() > 0) {
					sb.append("; ");
				}
				sb.append(c.getKey()).append('=').append(c.getValue());
			}
			return sb.toString();
		}
	}

	/** Keeps one Set-Cookie value; an empty value or Max-Age=0 removes the cookie. */
	private void storeCookie(String setCookie) {
		if (setCookie == null) {
			return;
		}
		String[] parts = setCookie.split(";");
		int eq = parts[0].indexOf('=');
		if (eq <= 0) {
			return;
		}
		String name = parts[0].substring(0, eq).trim();
		String value = parts[0].substring(eq + 1).trim();
		boolean expired = value.length() == 0;
		for (int i = 1; i < parts.length; i++) {
			String attr = parts[i].trim().toLowerCase();
			if (attr.equals("max-age=0") || attr.startsWith("max-age=-")) {
				expired = true;
			}
		}
		synchronized (cookies) {
			if (expired) {
				cookies.remove(name);
			} else {
				cookies.put(name, value);
			}
		}
	}

	// ---- reading answers ----

	private static ForumAccount accountOf(Map<String, Object> m) {
		ForumAccount a = new ForumAccount();
		a.userId = str(m, "userId");
		a.userName = str(m, "userName");
		a.avatarUrl = str(m, "avatar");
		a.email = str(m, "email");
		return a;
	}

	private static Conversation conversationOf(Map<String, Object> m) {
		Conversation c = new Conversation();
		c.id = str(m, "id");
		c.title = str(m, "title");
		c.author = str(m, "author");
		c.time = date(m, "time");
		c.messageCount = num(m, "messageCount");
		c.preview = str(m, "preview");
		c.users = usersOf(m.get("users"));
		return c;
	}

	private static MessagePage messagePageOf(Map<String, Object> m) {
		MessagePage p = new MessagePage();
		p.page = num(m, "page");
		p.pageSize = num(m, "pageSize");
		p.total = num(m, "total");
		for (Object o : list(m, "messages")) {
			if (o instanceof Map) {
				Map<String, Object> s = asMap(o);
				Message msg = new Message();
				msg.id = str(s, "id");
				msg.conversationId = str(s, "conversationId");
				msg.conversationTitle = str(s, "conversationTitle");
				msg.authorId = str(s, "author");
				msg.authorName = str(s, "username");
				msg.avatarUrl = str(s, "icon_url");
				msg.time = date(s, "time");
				msg.text = str(s, "text");
				p.messages.add(msg);
			}
		}
		return p;
	}

	private static ForumUser userOf(Map<String, Object> m) {
		ForumUser u = new ForumUser();
		u.userId = str(m, "userId");
		u.userName = str(m, "username");
		u.avatarUrl = str(m, "icon_url");
		u.postCount = num(m, "postCount");
		u.joined = date(m, "joined");
		u.lastActive = date(m, "lastActive");
		u.location = str(m, "location");
		u.about = str(m, "about");
		return u;
	}

	/** Users keyed by id, each a HashMap (user names stay byte[]), as the conversation box reads them. */
	private static HashMap<String, Object> usersOf(Object o) {
		HashMap<String, Object> users = new HashMap<String, Object>();
		if (o instanceof Map) {
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
				if (e.getValue() instanceof Map) {
					users.put(String.valueOf(e.getKey()), new HashMap<String, Object>(asMap(e.getValue())));
				}
			}
		}
		return users;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> asMap(Object o) {
		return (Map<String, Object>) o;
	}

	private static byte[] bytes(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	private static String str(Map<String, Object> m, String key) {
		Object o = m.get(key);
		if (o == null) {
			return null;
		}
		if (o instanceof byte[]) {
			return new String((byte[]) o, StandardCharsets.UTF_8);
		}
		return o.toString();
	}

	private static boolean bool(Map<String, Object> m, String key) {
		Object o = m.get(key);
		if (o instanceof Boolean) {
			return (Boolean) o;
		}
		return o != null && ("1".equals(o.toString()) || "true".equalsIgnoreCase(o.toString()));
	}

	private static int num(Map<String, Object> m, String key) {
		Object o = m.get(key);
		if (o instanceof Number) {
			return ((Number) o).intValue();
		}
		try {
			return o == null ? 0 : Integer.parseInt(o.toString().trim());
		} catch (NumberFormatException ex) {
			return 0;
		}
	}

	private static Date date(Map<String, Object> m, String key) {
		Object o = m.get(key);
		return o instanceof Date ? (Date) o : null;
	}

	private static List<Object> list(Map<String, Object> m, String key) {
		Object o = m.get(key);
		List<Object> items = new ArrayList<Object>();
		if (o instanceof Object[]) {
			for (Object item : (Object[]) o) {
				items.add(item);
			}
		} else if (o instanceof Collection) {
			items.addAll((Collection<?>) o);
		}
		return items;
	}
}
