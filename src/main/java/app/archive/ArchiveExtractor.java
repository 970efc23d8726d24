/*
 * Extracts rar, zip and 7z archives into a folder under the app data directory, then extracts any
 * archives found in that folder, and reports the resulting files to Flutter. extractArchive picks
 * the output folder and dispatches by extension to extractRar, extractZip or extract7z. It sorts
 * failures by exception text into missing password, wrong password, unsupported format or other
 * errors. A missing password starts retryExtract, which asks Flutter for one through
 * requestPassword and reruns extraction in a new instance. On success the archive is deleted,
 * inner archives are extracted into the same folder with a higher index, and only the index 0 call
 * announces the folder and walks it with scanFiles.
 */
package app.archive;

import android.os.Handler;
import android.text.TextUtils;

import channel.ServerChannel;
import channel.EventKeys;
import channel.EventLogger;

import com.github.junrar.exception.RarException;

import callback.Callback;
import callback.PathConsumer;

import utils.FileTypes;
import utils.FileUtils;
import utils.ThreadUtils;

import com.github.junrar.Junrar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;

import net.lingala.zip4j.ZipFile;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import net.lingala.zip4j.exception.ZipException;

import io.flutter.plugin.common.MethodChannel;

import net.lingala.zip4j.model.FileHeader;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;

/**
 * 解压压缩文件
 */
public class ArchiveExtractor {
    /**
     * Built with the no-argument constructor, so it posts to the Looper of the thread that creates
     * this extractor; listener callbacks run there, not on the extracting thread.
     */
    public Handler mainHandler = new Handler();
    /**
     * Base for top-level output folders; the trailing slash lets a folder name be appended
     * directly.
     */
    public String defaultOutputDir = FileUtils.appDataDir() + "/";

