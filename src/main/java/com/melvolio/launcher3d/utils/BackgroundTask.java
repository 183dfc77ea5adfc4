/*
 * Runs doInBackground on a single daemon thread shared by all tasks, so tasks run one at a time in
 * the order execute is called, then posts the outcome to the render thread. Status moves from
 * PENDING to RUNNING on execute and to FINISHED once the posted callback has run. cancel goes
 * through the FutureTask, whose done() still fires and posts onCancelled.
 */
package com.melvolio.launcher3d.utils;

import com.badlogic.gdx.Gdx;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadFactory;

/**
 * A task whose doInBackground runs on one shared background thread (IconRenderer's shared Canvas
 * allows no overlapping calls), and whose onPostExecute, or onCancelled for a cancelled task, runs
 * afterwards on the libGDX render thread, where Textures can be built.
 */
public abstract class BackgroundTask<Params, Progress, Result> {

    public enum TaskStatus {
        PENDING, RUNNING, FINISHED
    }

    /**
     * Static, so every subclass queues on the same thread; the daemon flag keeps that thread from
     * holding the JVM open.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "BackgroundTask");
            thread.setDaemon(true);
            return thread;
        }
    });

    /**
     * Volatile because execute writes it on the caller's thread and the posted runnable writes
     * FINISHED on the render thread, while getStatus may read it from either.
     */
    private volatile TaskStatus status = TaskStatus.PENDING;
    private FutureTask<Result> future;

    protected abstract Result doInBackground(Params... params);

    protected void onPostExecute(Result result) {
    }

    protected void onCancelled() {
    }

    public TaskStatus getStatus() {
        return status;
    }

    @SafeVarargs
    public final BackgroundTask<Params, Progress, Result> execute(final Params... params) {
        status = TaskStatus.RUNNING;
        future = new FutureTask<Result>(new Callable<Result>() {
            @Override
            public Result call() {
                return doInBackground(params);
            }
        }) {
            // Runs once, when doInBackground returns or throws, or when the task is cancelled.
            @Override
            protected void done() {
                Result result = null;
                try {
                    // get() throws for a cancelled task or one whose doInBackground threw; either
                    // way result stays null and the runnable below is still posted.
                    result = get();
                } catch (Exception e) {
                }
                final Result finalResult = result;
                // The runnable runs on the libGDX render thread, so neither callback ever runs on
                // the background thread.
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        // A task that completed before cancel was called is not cancelled and
                        // still gets onPostExecute.
                        if (isCancelled()) {
                            onCancelled();
                        } else {
                            onPostExecute(finalResult);
                        }
                        // Set only after the callback returns, so code inside onPostExecute or
                        // onCancelled still reads RUNNING.
                        status = TaskStatus.FINISHED;
                    }
                });
            }
        };
        executor.execute(future);
        return this;
    }

    /**
     * A task that has not run yet never runs doInBackground. A running one is interrupted only if
     * mayInterruptIfRunning. Either way onCancelled replaces onPostExecute.
     */
    public boolean cancel(boolean mayInterruptIfRunning) {
        // Before execute future is null, and cancel returns false without doing anything.
        return future != null && future.cancel(mayInterruptIfRunning);
    }
}
