/*
 * Stands in for the platform's async task. execute checks and moves the status, runs onPreExecute,
 * and queues doInBackground on a shared pool. The result is then posted to the main looper for
 * onPostExecute. The cancelled flag is read at only two points: before the work is queued and
 * before onPostExecute.
 */
package app.core.common;

import android.os.Handler;
import android.os.Looper;

import app.core.util.ErrorLogger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs doInBackground on a worker thread and hands its result to onPostExecute on the main
 * thread, after onPreExecute ran on the caller's thread. A task runs once.
 */
public abstract class BackgroundTask<Params, Progress, Result> {
    public enum TaskStatus { PENDING, RUNNING, FINISHED }

    /**
     * All tasks share this pool; a cached pool adds threads as tasks arrive, so tasks run side by
     * side, not one after another.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Volatile so that any thread reads the current value; it ends FINISHED whether the task
     * completed, was cancelled or threw.
     */
    private volatile TaskStatus status = TaskStatus.PENDING;
    private volatile boolean cancelled;

    public TaskStatus getStatus() {
        return status;
    }

    public boolean cancel(boolean mayInterruptIfRunning) {
        // Only sets the flag: a running doInBackground goes on, but its result is then not
        // delivered; the return value is always true.
        cancelled = true;
        return true;
    }

    @SafeVarargs
    public final BackgroundTask<Params, Progress, Result> execute(final Params... params) {
        if (status != TaskStatus.PENDING) {
            throw new IllegalStateException("A task runs only once");
        }
        status = TaskStatus.RUNNING;
        onPreExecute();
        // A cancel made inside onPreExecute ends the task here, and no work is queued.
        if (cancelled) {
            status = TaskStatus.FINISHED;
            return this;
        }
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                Result result = null;
                try {
                    // Only a RuntimeException is caught: it is logged and the result stays null,
                    // so onPostExecute still runs, with null.
                    result = doInBackground(params);
                } catch (RuntimeException ex) {
                    ErrorLogger.log(ex);
                }
                final Result finalResult = result;
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (!cancelled) {
                                onPostExecute(finalResult);
                            }
                        } finally {
                            // Kept in finally so the status ends FINISHED even when onPostExecute
                            // throws.
                            status = TaskStatus.FINISHED;
                        }
                    }
                });
            }
        });
        return this;
    }

    public void onPreExecute() {
    }

    public abstract Result doInBackground(Params... params);

    public void onProgressUpdate(Progress... values) {
    }

    public void onPostExecute(Result result) {
    }
}
