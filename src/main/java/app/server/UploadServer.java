/*
 * Serves a bundled upload web page over embedded HTTP, stores the files posted to it, and then
 * hands each stored file on by its type. GET requests return bundled assets, and placeholders in
 * the page and in text assets are filled in according to font mode. Other requests follow a
 * two-step protocol. First, "/send_file_name" records a base name in the shared fileName field.
 * Then a later "/files" request writes each received temporary file under that name. Each saved
 * file is routed off the request thread, either to a channel message or to an archive extractor.
 */
package app.server;

import android.text.TextUtils;
import android.util.Log;

import channel.ServerChannel;
import app.archive.ArchiveExtractor;
import app.archive.FileKind;

import utils.AppContext;
import utils.FileTypes;
import utils.FileUtils;
import utils.NetUtils;
import utils.ThreadUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Map;

import fi.iki.elonen.NanoHTTPD;

public class UploadServer extends NanoHTTPD {
    /**
     * Substituted verbatim for "resourceListPlaceholder" on every GET of "/", so a new value shows
     * on the next page load.
     */
    public String resourceList = "";
    private String description = "";
    private final boolean fontMode;
    /**
     * Written by /send_file_name and read by /files. It is shared across requests, so an upload
     * pairs with whichever name was sent most recently.
     */
    private String fileName;

    public UploadServer(String host, int port, boolean fontMode) {
        super(host, port);
        this.fontMode = fontMode;
    }

    public static UploadServer create(boolean fontMode) {
        // Binds to the device's local IP on the fixed port 8080.
        return new UploadServer(NetUtils.localIp(AppContext.get()), 8080, fontMode);
    }

    @Override
    public Response serve(String uri, Method method,
                          Map<String, String> headers,
                          Map<String, String> params,
                          Map<String, String> files) {
        if (Method.GET.equals(method)) {
            if (uri.equals("/")) {
                String html = new String(FileUtils.readAsset("/index.html"));
                html = html.replace("resourceListPlaceholder",resourceList)
                        .replace("server_description",!fontMode
                                ? "\u53ef\u4ee5\u63a5\u53d7txt/epub\u683c\u5f0f\u7684\u6587\u4ef6<br>\u53ef\u4ee5\u63a5\u53d7zip/rar/7z\u683c\u5f0f\u7684\u538b\u7f29\u5305"
                                : "\u53ef\u4ee5\u63a5\u53d7ttf/otf/ttc\u683c\u5f0f\u7684\u5b57\u4f53\u6587\u4ef6");
                return new Response(Response.Status.OK, "text/html", html);
            } else {
                // The extension is everything after the last dot, so "/js/app.min.js" gives "js".
                // With no dot, lastIndexOf returns -1, and the whole URI becomes the lookup key.
                String extension = uri.substring(uri.lastIndexOf(".") + 1);
                String mimeType = ResourceUtils.MIME_TYPES.get(extension);
                // Unknown extensions and missing or empty assets both get an empty default
                // response rather than an error status.
                if (TextUtils.isEmpty(mimeType)) {
                    return new Response("");
                }
                byte[] data = FileUtils.readAsset(uri);
                if (data == null || data.length < 1) {
                    return new Response("");
                }
                String content = new String(data);
                // Assets containing the placeholder are converted to text and rewritten to list
                // the accepted extensions. All other assets are streamed as their raw bytes, so
                // binary content is never passed through string conversion.
                if (content.contains("supportExtensionPlaceholder")) {
                    content = content.replace("supportExtensionPlaceholder",fontMode ?
                            "ttf|otf|ttc"
                            :"epub|txt|zip|rar|7z");
                    return new Response(Response.Status.OK, mimeType, content);
                }
                return new Response(Response.Status.OK, mimeType, new ByteArrayInputStream(data));
            }
        }
        switch (uri) {
            case "/send_file_name":
                // Strips "filename=" from the raw query string. For example, "filename=a%20b.txt"
                // decodes to "a b.txt".
                String encodeFileName = params.get("NanoHttpd.QUERY_STRING").replace("filename=", "");
                try {
                    encodeFileName = URLDecoder.decode(encodeFileName, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    System.out.println("UnsupportedEncodingException:" + e);
                }
                // getName keeps only the last path segment, so "dir/x.epub" is stored as "x.epub".
                this.fileName = new File(encodeFileName).getName();
                break;
            case "/files":
                for (String paramName : files.keySet()) {
                    // Each entry of files points to a temporary file holding one uploaded part.
                    // Every part is copied in 1024-byte chunks to a target built from the same
                    // fileName.
                    try (FileInputStream inputStream = new FileInputStream(files.get(paramName))) {
                        File targetFile = FileUtils.createUploadFile(this.fileName,fontMode);
                        Log.i("上传文件路径:",targetFile.getPath());
                        try (FileOutputStream outputStream = new FileOutputStream(targetFile)) {
                            byte[] buffer = new byte[1024];
                            int sampleInt;
                            while ((sampleInt = inputStream.read(buffer)) != -1) {
                                outputStream.write(buffer, 0, sampleInt);
                            }
                        }
                        // Dispatch is queued only after the output stream has closed, so the
                        // handed-on file is fully written.
                        ThreadUtils.execute(() -> dispatchFile(targetFile));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                break;
            default:
                break;
        }
        // All non-GET requests get this empty response, including a failed copy, whose IOException
        // is only printed.
        return new Response("");
    }

    // Hands a saved upload on as a font, a plain file or an archive to unpack.
    private void dispatchFile(File file){
        // In non-font mode, a file that matches neither kind is left on disk with no further
        // action.
        if (fontMode){
            ServerChannel.instance().send("upload_font",file.getPath());
        }else {
            if (FileTypes.isOfKind(file.getPath(), FileKind.file)) {
                ServerChannel.instance().send("upload_file", file.getPath());
            } else if (FileTypes.isOfKind(file.getPath(), FileKind.archive)) {
                new ArchiveExtractor().extractWithDefaults(file.getPath());
            }
        }
    }
}
