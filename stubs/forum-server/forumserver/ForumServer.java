/*
 * Stand-in for a forum's XML-RPC service (test and run stub, not shipped in the app).
 * An Apache XML-RPC 3.1.3 WebServer on 127.0.0.1 that answers the "forum.*" methods of
 * ForumService from the users, conversations and messages of a data file (forum-data.json),
 * kept in memory. Signing in sets a session cookie, which the client sends back.
 *
 * Run on its own:  java -cp <classes>:<xmlrpc-server, xmlrpc-common, ws-commons-util,
 *                  commons-logging, gson jars> forumserver.ForumServer [port] [data file]
 *   (stubs/forum-server/run.sh does this; the default port is 8090.)
 * From tests:      int port = ForumServer.start(0);  ...  ForumServer.stop();
 */
package forumserver;

import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.XmlRpcRequestConfig;
import org.apache.xmlrpc.server.XmlRpcServer;
import org.apache.xmlrpc.server.XmlRpcServerConfigImpl;
import org.apache.xmlrpc.server.XmlRpcStreamServer;
import org.apache.xmlrpc.util.ThreadPool;
import org.apache.xmlrpc.webserver.Connection;
import org.apache.xmlrpc.webserver.RequestData;
import org.apache.xmlrpc.webserver.WebServer;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

public class ForumServer {

    public static final int DEFAULT_PORT = 8090;
    /** The path of the XML-RPC endpoint in URLs (the web server answers POSTs on any path). */
    public static final String PATH = "/RPC2";
    public static final String DATA_FILE_PROPERTY = "forum.data";
    public static final String DEFAULT_DATA_FILE = "stubs/forum-server/forum-data.json";

    private static ForumServer shared;

    private final ForumStore store;
    private final ForumService service;
    private final Map<Connection, SessionSocket> sockets = Collections.synchronizedMap(new WeakHashMap<>());
    private CookieWebServer webServer;

    public ForumServer(ForumStore store) {
        this.store = store;
        this.service = new ForumService(store, this::exchangeOf);
    }

    // ---- static API for tests and main ----

    /** Starts the shared server on 127.0.0.1 (port 0: any free port) with the default data file; returns the port. */
    public static synchronized int start(int port) throws IOException {
        return start(port, defaultDataFile());
    }

    /** Starts the shared server with the given data file; a running shared server is stopped first. */
    public static synchronized int start(int port, Path dataFile) throws IOException {
        stop();
        ForumServer server = new ForumServer(ForumStore.load(dataFile));
        server.startServer(port);
        shared = server;
        return server.getPort();
    }

    public static synchronized void stop() {
        if (shared != null) {
            shared.stopServer();
            shared = null;
        }
    }

    public static synchronized boolean isRunning() {
        return shared != null;
    }

    /** The shared server's endpoint, e.g. http://127.0.0.1:8090/RPC2; null when it is not running. */
    public static synchronized String url() {
        return shared == null ? null : shared.getUrl();
    }

    /** The shared server's data (for tests: counts, feature flags). */
    public static synchronized ForumStore store() {
        return shared == null ? null : shared.store;
    }

