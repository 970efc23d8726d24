/*
 * Stores one Context in a static field; get returns null until init runs.
 */
package utils;

import android.content.Context;

/**
 * 保存应用的Context
 */
public class AppContext {
    private static Context context;

    public static void init(Context ctx) {
        context = ctx;
    }

    public static Context get() {
        return context;
    }
}
