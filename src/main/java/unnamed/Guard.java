/*
 * A startup thread whose run calls initGame and then showCanvas on the given midlet; it also holds
 * one static int table.
 */
package unnamed;

import control.GameMIDlet;

/**
 * 启动线程：初始化游戏并显示画布；同时保存各界面方法运行前比对的校验表。
 */
public final class Guard extends Thread {
    /** 校验表：0..7 GameScene，8..13 MenuScreen，14..17 GameScreen，18..19 DialogPlayer。 */
    public static final int[] tags = {24024, 56605, 5864, 46213, 24035, 32703, 43445, 10918,
            63450, 24024, 6109, 10918, 53911, 63271, 17910, 18190, 4885, 21076, 0xB485, 0x84A2};
    /**
     * guardKeys, keys and expected all refer to the same array as tags, so a write through any
     * name shows in all.
     */
    public static final int[] guardKeys = tags;
    public static final int[] keys = tags;
    public static final int[] expected = tags;

    private GameMIDlet midlet = null;

    public Guard(GameMIDlet midlet) {
        this.midlet = midlet;
    }

    public void run() {
        midlet.initGame();
        midlet.showCanvas();
    }
}
