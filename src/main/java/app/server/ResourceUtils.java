/*
 * Maps a file extension to the MIME type used to serve it; only html and js have entries.
 */
package app.server;

import java.util.HashMap;
import java.util.Map;

/**
 * 网页资源的扩展名与MIME类型
 */
public class ResourceUtils {
    public static final Map<String, String> MIME_TYPES = new HashMap<>();

    static {
        MIME_TYPES.put("html", "text/html");
        MIME_TYPES.put("js", "application/javascript");
    }
}