    /**
     * 使用基本参数解压
     */
    public void extractWithDefaults(@NonNull String filePath) {
        // Index 0, default output folder and no password make this a fresh top-level extraction
        // whose listener only reports errors to the status log.
        extractArchive(filePath, 0, null, null, new ExtractListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onFinish() {

            }

            @Override
            public void onProgress(int total, int current) {

            }

            @Override
            public void onError(String err) {
                ThreadUtils.run(() -> EventLogger.instance().log(EventKeys.KEY_STATUS, "解压出错"));
            }
        });
    }


    /**
     * @param archivePath  要解压的文件路径
     * @param index        这是第几次解压了，不是0就代表是递归调用的
     * @param outputDir    可选，输出路径，不传为默认路径
     * @param password     密码
     * @param extractListener 监听器
     */
    public void extractArchive(@NonNull final String archivePath, final int index, String outputDir, String
            password, final ExtractListener extractListener) {

        System.out.println("开始解压:index:" + index);
        
        // One-element arrays let the callback lambdas below change these flags, since captured
        // locals must be effectively final.
        final boolean[] success = {true}; // 解压是否成功 默认为true
        final boolean[] pwdErr = {false}; // 失败时是否要删除原压缩包（密码错误或不支持的格式）
        String extension = FileUtils.extension(archivePath);
        final File archiveFile = new File(archivePath);

        String archiveFileName = archiveFile.getName();
        int dotIndex = archiveFileName.lastIndexOf(".");
        // Only the last extension is cut: "photos.tar.zip" gives "photos.tar", and a name with no
        // dot, like "data", is kept whole.
        String extractedFolderName = dotIndex == -1 ? archiveFileName : archiveFileName.substring(0, dotIndex);
        String finalOutputDir;
        if (outputDir == null) {
            // Dots are removed only for default folders, so "photos.tar" becomes "photostar" under
            // defaultOutputDir; a given outputDir is used as is.
            extractedFolderName = extractedFolderName.replace(".", "");
            finalOutputDir = defaultOutputDir + extractedFolderName;
        } else {
            finalOutputDir = outputDir;
        }


        File extractedDir;
        // Calls with index above 0 extract into the parent's folder directly; index 0 goes through
        // FileUtils.uniqueDir.
        if (index == 0) {
            //如果是第一次解压 则创建唯一的文件夹
            extractedDir = FileUtils.uniqueDir(new File(finalOutputDir));
        } else {
            extractedDir = new File(finalOutputDir);
        }
        String resultDir = extractedDir.getPath();
        //如果路径为空
        if (TextUtils.isEmpty(archivePath)) {
            System.out.println("文件路径为空");
            return;
        }
        //如果文件不存在
        if (!archiveFile.exists()) {
            System.out.println("要解压的文件不存在:" + archiveFile.getPath());
            return;
        }

        /**
         * 删除原来的压缩文件
         */
        Callback deleteArchiveCallback = () -> {
            System.out.println("删除了原来的文件:" + archiveFile.getPath());
            //删除原来的压缩文件
            FileUtils.deleteRecursively(archiveFile);
        };
        // Only an index 0 call owns its folder, so only then is it removed and Flutter told to
        // drop it; nested calls leave the shared parent folder alone.
        Callback deleteCallback = () -> {
            if (index == 0) {//如果是第一次解压(index等于0)导致的失败，那么就把他创建的文件夹也删了
                System.out.println("删除了文件夹:" + extractedDir.getPath());
                //如果解压失败。删除创建的文件夹
                FileUtils.deleteRecursively(extractedDir);
                //通知Flutter
                ThreadUtils.run(() -> ServerChannel.instance().send("delete_item", extractedDir.getPath()));
            }
        };

        // Unlike other failures, this one also deletes the archive itself, because pwdErr is set.
        final Callback wrongPasswordCallback = () -> {
            //通知Flutter 密码错误
            ThreadUtils.run(() -> EventLogger.instance().log(EventKeys.KEY_STATUS, "密码错误"));
            success[0] = false;// 密码错误 置位false
            pwdErr[0] = true;// 密码错误进回调置位 true
        };

        // Also used as the zip path's password callback. It starts an asynchronous prompt and
        // returns at once, so this call still fails and cleans up while a new extractor repeats
        // the work with the entered password; if no password comes back, deleteArchiveCallback
        // removes the archive.
        final Callback reRequestPasswordCallback = () -> {
            //要密码 重新请求密码
            retryExtract(archiveFile, index, outputDir, extractListener, deleteArchiveCallback);
        };

        //递归时不为空 ，说明此时已经进入了递归解压
        if (outputDir == null) {
            //如果没传输出文件夹
            //说明可能是主动请求的解压，那么就把这个压缩包解压到这个对应名字的文件夹里。

            System.out.println("创建了文件夹:" + resultDir);

            //创建解压到的文件夹
            extractedDir.mkdir();
        }

        if (extractListener != null) {
            // Posted, not called, so onStart runs later on the Handler's thread while extraction
            // goes on here.
            mainHandler.post(extractListener::onStart);
        }
        ThreadUtils.run(() -> EventLogger.instance().log(EventKeys.KEY_STATUS, "解压开始"));

        try {
            switch (extension) {
                case "rar":
                    extractRar(archiveFile, password, resultDir);
                    break;
                case "zip":
                    // extractZip returns false after asking for a password, which sends this call
                    // down the failure path below.
                    success[0] = extractZip(archiveFile, password, resultDir, reRequestPasswordCallback);
                    break;
                case "7z":
                    // Unlike the others, 7z takes the File, because its entries are checked
                    // against the folder's canonical path.
                    extract7z(archiveFile, password, extractedDir);
                    break;
                default:
                    break;
            }
        } catch (IOException e) {
            // zip4j's ZipException is an IOException, so zip and 7z failures both land here and
            // are sorted by the exception's text.
            System.out.println("解压出错:" + e);
            //缺少密码错误
            final String s = "without a password.";
            // A missing password starts a new prompt; this attempt fails but pwdErr stays false,
            // so the archive is kept for the retry.
            if (e.toString().contains(s)) {
                reRequestPasswordCallback.call();
                success[0] = false;
            }//CRC 校验失败
            else if (e.toString().contains("Checksum verification failed")) {
                // A checksum failure or zip4j's exact wrong-password message both count as a wrong
                // password: the attempt fails and the archive is deleted.
                wrongPasswordCallback.call();
            } else if (e.toString().equals("net.lingala.zip4j.exception.ZipException: Wrong password!")) {
                wrongPasswordCallback.call();
            } else {
                // Any other error removes only the index 0 folder and reports the text to the
                // listener; the archive is kept.
                success[0] = false;
                if (extractListener != null) {
                    mainHandler.post(() -> extractListener.onError(e.toString()));
                }
            }
        } catch (RarException e) {
            e.printStackTrace();
            System.out.println("解压RAR出错:" + e);
            //需要密码
            final String s = "password should be specified";
            // junrar's need for a password is handled like zip's: prompt again and keep the
            // archive.
            if (e.toString().contains(s)) {
                reRequestPasswordCallback.call();
                success[0] = false;
            } else {
                if (e.toString().contains("com.github.junrar.exception.CrcErrorException")) {
    
                    // A CRC error with no password is reported as an unsupported RAR5 file and
                    // deletes the archive; with a password it counts as a wrong password.
                    if (password == null) {
    
                        ThreadUtils.run(() -> EventLogger.instance().log(EventKeys.KEY_STATUS, "不支持RAR5解压缩文件 请使用低版本压缩"));
    
                        success[0] = false;
                        pwdErr[0] = true;
                    } else {
                        wrongPasswordCallback.call();
                    }
                } else if (e.toString().contains("com.github.junrar.exception.UnsupportedRarV5Exception")) {

                    ThreadUtils.run(() -> EventLogger.instance().log(EventKeys.KEY_STATUS, "不支持RAR5解压缩文件 请使用低版本压缩"));

                    success[0] = false;
                    pwdErr[0] = true;
                } else {
                    success[0] = false;
                    if (extractListener != null) {
                        mainHandler.post(() -> extractListener.onError(e.toString()));
                    }
                }
            }
        }

        // On failure nothing below runs: no nested scan, no onFinish and no upload notices.
        if (!success[0]) {//如果解压失败了
            //删除生成的文件夹
            deleteCallback.call();
            if (pwdErr[0]) {
                deleteArchiveCallback.call();
                //如果是密码错误 删原来的压缩包、
            }
            return;
        }
        // For nested calls this removes the inner archive from the shared folder before that
        // folder is scanned again, so it is neither extracted twice nor sent as a file.
        deleteArchiveCallback.call();
        if (index == 0) {
            System.out.println("更新了文件夹到Flutter:" + resultDir);
            //上传解压出来的总文件夹
            ThreadUtils.run(() -> ServerChannel.instance().send("create_dir", extractedDir.getPath()));
        }
        //继续解压刚刚解压出来的压缩包
        try {
            // Each archive one level down is extracted synchronously by a new extractor into this
            // same folder with index + 1; that call scans the folder again, so archives it
            // produces are handled in turn, and anything it throws is caught below so onFinish
            // still posts.
            scanArchives(new File(extractedDir.getPath()), (path) -> {
                new ArchiveExtractor().extractArchive(path, index + 1, extractedDir.getPath(), null, extractListener);
            });
        } catch (Exception e) {
            System.out.println("处理最后的文件出错:" + e);
        }

        // Nested calls share this listener, so onStart and onFinish are posted once per archive
        // extracted, not once per request.
        if (extractListener != null) {
            mainHandler.post(extractListener::onFinish);
        }
        System.out.println("解压结束、index: " + index);
        //只在第一次调用的时候才上传结果给Flutter。
        if (index == 0) {
            System.out.println("处理解压完的文件 : " + resultDir);
            //解析
            scanFiles(new File(resultDir), extractedDir, (relativePath) -> {
                //通知Flutter上传该文件
                ThreadUtils.run(() -> ServerChannel.instance().send("upload_file", relativePath));
            });
        }
    }

    /**
     * zip4j解压
     */
    private boolean extractZip(@NonNull File extractedFile, String password, String resultDir, Callback pwdCallback) throws ZipException {

        // Names are read as UTF-8 first; the header list read this way decides below whether to
        // reopen as GBK.
        ZipFile zipFile = new ZipFile(extractedFile.getPath());
        zipFile.setCharset(StandardCharsets.UTF_8);

        // Thrown as a ZipException, which the caller catches as an IOException and passes to
        // onError.
        if (!zipFile.isValidZipFile()) {
            throw new net.lingala.zip4j.exception.ZipException("文件已损坏");
        }

        if (zipFile.isEncrypted()) {
            if (password != null) {
                zipFile.setPassword(password.toCharArray());
            } else {
                // With no password yet, the caller's prompt starts and false makes the caller fail
                // this attempt without deleting the archive.
                pwdCallback.call();
                return false;
            }
        }
        // True when some entry name holds a character GBK can't encode; the password is passed to
        // the new ZipFile because the reopened instance has none set.
        if (needsUtf8Names(zipFile.getFileHeaders())) {
            //如果管理名字用的不是utf-8的编码：文件头已按UTF-8读出，再设编码无效，按GBK重新打开
            zipFile = new ZipFile(extractedFile.getPath(), password == null ? null : password.toCharArray());
            zipFile.setCharset(Charset.forName("GBK"));
        }

        // A wrong password surfaces here as a ZipException, which the caller classifies.
        zipFile.extractAll(resultDir);

        return true;
    }

    /**
     * 判断按UTF-8读出的文件名中是否有无法用GBK表示的字符，有则说明应改用GBK
     *
     * @param fileHeaders 文件列表
     */
    private boolean needsUtf8Names(@NonNull List<FileHeader> fileHeaders) {
        // Stops at the first failing name; an empty header list returns false and keeps UTF-8.
        for (int i = 0; i < fileHeaders.size(); i++) {
            FileHeader h = fileHeaders.get(i);
            if (!Charset.forName("GBK").newEncoder().canEncode(h.getFileName())) {
                // 有文件名无法用GBK表示，说明按UTF-8读出的是乱码
                return true;
            }
        }
        return false;
    }

    /**
     * 异步请求密码
     */
    private void requestPasswordAsync(PathConsumer cb, Callback nPwdCb) {
        Runnable r = () -> {
            requestPassword(cb, nPwdCb);
        };
        // The prompt is sent from another thread and this returns at once, so the caller goes on
        // to its failure cleanup.
        ThreadUtils.run(r);
    }

    /**
     * 请求密码
     */
    private void requestPassword(PathConsumer cb, Callback nPwdCb) {
        // An error, an unimplemented handler or an empty answer all end in nPwdCb; only a
        // non-empty result reruns extraction.
        EventLogger.instance().request(EventKeys.KEY_PASSWORD, null, new MethodChannel.Result() {
            @Override
            public void success(@Nullable Object result) {
                if (result == null || result.equals("")) {
                    nPwdCb.call();
                    return;
                }

                // 在有Looper的后台线程里重新解压，那里创建的Handler才能收到回调
                ThreadUtils.execute(() -> cb.accept((String) result));
            }
    
            @Override
            public void error(@NonNull String errorCode, @Nullable String errorMessage, @Nullable Object errorDetails) {
                nPwdCb.call();
            }
    
            @Override
            public void notImplemented() {
                System.out.println("Method NotImplemented");
                nPwdCb.call();
            }
        });
    }

    /**
     * 解压rar
     */
    private void extractRar(@NonNull File extractedFile, String password, String resultDir) throws IOException, RarException {

        // A null password is passed through to junrar; its exceptions go back to extractArchive to
        // be classified.
        Junrar.extract(extractedFile.getPath(), resultDir, password);
    }

    /**
     * 解压密码错误 重试
     */
    private void retryExtract(File archiveFile, int retryIndex, String resultDir, ExtractListener extractListener, Callback nPwdCb) {
        // Reuses the index and the caller's original outputDir, so a retried index 0 call with no
        // outputDir builds a new unique folder while the failed attempt removes its own.
        requestPasswordAsync((password) -> new ArchiveExtractor().extractArchive(archiveFile.getPath(),
                retryIndex, resultDir, password
                , extractListener), nPwdCb);
    }

    /**
     * 解压7z
     *
     * @param extractedFile 要解压的7z文件
     * @param resultDir     输出文件夹
     */
    private void extract7z(@NonNull File extractedFile, String password, File resultDir) throws IOException {
        SevenZFile zin;
        if (password != null) {
            zin = new SevenZFile(extractedFile, password.toCharArray());
        } else {
            zin = new SevenZFile(extractedFile);
        }

        // Try-with-resources on the existing variable closes the archive even when an entry check
        // throws.
        try (zin) {
            SevenZArchiveEntry entry;
            while ((entry = zin.getNextEntry()) != null) {
                String zname = entry.getName();

                // 防止条目名里的 ".." 把文件写到输出文件夹之外
                String dirPath = resultDir.getCanonicalPath();
                String targetPath = new File(resultDir, zname).getCanonicalPath();
                if (!targetPath.equals(dirPath) && !targetPath.startsWith(dirPath + File.separator)) {
                    throw new IOException("Entry is outside of the target dir: " + zname);
                }

                if (entry.isDirectory()) {
                    new File(resultDir, zname).mkdirs();
                } else {
                    // Parent folder made before writing: "a/b/c.txt" gives "a/b", and a bare
                    // "c.txt" gives "", which is the output folder itself.
                    int endIndex = zname.lastIndexOf(File.separator);
                    String entryName = endIndex == -1 ? "" :
                            zname.substring(0, endIndex);
                    File f = new File(resultDir, entryName);
                    if (!f.exists() || !f.isDirectory()) {
                        f.mkdirs();
                    }

                    File out = new File(resultDir, zname);
                    try (OutputStream output = new FileOutputStream(out)) {
                        byte[] buffer = new byte[2048];
                        int len;
                        // read returns only the current entry's bytes and -1 at its end, so each
                        // file gets exactly its own content.
                        while ((len = zin.read(buffer)) != -1) {
                            output.write(buffer, 0, len);
                        }
                        output.flush();
                    }
                }
            }
        }
    }

    /**
     * 本方法用于扫描一个文件夹下一层中的压缩文件（不进入子文件夹），当扫描到一个压缩文件后，通过回调告知上层。
     *
     * @param dir      要扫描的文件夹
     * @param pathCons 回调
     */
    private void scanArchives(@NonNull File dir, @NonNull PathConsumer pathCons) {
        //如果是文件夹
        if (dir.isDirectory()) {
            //获取子文件列表
            final File[] subFiles = dir.listFiles();
            //如果文件列表不空
            if (subFiles != null) {
                //遍历子文件列表
                for (final File f : subFiles) {
                    //如果是普通文件
                    if (f.isFile()) {
                        //获取路径
                        final String filePath = f.getPath();
                        //如果是压缩文件
                        if (FileTypes.isOfKind(filePath, FileKind.archive)) {
                            //通过回调告知上层扫描到了一个压缩文件
                            pathCons.accept(filePath);
                        }
                    }
                }
            }
        }
    }

    /**
     * 本方法用于递归扫描一个文件夹中的可用文件，当扫描到一个可用文件后，通过回调告知上层。
     *
     * @param dir       要扫描的文件夹
     * @param workDir   递归调用中保持不变的文件夹，用于计算相对路径
     * @param pathCons  回调
     */
    private void scanFiles(@NonNull File dir, @NonNull File workDir,
                           @NonNull PathConsumer pathCons) {
        //如果是文件夹
        if (dir.isDirectory()) {
            //获取子文件列表
            final File[] subFiles = dir.listFiles();
            //如果文件列表不空
            if (subFiles != null) {
                //遍历子文件列表
                for (final File f : subFiles) {
                    //如果是普通文件
                    if (f.isFile()) {
                        //获取路径
                        final String filePath = f.getPath();
                        //如果扫描到了可解析的文件
                        if (FileTypes.isOfKind(filePath, FileKind.file)) {
                            //获取该文件相对于工作文件夹的相对路径
                            final String relativePath = FileUtils.relativePath(new File(filePath), workDir);
                            //如果相对路径获取到位了
                            if (relativePath != null) {
                                //通过回调告知上层扫描到了一个可解析的文件
                                pathCons.accept(relativePath);
                            } else {
                                // A file whose relative path can't be computed is skipped with
                                // only a log line.
                                System.out.println("新的Path为空");
                            }
                        } else {
                            //未扫描到可解析文件，告知上层收集到了一个不支持的文件
                            ThreadUtils.run(() -> EventLogger.instance().log(EventKeys.KEY_STATUS, "不支持的文件格式"));
                        }
                    } else {//没有扫描到普通文件
                        //如果是Mac的专属资源
                        if (f.getName().equals("__MACOSX")) {
                            //删除Mac的专属资源
                            FileUtils.deleteRecursively(f);
                        } else {
                            //不是Mac的专属资源，继续深入扫描
                            scanFiles(f, workDir, pathCons);
                        }
                    }
                }
            }
        }
    }
}
