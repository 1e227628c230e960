package app.forum;

import android.content.SharedPreferences;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.api.ForumApi;
import app.api.ForumApi.Result;
import app.data.forum.ConversationPage;
import app.data.forum.ForumAccount;
import app.data.forum.ForumInfo;
import app.data.forum.ForumModule;
import app.data.forum.ForumStatistics;
import app.data.forum.ForumUser;
import app.data.forum.MessagePage;
import app.data.forum.SearchResult;
import app.data.forum.UserPage;

/**
 * The app's forums: one {@link ForumModule} and one {@link ForumApi} (which keeps the session
 * cookie) per forum module. A forum module's server address is its module data, JSON like
 * {"url":"http://127.0.0.1:8090/RPC2"}. The calls that take no module id (isLoggedIn, login) act
 * on the current module: the one last asked for by id. Every call that reaches the forum blocks:
 * run it off the main thread.
 *
 * Signing out is the account page clearing its module's {@code account}: the manager notices it at
 * the next call for that module and forgets the session. A module is "joined" once someone has
 * signed in to it and until sign-out; the joined modules are saved by {@link #saveChanges()}.
 */
public class ForumManager {
	public static final String PREFS_NAME = "forum";
	public static final String KEY_JOINED = "joined_modules";

	private interface Call<T> {
		Result<T> run(ForumApi api);
	}

	private final ApplicationContext context;
	private final Map<Long, ForumModule> modules = new HashMap<Long, ForumModule>();
	private final Map<Long, ForumApi> apis = new HashMap<Long, ForumApi>();
	/** The user name and password of the last good login per module, to sign in again when a session ends. */
	private final Map<Long, String[]> credentials = new HashMap<Long, String[]>();
	/** Modules whose account this manager set; an account cleared by a screen then means sign-out. */
	private final Set<Long> signedIn = new HashSet<Long>();
	private Set<Long> joined;
	private boolean joinedChanged;
	private volatile long currentModuleId = -1;

	public ForumManager(ApplicationContext context) {
		this.context = context;
	}

	// ---- modules ----

	/** The module's forum state, made on first use from the module's data. */
	public ForumModule getForumModule(long moduleId) {
		currentModuleId = moduleId;
		synchronized (modules) {
			ForumModule module = modules.get(moduleId);
			if (module == null) {
				module = new ForumModule(moduleId, null);
				Module data = readModule(moduleId);
				if (data != null) {
					module.name = data.getName();
					module.url = parseUrl(data.getJsonData());
				}
				modules.put(moduleId, module);
			}
			return module;
		}
	}

	/** The module's client (one per module, made on first use). */
	public ForumApi getApi(long moduleId) {
		ForumModule module = getForumModule(moduleId);
		synchronized (modules) {
			ForumApi api = apis.get(moduleId);
			if (api == null) {
				api = new ForumApi(module.url);
				apis.put(moduleId, api);
			}
			return api;
		}
	}

	public String getServerUrl(long moduleId) {
		return getForumModule(moduleId).url;
	}

	/** Points a module at another server; its session and loaded state are dropped. */
	public void setServerUrl(long moduleId, String url) {
		ForumModule module = getForumModule(moduleId);
		synchronized (modules) {
			module.url = url;
			module.forum = null;
			module.account = null;
			apis.remove(moduleId);
			credentials.remove(moduleId);
			signedIn.remove(moduleId);
		}
	}

	/** The module the calls without a module id act on; -1 before any. */
	public long getCurrentModuleId() {
		return currentModuleId;
	}

	public void setCurrentModuleId(long moduleId) {
		currentModuleId = moduleId;
	}

	// ---- forum and account ----

	/** Reads the forum's name and features into the module's {@code forum}. */
	public Result<ForumInfo> loadForum(long moduleId) {
		ForumModule module = getForumModule(moduleId);
		Result<ForumInfo> r = getApi(moduleId).getForumInfo();
		if (r.success) {
			module.forum = r.data;
		}
		return r;
	}

	/** Whether the current module has a live session. */
	public boolean isLoggedIn() {
		long moduleId = currentModuleId;
		return moduleId >= 0 && isLoggedIn(moduleId);
	}

	public boolean isLoggedIn(long moduleId) {
		syncSignOut(moduleId);
		return getApi(moduleId).isLoggedIn();
	}

	/** Signs in to the current module. */
	public Result<ForumAccount> login(String userName, String password) {
		long moduleId = currentModuleId;
		if (moduleId < 0) {
			return Result.fail("No forum is open.");
		}
		return login(moduleId, userName, password);
	}

