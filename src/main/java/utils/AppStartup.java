/*
 * Runs a callback once on the main thread by posting it, so it runs after the current startup work
 * returns.
 */
package utils;

import android.content.Context;

import callback.Callback;

/**
 * 应用启动完成后执行回调
 */
public class AppStartup {
    /**
     * 回调在主线程当前的启动流程（onCreate等）结束后执行一次
     */
    public static void init(Context context, Callback callback) {
        ThreadUtils.run(callback::call);
    }
}
