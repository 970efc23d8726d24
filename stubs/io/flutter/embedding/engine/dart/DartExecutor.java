// Stand-in for Flutter's DartExecutor (the Flutter engine is not served here): hands out the messenger.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;

public class DartExecutor {
    /**
     * Tied to no running Dart isolate, unlike Flutter's.
     */
    private final BinaryMessenger binaryMessenger = new BinaryMessenger();

    public BinaryMessenger getBinaryMessenger() {
        return binaryMessenger;
    }
}
