/*
 * Sends work either to the main looper or to one lazily started background HandlerThread that runs
 * tasks in posting order.
 */
package utils;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

/**
 * 线程工具
 */
public class ThreadUtils {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static Handler workerHandler;

    /**
     * 在主线程执行
     */
    public static void run(Runnable runnable) {
        mainHandler.post(runnable);
    }

    /**
     * 延迟delayMillis毫秒后在主线程执行
     */
    public static void runDelayed(Runnable runnable, long delayMillis) {
        mainHandler.postDelayed(runnable, delayMillis);
    }

    /**
     * 在后台线程执行，该线程有Looper，可以在里面创建Handler
     */
    public static synchronized void execute(Runnable runnable) {
        // synchronized keeps two first callers from starting two workers; after that every task
        // shares the single worker, so one slow task delays the rest.
        if (workerHandler == null) {
            HandlerThread worker = new HandlerThread("worker");
            worker.start();
            workerHandler = new Handler(worker.getLooper());
        }
        workerHandler.post(runnable);
    }
}
