// Stand-in for Flutter's BinaryMessenger (the Flutter engine is not served here). It plays the Dart side:
// call() makes a Dart call on a named channel, every call the app makes to Dart is recorded in sent as
// "channel method argument", and one that waits for an answer is held until answer() gives it.
package io.flutter.plugin.common;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;

/**
 * A class here; Flutter's BinaryMessenger is an interface for byte messages.
 */
public class BinaryMessenger {
    public final List<String> sent = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private final Queue<MethodChannel.Result> waiting = new ArrayDeque<>();

    void setHandler(String channel, MethodChannel.MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    /**
     * Only records and queues; nothing is delivered, unlike Flutter's messenger, which sends the
     * encoded message to Dart.
     */
    synchronized void send(String channel, MethodCall call, MethodChannel.Result callback) {
        sent.add(channel + " " + call.method + (call.arguments == null ? "" : " " + call.arguments));
        if (callback != null) {
            waiting.add(callback);
        }
    }

    /** Dart calls the app: the handler of that channel gets the call, or the reply is not implemented. */
    public void call(String channel, String method, Object arguments, MethodChannel.Result reply) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
        } else {
            handler.onMethodCall(new MethodCall(method, arguments), reply);
        }
    }

    /** Dart answers the oldest call that waits for an answer; false when none waits. */
    public boolean answer(Object value) {
        MethodChannel.Result callback;
        synchronized (this) {
            callback = waiting.poll();
        }
        if (callback == null) {
            return false;
        }
        callback.success(value);
        return true;
    }
}
