/*
 * One shared instance holds the server_channel MethodChannel; register stores it and must come
 * before setMethodCallHandler or send, since both use the field.
 */
package channel;

import io.flutter.plugin.common.MethodChannel;
import utils.ThreadUtils;

/**
 * server_channel，向Flutter发送文件事件
 */
public class ServerChannel {
    private static final ServerChannel INSTANCE = new ServerChannel();
    private MethodChannel channel;

    public static void register(MethodChannel methodChannel) {
        INSTANCE.channel = methodChannel;
    }

    public static ServerChannel instance() {
        return INSTANCE;
    }

    public void setMethodCallHandler(MethodChannel.MethodCallHandler handler) {
        channel.setMethodCallHandler(handler);
    }

    /**
     * 在主线程通知Flutter
     */
    public void send(String method, Object argument) {
        // Posting through the main-thread Handler lets background code send events, and the Dart
        // call runs later, not before send returns.
        ThreadUtils.run(() -> channel.invokeMethod(method, argument));
    }
}
