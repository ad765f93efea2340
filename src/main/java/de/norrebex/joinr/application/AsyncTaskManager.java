/*
 * Process-wide dispatcher that sends Runnables to the main looper, to one dedicated HandlerThread
 * (the "callback" thread), to a BackgroundThreadPoolHandler pool, or to a fresh Thread. The
 * constructor starts the HandlerThread and then the pool. shutdown quits the HandlerThread and
 * clears both of its fields. A later runOnCallbackBackgroundThread then fails on the null handler,
 * calls startup again and retries once. Worker-pool posts recover the same way, but only when the
 * pool field is null.
 */
package de.norrebex.joinr.application;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.support.annotation.NonNull;

public class AsyncTaskManager {
    private static final String BACKGROUND_THREAD_NAME = "de.norrebex.joinr.background_worker_thread";

    /**
     * Created lazily on the first getInstance call and kept for the life of the process.
     */
    private static AsyncTaskManager msInstance;

    private Handler mUiThreadHandler;
    private Handler mBackgroundThreadHandler;
    private BackgroundThreadPoolHandler mBackgroundThreadPoolHandler;

    private HandlerThread mBackgroundHandlerThread;
    private String mBackgroundThreadName;

    protected AsyncTaskManager(String pBackgroundThreadBaseName) {
        mUiThreadHandler = new Handler(Looper.getMainLooper());
        // getWorkerThreadName returns "" here, so the thread name equals the base name unless a
        // subclass overrides it.
        mBackgroundThreadName = pBackgroundThreadBaseName + getWorkerThreadName();

        startup();
        startupThreadPoolExecutor();
    }

    public static AsyncTaskManager getInstance() {
        if (msInstance == null) {
            msInstance = new AsyncTaskManager(BACKGROUND_THREAD_NAME);
        }
        return msInstance;
    }

    @Override
    protected void finalize() throws Throwable {
        shutdown();

        super.finalize();
    }

    public boolean startup() {
        try {
            // getLooper blocks until the new thread has prepared its looper, so the Handler is
            // valid on return. As a daemon, the thread does not keep the VM alive.
            mBackgroundHandlerThread = new HandlerThread(mBackgroundThreadName, Process.THREAD_PRIORITY_FOREGROUND);
            mBackgroundHandlerThread.setDaemon(true);
            mBackgroundHandlerThread.start();
            mBackgroundThreadHandler = new Handler(mBackgroundHandlerThread.getLooper());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private void startupThreadPoolExecutor() {
        try {
            mBackgroundThreadPoolHandler = new BackgroundThreadPoolHandler();
        } catch (Exception e) {}
    }

    public boolean shutdown() {
        try {
            // quit discards pending messages. A second shutdown hits a null field, and the
            // exception makes it return false.
            mBackgroundHandlerThread.quit();
            mBackgroundHandlerThread = null;
            mBackgroundThreadHandler = null;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public Handler getUiThreadHandler() {
        return mUiThreadHandler;
    }

    @NonNull
    public Thread dispatchAsync(@NonNull Runnable runnable) {
        Thread thread = new Thread(runnable);
        thread.start();
        return thread;
    }

    public void runOnUiThread(@NonNull Runnable runnable) {
        // On the main thread the runnable runs synchronously, ahead of runnables already posted to
        // the main queue.
        if (isUiThread()) {
            runnable.run();
            return;
        }
        try {
            mUiThreadHandler.post(runnable);
        } catch (Exception ex) {}
    }

    public void runOnUiThread(@NonNull Runnable runnable, long delayMillis) {
        try {
            // Always posts, even when called on the UI thread, unlike the one-argument form.
            mUiThreadHandler.postDelayed(runnable, delayMillis);
        } catch (Exception ex) {}
    }

    public void runOnCallbackBackgroundThread(@NonNull Runnable runnable) {
        if (isCallbackThread()) {
            runnable.run();
            return;
        }
        try {
            // After shutdown the handler is null, so this throws. The failure hook restarts the
            // thread and retries once. If startup fails, the runnable is dropped.
            mBackgroundThreadHandler.post(runnable);
        } catch (Exception ex) {
            if (onPostRunnableFailureCallbackThread()) {
                runOnCallbackBackgroundThread(runnable);
            }
        }
    }

    public void runOnWorkerThread(@NonNull Runnable runnable) {
        try {
            // A null pool makes this throw. The failure hook recreates the pool and retries.
            mBackgroundThreadPoolHandler.execute(runnable);
        } catch (Exception ex) {
            if (onPostRunnableFailureWorkerThreadPool()) {
                runOnWorkerThread(runnable);
            }
        }
    }

    public void runOnWorkerThread(@NonNull Runnable runnable, long delayMillis) {
        try {
            mBackgroundThreadPoolHandler.executeWithDelay(runnable, delayMillis);
        } catch (Exception ex) {
            if (onPostRunnableFailureWorkerThreadPool()) {
                runOnWorkerThread(runnable, delayMillis);
            }
        }
    }

    private boolean onPostRunnableFailureWorkerThreadPool() {
        if (mBackgroundThreadPoolHandler == null) {
            startupThreadPoolExecutor();
            // Returns true whenever the pool was null, even if recreating it failed again.
            return true;
        }
        return false;
    }

    private boolean onPostRunnableFailureCallbackThread() {
        if (mBackgroundHandlerThread == null) {
            // Restarts only when the thread was shut down. Other post failures return false, so
            // the runnable is dropped.
            return startup();
        }
        return false;
    }

    public boolean isCallbackThread() {
        try {
            // Returns false when the handler is null after shutdown.
            return Looper.myLooper() == mBackgroundThreadHandler.getLooper();
        } catch (Exception ex) {
            return false;
        }
    }

    public static boolean isUiThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public String getWorkerThreadName() {
        return "";
    }
}
