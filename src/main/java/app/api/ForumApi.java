package app.api;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.apache.xmlrpc.client.XmlRpcSunHttpTransport;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * XML-RPC client of one forum (Apache XML-RPC 3.1.3). It keeps the session cookie the forum sets
 * and sends it back. Calls block: run them off the main thread.
 */
public class ForumApi {

    /** A call's outcome: success, the forum's message when it failed, and the answer. */
    public static class Result<T> {
        public boolean success;
        public String message;
        public T data;

        public Result(boolean success, String message, T data) {
            this.success = success;
            this.message = message;
            this.data = data;
        }
    }

    private final XmlRpcClient client = new XmlRpcClient();
    private volatile String cookie;

    public ForumApi(String url) {
        XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
        try {
            config.setServerURL(new URL(url));
        } catch (Exception ex) {
            // no address: every call fails
        }
        client.setConfig(config);
        client.setTransportFactory(() -> new XmlRpcSunHttpTransport(client) {
            @Override
            protected URLConnection newURLConnection(URL url) throws java.io.IOException {
                URLConnection c = super.newURLConnection(url);
                if (cookie != null) c.setRequestProperty("Cookie", cookie);
                return c;
            }

            @Override
            protected InputStream getInputStream() throws XmlRpcException {
                InputStream in = super.getInputStream();
                String set = getURLConnection().getHeaderField("Set-Cookie");
                if (set != null) cookie = set.split(";")[0];
                return in;
            }
        });
    }

    public boolean hasSession() {
        return cookie != null;
    }

    public void clearSession() {
        cookie = null;
    }

    /** Calls a forum method; the answer is a struct whose "success" and "message" make the Result. */
    @SuppressWarnings("unchecked")
    public Result<Map<String, Object>> call(String method, Object... params) {
        try {
            Map<String, Object> m = (Map<String, Object>) client.execute(method, params);
            boolean ok = Boolean.TRUE.equals(m.get("success"));
            return new Result<>(ok, ok ? "" : (String) m.get("message"), m);
        } catch (Exception ex) {
            return new Result<>(false, "Could not reach the forum: " + ex.getMessage(), null);
        }
    }

    /** A value of an answer as text: user names come as UTF-8 bytes. */
    public static String text(Object value) {
        return value instanceof byte[] ? new String((byte[]) value, StandardCharsets.UTF_8) : value == null ? "" : value.toString();
    }
}
