package com.nordelin.flutter_reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;

import com.umeng.commonsdk.UMConfigure;

import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import io.flutter.plugin.common.BinaryMessenger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The folder where the app is expected to keep books; file_list, reset_files and shared files
     * are all checked against it.
     */
    private File books;

    @Before
    public void setUp() throws Exception {
        Device.prepare();
        books = new File(app.getFilesDir(), "books");
        // UMConfigure keeps these in static fields, which outlive a test, so clearing them lets
        // the Umeng test tell a missing call from one an earlier test made.
        UMConfigure.preInitAppKey = null;
        UMConfigure.initAppKey = null;
    }

    @Test
    public void startReachesTheHandlerOfEachChannel() {
        BinaryMessenger dart = Device.start();
        assertEquals("true", Device.reply(dart, "server_channel", "stop_font_server", null));
        // The app-op mode is left unset here, so either answer of the API 30 path is accepted: 1
        // when granted, -2 when not.
        assertTrue(Device.reply(dart, "app_channel", "check_permission", null).matches("1|-2"));
        Device.call(dart, "listen_book_channel", "start_listening", null, reply -> { });
        // A focus request shows that start_listening reached the listen_book_channel handler.
        assertNotNull(shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest());
        // Every handler must answer notImplemented for a method it does not know, which reply
        // reports as the text asserted.
        for (String channel : new String[]{"server_channel", "app_channel", "listen_book_channel"}) {
            assertEquals("not implemented", Device.reply(dart, channel, "no_such_method", null));
        }
    }

    @Test
    public void listeningTakesFocusAndReportsItsChanges() {
        BinaryMessenger dart = Device.start();
        ShadowAudioManager audio = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE));
        Device.call(dart, "listen_book_channel", "start_listening", null, reply -> { });
        // The listener the app gave with its focus request; calling it directly plays the system's
        // focus changes.
        AudioManager.OnAudioFocusChangeListener listener = audio.getLastAudioFocusRequest().listener;
        // LOSS and LOSS_TRANSIENT each send cancel_by_system, GAIN sends toggle and NONE sends
        // nothing, which gives the three entries asserted below.
        for (int change : new int[]{AudioManager.AUDIOFOCUS_LOSS, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT,
                AudioManager.AUDIOFOCUS_GAIN, AudioManager.AUDIOFOCUS_NONE}) {
            listener.onAudioFocusChange(change);
        }
        assertEquals("[listen_book_channel cancel_by_system, listen_book_channel cancel_by_system, "
                + "listen_book_channel toggle]", dart.sent.toString());
        Device.call(dart, "listen_book_channel", "stop_listening", null, reply -> { });
        // stop_listening must abandon focus with the same listener it requested it with.
        assertEquals(listener, audio.getLastAbandonedAudioFocusListener());
    }

    @Test
    public void permissionOnApi30AndUpIsAllFilesAccess() {
        BinaryMessenger dart = Device.start();
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // With the all-files app op allowed for this uid and package, check_permission answers 1;
        // once ignored, it answers -2.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        assertEquals("1", Device.reply(dart, "app_channel", "check_permission", null));
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_IGNORED);
        assertEquals("-2", Device.reply(dart, "app_channel", "check_permission", null));
        // A refusal on this path sends nothing to Dart, unlike the API 29 path, which shows a
        // message.
        assertTrue(dart.sent.isEmpty());
    }

    @Test
    public void permissionOnApi23To29IsWriteExternalStorage() {
        // SDK_INT is a static field shared by all tests, so it is saved here and restored in
        // finally even when an assert fails.
        int sdk = Build.VERSION.SDK_INT;
        // Q is API 29, which sends the check down the WRITE_EXTERNAL_STORAGE path.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.Q);
        try {
            BinaryMessenger dart = Device.start();
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // A denied permission answers -1 and also sends show_message with the exact text
            // asserted below.
            assertEquals("-1", Device.reply(dart, "app_channel", "check_permission", null));
            assertEquals("[app_channel show_message 请前往设置页打开权限]", dart.sent.toString());
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            assertEquals("1", Device.reply(dart, "app_channel", "check_permission", null));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void umengStartsOnlyWithAKeyAndAChannel() {
        // With no UMENG_APPKEY or UMENG_CHANNEL in the meta-data, neither the start nor init
        // reaches UMConfigure.
        BinaryMessenger dart = Device.start();
        Device.call(dart, "app_channel", "init", null, reply -> { });
        assertNull(UMConfigure.preInitAppKey);
        assertNull(UMConfigure.initAppKey);

        // Robolectric's mutable package info lets the test add meta-data after setup, and a fresh
        // start is needed because preInit happens at start.
        Bundle metaData = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData;
        metaData.putString("UMENG_APPKEY", "key");
        metaData.putString("UMENG_CHANNEL", "channel");
        dart = Device.start();
        assertEquals("key", UMConfigure.preInitAppKey);
        assertEquals("channel", UMConfigure.preInitChannel);
        // preInit runs when the activity starts, but init waits until Dart calls init.
        assertNull(UMConfigure.initAppKey);
        Device.call(dart, "app_channel", "init", null, reply -> { });
        assertEquals("key", UMConfigure.initAppKey);
        assertEquals("channel", UMConfigure.initChannel);
    }

    @Test
    public void fileListHoldsTheBookFilesAndResetEmptiesTheFolder() throws Exception {
        BinaryMessenger dart = Device.start();
        File sub = new File(books, "sub");
        sub.mkdirs();
        // One byte each: a .txt at the top and, one folder down, an .epub and a .pdf; the list
        // must hold the first two by full path, so subfolders are searched, and must leave out the
        // pdf.
        Files.write(new File(books, "a.txt").toPath(), new byte[1]);
        Files.write(new File(sub, "b.epub").toPath(), new byte[1]);
        Files.write(new File(sub, "c.pdf").toPath(), new byte[1]);
        String list = Device.reply(dart, "app_channel", "file_list", null);
        assertTrue(list, list.contains(new File(books, "a.txt").getPath()));
        assertTrue(list, list.contains(new File(sub, "b.epub").getPath()));
        assertFalse(list, list.contains("c.pdf"));

        Device.call(dart, "app_channel", "reset_files", null, reply -> { });
        // The subfolder is gone too, so reset removes folders as well as files.
        assertEquals(0, books.list().length);
        assertEquals("[]", Device.reply(dart, "app_channel", "file_list", null));
    }

    @Test
    public void sharedFilesAreCopiedThenOpenedOrExtracted() throws Exception {
        // The shared files sit outside books, so the copy can be told apart from its source.
        File shared = Files.createTempDirectory("shared").toFile();
        File book = new File(shared, "book.txt");
        Files.write(book.toPath(), "text".getBytes());
        // setup() takes the activity through create, start and resume with the intent that
        // Device.view builds.
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, Device.view(book, "text/plain")).setup();
        BinaryMessenger dart = Device.dart(controller);
        File copy = new File(books, "book.txt");
        // The copy is already in place when setup returns, but the message to Dart comes later, so
        // the test idles until something is sent.
        assertEquals("text", new String(Files.readAllBytes(copy.toPath())));
        Device.idleUntil(() -> !dart.sent.isEmpty());
        assertEquals("[app_channel open_book_from_other_apps " + copy.getPath() + "]", dart.sent.toString());

        File archive = new File(shared, "pack.zip");
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(archive.toPath()))) {
            zip.putNextEntry(new ZipEntry("inside.epub"));
            zip.write(1);
        }
        // newIntent delivers a second share to the running activity.
        controller.newIntent(Device.view(archive, "application/zip"));
        File folder = new File(books, "pack");
        // The zip is unpacked into a folder named after it without .zip; Dart hears create_dir for
        // that folder and upload_file for each entry, and the archive itself is not kept.
        Device.idleUntil(() -> dart.sent.contains("server_channel upload_file inside.epub"));
        assertTrue(dart.sent.contains("server_channel create_dir " + folder.getPath()));
        assertTrue(new File(folder, "inside.epub").exists());
        assertFalse(new File(books, "pack.zip").exists());

        // Two pdf shares, one of a file that does not exist; books must still hold only book.txt
        // and the pack folder.
        controller.newIntent(Device.view(book, "application/pdf"));
        controller.newIntent(Device.view(new File(shared, "other.pdf"), "application/pdf"));
        assertEquals(2, books.list().length);
    }
}
