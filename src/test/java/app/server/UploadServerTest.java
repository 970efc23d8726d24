package app.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.nordelin.flutter_reader.Device;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import io.flutter.plugin.common.BinaryMessenger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UploadServerTest {
    private static final String ADDRESS = "http://127.0.0.1:8080";
    private final Context app = RuntimeEnvironment.getApplication();
    private BinaryMessenger dart;

    @Before
    public void setUp() throws Exception {
        Device.prepare();
        dart = Device.start();
    }

    @After
    public void tearDown() {
        // Stopping both servers after every test frees port 8080 for the next test, even when a
        // test ends early; the replies to these stops are ignored.
        Device.reply(dart, "server_channel", "stop_book_server", null);
        Device.reply(dart, "server_channel", "stop_font_server", null);
    }

    /** The answer's content type and body. */
    private static String[] request(String method, String path, String contentType, byte[] body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(ADDRESS + path).openConnection();
        connection.setRequestMethod(method);
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
        }
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // getInputStream throws IOException for an error status, so any answer that isn't a
        // success fails the test.
        try (InputStream in = connection.getInputStream()) {
            in.transferTo(data);
        }
        return new String[]{connection.getContentType(), data.toString(StandardCharsets.UTF_8)};
    }

    /** What the page's script does: the name first, then the file as multipart form data. */
    private static void upload(String name, byte[] bytes) throws IOException {
        // The real name, URL-encoded, goes first in the query; the multipart part's own filename
        // "upload" is not what the file ends up being called.
        request("POST", "/send_file_name?filename=" + URLEncoder.encode(name, "UTF-8"), "text/plain", new byte[0]);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // A single part delimited by boundary B, with CRLF line ends; the file bytes go between
        // the part header and the closing --B--.
        body.write(("--B\r\nContent-Disposition: form-data; name=\"file\"; filename=\"upload\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(bytes);
        body.write("\r\n--B--\r\n".getBytes(StandardCharsets.UTF_8));
        request("POST", "/files", "multipart/form-data; boundary=B", body.toByteArray());
    }

    @Test
    public void bookServerServesThePageAndTakesBooksAndArchives() throws Exception {
        // The reply is the server address, and the argument is a list-item fragment that the page
        // wraps in a ul.
        assertEquals(ADDRESS, Device.reply(dart, "server_channel", "start_book_server", "<li>x</li>"));
        String[] page = request("GET", "/", null, null);
        assertTrue(page[0].startsWith("text/html"));
        assertTrue(page[1], page[1].contains("<ul><li>x</li></ul>") && page[1].contains("txt/epub"));
        assertFalse(page[1].contains("server_description"));
        String[] script = request("GET", "/upload.js", null, null);
        assertEquals("application/javascript", script[0]);
        // The script's extension pattern lists the book and archive types this server accepts.
        assertTrue(script[1].contains("epub|txt|zip|rar|7z"));

        File books = new File(app.getFilesDir(), "books");
        // The folder part of the uploaded name is dropped, so the file lands directly in books as
        // 书.txt.
        upload("folder/书.txt", "book".getBytes());
        File book = new File(books, "书.txt");
        Device.idleUntil(() -> dart.sent.contains("server_channel upload_file " + book.getPath()));
        assertEquals("book", new String(Files.readAllBytes(book.toPath())));

        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("in.epub"));
            out.write(1);
        }
        upload("pack.zip", zip.toByteArray());
        // An uploaded zip is unpacked into books/pack, just as extract does, with events relative
        // to that folder.
        Device.idleUntil(() -> dart.sent.contains("server_channel upload_file in.epub"));
        assertTrue(dart.sent.contains("server_channel create_dir " + new File(books, "pack").getPath()));

        assertEquals("true", Device.reply(dart, "server_channel", "stop_book_server", null));
        // Binding the port right after stop would throw BindException if the server were still
        // listening.
        new ServerSocket(8080, 1, InetAddress.getByName("127.0.0.1")).close();
    }

    @Test
    public void fontServerServesTheFontPageAndTakesFonts() throws Exception {
        assertEquals(ADDRESS, Device.reply(dart, "server_channel", "start_font_server", null));
        String page = request("GET", "/", null, null)[1];
        // The font page offers font types only, not book types.
        assertTrue(page, page.contains("ttf/otf/ttc") && !page.contains("txt/epub"));
        assertTrue(request("GET", "/upload.js", null, null)[1].contains("ttf|otf|ttc"));

        upload("f.ttf", "font".getBytes());
        // Fonts go to the fonts folder and are reported as upload_font rather than upload_file.
        File font = new File(app.getFilesDir(), "fonts/f.ttf");
        Device.idleUntil(() -> dart.sent.contains("server_channel upload_font " + font.getPath()));
        assertEquals("font", new String(Files.readAllBytes(font.toPath())));
        assertEquals("true", Device.reply(dart, "server_channel", "stop_font_server", null));
    }

    @Test
    public void unknownExtensionsAndMissingAssetsGetAnEmptyAnswer() throws Exception {
        // An empty fragment is passed, since these cases only concern file serving.
        Device.reply(dart, "server_channel", "start_book_server", "");
        // css has no MIME entry, missing.js has no asset and /upload has no extension; each gets
        // an empty body with a success status, or request would throw.
        assertEquals("", request("GET", "/upload.css", null, null)[1]);
        assertEquals("", request("GET", "/missing.js", null, null)[1]);
        assertEquals("", request("GET", "/upload", null, null)[1]);
    }
}
