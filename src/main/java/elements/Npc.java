/*
 * Drives one scene NPC: readFrom fills its position, kind, bounds and six id lists from scene
 * data, then chasePlayer or updateIdle moves it each frame and paint draws it. Movement steps 2
 * pixels along one axis, tests the new spot with findBlockingTile on the scroll map's trigger map,
 * and steps back if a tile blocks. The cooldown counter is shared by both movement methods and
 * decides when a new random direction is picked. The four moving flags carry blocked directions
 * from one chasePlayer call to the next.
 */
package elements;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import tools.SpriteDraw;
import tools.UiTools;
import ui.game.GameScene;

/** 场景内交互单位，负责移动、追踪与动画绘制。 */
public final class Npc extends AnimatedSprite {

    /** 随机巡游的范围（以 16 像素为一格）。 */
    public int range = 0;

    /** 场景数据中读取的第一组编号列表。 */
    public String[] hitIds = null;
    /** 类型 100 及以上时按类型创建的配置。 */
    public ElementConfig stats = null;
    /** 场景数据中读取的第二组编号列表。 */
    public String[] moveIds = null;
    /** 场景数据中读取的第三组编号列表。 */
    public String[] attackIds = null;
    /** 场景数据中读取的第四组编号列表。 */
    public String[] deathIds = null;
    /** 场景数据中读取的第五组编号列表。 */
    public String[] talkIds = null;
    /** 场景数据中读取的第六组编号列表。 */
    public String[] spawnIds = null;

    /** 场景数据中读取的 NPC 编号。 */
    public String id = null;

    /** NPC 类型，决定不同的行为模板。 */
    public int kind      = 0;
    /** 随机移动的步数计数。 */
    public int cooldown  = 0;
    /** 每帧位移偏移量。 */
    public int dx        = 0;
    public int dy        = 0;

    /** 角色朝向（0 上 / 1 下 / 2 左 / 3 右）。 */
    public int facing = 1;

    public boolean hidden = false;
    /** 是否进入追踪模式。 */
    public boolean aggro = false;
    /** 对应方向上次移动是否受阻。 */
    public boolean movingUp    = false;
    public boolean movingDown  = false;
    public boolean movingLeft  = false;
    public boolean movingRight = false;
    public boolean showingHit = false;
    public boolean solid = false;
    /** 是否绘制 pao 特效。 */
    public boolean glowing = false;
    public boolean enabled = true;
    public boolean active = true;
    /** 特效动画帧计数，达到 2 后不再绘制本体。 */
    public int animFrame = 0;

    /**
     * Loaded once when the class initializes and shared by every NPC; paint cuts 22x22 frames from
     * it chosen by animFrame % 4.
     */
    public static Image      paoImage   = UiTools.loadImage("/game/pao.png");

    /** 构造 NPC。 */
    public Npc(Image npcImage, int npcOriginX, int npcOriginY) {
        super(npcImage, npcOriginX, npcOriginY);
    }

