/*
 * Requests and abandons audio focus on the music stream with the one listener given to init. init
 * must run first, because start and stop use the static AudioManager.
 */
package utils;

import android.content.Context;
import android.media.AudioManager;

/**
 * 听书时的音频焦点
 */
public class ListenManager {
    private static AudioManager audioManager;
    private static AudioManager.OnAudioFocusChangeListener listener;

    public static void init(Context context, AudioManager.OnAudioFocusChangeListener focusListener) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        listener = focusListener;
    }

    /**
     * 开始听书，获取音频焦点
     */
    public static void start() {
        // AUDIOFOCUS_GAIN asks for focus with no set end.
        audioManager.requestAudioFocus(listener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    /**
     * 停止听书，放弃音频焦点
     */
    public static void stop() {
        audioManager.abandonAudioFocus(listener);
    }
}
