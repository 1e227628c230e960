package com.appyet;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import app.common.BackgroundTask;

/** What the tests share: waiting for the app's worker threads, and a static server over stubs/feeds (with ETag, Last-Modified and 304). */
public final class TestSupport {
    private TestSupport() {
    }

    /** Lets queued background tasks finish and runs what they posted to the main thread, until both are quiet. */
    public static void settle() {
        for (int i = 0; i < 20; i++) {
            try {
                BackgroundTask.EXECUTOR.submit(() -> null).get(20, TimeUnit.SECONDS);
            } catch (Exception ex) {
                throw new AssertionError(ex);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Waits, running the main looper, until the condition holds; fails after ten seconds. */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in time");
            Thread.sleep(20);
            settle();
        }
    }

    /** Serves the files of a folder on 127.0.0.1 at the given port (0: any free port). */
    public static HttpServer serve(final File root, int port) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            File file = new File(root, exchange.getRequestURI().getPath());
            String tag = "\"" + file.length() + "\"", date = new Date(file.lastModified()).toGMTString();
            boolean same = tag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))
                    || date.equals(exchange.getRequestHeaders().getFirst("If-Modified-Since"));
            if (!file.isFile() || same) {
                exchange.sendResponseHeaders(file.isFile() ? 304 : 404, -1);
            } else {
                byte[] body = Files.readAllBytes(file.toPath());
                exchange.getResponseHeaders().add("ETag", tag);
                exchange.getResponseHeaders().add("Last-Modified", date);
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        return server;
    }
}
