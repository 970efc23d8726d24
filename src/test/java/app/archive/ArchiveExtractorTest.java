/*
 * Drives archive extraction end to end through the app_channel extract call, as Dart would. It
 * checks the files written under the books folder and the calls the app sends back. Each case
 * builds its archive with java.util.zip, zip4j or Commons Compress, or by hand for RAR 4. It then
 * advances the main looper until an expected final call appears in dart.sent, which holds calls as
 * "channel method argument". dart.answer replies to a pending request such as the password prompt.
 */
package app.archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.nordelin.flutter_reader.Device;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import io.flutter.plugin.common.BinaryMessenger;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ArchiveExtractorTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private File books;
    private BinaryMessenger dart;

    @Before
    public void setUp() throws Exception {
        // prepare must come before start so that the Wi-Fi address, external storage and sharing
        // provider exist when MainActivity is created.
        Device.prepare();
        dart = Device.start();
        books = new File(app.getFilesDir(), "books");
        books.mkdirs();
    }

    private void extract(File archive, String lastCall) {
        // The reply is ignored; completion is detected when lastCall appears in dart.sent. If it
        // never does, idleUntil gives up after 10 s and the following assertions fail.
        Device.call(dart, "app_channel", "extract", archive.getPath(), reply -> { });
        Device.idleUntil(() -> dart.sent.contains(lastCall));
    }

    private static void zip(File archive, Charset charset, Object... namesAndBytes) throws IOException {
        // charset decides how entry names are encoded, which the GBK case relies on.
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(archive.toPath()), charset)) {
            for (int i = 0; i < namesAndBytes.length; i += 2) {
                zip.putNextEntry(new ZipEntry((String) namesAndBytes[i]));
                zip.write((byte[]) namesAndBytes[i + 1]);
            }
        }
    }

    /** A zip whose one file, name, is encrypted with the password "secret". */
    private static void encryptedZip(File archive, EncryptionMethod method, String name) throws IOException {
        // The source sits in a fresh temp folder so its name inside the zip is exactly name, with
        // that name as its content.
        File source = new File(Files.createTempDirectory("src").toFile(), name);
        Files.write(source.toPath(), name.getBytes());
        ZipParameters parameters = new ZipParameters();
        parameters.setEncryptFiles(true);
        parameters.setEncryptionMethod(method);
        new ZipFile(archive, "secret".toCharArray()).addFile(source, parameters);
    }

    private static byte[] zipBytes(Object... namesAndBytes) throws IOException {
        File file = File.createTempFile("inner", ".zip");
        zip(file, StandardCharsets.UTF_8, namesAndBytes);
        return Files.readAllBytes(file.toPath());
    }

    @Test
    public void extractUnpacksNestedArchivesAndTellsDart() throws Exception {
        File archive = new File(books, "pack.zip");
        byte[] text = "text".getBytes();
        // One archive covers a plain book, a book in a subfolder, a nested zip, an unsupported pdf
        // and a macOS metadata entry.
        zip(archive, StandardCharsets.UTF_8, "a.txt", text, "sub/b.epub", text, "inner.zip", zipBytes("c.txt", text),
                "note.pdf", text, "__MACOSX/._a.txt", text);
        File folder = new File(books, "pack");
        // Waits for the sub/b.epub event; upload_file paths are relative to the new folder.
        extract(archive, "server_channel upload_file sub/b.epub");

        // c.txt lands at the folder root because the inner zip is unpacked into the same folder
        // and then removed.
        assertEquals("text", new String(Files.readAllBytes(new File(folder, "c.txt").toPath())));
        assertTrue(new File(folder, "sub/b.epub").exists());
        assertFalse(new File(folder, "inner.zip").exists());
        assertFalse(new File(folder, "__MACOSX").exists());
        assertFalse(archive.exists());
        for (String call : new String[]{"app_channel status 解压开始", "server_channel create_dir " + folder.getPath(),
                "server_channel upload_file a.txt", "server_channel upload_file c.txt",
                "app_channel status 不支持的文件格式"}) {
            assertTrue(dart.sent.toString(), dart.sent.contains(call));
        }

        // pack now exists, so the same archive name must be unpacked into pack(1) instead.
        zip(archive, StandardCharsets.UTF_8, "a.txt", text);
        extract(archive, "server_channel create_dir " + folder.getPath() + "(1)");
        assertTrue(new File(books, "pack(1)/a.txt").exists());
    }

    @Test
    public void sevenZipAndRarExtractTheSameWay() throws Exception {
        File sevenZip = new File(books, "seven.7z");
        try (SevenZOutputFile out = new SevenZOutputFile(sevenZip)) {
            SevenZArchiveEntry entry = out.createArchiveEntry(new File("s.txt"), "s.txt");
            out.putArchiveEntry(entry);
            out.write("seven".getBytes());
            out.closeArchiveEntry();
        }
        extract(sevenZip, "server_channel upload_file s.txt");
        assertEquals("seven", new String(Files.readAllBytes(new File(books, "seven/s.txt").toPath())));

        File rar = new File(books, "old.rar");
        Files.write(rar.toPath(), storedRar("r.txt", "rar4".getBytes()));
        extract(rar, "server_channel upload_file r.txt");
        assertEquals("rar4", new String(Files.readAllBytes(new File(books, "old/r.txt").toPath())));
        assertTrue(dart.sent.contains("server_channel create_dir " + new File(books, "old").getPath()));
        assertFalse(rar.exists());
    }

    @Test
    public void encryptedZipAsksDartForThePassword() throws Exception {
        File folder = new File(books, "locked");
        // There is one round each for the right password, an empty answer and a wrong one; the
        // archive is rebuilt every round because extraction consumes it.
        String[] answers = {"secret", "", "wrong"};
        for (String answer : answers) {
            File archive = new File(books, "locked.zip");
            encryptedZip(archive, EncryptionMethod.ZIP_STANDARD, "l.txt");
            dart.sent.clear();

            extract(archive, "app_channel password");
            // Nothing is created before Dart answers, so a prompt left unanswered leaves no
            // folder.
            assertFalse(folder.exists());
            // answer returns true only while a request is waiting, which shows that the extractor
            // asked.
            assertTrue(dart.answer(answer));
            Device.idleUntil(() -> !archive.exists());
            // For the empty answer neither call ever appears, so this wait runs to idleUntil's 10
            // s limit before the checks.
            Device.idleUntil(() -> dart.sent.contains("server_channel upload_file l.txt")
                    || dart.sent.contains("app_channel status 密码错误"));
            assertFalse(archive.exists());
            // Only the right password produces l.txt, and only the wrong one produces the
            // password-error status; every answer, even an empty one, ends with the archive
            // deleted.
            assertEquals(answer, answer.equals("secret"), new File(folder, "l.txt").exists());
            assertEquals(answer, answer.equals("wrong"), dart.sent.contains("app_channel status 密码错误"));
            // Removing the folder keeps the next round extracting into locked, not locked(1).
            utils.FileUtils.deleteRecursively(folder);
        }
    }

    @Test
    public void failedExtractionKeepsTheArchiveAndReportsTheError() throws Exception {
        File damaged = new File(books, "damaged.zip");
        // Truncating to 40 bytes drops the end of the zip, including its central directory, so
        // reading it fails.
        Files.write(damaged.toPath(), Arrays.copyOf(zipBytes("d.txt", "text".getBytes()), 40));
        extract(damaged, "app_channel status 解压出错");
        // A failed extraction keeps the archive, leaves no folder and sends no create_dir.
        assertTrue(damaged.exists());
        assertFalse(new File(books, "damaged").exists());
        assertFalse(dart.sent.toString(), dart.sent.toString().contains("create_dir"));

        File aes = new File(books, "aes.zip");
        // With an AES zip a wrong password gives the general extraction error, not the
        // password-error status, and the archive is kept.
        encryptedZip(aes, EncryptionMethod.AES, "a.txt");
        dart.sent.clear();
        extract(aes, "app_channel password");
        assertTrue(dart.answer("wrong"));
        Device.idleUntil(() -> dart.sent.contains("app_channel status 解压出错"));
        assertTrue(dart.sent.toString(), dart.sent.contains("app_channel status 解压出错"));
        assertTrue(aes.exists());
    }

    @Test
    public void zipWithGbkNamesKeepsItsChineseNames() throws Exception {
        File archive = new File(books, "gbk.zip");
        // Entry names written as GBK bytes must come out as the original Chinese name, so the
        // extractor has to decode names that aren't UTF-8.
        zip(archive, Charset.forName("GBK"), "中文书.txt", "书".getBytes(StandardCharsets.UTF_8));
        extract(archive, "server_channel upload_file 中文书.txt");
        assertTrue(new File(books, "gbk/中文书.txt").exists());
    }

    /** A RAR 4 archive holding one stored file, written block by block. */
    private static byte[] storedRar(String name, byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{0x52, 0x61, 0x72, 0x21, 0x1A, 0x07, 0x00});
        block(out, 0x73, 0, new byte[6]);
        CRC32 crc = new CRC32();
        crc.update(data);
        byte[] nameBytes = name.getBytes(StandardCharsets.US_ASCII);
        // The fixed fields take 4+4+1+4+4+1+1+2+4 = 25 bytes, and the name fills the rest, so
        // array() holds nothing extra; the data length is written twice, then the CRC32 of the
        // data.
        ByteBuffer file = ByteBuffer.allocate(25 + nameBytes.length).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(data.length).putInt(data.length).put((byte) 2).putInt((int) crc.getValue())
                .putInt(0x5A210000).put((byte) 20).put((byte) 0x30).putShort((short) nameBytes.length)
                .putInt(0x20).put(nameBytes);
        block(out, 0x74, 0x8000, file.array());
        out.write(data);
        block(out, 0x7B, 0x4000, new byte[0]);
        return out.toByteArray();
    }

    private static void block(OutputStream out, int type, int flags, byte[] body) throws IOException {
        // The header is type (1), flags (2), size (2) and body; the size field counts 7 plus the
        // body because it includes the 2-byte CRC written in front, so the empty last block gets
        // 7.
        ByteBuffer header = ByteBuffer.allocate(5 + body.length).order(ByteOrder.LITTLE_ENDIAN)
                .put((byte) type).putShort((short) flags).putShort((short) (7 + body.length)).put(body);
        CRC32 crc = new CRC32();
        // The CRC covers everything after the CRC field, and only its low 16 bits are written,
        // little-endian.
        crc.update(header.array());
        out.write(ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort((short) crc.getValue()).array());
        out.write(header.array());
    }
}