    /** 玩家靠近时向其移动，否则随机巡游。
     * @param scrollMap 当前滚屏地图
     * @param player    追踪目标
     */
    public final void chasePlayer(ScrollMap scrollMap, AnimatedSprite player) {
        // The player's map position is its screen x/y plus the map's pixel offset plus the view
        // column/row times 16. Chasing starts only when both axes are strictly within 64 pixels of
        // the origin. Example: screen x 40, pixelOffsetX 8, viewCol 3 gives 96, which is inside
        // (36, 164) for originX 100.
        if (player.getX() + scrollMap.pixelOffsetX + (scrollMap.viewCol * 16) < originX + 64
                && player.getX() + scrollMap.pixelOffsetX + (scrollMap.viewCol * 16) > originX - 64
                && player.getY() + scrollMap.pixelOffsetY + (scrollMap.viewRow * 16) < originY + 64
                && player.getY() + scrollMap.pixelOffsetY + (scrollMap.viewRow * 16) > originY - 64) {
            aggro = true;
            // Directions are tried in a fixed order: right, left, up, down. A direction whose flag
            // was set by the last blocked move is skipped, so the NPC turns instead of pushing
            // into the same wall.
            if (!movingRight && player.getX() + scrollMap.pixelOffsetX + (scrollMap.viewCol * 16) > this.x) {
                // The sequence is reset only when the facing changes, or when the sequence length
                // equals frameCount, so an unchanged direction keeps its animation running.
                if (facing != 3 || this.sequence.length == this.frameCount) {
                    setSequence(AnimatedSprite.standFrames[3]);
                    facing = 3;
                }
                this.dx = 2;
                this.dy = 0;
            } else if (!movingLeft && player.getX() + scrollMap.pixelOffsetX + (scrollMap.viewCol * 16) < this.x) {
                if (facing != 2 || this.sequence.length == this.frameCount) {
                    setSequence(AnimatedSprite.standFrames[2]);
                    facing = 2;
                }
                this.dx = -2;
                this.dy = 0;
            } else if (!movingUp && player.getY() + scrollMap.pixelOffsetY + (scrollMap.viewRow * 16) < this.y) {
                if (facing != 0 || this.sequence.length == this.frameCount) {
                    setSequence(AnimatedSprite.standFrames[0]);
                    facing = 0;
                }
                this.dx = 0;
                this.dy = -2;
            } else if (!movingDown) {
                if (facing != 1 || this.sequence.length == this.frameCount) {
                    setSequence(AnimatedSprite.standFrames[1]);
                    facing = 1;
                }
                this.dx = 0;
                this.dy = 2;
            }

            // All flags are cleared before the move, so only the direction that blocks on this
            // call stays marked for the next one.
            movingUp = movingDown = movingLeft = movingRight = false;

            translate(dx, dy);

            // A nonzero tile means the move is blocked: the step is undone and only the flag for
            // the current facing is set.
            if (findBlockingTile(scrollMap.triggerMap, 16, 16, 0, 16, 0) != 0) {
                translate(-dx, -dy);

                switch (facing) {
                    case 0:
                        movingUp = true;
                        movingDown = false;
                        movingLeft = false;
                        movingRight = false;
                        break;
                    case 1:
                        movingUp = false;
                        movingDown = true;
                        movingLeft = false;
                        movingRight = false;
                        break;
                    case 2:
                        movingUp = false;
                        movingDown = false;
                        movingLeft = true;
                        movingRight = false;
                        break;
                    case 3:
                        movingUp = false;
                        movingDown = false;
                        movingLeft = false;
                        movingRight = true;
                        break;
                }
            }
            nextFrame();
        } else {
            // When the player leaves range, the origin moves to where the chase ended, so
            // wandering is then centred there.
            if (aggro) {
                originX = x;
                originY = y;
                aggro = false;
            }

            // cooldown 0 means a new leg starts: a facing from randomRange(0, 3) picks one of the
            // four 2-pixel steps.
            if (cooldown == 0) {
                facing = UiTools.randomRange(0, 3);
                setSequence(AnimatedSprite.standFrames[facing]);

                switch (facing) {
                    case 0:
                        this.dx = 0;
                        this.dy = -2;
                        break;
                    case 1:
                        this.dx = 0;
                        this.dy = 2;
                        break;
                    case 2:
                        this.dx = -2;
                        this.dy = 0;
                        break;
                    case 3:
                        this.dx = 2;
                        this.dy = 0;
                        break;
                }
            }

            translate(dx, dy);
            if (findBlockingTile(scrollMap.triggerMap, 16, 16, 0, 16, 0) != 0) {
                translate(-dx, -dy);
                // Setting 16 makes the increment below reach 17 and reset cooldown to 0, so the
                // next call picks a new direction right after a block.
                cooldown = 16;
            }
            nextFrame();


            // A direction lasts 16 calls (32 pixels) unless x and y are both at or past range
            // tiles from the origin. With range 0 both tests always hold, so cooldown resets every
            // call and the direction is picked again each time.
            if (++cooldown >= 16
                    || ((x >= originX + 16 * range || x <= originX - 16 * range)
                        && (y >= originY + 16 * range || y <= originY - 16 * range))) {
                cooldown = 0;
            }
        }
    }

    /** 闲逛状态的更新逻辑，随机巡游并避免碰撞。
     * @param scrollMap 当前滚屏地图
     */
    public final void updateIdle(ScrollMap scrollMap) {
        // Unlike the wander branch of chasePlayer, a direction is picked only when range is
        // positive, and walking frames are used. With range 0, dx and dy keep whatever values they
        // already hold.
        if (range > 0 && cooldown == 0) {
            facing = UiTools.randomRange(0, 3);
            setSequence(walkFrames[facing]);

            switch (facing) {
                case 0:
                    this.dx = 0;
                    this.dy = -2;
                    break;
                case 1:
                    this.dx = 0;
                    this.dy = 2;
                    break;
                case 2:
                    this.dx = -2;
                    this.dy = 0;
                    break;
                case 3:
                    this.dx = 2;
                    this.dy = 0;
                    break;
            }
        }

        translate(dx, dy);
        if (findBlockingTile(scrollMap.triggerMap, 16, 16, 0, 16, 0) != 0) {
            translate(-dx, -dy);

            cooldown = 16;
        }

        // The condition reads as (range == 0 && tick % 3 == 0) ? image != null : range > 0. Kind 1
        // never animates, wandering NPCs advance every call, and stationary ones with an image
        // advance on every third tick; a negative range never animates.
        if (kind != 1 && (range == 0 && GameScene.globalTick % 3 == 0 ? image != null : range > 0)) {
            nextFrame();
        }

        if (++cooldown >= 16
                || ((x >= originX + 16 * range || x <= originX - 16 * range)
                    && (y >= originY + 16 * range || y <= originY - 16 * range))) {
            cooldown = 0;
        }
    }

