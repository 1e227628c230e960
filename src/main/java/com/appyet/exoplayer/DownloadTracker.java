/*
 * Runs media downloads on one background thread and records each url's progress as an immutable
 * Download that is replaced on every change. The jobs map holds the one live job per url. Each job
 * reports through update, which refuses once pause or remove has dropped or replaced that job, and
 * this is how a running transfer is stopped. The files map ties each url to its target file, and a
 * finishing job deletes its file if the url no longer maps to it. Public methods lock the tracker,
 * and the job takes the same lock for every state change.
 */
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads media over HTTP into a folder, one at a time, keeping a Download per url: QUEUED,
 * DOWNLOADING with its percentage, COMPLETED, FAILED, or STOPPED when paused. Resuming continues
 * the file with a Range request. Downloads are kept in memory only.
 */
public class DownloadTracker {
    /**
     * static, so jobs of every tracker share one thread and run one after another in submission
     * order.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();

    public final File dir;
    /**
     * Insertion order is kept, so getDownloads lists urls in the order first requested; set
     * replaces values without moving them.
     */
    private final Map<Uri, Download> downloads = new LinkedHashMap<>();
    private final Map<Uri, Runnable> jobs = new HashMap<>();
    private final Map<Uri, File> files = new HashMap<>();

    public DownloadTracker(File dir) {
        this.dir = dir;
    }

    /** Starts downloading url into id.ext unless the url already has a download. */
    public synchronized void download(FragmentManager fragmentManager, String id, String title, String url,
                                      String ext, DefaultRenderersFactory renderersFactory) {
        Uri uri = Uri.parse(url);
        // A known url in any state, even FAILED, is left alone; resume restarts it instead.
        if (downloads.containsKey(uri)) return;
        // Every character other than a letter, digit, underscore, dot or hyphen becomes '_'.
        // Example: id "a b/c" with ext "mp3" gives "a_b_c.mp3".
        File file = new File(dir, id.replaceAll("[^\\w.-]", "_") + "." + ext);
        // A leftover file must go, because fetch resumes from the file's current length.
        file.delete();
        files.put(uri, file);
        // Registered before start, so the job's first update finds a download to replace.
        downloads.put(uri, new Download(new DownloadRequest(id, uri), Download.STATE_QUEUED, 0));
        start(uri);
    }

    public synchronized Download getDownload(String url) {
        return downloads.get(Uri.parse(url));
    }

    public synchronized Map<Uri, Download> getDownloads() {
        // Returns a copy, so callers can iterate while jobs keep changing the map.
        return new LinkedHashMap<>(downloads);
    }

    /** The file of a completed download, otherwise null. */
    public synchronized File getFile(String url) {
        Download d = getDownload(url);
        File file = d != null && d.state == Download.STATE_COMPLETED ? files.get(d.request.uri) : null;
        // A COMPLETED download whose file has since vanished from disk still yields null.
        return file != null && file.isFile() ? file : null;
    }

    public synchronized void pause(String url) {
        Uri uri = Uri.parse(url);
        // Only a queued or running job can be paused. The job sees its entry gone at its next
        // update and stops between buffers, keeping the partial file for resume.
        if (jobs.remove(uri) != null) set(uri, Download.STATE_STOPPED, -1);
    }

    public synchronized void resume(String url) {
        Download d = getDownload(url);
        if (d != null && (d.state == Download.STATE_STOPPED || d.state == Download.STATE_FAILED)) {
            set(d.request.uri, Download.STATE_QUEUED, -1);
            start(d.request.uri);
        }
    }

    /** Stops the download, forgets it and deletes its file. */
    public synchronized void remove(String url) {
        Uri uri = Uri.parse(url);
        // Dropping the job makes its next update fail; the job then deletes the file as well.
        jobs.remove(uri);
        downloads.remove(uri);
        File file = files.remove(uri);
        if (file != null) file.delete();
    }

    /** Removes the downloads kept in the file and deletes it; false when the file stays. */
    public synchronized boolean remove(File file) {
        // Iterates over a copy of the keys, because remove(String) changes files during the loop.
        for (Uri uri : new ArrayList<>(files.keySet())) if (file.equals(files.get(uri))) remove(uri.toString());
        file.delete();
        return !file.exists();
    }

    private void start(Uri uri) {
        File file = files.get(uri);
        // The job passes itself to update, so update can tell it apart from a later job for the
        // same uri.
        Runnable job = new Runnable() {
            public void run() {
                try {
                    fetch(this, uri, file);
                    update(this, uri, Download.STATE_COMPLETED, 100);
                } catch (Exception ex) {
                    update(this, uri, Download.STATE_FAILED, -1);
                }
                synchronized (DownloadTracker.this) {
                    // Compared by identity: once the uri is removed, this job's file is no longer
                    // the tracked one and is deleted.
                    if (files.get(uri) != file) file.delete();
                }
            }
        };
        jobs.put(uri, job);
        WORKER.execute(job);
    }

    /** Applies a job's change unless the job was paused or removed; false then. */
    private synchronized boolean update(Runnable job, Uri uri, int state, float percent) {
        if (jobs.get(uri) != job) return false;
        // In ExoPlayer's numbering, COMPLETED and FAILED rank above DOWNLOADING, so they end the
        // job.
        if (state > Download.STATE_DOWNLOADING) jobs.remove(uri);
        set(uri, state, percent);
        return true;
    }

    /** A percent below 0 keeps the one the download has. */
    private void set(Uri uri, int state, float percent) {
        Download d = downloads.get(uri);
        // Example: pausing at 40% passes -1, so the STOPPED download keeps 40.
        downloads.put(uri, new Download(d.request, state, percent < 0 ? d.getPercentDownloaded() : percent));
    }

    private void fetch(Runnable job, Uri uri, File file) throws IOException {
        // Returns without any network work if the job was paused or removed while queued.
        if (!update(job, uri, Download.STATE_QUEUED, -1)) return;
        dir.mkdirs();
        // The file length is the resume point: a 1000-byte partial file sends "bytes=1000-".
        long done = file.length();
        HttpURLConnection c = (HttpURLConnection) new URL(uri.toString()).openConnection();
        c.setConnectTimeout(15000);
        c.setReadTimeout(30000);
        c.setRequestProperty("Accept-Encoding", "identity");
        if (done > 0) c.setRequestProperty("Range", "bytes=" + done + "-");
        try {
            int code = c.getResponseCode();
            // Any reply other than 206 restarts from zero, so the stream below truncates the file
            // instead of appending.
            if (code != 206) done = 0;
            if (code != 200 && code != 206) throw new IOException("HTTP " + code);
            long total = c.getContentLengthLong();
            // A 206 Content-Length covers only the remainder, so adding done gives the full size;
            // an unknown length of -1 stays -1.
            if (total >= 0) total += done;
            try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(file, done > 0)) {
                byte[] buf = new byte[16384];
                // update runs before each read, both to report progress and to end the loop after
                // a pause. Example: 500 of 2000 bytes reports 25.
                for (int n; update(job, uri, Download.STATE_DOWNLOADING, total > 0 ? 100f * done / total : 0)
                        && (n = in.read(buf)) > 0; done += n) {
                    out.write(buf, 0, n);
                }
            }
            // A paused loop also ends short and throws here, but the FAILED update is then
            // ignored, so STOPPED stays.
            if (total >= 0 && done != total) throw new IOException(done + " of " + total);
        } finally {
            c.disconnect();
        }
    }
}
