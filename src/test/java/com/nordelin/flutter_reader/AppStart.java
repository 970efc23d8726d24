/*
 * Runs the app interactively instead of asserting anything: the activity is created under
 * Robolectric, and each line of standard input becomes a Dart-side action. A reader thread queues
 * the input, so the main loop keeps advancing the main looper every 50 ms whether or not a line
 * arrived. After each round, every new entry in dart.sent is printed.
 */
package com.nordelin.flutter_reader;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import io.flutter.plugin.common.BinaryMessenger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start (not a test): Android creates MainActivity, and standard input plays the Dart side.
 * Lines: "channel method [argument]", "answer [text]", "view file mimeType", "quit".
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    /**
     * Queued when input ends, so end of input stops the loop just as quit does.
     */
    private static final String END = "\0end";

    @Test
    public void run() throws Exception {
        Device.prepare();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        BinaryMessenger dart = Device.dart(controller);
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"))) {
                for (String line; (line = in.readLine()) != null; ) {
                    lines.add(line);
                }
            } catch (Exception e) {
                System.out.println("input: " + e);
            }
            lines.add(END);
        });
        // Daemon so that a reader blocked on standard input doesn't keep the JVM alive after quit.
        reader.setDaemon(true);
        reader.start();
        System.out.println("started; the upload server will listen on 127.0.0.1:8080");
        int printed = 0;
        while (true) {
            String line = lines.poll(50, TimeUnit.MILLISECONDS);
            if (line != null) {
                line = line.trim();
                if (line.equals("quit") || line.equals(END)) {
                    break;
                }
                // Limit 3 keeps spaces inside the argument: "app_channel extract /a b.zip" gives
                // the path "/a b.zip".
                String[] words = line.split(" ", 3);
                if (words[0].equals("answer")) {
                    // "answer secret" gives "secret" from index 7; a bare "answer" of length 6
                    // answers with an empty string.
                    String answer = line.length() > 6 ? line.substring(7) : "";
                    System.out.println(dart.answer(answer) ? "answered" : "nothing waits for an answer");
                } else if (words[0].equals("view") && words.length == 3) {
                    controller.newIntent(Device.view(new File(words[1]), words[2]));
                } else if (words.length >= 2) {
                    String argument = words.length == 3 ? words[2] : null;
                    Device.call(dart, words[0], words[1], argument, reply -> System.out.println("reply: " + reply));
                } else if (!line.isEmpty()) {
                    System.out.println("unknown line: " + line);
                }
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // printed counts the entries already shown, so each sent call is printed once.
            while (printed < dart.sent.size()) {
                System.out.println("to Dart: " + dart.sent.get(printed++));
            }
        }
        controller.pause().stop().destroy();
    }
}
