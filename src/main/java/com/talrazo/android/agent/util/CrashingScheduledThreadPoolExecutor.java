package com.talrazo.android.agent.util;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;

/**
 * A ScheduledThreadPoolExecutor whose tasks do not fail silently. A plain executor keeps a task's
 * exception inside its Future, where nobody reads it. Here it is handed to the worker thread's
 * uncaught exception handler, which on Android crashes the process.
 */
public final class CrashingScheduledThreadPoolExecutor extends ScheduledThreadPoolExecutor {

    public CrashingScheduledThreadPoolExecutor(final int corePoolSize) {
        super(corePoolSize);
    }

    /**
     * Every task of this executor is a Future. A periodic one is only done after it threw or was
     * cancelled; a one-shot one is done after each run, and get() then returns at once.
     */
    @Override
    protected void afterExecute(final Runnable r, final Throwable t) {
        super.afterExecute(r, t);
        final Future<?> future = (Future<?>) r;
        if (future.isDone() && !future.isCancelled()) {
            try {
                future.get();
            } catch (ExecutionException e) {
                final Thread thread = Thread.currentThread();
                thread.getUncaughtExceptionHandler().uncaughtException(thread, e.getCause());
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
