/*
 * Moves one pixel spark a few pixels per update and draws it as a small multi-colour pattern whose
 * size follows an animation frame. The constructor picks a random starting frame and speed. Each
 * update() call first sets the velocity from direction and speed, then moves the spark, then
 * nudges it sideways. It then advances the frame up to 5 and back down to 0. draw() paints the
 * pattern for the current frame.
 */
package elements;

import javax.microedition.lcdui.Graphics;

import tools.UiTools;

/** 火花特效实例，根据八种方向模板在屏幕上绘制像素火星。 */
public final class Sparkle {

    /** X 轴速度。 */
    public int vx = 0;
    /** Y 轴速度。 */
    public int vy = 0;
    /** 当前绘制的 X 坐标。 */
    public int x = 0;
    /** 当前绘制的 Y 坐标。 */
    public int y = 0;
    /** 当前动画帧索引。 */
    public int frame = 0;
    /** 单次更新的速度增量。 */
    public int speed = 0;
    /** 动画是否处于衰减阶段。 */
    public boolean rising = false;
    /** 移动方向标志（决定速度与步长）。 */
    public int direction = 0;
    /** 火花基础调色板。 */
    public int[] palette = {0xFF6248, 0xC02000, 0xFFFFB6, 0xF6CC32, 0xFFFFFF};

    /** 创建火花并随机初始化帧与速度。
     * @param x 初始 X 坐标
     * @param y 初始 Y 坐标
     * @param ray 运动方向
     */
    public Sparkle(int x, int y, int ray) {
        this.x          = x;
        this.y          = y;

        direction = ray;
        rising  = false;
        // The start frame is mid-range, so a new spark is already visible and grows before it
        // shrinks; speed is the per-axis velocity magnitude used by applyVelocity.
        frame  = UiTools.randomRange(2, 4);
        speed   = UiTools.randomRange(1, 2);
    }

    /** 更新火花运动与渐变逻辑。 */
    public final void update(int value01) {
        // Velocity is recomputed on every update, so a change to direction or speed applies at
        // once. For a direction outside 1–8, vx and vy keep their previous values, which are 0
        // unless set elsewhere.
        this.applyVelocity();
        this.x += vx;
        this.y += vy;
        // For non-negative value01 the step is 2–4 (for example 7 % 3 + 2 = 3). It is added on one
        // axis picked by direction, so with direction 1 the spark moves up by speed and right by
        // 3.
        this.applyStep(value01 % 3 + 2);

        // Frame trace from a start of 3: 4, 5, then 6 clamps to 5 and sets rising, then 4, 3, 2,
        // 1, 0, and it stays at 0. Frame 0 draws nothing, and nothing here resets rising.
        if (rising) {
            if (--this.frame <= 0) {
                frame = 0;
            }
        } else if (++this.frame > 5) {
            frame  = 5;
            rising = true;
        }
    }

    /** 根据方向旗标更新速度向量。 */
    private void applyVelocity() {
        // In screen coordinates y grows downward, so directions 1–8 run clockwise: 1 up, 2
        // up-right, 3 right, and so on to 8 up-left.
        switch (direction) {
            case 1:
                vx = 0;
                vy = -speed;
                break;
            case 2:
                vx = speed;
                vy = -speed;
                break;
            case 3:
                vx = speed;
                vy = 0;
                break;
            case 4:
                vx = speed;
                vy = speed;
                break;
            case 5:
                vx = 0;
                vy = speed;
                break;
            case 6:
                vx = -speed;
                vy = speed;
                break;
            case 7:
                vx = -speed;
                vy = 0;
                break;
            case 8:
                vx = -speed;
                vy = -speed;
                break;
            default:
                break;
        }
    }

    /** 根据方向标志在每次更新时附加一段位移。 */
    private void applyStep(int step) {
        // With no default branch, any direction outside 1–8 adds no step.
        switch (direction) {
            case 1:
                x += step;
                break;
            case 2:
                y += step;
                break;
            case 3:
                y += step;
                break;
            case 4:
                x -= step;
                break;
            case 5:
                x -= step;
                break;
            case 6:
                y -= step;
                break;
            case 7:
                y -= step;
                break;
            case 8:
                x -= step;
                break;
        }
    }