	/** Signs in; on success the module's {@code account} is set and the module is joined. */
	public Result<ForumAccount> login(long moduleId, String userName, String password) {
		ForumModule module = getForumModule(moduleId);
		Result<ForumAccount> r = getApi(moduleId).login(userName, password);
		if (r.success) {
			synchronized (modules) {
				module.account = r.data;
				signedIn.add(moduleId);
				credentials.put(moduleId, new String[] {userName, password});
			}
			setModuleJoined(moduleId, true);
		}
		return r;
	}

	/** Reads the signed-in member into the module's {@code account}; null when nobody is signed in. */
	public Result<ForumAccount> loadAccount(long moduleId) {
		ForumModule module = getForumModule(moduleId);
		syncSignOut(moduleId);
		if (!getApi(moduleId).isLoggedIn()) {
			module.account = null;
			Result<ForumAccount> r = Result.fail("Not signed in.");
			r.loginRequired = true;
			return r;
		}
		Result<ForumAccount> r = withSession(moduleId, new Call<ForumAccount>() {
			@Override
			public Result<ForumAccount> run(ForumApi api) {
				return api.getAccountInfo();
			}
		});
		synchronized (modules) {
			if (r.success) {
				module.account = r.data;
				signedIn.add(moduleId);
			} else if (r.loginRequired) {
				module.account = null;
				signedIn.remove(moduleId);
			}
		}
		return r;
	}

	/** Signs out at the forum and here; the module is no longer joined. */
	public Result<Void> logout(long moduleId) {
		ForumModule module = getForumModule(moduleId);
		Result<Void> r = getApi(moduleId).logout();
		forget(moduleId, module);
		return r;
	}

	/** Creates a member (does not sign in); the data is the new user id. */
	public Result<String> signUp(long moduleId, String userName, String password, String email) {
		return getApi(moduleId).register(userName, password, email);
	}

	// ---- joined modules ----

	public boolean isModuleJoined(long moduleId) {
		syncSignOut(moduleId);
		synchronized (modules) {
			return joinedSet().contains(moduleId);
		}
	}

	public void setModuleJoined(long moduleId, boolean isJoined) {
		synchronized (modules) {
			boolean changed = isJoined ? joinedSet().add(moduleId) : joinedSet().remove(moduleId);
			joinedChanged |= changed;
		}
	}

	/** Notices sign-outs and saves the joined modules. */
	public void saveChanges() {
		Set<Long> ids;
		synchronized (modules) {
			ids = new HashSet<Long>(modules.keySet());
		}
		for (long id : ids) {
			syncSignOut(id);
		}
		Set<String> values = new HashSet<String>();
		synchronized (modules) {
			if (!joinedChanged) {
				return;
			}
			for (long id : joinedSet()) {
				values.add(String.valueOf(id));
			}
			joinedChanged = false;
		}
		SharedPreferences prefs = prefs();
		if (prefs != null) {
			prefs.edit().putStringSet(KEY_JOINED, values).commit();
		}
	}

	// ---- conversations, messages, people ----

	/** A page (zero-based) of the signed-in member's conversations, the latest activity first. */
	public Result<ConversationPage> getConversations(long moduleId, final int page, final int pageSize) {
		return withSession(moduleId, new Call<ConversationPage>() {
			@Override
			public Result<ConversationPage> run(ForumApi api) {
				return api.getConversations(page, pageSize);
			}
		});
	}

	/** A page of a conversation's messages, oldest first. */
	public Result<MessagePage> getMessages(long moduleId, final String conversationId, final int page, final int pageSize) {
		return withSession(moduleId, new Call<MessagePage>() {
			@Override
			public Result<MessagePage> run(ForumApi api) {
				return api.getMessages(conversationId, page, pageSize);
			}
		});
	}

	/** Adds a message to a conversation; the data is the new message id. */
	public Result<String> reply(long moduleId, final String conversationId, final String text) {
		return withSession(moduleId, new Call<String>() {
			@Override
			public Result<String> run(ForumApi api) {
				return api.reply(conversationId, text);
			}
		});
	}

	/** Starts a conversation with the named members; the data is the new conversation id. */
	public Result<String> newConversation(long moduleId, final List<String> recipientNames, final String title, final String text) {
		return withSession(moduleId, new Call<String>() {
			@Override
			public Result<String> run(ForumApi api) {
				return api.newConversation(recipientNames, title, text);
			}
		});
	}

