/*
 * Callbacks ArchiveExtractor posts through its Handler as extraction starts, finishes or fails.
 */
package app.archive;

public interface ExtractListener {
    /**
     * 开始
     */
    void onStart();

    /**
     * 结束
     */
    void onFinish();

    /**
     * 解压进度
     */
    void onProgress(int total, int current);

    /**
     * 发生了错误
     *
     * @param err 异常
     */
    void onError(String err);
}
