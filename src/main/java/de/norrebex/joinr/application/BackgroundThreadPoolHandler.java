/*
 * Runs background work on two executors that share one thread factory. A fixed pool sized from the
 * core count handles immediate tasks, and a scheduled pool handles delayed ones. Each thread sets
 * its Android priority before running its task. Submission exceptions are swallowed, so callers
 * never see rejections.
 */
package de.norrebex.joinr.application;

import android.support.annotation.NonNull;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class BackgroundThreadPoolHandler {
    /**
     * Example: 4 cores gives 8 threads in each executor.
     */
    public static final int NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors();

    private ThreadPoolExecutor mBackgroundTasksExecutor;
    private ScheduledThreadPoolExecutor mDelayedTasksExecutor;

    public BackgroundThreadPoolHandler() {
        PriorityThreadFactory threadFactory = new PriorityThreadFactory(android.os.Process.THREAD_PRIORITY_FOREGROUND);

        final BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<>();
        // Core and maximum sizes are equal and the queue is unbounded, so the pool never grows
        // past 8 on 4 cores. Extra tasks wait in the queue. The 2-minute keep-alive only covers
        // threads above core size, and there are none.
        mBackgroundTasksExecutor = new ThreadPoolExecutor(NUMBER_OF_CORES * 2, NUMBER_OF_CORES * 2, 2, TimeUnit.MINUTES, workQueue, threadFactory);
        mDelayedTasksExecutor = new ScheduledThreadPoolExecutor(NUMBER_OF_CORES * 2, threadFactory);
    }

    public void execute(@NonNull Runnable pRunnable) {
        try {
            mBackgroundTasksExecutor.execute(pRunnable);
        } catch (Exception ignored) {
        }
    }

    public void executeWithDelay(@NonNull Runnable pRunnable, long delayMillis) {
        try {
            // The returned ScheduledFuture is dropped, so a delayed task cannot be cancelled
            // through this class.
            mDelayedTasksExecutor.schedule(pRunnable, delayMillis, TimeUnit.MILLISECONDS);
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            // Already queued tasks still run after shutdown. New submissions are rejected, and
            // execute swallows the rejection.
            this.mBackgroundTasksExecutor.shutdown();
        } catch (Exception ignored) {
        }

        super.finalize();
    }


    private class PriorityThreadFactory implements ThreadFactory {
        private final int mThreadPriority;

        private PriorityThreadFactory(int threadPriority) {
            mThreadPriority = threadPriority;
        }

        @Override
        public Thread newThread(@android.support.annotation.NonNull final Runnable runnable) {
            // setThreadPriority changes the Android priority of the calling thread, which is the
            // pool thread here. A failure is ignored so the task still runs.
            Runnable wrapperRunnable = () -> {
                try {
                    android.os.Process.setThreadPriority(mThreadPriority);
                } catch (Throwable ignored) {
                }
                runnable.run();
            };
            return new Thread(wrapperRunnable);
        }
    }
}
