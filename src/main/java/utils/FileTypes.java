/*
 * Classifies files in two ways. Files already on disk are judged by path extension, and content
 * shared from other apps by MIME type. Book and archive extensions are kept in separate lists. The
 * MIME checks split shared content into books that Dart opens and archives that are unpacked
 * directly.
 */
package utils;

import java.util.Arrays;
import java.util.List;

import app.archive.FileKind;

/**
 * 文件类型判断
 */
public class FileTypes {
    private static final List<String> FILE_EXTENSIONS = Arrays.asList("txt", "epub");
    private static final List<String> ARCHIVE_EXTENSIONS = Arrays.asList("zip", "rar", "7z");
    private static final List<String> BOOK_MIME_TYPES = Arrays.asList("text/plain", "application/epub+zip");
    private static final List<String> ARCHIVE_MIME_TYPES = Arrays.asList("application/zip",
            "application/x-zip-compressed", "application/x-rar-compressed", "application/vnd.rar",
            "application/x-7z-compressed");

    /**
     * 按扩展名判断文件是否属于kind
     */
    public static boolean isOfKind(String path, FileKind kind) {
        // extension lowercases, so "Book.EPUB" counts as a file; a path with no dot yields the
        // whole path, which matches neither list.
        String extension = FileUtils.extension(path);
        boolean file = FILE_EXTENSIONS.contains(extension);
        boolean archive = ARCHIVE_EXTENSIONS.contains(extension);
        switch (kind) {
            case file:
                return file;
            case archive:
                return archive;
            // Any kind other than file or archive accepts either list, so "a.zip" and "a.txt" both
            // return true.
            default:
                return file || archive;
        }
    }

    /**
     * 其他应用分享的文件类型是否支持
     */
    public static boolean isSupported(String mimeType) {
        return isNotifyOpenType(mimeType) || isDirectOpenType(mimeType);
    }

    /**
     * 压缩包：直接解压
     */
    public static boolean isDirectOpenType(String mimeType) {
        return ARCHIVE_MIME_TYPES.contains(mimeType);
    }

    /**
     * 书籍：交给Flutter打开
     */
    public static boolean isNotifyOpenType(String mimeType) {
        return BOOK_MIME_TYPES.contains(mimeType);
    }
}