    /**
     * The data file: the "forum.data" system property, else stubs/forum-server/forum-data.json
     * found from the working directory or from where these classes were loaded, or a parent of
     * either.
     */
    public static Path defaultDataFile() {
        String property = System.getProperty(DATA_FILE_PROPERTY);
        if (property != null && !property.isEmpty()) return Paths.get(property);
        Path found = findUp(Paths.get("").toAbsolutePath());
        if (found == null) {
            try {
                found = findUp(Paths.get(ForumServer.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
            } catch (Exception ex) {
                found = null;
            }
        }
        return found != null ? found : Paths.get(DEFAULT_DATA_FILE);
    }

    private static Path findUp(Path dir) {
        while (dir != null) {
            Path candidate = dir.resolve(DEFAULT_DATA_FILE);
            if (Files.isRegularFile(candidate)) return candidate;
            dir = dir.getParent();
        }
        return null;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        Path data = args.length > 1 ? Paths.get(args[1]) : defaultDataFile();
        start(port, data);
        System.out.println("Forum stand-in (" + store().getName() + ") from " + data + " at " + url());
        System.out.flush();
        Runtime.getRuntime().addShutdownHook(new Thread(ForumServer::stop));
        Thread.currentThread().join();
    }

    // ---- instance API ----

    public void startServer(int port) throws IOException {
        CookieWebServer ws = new CookieWebServer(port, InetAddress.getByName("127.0.0.1"));
        XmlRpcServer rpc = ws.getXmlRpcServer();
        XmlRpcServerConfigImpl config = (XmlRpcServerConfigImpl) rpc.getConfig();
        config.setEnabledForExtensions(false);
        config.setContentLengthOptional(false);
        config.setKeepAliveEnabled(true);
        rpc.setHandlerMapping(service);
        ws.start();
        webServer = ws;
    }

    /** Stops listening and closes the open (kept-alive) connections. */
    public void stopServer() {
        if (webServer != null) {
            webServer.shutdownNow();
            webServer = null;
        }
        SessionSocket[] open;
        synchronized (sockets) {
            open = sockets.values().toArray(new SessionSocket[0]);
            sockets.clear();
        }
        for (SessionSocket socket : open) {
            try {
                socket.close();
            } catch (IOException ex) {
                // already closed
            }
        }
    }

    public int getPort() {
        return webServer == null ? -1 : webServer.getPort();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + getPort() + PATH;
    }

    public ForumStore getStore() {
        return store;
    }

    public ForumService getService() {
        return service;
    }

    // ---- HTTP plumbing: cookies ----

    /** The exchange of a request: cookies read off its socket, headers set on its connection. */
    private ForumService.Exchange exchangeOf(XmlRpcRequest request) {
        XmlRpcRequestConfig config = request.getConfig();
        if (!(config instanceof RequestData)) return null;
        final Connection connection = ((RequestData) config).getConnection();
        final SessionSocket socket = sockets.get(connection);
        return new ForumService.Exchange() {
            @Override
            public String getCookie(String name) {
                return socket == null ? null : socket.headers.cookies().get(name);
            }

            @Override
            public void setResponseHeader(String name, String value) {
                connection.setResponseHeader(name, value);
            }
        };
    }

    /**
     * Apache's WebServer writes extra response headers (Connection.setResponseHeader, once the map
     * exists: see giveResponseHeaders) but keeps no request header past Content-Length, Connection
     * and Authorization. Its sockets are therefore accepted as SessionSockets, whose input stream
     * notes each request's Cookie header on the way through, and each Connection is linked to its
     * socket.
     */
    private class CookieWebServer extends WebServer {
        private volatile boolean stopping;

        CookieWebServer(int port, InetAddress address) {
            super(port, address);
        }

        @Override
        public void log(Throwable error) {
            // Closing the sockets on purpose makes the listener and open connections fail: not logged.
            if (!stopping) super.log(error);
        }

        /** Shuts down and frees the port at once (shutdown alone waits for the accept timeout). */
        void shutdownNow() {
            stopping = true;
            ServerSocket listening = serverSocket;
            shutdown();
            if (listening != null) {
                try {
                    listening.close();
                } catch (IOException ex) {
                    // already closed
                }
            }
        }

        @Override
        protected ServerSocket createServerSocket(int port, int backlog, InetAddress address) throws IOException {
            return new ServerSocket(port, backlog, address) {
                @Override
                public Socket accept() throws IOException {
                    SessionSocket socket = new SessionSocket();
                    implAccept(socket);
                    return socket;
                }
            };
        }

        @Override
        protected ThreadPool.Task newTask(WebServer server, XmlRpcStreamServer rpcServer, Socket socket) throws IOException {
            Connection connection = new Connection(server, rpcServer, socket);
            giveResponseHeaders(connection);
            if (socket instanceof SessionSocket) sockets.put(connection, (SessionSocket) socket);
            return connection;
        }
    }

    /**
     * Connection.setResponseHeader puts into a map that Apache XML-RPC 3.1.3 never creates (its
     * writeResponseHeader writes the map when there is one): the map is made here.
     */
    private static void giveResponseHeaders(Connection connection) throws IOException {
        try {
            Field field = Connection.class.getDeclaredField("headers");
            field.setAccessible(true);
            if (field.get(connection) == null) field.set(connection, new HashMap<String, String>());
        } catch (ReflectiveOperationException | RuntimeException ex) {
            throw new IOException("Cannot set up response headers: " + ex, ex);
        }
    }

    private static class SessionSocket extends Socket {
        final HeaderTap headers = new HeaderTap();
        private InputStream input;

        @Override
        public synchronized InputStream getInputStream() throws IOException {
            if (input == null) input = headers.wrap(super.getInputStream());
            return input;
        }
    }

    /**
     * Follows the HTTP requests that pass through a stream: header lines up to the blank line,
     * then Content-Length bytes of body, then the next request. When a request's headers end, its
     * cookies become the current ones (the web server reads a whole request before running it).
     */
    private static class HeaderTap {
        private final ByteArrayOutputStream line = new ByteArrayOutputStream();
        private boolean inBody;
        private long bodyLeft;
        private boolean inRequest;
        private long contentLength;
        private Map<String, String> pending = new HashMap<>();
        private volatile Map<String, String> current = Collections.emptyMap();

        Map<String, String> cookies() {
            return current;
        }

        InputStream wrap(InputStream in) {
            return new FilterInputStream(in) {
                @Override
                public int read() throws IOException {
                    int b = super.read();
                    if (b >= 0) take((byte) b);
                    return b;
                }

                @Override
                public int read(byte[] buffer, int offset, int length) throws IOException {
                    int n = super.read(buffer, offset, length);
                    for (int i = 0; i < n; i++) take(buffer[offset + i]);
                    return n;
                }

                @Override
                public long skip(long n) throws IOException {
                    byte[] buffer = new byte[(int) Math.min(n, 4096)];
                    int read = read(buffer, 0, buffer.length);
                    return Math.max(read, 0);
                }
            };
        }

        private synchronized void take(byte b) {
            if (inBody) {
                if (--bodyLeft <= 0) inBody = false;
                return;
            }
            if (b != '\n') {
                if (line.size() < 16384) line.write(b);
                return;
            }
            String text = new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
            line.reset();
            if (text.endsWith("\r")) text = text.substring(0, text.length() - 1);
            if (text.isEmpty()) {
                if (inRequest) {
                    current = pending;
                    inRequest = false;
                    bodyLeft = contentLength;
                    inBody = contentLength > 0;
                }
                return;
            }
            if (!inRequest) {
                inRequest = true;
                pending = new HashMap<>();
                contentLength = 0;
                return;
            }
            int colon = text.indexOf(':');
            if (colon <= 0) return;
            String name = text.substring(0, colon).trim().toLowerCase(Locale.ROOT);
            String value = text.substring(colon + 1).trim();
            if (name.equals("content-length")) {
                try {
                    contentLength = Long.parseLong(value);
                } catch (NumberFormatException ex) {
                    contentLength = 0;
                }
            } else if (name.equals("cookie")) {
                for (String part : value.split(";")) {
                    int eq = part.indexOf('=');
                    if (eq > 0) pending.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
                }
            }
        }
    }
}
