/*
 * Reads the SDK key and channel from the application's manifest meta-data. Call init and then
 * prepare before the getters; until prepare has run they return null and isEnabled is false.
 */
package utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * 友盟配置，来自清单里的meta-data UMENG_APPKEY 和 UMENG_CHANNEL
 */
public class UmengConfig {
    private static Context context;
    private static Bundle metaData;

    public static void init(Context ctx) {
        context = ctx;
    }

    /**
     * 读取清单里的meta-data
     */
    public static void prepare() {
        try {
            metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            metaData = null;
        }
    }

    /**
     * 是否读到了配置
     */
    public static boolean isEnabled() {
        // True once a meta-data bundle exists, even if it lacks both keys, so callers still check
        // the values.
        return metaData != null;
    }

    public static String appKey() {
        return metaData == null ? null : metaData.getString("UMENG_APPKEY");
    }

    public static String channel() {
        return metaData == null ? null : metaData.getString("UMENG_CHANNEL");
    }
}
