/*
 * A callback with no argument and no result; AppStartup posts one to the main thread.
 */
package callback;

/**
 * 无参回调
 */
public interface Callback {
    void call();
}
