// Stand-in for Umeng analytics' UMConfigure (an analytics service, not served here): it sends nothing and
// only remembers what it was given.
package com.umeng.commonsdk;

import android.content.Context;

public class UMConfigure {
    public static final int DEVICE_TYPE_PHONE = 1;
    public static String preInitAppKey;
    public static String preInitChannel;
    public static boolean logEnabled;
    public static String initAppKey;
    public static String initChannel;

    public static void preInit(Context context, String appKey, String channel) {
        preInitAppKey = appKey;
        preInitChannel = channel;
    }

    public static void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    /**
     * Only stores key and channel, ignoring deviceType and pushSecret; Umeng's init starts its
     * SDK.
     */
    public static void init(Context context, String appKey, String channel, int deviceType, String pushSecret) {
        initAppKey = appKey;
        initChannel = channel;
    }
}