    /** 绘制 NPC 本体，并附带 pao 特效。
     * @param g 绘制目标图形上下文
     */
    public final void paint(Graphics g) {
        // A null context is rejected up front rather than failing partway through drawing.
        if (g == null) {
            throw new NullPointerException();
        }

        if (visible && image != null) {
            // The body is skipped once animFrame reaches 2, so a glowing NPC stops being drawn
            // shortly after the effect starts.
            if (animFrame < 2) {
                // The clip shows one frame with its bottom at y + 16. Shifting the image by the
                // current frame's offsets brings that frame under the clip.
                g.setClip(x, y + 16 - height, frameWidth, frameHeight);
                g.drawImage(
                        image,
                        x - frameOffsetX[sequence[sequenceIndex]],
                        y + 16 - height - frameOffsetY[sequence[sequenceIndex]],
                        Graphics.TOP | Graphics.LEFT);
            }

            if (glowing && paoImage != null) {
                SpriteDraw.drawColumnFrame(g, paoImage, animFrame % 4, 22, 22, x, y + 16 - height);
                // Kinds 100 to 104 get two more effect frames, 10 pixels lower, at x and at x +
                // 24.
                if (this.kind >= 100 && this.kind <= 104) {
                    SpriteDraw.drawColumnFrame(g, paoImage, animFrame % 4, 22, 22, this.x, this.y + 26 - height);
                    SpriteDraw.drawColumnFrame(g, paoImage, animFrame % 4, 22, 22, this.x + 24, this.y + 26 - height);
                }
                // The effect advances on even ticks only, so each effect frame shows for about two
                // ticks.
                if (GameScene.globalTick % 2 == 0) {
                    animFrame++;
                }
            }
        }
    }

    /** 从场景数据流中读取 NPC 属性与事件绑定。
     * @param in 场景数据输入流
     */
    public final void readFrom(DataInputStream in) throws Exception {
        // Position bytes are tile coordinates scaled by 16; they are signed, so -128 to 127 tiles.
        this.setPosition(in.readByte() * 16, in.readByte() * 16);

        this.kind    = in.readByte();
        this.range = in.readByte();
        // Kind 5 keeps whatever bounds it already has. Kinds 100 and up get an ElementConfig and
        // per-kind bounds; 102 faces left and 103/104 start with dx 10, dy -10. Other kinds use a
        // 10x10 box.
        if (this.kind != 5) {
            if (this.kind >= 100) {
                this.stats = new ElementConfig(this.kind);
                if (this.kind == 100) {
                    this.setBounds(2, 21, 28, 10);
                } else if (this.kind == 101) {
                    this.setBounds(27, 20, 32, 10);
                } else if (this.kind == 102) {
                    this.setBounds(10, 20, 40, 10);
                    this.facing = 2;
                } else if (this.kind == 103) {
                    this.setBounds(2, 21, 26, 10);
                    this.dx = 10;
                    this.dy = -10;
                } else if (this.kind == 104) {
                    this.setBounds(2, 21, 28, 20);
                    this.dx = 10;
                    this.dy = -10;
                } else
                    this.setBounds(2, 21, 14, 10);
            } else
                this.setBounds(3, 20, 10, 10);
        }

        // No sequence is set when range is at most 0 and kind is under 105. Kinds 105 and up stand
        // facing down, and other wandering kinds walk facing down.
        this.setSequence(range <= 0 && this.kind < 105 ? null : this.kind >= 105 ? standFrames[1] : walkFrames[1]);

        // Each of the six lists is a count byte followed by that many signed bytes, stored as
        // decimal strings. A negative count throws NegativeArraySizeException.
        byte count = in.readByte();
        int i = 0;

        hitIds = new String[count];
        for (; i < count; i++) {
            hitIds[i] = Integer.toString(in.readByte());
        }

        count = in.readByte();
        i = 0;
        moveIds = new String[count];
        for (; i < count; i++) {
            moveIds[i] = Integer.toString(in.readByte());
        }

        count = in.readByte();
        i = 0;
        attackIds = new String[count];
        for (; i < count; i++) {
            attackIds[i] = Integer.toString(in.readByte());
        }

        count = in.readByte();
        i = 0;
        deathIds = new String[count];
        for (; i < count; i++) {
            deathIds[i] = Integer.toString(in.readByte());
        }

        count = in.readByte();
        i = 0;
        talkIds = new String[count];
        for (; i < count; i++) {
            talkIds[i] = Integer.toString(in.readByte());
        }

        count = in.readByte();
        i = 0;
        spawnIds = new String[count];
        for (; i < count; i++) {
            spawnIds[i] = Integer.toString(in.readByte());
        }

        // The final byte is the NPC's id, so nothing after the six lists belongs to this NPC.
        id = Integer.toString(in.readByte());
    }
}