    /** 按当前帧绘制像素化火花。
     * @param g 绘制目标图形上下文
     */
    public final void draw(Graphics g) {
        // Frames 1 to 5 draw larger patterns. Frame 0 or any other value draws nothing, so a fully
        // decayed spark disappears without being removed here.
        switch (frame) {
            case 1:
                g.setColor(palette[0]);
                // A drawLine whose two endpoints are equal paints a single pixel; every template
                // below is built this way.
                g.drawLine(x, y, x, y);
                break;
            case 2:
                g.setColor(palette[0]);
                g.drawLine(x + 1, y, x + 1, y);
                g.drawLine(x, y + 1, x, y + 1);

                g.setColor(palette[1]);
                g.drawLine(x, y, x, y);
                g.drawLine(x + 1, y + 1, x + 1, y + 1);
                break;
            case 3:
                g.setColor(palette[2]);
                g.drawLine(x, y, x, y);
                g.setColor(palette[0]);
                g.drawLine(x, y - 1, x, y - 1);
                g.drawLine(x, y + 1, x, y + 1);
                g.drawLine(x - 1, y, x - 1, y);
                g.drawLine(x + 1, y, x + 1, y);
                break;
            case 4:
                g.setColor(palette[2]);
                g.drawLine(x + 1, y, x + 1, y);
                g.drawLine(x, y + 1, x, y + 1);

                g.setColor(palette[3]);
                g.drawLine(x, y, x, y);
                g.drawLine(x + 1, y + 1, x + 1, y + 1);

                g.setColor(palette[1]);
                // These two lines are two pixels long: they cover (x, y-1) and (x-1, y) and also
                // repaint the centre in palette[1], overwriting the palette[3] set above. The
                // order of colour changes decides the final pixel colours.
                g.drawLine(x, y, x, y - 1);
                g.drawLine(x, y, x - 1, y);
                g.drawLine(x + 2, y + 1, x + 2, y + 1);
                g.drawLine(x + 1, y + 2, x + 1, y + 2);

                g.setColor(palette[0]);
                g.drawLine(x - 1, y + 1, x - 1, y + 1);
                g.drawLine(x, y + 2, x, y + 2);
                g.drawLine(x + 1, y - 1, x + 1, y - 1);

                g.drawLine(x + 2, y, x + 2, y);
                break;
            case 5:
                // The largest frame puts a white centre inside rings of palette[2], palette[3],
                // palette[1] and palette[0], reaching two pixels out on each side.
                g.setColor(palette[4]);
                g.drawLine(x, y, x, y);
                g.setColor(palette[2]);
                g.drawLine(x, y - 1, x, y - 1);
                g.drawLine(x, y + 1, x, y + 1);
                g.drawLine(x - 1, y, x - 1, y);
                g.drawLine(x + 1, y, x + 1, y);
                g.setColor(palette[3]);
                g.drawLine(x - 1, y - 1, x - 1, y - 1);
                g.drawLine(x + 1, y - 1, x + 1, y - 1);
                g.drawLine(x - 1, y + 1, x - 1, y + 1);
                g.drawLine(x + 1, y + 1, x + 1, y + 1);
                g.setColor(palette[1]);
                g.drawLine(x - 1, y - 2, x - 1, y - 2);
                g.drawLine(x + 1, y - 2, x + 1, y - 2);
                g.drawLine(x - 2, y - 1, x - 2, y - 1);
                g.drawLine(x + 2, y - 1, x + 2, y - 1);
                g.drawLine(x - 2, y + 1, x - 2, y + 1);
                g.drawLine(x + 2, y + 1, x + 2, y + 1);
                g.drawLine(x - 1, y + 2, x - 1, y + 2);
                g.drawLine(x + 1, y + 2, x + 1, y + 2);
                g.setColor(palette[0]);
                g.drawLine(x - 2, y, x - 2, y);
                g.drawLine(x + 2, y, x + 2, y);
                g.drawLine(x, y - 2, x, y - 2);
                g.drawLine(x, y + 2, x, y + 2);
                break;
            default:
                break;
        }
    }
}
