/*
 * Wraps one MMAPI Player built from a MIDI resource in the constructor; start and stop forward to
 * it and swallow their exceptions, and release closes and drops it.
 */
package tools;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * 通过 MMAPI 播放 MIDI 资源；loop 为 -1 时循环播放。设备无声时静默忽略。
 */
public final class SoundPlayer {
    private Player player = null;

    public SoundPlayer(String path, int volume, int loop) {
        try {
            InputStream in = new Object().getClass().getResourceAsStream(path);
            player = Manager.createPlayer(in, "audio/midi");
            player.realize();
            player.setLoopCount(loop);
        } catch (Exception e) {
            // Any failure while loading, realizing or setting the loop count leaves player null,
            // so start, stop and release then do nothing.
            player = null;
        }
    }

    public void start() {
        try {
            if (player != null) {
                player.start();
            }
        } catch (Exception e) {
        }
    }

    public void stop() {
        try {
            if (player != null) {
                player.stop();
            }
        } catch (Exception e) {
        }
    }

    public void release() {
        if (player != null) {
            player.close();
            player = null;
        }
    }
}
