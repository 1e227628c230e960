package app.common;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A task in the manner of AsyncTask: onPreExecute runs on the caller's thread, doInBackground on
 * the app's one worker thread (tasks run one after another, in the order they were started), then
 * onPostExecute on the main thread.
 */
public abstract class BackgroundTask<Params, Progress, Result> {
    public enum Status { PENDING, RUNNING, FINISHED }

    /** The worker thread all tasks share. */
    public static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private volatile Status status = Status.PENDING;

    public final Status getStatus() {
        return status;
    }

    @SafeVarargs
    public final BackgroundTask<Params, Progress, Result> execute(final Params... params) {
        if (status != Status.PENDING) {
            throw new IllegalStateException("A task can be executed only once");
        }
        status = Status.RUNNING;
        onPreExecute();
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                Result result = null;
                try {
                    result = doInBackground(params);
                } finally {
                    final Result done = result;
                    MAIN.post(new Runnable() {
                        @Override
                        public void run() {
                            status = Status.FINISHED;
                            onPostExecute(done);
                        }
                    });
                }
            }
        });
        return this;
    }

    public void onPreExecute() {
    }

    public abstract Result doInBackground(Params... params);

    public void onPostExecute(Result result) {
    }

    public void onProgressUpdate(Progress... values) {
    }
}
