/*
 * Keeps the listen_book_channel MethodChannel in a static field; instance returns null until
 * register has been called.
 */
package channel;

import io.flutter.plugin.common.MethodChannel;

/**
 * listen_book_channel
 */
public class ListenChannel {
    private static MethodChannel channel;

    public static void register(MethodChannel methodChannel) {
        channel = methodChannel;
    }

    public static MethodChannel instance() {
        return channel;
    }
}
