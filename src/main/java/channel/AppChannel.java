/*
 * Holds the app_channel MethodChannel in a static field and starts the UMConfigure SDK from
 * manifest settings. register must run before instance is used, because the field stays null until
 * then and EventLogger sends through whatever instance returns.
 */
package channel;

import android.content.Context;
import android.text.TextUtils;

import com.umeng.commonsdk.UMConfigure;

import io.flutter.plugin.common.MethodChannel;
import utils.UmengConfig;

/**
 * app_channel
 */
public class AppChannel {
    private static MethodChannel channel;

    public static void register(MethodChannel methodChannel) {
        channel = methodChannel;
    }

    public static MethodChannel instance() {
        return channel;
    }

    /**
     * Flutter端同意隐私政策后调用，完成友盟初始化（只在preInit执行过时）
     */
    public static void init(Context context) {
        String appKey = UmengConfig.appKey();
        String umengChannel = UmengConfig.channel();
        // Init runs only when UmengConfig has read a meta-data bundle and both the key and the
        // channel are non-empty.
        if (UmengConfig.isEnabled() && !TextUtils.isEmpty(appKey) && !TextUtils.isEmpty(umengChannel)) {
            UMConfigure.init(context, appKey, umengChannel, UMConfigure.DEVICE_TYPE_PHONE, "");
        }
    }
}