	/** A page of the messages others wrote to the signed-in member, newest first. */
	public Result<MessagePage> getInbox(long moduleId, final int page, final int pageSize) {
		return withSession(moduleId, new Call<MessagePage>() {
			@Override
			public Result<MessagePage> run(ForumApi api) {
				return api.getInbox(page, pageSize);
			}
		});
	}

	/** A member's profile, by user id or name. */
	public Result<ForumUser> getProfile(long moduleId, final String userIdOrName) {
		return withSession(moduleId, new Call<ForumUser>() {
			@Override
			public Result<ForumUser> run(ForumApi api) {
				return api.getProfile(userIdOrName);
			}
		});
	}

	public Result<UserPage> getPeople(long moduleId, final int page, final int pageSize) {
		return withSession(moduleId, new Call<UserPage>() {
			@Override
			public Result<UserPage> run(ForumApi api) {
				return api.getPeople(page, pageSize);
			}
		});
	}

	public Result<ForumStatistics> getStatistics(long moduleId) {
		return withSession(moduleId, new Call<ForumStatistics>() {
			@Override
			public Result<ForumStatistics> run(ForumApi api) {
				return api.getStatistics();
			}
		});
	}

	/** Members by name and a page of the member's conversations holding the query (guests: members only). */
	public Result<SearchResult> search(long moduleId, final String query, final int page, final int pageSize) {
		return withSession(moduleId, new Call<SearchResult>() {
			@Override
			public Result<SearchResult> run(ForumApi api) {
				return api.search(query, page, pageSize);
			}
		});
	}

	// ---- helpers ----

	/**
	 * Runs a call; when the forum says the session has ended and this manager signed in with a
	 * password, it signs in again once and repeats the call.
	 */
	private <T> Result<T> withSession(long moduleId, Call<T> call) {
		syncSignOut(moduleId);
		ForumApi api = getApi(moduleId);
		Result<T> r = call.run(api);
		if (r.success || !r.loginRequired) {
			return r;
		}
		String[] creds;
		synchronized (modules) {
			creds = credentials.get(moduleId);
		}
		if (creds == null) {
			return r;
		}
		Result<ForumAccount> again = api.login(creds[0], creds[1]);
		if (!again.success) {
			return r;
		}
		synchronized (modules) {
			getForumModule(moduleId).account = again.data;
			signedIn.add(moduleId);
		}
		return call.run(api);
	}

	/** When a screen has cleared a module's account that this manager had set, the session is forgotten. */
	private void syncSignOut(long moduleId) {
		ForumModule module;
		synchronized (modules) {
			module = modules.get(moduleId);
			if (module == null || module.account != null || !signedIn.contains(moduleId)) {
				return;
			}
		}
		forget(moduleId, module);
	}

	private void forget(long moduleId, ForumModule module) {
		ForumApi api;
		synchronized (modules) {
			module.account = null;
			signedIn.remove(moduleId);
			credentials.remove(moduleId);
			api = apis.get(moduleId);
		}
		if (api != null) {
			api.clearSession();
		}
		setModuleJoined(moduleId, false);
	}

	private Set<Long> joinedSet() {
		if (joined == null) {
			joined = new HashSet<Long>();
			SharedPreferences prefs = prefs();
			Set<String> saved = prefs == null ? null : prefs.getStringSet(KEY_JOINED, null);
			if (saved != null) {
				for (String s : saved) {
					try {
						joined.add(Long.parseLong(s));
					} catch (NumberFormatException ex) {
						// not a module id: skipped
					}
				}
			}
		}
		return joined;
	}

	private SharedPreferences prefs() {
		try {
			return context == null ? null : context.getSharedPreferences(PREFS_NAME, 0);
		} catch (RuntimeException ex) {
			return null;
		}
	}

	private Module readModule(long moduleId) {
		try {
			return context == null || context.db == null ? null : context.db.getModule(moduleId);
		} catch (RuntimeException ex) {
			return null;
		}
	}

	/** The "url" of a module's JSON data, or null. */
	static String parseUrl(String jsonData) {
		if (jsonData == null || jsonData.trim().length() == 0) {
			return null;
		}
		try {
			JsonElement root = JsonParser.parseString(jsonData);
			if (!root.isJsonObject()) {
				return null;
			}
			JsonObject o = root.getAsJsonObject();
			for (String key : new String[] {"url", "Url", "URL"}) {
				JsonElement e = o.get(key);
				if (e != null && e.isJsonPrimitive()) {
					return e.getAsString();
				}
			}
		} catch (RuntimeException ex) {
			// not JSON: no address
		}
		return null;
	}
}
