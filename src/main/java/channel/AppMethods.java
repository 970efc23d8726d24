/*
 * Method names the app_channel handler matches against Dart calls; the tests call extract with an
 * archive path as its argument.
 */
package channel;

/**
 * app_channel 上的方法名
 */
public class AppMethods {
    public static final String CHECK_PERMISSION = "check_permission";
    public static final String EXTRACT = "extract";
    public static final String INIT = "init";
    public static final String FILE_LIST = "file_list";
    public static final String RESET_FILES = "reset_files";
    public static final String SHOW_MESSAGE = "show_message";
}
