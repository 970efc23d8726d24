/*
 * A callback that receives one path string and returns nothing.
 */
package callback;

/**
 * 接收一个路径的回调
 */
public interface PathConsumer {
    void accept(String path);
}
