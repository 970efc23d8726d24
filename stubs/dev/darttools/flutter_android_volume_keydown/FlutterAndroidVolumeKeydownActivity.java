// Stand-in for the flutter_android_volume_keydown plugin's activity (not served here): a FlutterActivity;
// no volume key reaches a Dart side here.
package dev.darttools.flutter_android_volume_keydown;

import io.flutter.embedding.android.FlutterActivity;

/**
 * Empty here; the plugin's activity passes volume key presses on to Dart.
 */
public class FlutterAndroidVolumeKeydownActivity extends FlutterActivity {
}
