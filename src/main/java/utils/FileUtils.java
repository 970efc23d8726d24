/*
 * Places app files under the internal files directory, with books and fonts in separate subfolders
 * that folder creates on demand. init must run before any method that touches the directory or the
 * assets, because the Context is static and null until then. fetchList walks the books tree on the
 * ThreadUtils worker thread and hands the list back on the main thread; the other methods run on
 * the caller's thread.
 */
package utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.function.Consumer;

import app.archive.FileKind;

/**
 * 文件工具
 */
public class FileUtils {
    private static Context context;

    public static void init(Context ctx) {
        context = ctx;
    }

    /**
     * 书籍文件夹
     */
    public static String appDataDir() {
        return folder("books").getPath();
    }

    private static File folder(String name) {
        File dir = new File(context.getFilesDir(), name);
        // Runs on every call so callers always get an existing folder; when it already exists
        // mkdirs just returns false.
        dir.mkdirs();
        return dir;
    }

    /**
     * 上传的文件：字体放在字体文件夹，其余放在书籍文件夹
     */
    public static File createUploadFile(String name, boolean fontMode) {
        return new File(folder(fontMode ? "fonts" : "books"), name);
    }

    /**
     * 读取assets里的文件，不存在时返回null
     */
    public static byte[] readAsset(String path) {
        // Asset names have no leading slash, so "/upload.js" is opened as "upload.js".
        String name = path.startsWith("/") ? path.substring(1) : path;
        try (InputStream input = context.getAssets().open(name)) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = input.read(buffer)) != -1) {
                output.write(buffer, 0, len);
            }
            return output.toByteArray();
        } catch (IOException e) {
            // Any read failure, including a missing asset, gives null rather than partial bytes.
            return null;
        }
    }

    /**
     * 扩展名（小写，不含点）
     */
    public static String extension(String path) {
        // For example, "/books/A.TXT" gives "txt"; with no dot lastIndexOf is -1, so the whole
        // path comes back lowercased.
        return path.substring(path.lastIndexOf(".") + 1).toLowerCase(Locale.ROOT);
    }

    /**
     * 文件夹已存在时，在旁边找一个没有用过的名字：name(1)、name(2)……
     */
    public static File uniqueDir(File dir) {
        File result = dir;
        // Every candidate is built from the original name, so the sequence is pack, pack(1),
        // pack(2), and never pack(1)(1).
        for (int i = 1; result.exists(); i++) {
            result = new File(dir.getParentFile(), dir.getName() + "(" + i + ")");
        }
        return result;
    }

    public static void deleteRecursively(File file) {
        deleteChildren(file);
        file.delete();
    }

    private static void deleteChildren(File dir) {
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
    }

    /**
     * file相对于dir的路径，不在dir里时返回null
     */
    public static String relativePath(File file, File dir) {
        // The trailing separator stops "/data/books2/x" from matching dir "/data/books"; a file
        // equal to dir also gives null.
        String prefix = dir.getPath() + File.separator;
        return file.getPath().startsWith(prefix) ? file.getPath().substring(prefix.length()) : null;
    }

    /**
     * 在后台收集书籍文件夹里所有书籍文件的路径，结果在主线程交给callback
     */
    public static void fetchList(Consumer<ArrayList<String>> callback) {
        File books = folder("books");
        ThreadUtils.execute(() -> {
            ArrayList<String> list = new ArrayList<>();
            // Runs on the worker thread so a large tree doesn't hold up the main thread; the list
            // is handed over only when complete.
            collectBooks(books, list);
            ThreadUtils.run(() -> callback.accept(list));
        });
    }

    private static void collectBooks(File dir, ArrayList<String> list) {
        File[] children = dir.listFiles();
        // listFiles gives null for a non-directory or an I/O error, and then nothing is added.
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                collectBooks(child, list);
            } else if (FileTypes.isOfKind(child.getPath(), FileKind.file)) {
                list.add(child.getPath());
            }
        }
    }

    /**
     * 清空书籍文件夹
     */
    public static void reset() {
        // Deletes only the contents; the books folder itself stays.
        deleteChildren(folder("books"));
    }
}
