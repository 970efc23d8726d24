package app.archive;

/**
 * 代表一类文件
 */
public enum FileKind {
    /**
     * 支持处理的文件
     */
    file,
    /**
     * 压缩包
     */
    archive,
    /**
     * 全部
     */
    all,
}
