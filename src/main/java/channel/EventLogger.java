/*
 * One shared instance forwards messages and requests to Dart over the channel AppChannel holds, so
 * AppChannel.register must come first.
 */
package channel;

import io.flutter.plugin.common.MethodChannel;

/**
 * 通过app_channel向Flutter发送消息或请求
 */
public class EventLogger {
    private static final EventLogger INSTANCE = new EventLogger();

    public static EventLogger instance() {
        return INSTANCE;
    }

    public void log(String key, String message) {
        // Invokes on the calling thread; ServerChannel.send posts to the main looper instead.
        AppChannel.instance().invokeMethod(key, message);
    }

    /**
     * 请求Flutter，结果交给result
     */
    public void request(String key, Object arguments, MethodChannel.Result result) {
        AppChannel.instance().invokeMethod(key, arguments, result);
    }
}
