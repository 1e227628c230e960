package app.forum;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;
import com.google.gson.Gson;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import app.api.ForumApi;
import app.api.ForumApi.Result;
import app.data.forum.Conversation;
import app.data.forum.ConversationPage;
import app.data.forum.ForumModule;

/**
 * The app's forums: per forum module its state and its client, which keeps the session. A forum
 * module's server is its JSON data ({"url": ...}). login and isLoggedIn act on the module last
 * asked for. Calls that reach the forum block: run them off the main thread.
 */
public class ForumManager {
    private final ApplicationContext context;
    private final Map<Long, ForumModule> modules = new HashMap<>();
    private final Map<Long, ForumApi> apis = new HashMap<>();
    private volatile long current;

    public ForumManager(ApplicationContext context) {
        this.context = context;
    }

    public synchronized ForumModule getForumModule(long moduleId) {
        current = moduleId;
        ForumModule module = modules.get(moduleId);
        if (module == null) {
            module = new ForumModule();
            module.moduleId = moduleId;
            Module data = context.db.getModule(moduleId);
            Map<?, ?> json = data == null ? null : new Gson().fromJson(data.getJsonData(), Map.class);
            module.url = json == null ? null : (String) json.get("url");
            modules.put(moduleId, module);
            apis.put(moduleId, new ForumApi(module.url));
        }
        return module;
    }

    private synchronized ForumApi api(long moduleId) {
        getForumModule(moduleId);
        return apis.get(moduleId);
    }

    /** Calls a forum method of the module's forum in its session. */
    public Result<Map<String, Object>> call(long moduleId, String method, Object... params) {
        return api(moduleId).call(method, params);
    }

    /** Reads the forum's name and features into the module. */
    public void loadForum(long moduleId) {
        Result<Map<String, Object>> r = call(moduleId, "forum.getInfo");
        if (r.success) getForumModule(moduleId).forum = r.data;
    }

    public boolean isLoggedIn() {
        return api(current).hasSession();
    }

    /** Signs in to the current module in a new session; without a user name, only ends the old one. */
    public Result<Map<String, Object>> login(String userName, String password) {
        ForumApi api = api(current);
        api.clearSession();
        if (userName == null || password == null) return new Result<>(false, "", null);
        return api.call("forum.login", userName, password);
    }

    /** Reads the signed-in member into the module; signed out when the forum has no session. */
    public void loadAccount(long moduleId) {
        Result<Map<String, Object>> r = call(moduleId, "forum.getAccount");
        ForumModule.Account account = null;
        if (r.success) {
            account = new ForumModule.Account();
            account.userId = ForumApi.text(r.data.get("user_id"));
            account.userName = ForumApi.text(r.data.get("username"));
            account.avatarUrl = ForumApi.text(r.data.get("icon_url"));
        }
        getForumModule(moduleId).account = account;
    }

    public boolean isModuleJoined(long moduleId) {
        return getForumModule(moduleId).isSignedIn();
    }

    /** Ends the sessions of the modules signed out of. */
    public synchronized void saveChanges() {
        for (ForumModule module : modules.values()) {
            if (!module.isSignedIn()) apis.get(module.moduleId).clearSession();
        }
    }

    /** A page (from 0) of the signed-in member's conversations. */
    @SuppressWarnings("unchecked")
    public Result<ConversationPage> getConversations(long moduleId, int page, int pageSize) {
        Result<Map<String, Object>> r = call(moduleId, "forum.getConversations", page, pageSize);
        if (!r.success) return new Result<>(false, r.message, null);
        ConversationPage p = new ConversationPage();
        for (Object o : (Object[]) r.data.get("conversations")) {
            Map<String, Object> m = (Map<String, Object>) o;
            Conversation c = new Conversation();
            c.id = (String) m.get("id");
            c.title = (String) m.get("title");
            c.author = (String) m.get("author");
            c.time = (Date) m.get("time");
            c.users = (HashMap<String, Object>) m.get("users");
            p.conversations.add(c);
        }
        return new Result<>(true, "", p);
    }
}
