package com.appyet.exoplayer;

import android.net.Uri;

import androidx.fragment.app.FragmentManager;

import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Downloads media over HTTP into a folder of the app's files, one download at a time, and keeps a
 * {@link Download} value for each: QUEUED while it waits, DOWNLOADING with the percentage as bytes
 * arrive, COMPLETED at the end, FAILED on an error, STOPPED when paused. Downloads are keyed by
 * {@code Uri.parse(url)} in the order they were started. A Download is immutable; every change
 * replaces the entry's value. Downloads are not kept across restarts.
 */
public class DownloadTracker {

    private final File downloadDir;
    /** Guards {@link #entries} and every Entry's fields. */
    private final Object lock = new Object();
    private final LinkedHashMap<Uri, Entry> entries = new LinkedHashMap<>();
    /** One worker thread: downloads run one at a time, the others wait in the queue. */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "media-download");
        t.setDaemon(true);
        return t;
    });

    /** One tracked download. */
    private static final class Entry {
        final String url;
        final String title;
        final File file;
        Download download;
        /** The job that owns the transfer, or null while nothing is queued or running. */
        Job job;

        Entry(String url, String title, File file, Download download) {
            this.url = url;
            this.title = title;
            this.file = file;
            this.download = download;
        }
    }

    /** One queued or running attempt; pausing or removing cancels it and takes over the entry. */
    private final class Job implements Runnable {
        final Entry entry;
        final Transfer transfer;
        Future<?> future;

        Job(Entry entry) {
            this.entry = entry;
            this.transfer = new Transfer(entry.url, entry.file);
        }

        @Override
        public void run() {
            if (!isCurrent()) return;
            Transfer.Progress progress = (done, total) -> {
                synchronized (lock) {
                    if (isCurrentLocked()) {
                        setState(entry, Download.STATE_DOWNLOADING, percent(done, total));
                    }
                }
            };
            try {
                transfer.run(progress);
                synchronized (lock) {
                    if (isCurrentLocked()) {
                        entry.job = null;
                        setState(entry, Download.STATE_COMPLETED, 100f);
                    }
                }
            } catch (Exception e) {
                synchronized (lock) {
                    if (isCurrentLocked()) {
                        entry.job = null;
                        setState(entry, Download.STATE_FAILED, entry.download.getPercentDownloaded());
                    }
                }
            } finally {
                // A removed download may have written its file after remove deleted it.
                boolean removed;
                synchronized (lock) {
                    removed = entries.get(Uri.parse(entry.url)) != entry;
                }
                if (removed) entry.file.delete();
            }
        }

        private boolean isCurrent() {
            synchronized (lock) {
                return isCurrentLocked();
            }
        }

        private boolean isCurrentLocked() {
            return entry.job == this && !transfer.isCancelled();
        }

        /** Called with the lock held: stops the transfer and detaches the job from its entry. */
        void cancel() {
            transfer.cancel();
            if (future != null) future.cancel(false);
            if (entry.job == this) entry.job = null;
        }
    }

    public DownloadTracker(File downloadDir) {
        this.downloadDir = downloadDir;
    }

    /**
     * Starts downloading the media at url into downloads/&lt;id&gt;.&lt;ext&gt;. The download is
     * queued behind any running one. When the url already has a download, a stopped or failed one
     * is resumed and any other is left alone. The fragment manager and factory are not needed.
     */
    public void download(FragmentManager fragmentManager, String id, String title, String url,
                         String ext, DefaultRenderersFactory renderersFactory) {
        if (url == null || id == null) return;
        Uri uri = Uri.parse(url);
        synchronized (lock) {
            Entry existing = entries.get(uri);
            if (existing != null) {
                resumeLocked(existing);
                return;
            }
            String name = safeName(id) + (ext == null || ext.isEmpty() ? "" : "." + safeName(ext));
            File file = new File(downloadDir, name);
            Entry entry = new Entry(url, title, file,
                    new Download(new DownloadRequest(id, uri), Download.STATE_QUEUED, 0f));
            entries.put(uri, entry);
            startLocked(entry);
        }
    }

    /** The download for the media url, or null when there is none. */
    public Download getDownload(String url) {
        if (url == null) return null;
        synchronized (lock) {
            Entry entry = entries.get(Uri.parse(url));
            return entry == null ? null : entry.download;
        }
    }

    /** A snapshot of every download, keyed by Uri.parse(url), in the order they were started. */
    public Map<Uri, Download> getDownloads() {
        synchronized (lock) {
            LinkedHashMap<Uri, Download> copy = new LinkedHashMap<>();
            for (Map.Entry<Uri, Entry> e : entries.entrySet()) {
                copy.put(e.getKey(), e.getValue().download);
            }
            return Collections.unmodifiableMap(copy);
        }
    }

    /** Stops a queued or running download; it becomes STOPPED and keeps the bytes it has. */
    public void pause(String url) {
        if (url == null) return;
        synchronized (lock) {
            Entry entry = entries.get(Uri.parse(url));
            if (entry == null || entry.job == null) return;
            entry.job.cancel();
            setState(entry, Download.STATE_STOPPED, entry.download.getPercentDownloaded());
        }
    }

    /**
     * Queues a stopped or failed download again; it continues from the bytes already in its file
     * (an HTTP Range request), or starts over when the server sends the whole file.
     */
    public void resume(String url) {
        if (url == null) return;
        synchronized (lock) {
            Entry entry = entries.get(Uri.parse(url));
            if (entry != null) resumeLocked(entry);
        }
    }

    /** Stops the download, deletes its file and forgets it. */
    public void remove(String url) {
        if (url == null) return;
        Entry entry;
        synchronized (lock) {
            entry = entries.remove(Uri.parse(url));
            if (entry == null) return;
            if (entry.job != null) entry.job.cancel();
        }
        entry.file.delete();
    }

    /** The downloaded file when the download is COMPLETED, otherwise null. */
    public File getFile(String url) {
        if (url == null) return null;
        synchronized (lock) {
            Entry entry = entries.get(Uri.parse(url));
            if (entry == null || entry.download.state != Download.STATE_COMPLETED) return null;
            return entry.file;
        }
    }

    /** The title the download was started with, or null. */
    public String getTitle(String url) {
        if (url == null) return null;
        synchronized (lock) {
            Entry entry = entries.get(Uri.parse(url));
            return entry == null ? null : entry.title;
        }
    }

    /** The folder downloads are written to. */
    public File getDownloadDir() {
        return downloadDir;
    }

    /** Stops every transfer and the worker thread. Entries stay readable; nothing starts again. */
    public void release() {
        synchronized (lock) {
            for (Entry entry : entries.values()) {
                if (entry.job != null) {
                    entry.job.cancel();
                    setState(entry, Download.STATE_STOPPED, entry.download.getPercentDownloaded());
                }
            }
        }
        executor.shutdownNow();
    }

    private void resumeLocked(Entry entry) {
        int state = entry.download.state;
        if (entry.job == null && (state == Download.STATE_STOPPED || state == Download.STATE_FAILED)) {
            setState(entry, Download.STATE_QUEUED, entry.download.getPercentDownloaded());
            startLocked(entry);
        }
    }

    private void startLocked(Entry entry) {
        if (executor.isShutdown()) {
            setState(entry, Download.STATE_STOPPED, entry.download.getPercentDownloaded());
            return;
        }
        Job job = new Job(entry);
        entry.job = job;
        job.future = executor.submit(job);
    }

    private static void setState(Entry entry, int state, float percent) {
        entry.download = new Download(entry.download.request, state, percent);
    }

    private static float percent(long done, long total) {
        if (total <= 0) return 0f;
        return Math.min(100f, 100f * done / total);
    }

    private static String safeName(String s) {
        return s.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    /**
     * The HTTP part of a download, free of Android types: fetches url into file, continuing from
     * the bytes the file already holds with a Range request. A server that answers 200 sends the
     * whole file, which then replaces the partial one; a 416 (range past the end) starts over
     * once. {@link #cancel()} from another thread stops the transfer with an IOException and
     * leaves the bytes written so far.
     */
    static final class Transfer {
        interface Progress {
            /** bytes in the file so far, and the whole length or -1 when unknown. */
            void onProgress(long done, long total);
        }

        static final int CONNECT_TIMEOUT_MS = 15_000;
        static final int READ_TIMEOUT_MS = 30_000;

        private final String url;
        private final File file;
        private volatile boolean cancelled;
        private volatile HttpURLConnection connection;

        Transfer(String url, File file) {
            this.url = url;
            this.file = file;
        }

        boolean isCancelled() {
            return cancelled;
        }

        void cancel() {
            cancelled = true;
            HttpURLConnection c = connection;
            if (c != null) {
                try {
                    c.disconnect();
                } catch (RuntimeException ignored) {
                    // the worker sees the cancelled flag
                }
            }
        }

        void run(Progress progress) throws IOException {
            File dir = file.getParentFile();
            if (dir != null && !dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory()) {
                throw new IOException("cannot create " + dir);
            }
            boolean retried = false;
            while (true) {
                checkCancelled();
                long have = file.isFile() ? file.length() : 0L;
                HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                connection = c;
                try {
                    c.setConnectTimeout(CONNECT_TIMEOUT_MS);
                    c.setReadTimeout(READ_TIMEOUT_MS);
                    c.setInstanceFollowRedirects(true);
                    // Byte offsets only make sense on the raw bytes.
                    c.setRequestProperty("Accept-Encoding", "identity");
                    if (have > 0) c.setRequestProperty("Range", "bytes=" + have + "-");
                    if (cancelled) throw new IOException("cancelled");
                    int code = c.getResponseCode();
                    checkCancelled();

                    long start;
                    long total;
                    if (code == HttpURLConnection.HTTP_PARTIAL && have > 0) {
                        long[] range = parseContentRange(c.getHeaderField("Content-Range"));
                        if (range == null || range[0] != have) {
                            // An unexpected range: start over without one.
                            if (retried) throw new IOException("bad Content-Range");
                            retried = true;
                            deleteFile();
                            continue;
                        }
                        start = have;
                        long length = c.getContentLengthLong();
                        total = range[1] >= 0 ? range[1] : (length >= 0 ? have + length : -1);
                    } else if (code == HttpURLConnection.HTTP_OK) {
                        start = 0;
                        total = c.getContentLengthLong();
                    } else if (code == 416 && have > 0) {
                        long[] range = parseContentRange(c.getHeaderField("Content-Range"));
                        if (range != null && range[1] == have) {
                            // The file is already whole.
                            progress.onProgress(have, have);
                            return;
                        }
                        if (retried) throw new IOException("HTTP 416");
                        retried = true;
                        deleteFile();
                        continue;
                    } else {
                        throw new IOException("HTTP " + code);
                    }

                    copy(c, start, total, progress);
                    return;
                } finally {
                    connection = null;
                    c.disconnect();
                }
            }
        }

        private void copy(HttpURLConnection c, long start, long total, Progress progress) throws IOException {
            long done = start;
            progress.onProgress(done, total);
            try (InputStream in = c.getInputStream();
                 OutputStream out = new FileOutputStream(file, start > 0)) {
                byte[] buffer = new byte[16 * 1024];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    checkCancelled();
                    out.write(buffer, 0, n);
                    done += n;
                    progress.onProgress(done, total);
                }
            } catch (IOException e) {
                checkCancelled();
                throw e;
            }
            checkCancelled();
            if (total >= 0 && done != total) {
                throw new IOException("got " + done + " of " + total + " bytes");
            }
        }

        private void checkCancelled() throws IOException {
            if (cancelled) throw new IOException("cancelled");
        }

        private void deleteFile() throws IOException {
            if (file.exists() && !file.delete()) throw new IOException("cannot delete " + file);
        }

        /**
         * Parses "bytes first-last/total" into {first, total}, total -1 when "*". "bytes
         * * /total" (a 416 answer) gives {-1, total}. Returns null when unreadable.
         */
        static long[] parseContentRange(String value) {
            if (value == null) return null;
            String v = value.trim();
            if (!v.regionMatches(true, 0, "bytes", 0, 5)) return null;
            v = v.substring(5).trim();
            int slash = v.indexOf('/');
            if (slash < 0) return null;
            String range = v.substring(0, slash).trim();
            String size = v.substring(slash + 1).trim();
            try {
                long total = size.equals("*") ? -1 : Long.parseLong(size);
                long first;
                if (range.equals("*")) {
                    first = -1;
                } else {
                    int dash = range.indexOf('-');
                    if (dash < 0) return null;
                    first = Long.parseLong(range.substring(0, dash).trim());
                }
                return new long[]{first, total};
            } catch (NumberFormatException e) {
                return null;
            }
        }
    }
}
