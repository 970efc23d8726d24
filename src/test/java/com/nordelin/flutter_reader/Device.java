/*
 * Supplies the simulated device that the tests and AppStart share, plus helpers that act as Dart.
 * prepare must run before MainActivity is created, since it installs the Wi-Fi address, external
 * storage and content provider the app reads. Dart calls go through the messenger, and their
 * replies arrive only while the main looper is advanced, which is why reply waits in idleUntil.
 */
package com.nordelin.flutter_reader;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

/** The device the start and the tests run on, and the Dart side's calls into the app. */
public class Device {
    /**
     * Authority of SharingApp; view builds its URIs with it so that the resolver reaches that
     * provider.
     */
    public static final String AUTHORITY = "shared.files";

    /** Wi-Fi address 127.0.0.1 (the upload server binds to this machine), an external storage folder, a sharing app. */
    public static void prepare() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
        ShadowEnvironment.addExternalDir(Files.createTempDirectory("external").toString());
        Robolectric.setupContentProvider(SharingApp.class, AUTHORITY);
    }

    /** MainActivity created by Android, and the messenger of its Dart side. */
    public static BinaryMessenger start() {
        // setup takes the activity through create, start and resume, so its Flutter engine and
        // channels exist before the messenger is returned.
        return dart(Robolectric.buildActivity(MainActivity.class).setup());
    }

    public static BinaryMessenger dart(ActivityController<MainActivity> controller) {
        return controller.get().getFlutterEngine().getDartExecutor().getBinaryMessenger();
    }

    /** A VIEW intent for a content URI whose display name and bytes are the file's, as another app shares it. */
    public static Intent view(File file, String mimeType) {
        // The URI path is the file's absolute path, which SharingApp reads back to find the file
        // and its name.
        Uri uri = new Uri.Builder().scheme("content").authority(AUTHORITY).path(file.getAbsolutePath()).build();
        return new Intent(Intent.ACTION_VIEW).setDataAndType(uri, mimeType);
    }

    /** Makes a Dart call; its reply reaches onReply as text, whenever it comes: the value, "error ..." or "not implemented". */
    public static void call(BinaryMessenger messenger, String channel, String method, Object argument,
                            Consumer<String> onReply) {
        messenger.call(channel, method, argument, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                onReply.accept(String.valueOf(result));
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                onReply.accept("error " + errorCode + " " + errorMessage);
            }

            @Override
            public void notImplemented() {
                onReply.accept("not implemented");
            }
        });
    }

    /** Makes a Dart call and waits for its reply. */
    public static String reply(BinaryMessenger messenger, String channel, String method, Object argument) {
        AtomicReference<String> reply = new AtomicReference<>();
        call(messenger, channel, method, argument, reply::set);
        // If no reply comes within idleUntil's 10 s, this returns null.
        idleUntil(() -> reply.get() != null);
        return reply.get();
    }

    /** Runs the main looper (its clock 20 ms on a round), as the app's threads post to it, until done holds (10 s at most). */
    public static void idleUntil(BooleanSupplier done) {
        // The limit is wall-clock time, so a condition that never holds ends the wait after 10 s
        // without throwing; callers notice by asserting afterwards.
        long end = System.currentTimeMillis() + 10000;
        do {
            // Advances the simulated clock and runs the main-thread messages that are due, such as
            // results posted by the worker.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (done.getAsBoolean()) {
                return;
            }
            try {
                // A real sleep gives background threads, such as the worker or the upload server,
                // time to post their next message.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Interruption ends the wait early, just as a timeout does.
                return;
            }
        } while (System.currentTimeMillis() < end);
    }

    /** The other app: serves a file by its path, with its name as the display name. */
    public static class SharingApp extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The projection is ignored; the cursor always has one DISPLAY_NAME row holding the
            // file's last path segment.
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[]{new File(uri.getPath()).getName()});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Read-only; the file must exist, or open throws FileNotFoundException.
            return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            // Reports no type; view sets the MIME type on the intent instead.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
