package channel;

/**
 * 通知Flutter的事件名
 */
public class EventKeys {
    /**
     * 状态消息
     */
    public static final String KEY_STATUS = "status";
    /**
     * 请求密码
     */
    public static final String KEY_PASSWORD = "password";
}
