/*
 * Drives the in-game event popups: it decides which scripted dialog an NPC or a map exit starts,
 * grants NPC rewards, and draws the message boxes and the active DialogPlayer each frame. The
 * trigger methods look up Mission records in GameModel.missionLoader by id string. When they start
 * a dialog, they replace gameState.dialog with a fresh DialogPlayer, set dialogOpen and set
 * GameScene.sceneMode to 1. grantRewards and moveToMapTarget instead fill messages and set
 * sceneMode to 2, and drawMessage pages through those lines until it returns sceneMode to 0.
 * eventData must point at the touched NPC before the NPC trigger methods run, and the closing
 * paths restore that NPC's sprite from returnState and clear it.
 */
package ui.game;

import control.GameConfig;
import dialog.DialogPlayer;
import elements.AnimatedSprite;
import elements.GameData;
import elements.Mission;
import elements.Npc;
import tools.ScreenSize;
import tools.SpriteDraw;
import tools.UiTools;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏内事件对话面板
 * 渲染文字消息弹窗（含物品图标）、对话播放器UI、
 * 物品获得提示、以及NPC碰撞事件的触发检测。
 */
public final class EventDialogPanel {

    /** 回引 GameModel */
    private GameModel       screen        = null;
    /** 回引 Screen，传给 DialogPlayer 构造 */
    private GameScene     gameState     = null;

    // ---- 公开状态 ----
    public          Mission         currentEvent  = null;
    /**
     * Scratch holder for the prerequisite mission being compared inside checkRequirements; its
     * value only matters during that loop.
     */
    public          Mission         checkedEvent  = null;
    /**
     * Icon sheet cached by drawIcon. It is set to null whenever the message index advances, so the
     * next message reloads whichever sheet its item needs.
     */
    public          Image           pageImage     = null;
    /**
     * Item id of the current message. It picks both the icon and whether the box reserves 40px for
     * one; -1, 0, 1, 6, 7 and 8 mean text only. grantRewards leaves the last item id here, and
     * drawQueuedMessage copies dialog.rewardType into it every frame.
     */
    public          int             stage         = 0;
    /**
     * Position in messages or messageQueue, shared by both draw methods; reset to 0 after the last
     * entry.
     */
    public          int             index         = 0;
    /**
     * Lines for drawMessage: one per reward from grantRewards, or a single exit label from
     * moveToMapTarget.
     */
    public          String[]        messages      = null;
    /**
     * Strings shown by drawQueuedMessage while dialog.itemGiven is set. Being static, it is shared
     * by every panel, and it is swapped for a new empty Vector once fully shown.
     */
    public static Vector              messageQueue  = new Vector();
    /**
     * NPC the current interaction is about. The trigger methods read its arrays without a null
     * check, so it must be assigned first; each closing path sets it back to null.
     */
    public          Npc             eventData     = null;
    /**
     * The NPC's sequenceIndex as saved by processEvent, restored as its frame when the interaction
     * ends.
     */
    public          int             returnState   = 0;
    /**
     * Counts renderDialog calls made while the screen is not shaking.
     */
    private         int             tickCount     = 0;

    /**
     * Only stores the two back-references, so all event state starts null or 0 until a trigger
     * method fills it.
     */
    public EventDialogPanel(GameModel screen, GameScene gameState) {
        this.screen    = screen;
        this.gameState = gameState;
    }

    // =========================================================
    // 公共绘制
    // =========================================================

    /** 渲染消息弹框（奖励或事件提示，逐条显示） */
    public final void drawMessage(Graphics graphics) {
        graphics.setFont(UiTools.smallFont);
        int screenWidth      = 0;
        int textTop          = 0;
        // The current line's width sizes both the frame and the clip, so messages must be non-null
        // and index must be in range here.
        int textWidth        = UiTools.smallFont.stringWidth(this.messages[this.index]);

        // 有物品图标的消息多留 40px 高度
        final int panelHeight = (this.stage == -1 || this.stage == 0 || this.stage == 1
                || this.stage == 6 || this.stage == 7 || this.stage == 8)
                ? UiTools.smallFont.getHeight()
                : UiTools.smallFont.getHeight() + 40;

        // Reset to a full-screen clip so the frame border, which extends 10px beyond the text, is
        // not cut by an earlier clip.
        graphics.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
        int panelLeft = screenWidth  = 0;
        int panelTop  = textTop      = 0;
        // Centres the text horizontally. With a 240px screen and 100px text: halfScreenWidth 120,
        // textLeft 70, and the frame is drawn from x 60 with width 120, leaving 10px either side.
        int textLeft  = ScreenSize.halfScreenWidth  - textWidth  / 2;
        // Centres the box vertically. With halfScreenHeight 160 and a 16px font plus a 40px icon:
        // panelHeight 56, contentTop 132, and the frame spans from y 128 with height 64.
        int contentTop = ScreenSize.halfScreenHeight - panelHeight / 2;
        UiTools.drawFrameBorder(graphics, 20 + textWidth, panelHeight + 8,
                                textLeft - 10, contentTop - 4, 0);
        graphics.setColor(0xffffff);
        // From here on, the text and the icon are clipped to the text column inside the frame.
        graphics.setClip(ScreenSize.halfScreenWidth - textWidth / 2,
                contentTop, textWidth, panelHeight);

        // Text-only stages put the text at the top of the box; stages with an icon push it 40px
        // down, below the icon.
        if (this.stage == -1 || this.stage == 0 || this.stage == 1
                || this.stage == 6 || this.stage == 7 || this.stage == 8) {
            // 17 is the MIDP value of HCENTER | TOP (1 + 16), so the text is centred on
            // halfScreenWidth.
            UiTools.drawText(graphics, this.messages[this.index],
                    ScreenSize.halfScreenWidth, contentTop, 17);
        } else {
            UiTools.drawText(graphics, this.messages[this.index],
                    ScreenSize.halfScreenWidth, contentTop + 40, 17);
        }

        drawIcon(graphics, contentTop);

        // A message stays until GameScene.globalTick exceeds 15. Resetting the counter here gives
        // each following message the same span.
        if (GameScene.globalTick > 15) {
            this.index++;
            GameScene.globalTick = 0;
            // Clearing the cached sheet lets drawIcon load the right sheet for the next item.
            this.pageImage = null;
            // After the last line, index rewinds for the next batch and sceneMode 0 hands control
            // back to normal play.
            if (this.index == this.messages.length) {
                this.index = 0;
                GameScene.sceneMode = 0;
            }
        }
    }

    /** 渲染队列消息（全部消息播完后继续对话脚本） */
    private void drawQueuedMessage(Graphics graphics) {
        graphics.setFont(UiTools.smallFont);
        int screenWidth      = 0;
        int textTop          = 0;
        // Reads the static queue with the same index field that drawMessage uses.
        int textWidth        = UiTools.smallFont.stringWidth(
                (String) this.messageQueue.elementAt(this.index));

        graphics.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
        // The icon follows the reward type the dialog script reported, not the value grantRewards
        // left behind.
        this.stage = this.gameState.dialog.rewardType;

        final int panelHeight = (this.stage == -1 || this.stage == 0 || this.stage == 1
                || this.stage == 6 || this.stage == 7 || this.stage == 8)
                ? UiTools.smallFont.getHeight()
                : UiTools.smallFont.getHeight() + 40;

        int panelLeft = screenWidth  = 0;
        int panelTop  = textTop      = 0;
        int textLeft  = ScreenSize.halfScreenWidth  - textWidth  / 2;
        int contentTop = ScreenSize.halfScreenHeight - panelHeight / 2;
        UiTools.drawFrameBorder(graphics, 20 + textWidth, panelHeight + 8,
                                textLeft - 10, contentTop - 4, 0);
        graphics.setColor(0xffffff);
        graphics.setClip(ScreenSize.halfScreenWidth - textWidth / 2,
                contentTop, textWidth, panelHeight);

        if (this.stage == -1 || this.stage == 0 || this.stage == 1
                || this.stage == 6 || this.stage == 7 || this.stage == 8) {
            UiTools.drawText(graphics, (String) this.messageQueue.elementAt(this.index),
                    ScreenSize.halfScreenWidth, contentTop, 17);
        } else {
            UiTools.drawText(graphics, (String) this.messageQueue.elementAt(this.index),
                    ScreenSize.halfScreenWidth, contentTop + 40, 17);
        }

        drawIcon(graphics, contentTop);

        // Same 16-tick paging as drawMessage.
        if (GameScene.globalTick > 15) {
            this.index++;
            GameScene.globalTick = 0;
            this.pageImage = null;

            // When the queue is exhausted it is emptied and replaced, itemGiven is cleared so
            // renderDialog stops routing here, and finished plus advance() resume the dialog
            // script.
            if (this.index == this.messageQueue.size()) {
                this.messageQueue.removeAllElements();
                this.messageQueue = null;
                this.messageQueue = new Vector();
                this.index        = 0;
                this.gameState.dialog.itemGiven = false;
                this.gameState.dialog.finished  = true;
                this.gameState.dialog.advance();
            }
        }
    }

    /** 在消息框顶部绘制物品图标 */
    private final void drawIcon(Graphics graphics, int contentTop) {
        // Stages at or below 1, above 65, or from 6 to 8 have no icon. Stages 9–19 and 36–49 also
        // fall through both branches below and draw nothing.
        if (this.stage <= 1 || this.stage > 65 || (this.stage >= 6 && this.stage <= 8)) return;

        // These item ids live on a sheet five cells wide.
        if ((this.stage >= 50 && this.stage <= 65)
                || this.stage == 32 || this.stage == 33 || this.stage == 34 || this.stage == 5) {
            if (this.pageImage == null) this.pageImage = UiTools.loadImage("/pro/pro_he40.png");
            // getItemSlot maps the item id to a cell index; -1 means the item has no cell, and a
            // failed load leaves pageImage null. In either case nothing is drawn.
            int slot = GameData.getItemSlot(this.stage);
            if (slot == -1 || this.pageImage == null) return;
            // The slot becomes column and row. For example, slot 7 on this 5-wide sheet is column
            // 2, row 1. The 40x40 cell is centred horizontally at the top of the box.
            SpriteDraw.drawFrame(graphics, this.pageImage,
                    slot % 5, slot / 5, 40, 40,
                    ScreenSize.halfScreenWidth - 20, contentTop);

        } else if ((this.stage >= 20 && this.stage <= 31)
                || (this.stage >= 2 && this.stage <= 4)
                || this.stage == 35) {
            // These item ids use a sheet four cells wide.
            if (this.pageImage == null) this.pageImage = UiTools.loadImage("/pro/wea_he40.png");
            int slot = GameData.getItemSlot(this.stage);
            if (slot == -1 || this.pageImage == null) return;
            // With 4 columns, slot 7 becomes column 3, row 1.
            SpriteDraw.drawFrame(graphics, this.pageImage,
                    slot % 4, slot / 4, 40, 40,
                    ScreenSize.halfScreenWidth - 20, contentTop);
        }
    }

    // =========================================================
    // 事件触发
    // =========================================================

    /** 显示下一幕对白（等待玩家对话事件触发） */
    public final void showPendingDialog() {
        // An NPC with no talk ids starts nothing and leaves sceneMode unchanged.
        if (this.eventData.talkIds.length == 0) return;
        for (int i = 0; i < this.eventData.talkIds.length; i++) {
            // The first listed mission whose kind is 0 wins; later ids are not examined.
            this.currentEvent = (Mission) GameModel.missionLoader.missions.get(this.eventData.talkIds[i]);
            if (this.currentEvent.kind == 0) {
                this.gameState.dialog = null;
                // Every trigger method builds its DialogPlayer with these same constructor
                // arguments and startDialog layout values.
                this.gameState.dialog = new DialogPlayer(this.gameState, null, 2, 1, 10);
                // The dialog id comes from attackIds at the same index, so attackIds is read as a
                // parallel array to talkIds and must be at least as long.
                this.gameState.dialog.startDialog(this.eventData.attackIds[i], 0, 0, 60, 28, 33);
                this.gameState.dialogOpen = true;
                if (this.eventData != null) {
                    this.eventData.showingHit = true;
                }
                // sceneMode 1 is the value every dialog-starting method here sets.
                GameScene.sceneMode = 1;
                return;
            }
        }
    }

    /**
     * 检查NPC事件的前置条件。
     * 找到类型为 1 的事件时，按条件结果显示对应对白并返回 false；否则返回 true。
     */
    public final boolean checkRequirements() {
        // An NPC with no spawn ids has no prerequisites, so the caller may proceed.
        if (this.eventData.spawnIds.length == 0) return true;

        for (int i = 0; i < this.eventData.spawnIds.length; i++) {
            this.currentEvent = (Mission) GameModel.missionLoader.missions.get(this.eventData.spawnIds[i]);
            // Only kind-1 missions carry prerequisites, and the first one found decides the
            // result.
            if (this.currentEvent.kind != 1) continue;

            int met      = 0;
            int required = 0;
            int eventCondCount = 0;
            // keys[2] lists prerequisite mission ids and values[2] the kind each must have. Each
            // triggers row is read as [type, amount].
            int condCount = this.currentEvent.keys[2].length;
            int itemCondCount = this.currentEvent.triggers.length;

            // 事件状态条件
            for (int j = 0; j < condCount; j++) {
                this.checkedEvent = (Mission) GameModel.missionLoader.missions.get(this.currentEvent.keys[2][j]);
                // A prerequisite counts as met when that mission's current kind equals the
                // required value.
                if (this.checkedEvent.kind == this.currentEvent.values[2][j]) {
                    met++;
                }
            }

            // 金钱/物品条件
            for (int j = 0; j < itemCondCount; j++) {
                // Type 1 is a money threshold. Any other type is an item id tested with hasItem,
                // and its amount column is not read.
                if (this.currentEvent.triggers[j][0] == 1) {
                    if (GameData.money >= this.currentEvent.triggers[j][1]) met++;
                } else {
                    if (GameData.hasItem(this.currentEvent.triggers[j][0])) met++;
                }
            }

            // Every condition must hold. With 2 state conditions and 1 money condition, met must
            // reach 3. A mission with no conditions passes, since 0 == 0.
            if (met == condCount + itemCondCount) {
                // 所有条件满足，播放完成对白
                this.gameState.dialog = null;
                this.gameState.dialog = new DialogPlayer(this.gameState, null, 2, 1, 10);
                // deathIds is indexed in parallel with spawnIds.
                this.gameState.dialog.startDialog(this.eventData.deathIds[i], 0, 0, 60, 28, 33);
                this.gameState.dialogOpen = true;
                if (this.eventData != null) {
                    this.eventData.showingHit = true;
                }
                GameScene.sceneMode = 1;
                return false;

            } else if (this.eventData.moveIds.length == 0) {
                // 未满足条件，播放随机提示消息；没有提示时交给 showRandomMessage 恢复 NPC
                if (this.eventData.hitIds.length == 0) return false;
                this.gameState.dialog = null;
                this.gameState.dialog = new DialogPlayer(this.gameState, null, 2, 1, 10);
                // The random index is drawn with bounds 0 and hitIds.length - 1.
                int msgIdx = UiTools.randomRange(0, this.eventData.hitIds.length - 1);
                this.gameState.dialog.startDialog(this.eventData.hitIds[msgIdx], 0, 0, 60, 28, 33);
                this.gameState.dialogOpen = true;
                if (this.eventData != null) {
                    this.eventData.showingHit = true;
                }
                GameScene.sceneMode = 1;
                return false;

            } else {
                // 条件不满足，显示前置对白
                this.gameState.dialog = null;
                this.gameState.dialog = new DialogPlayer(this.gameState, null, 2, 1, 10);
                // moveIds is also indexed in parallel with spawnIds.
                this.gameState.dialog.startDialog(this.eventData.moveIds[i], 0, 0, 60, 28, 33);
                this.gameState.dialogOpen = true;
                if (this.eventData != null) {
                    this.eventData.showingHit = true;
                }
                GameScene.sceneMode = 1;
                return false;
            }
        }
        // Reached only when no spawn id refers to a kind-1 mission.
        return true;
    }

    /** 播放随机碰撞提示消息；没有提示时恢复 NPC 状态 */
    public final void showRandomMessage() {
        // With hints available, one is picked at random and played like any other dialog.
        if (this.eventData.hitIds.length != 0) {
            this.gameState.dialog = null;
            this.gameState.dialog = new DialogPlayer(this.gameState, null, 2, 1, 10);
            int msgIdx = UiTools.randomRange(0, this.eventData.hitIds.length - 1);
            this.gameState.dialog.startDialog(this.eventData.hitIds[msgIdx], 0, 0, 60, 28, 33);
            this.gameState.dialogOpen = true;
            if (this.eventData != null) {
                this.eventData.showingHit = true;
            }
            GameScene.sceneMode = 1;
        } else if (this.eventData != null && this.eventData.image != null) {
            if (this.eventData.range > 0) {
                this.eventData.setSequence(AnimatedSprite.walkFrames[this.eventData.facing]);
            }
            this.eventData.setFrame(this.returnState);
            this.eventData = null;
        }
    }

    // =========================================================
    // 静态辅助：角色对齐（交互时朝向执行者）
    // =========================================================

    /** 将某精灵朝向指定方向（静态，不依赖面板状态） */
    public static void alignPlayer(AnimatedSprite sprite) {
        // Each direction's standing frame sits 6 apart in the sheet: -1→0, -2→6, -3→12, -4→18. Any
        // other key value leaves the sprite untouched.
        switch (GameScene.heldKey) {
            case -1:
                sprite.setSequence(null);
                sprite.setFrame(0);
                break;
            case -2:
                sprite.setSequence(null);
                sprite.setFrame(6);
                break;
            case -3:
                sprite.setSequence(null);
                sprite.setFrame(12);
                break;
            case -4:
                sprite.setSequence(null);
                sprite.setFrame(18);
                break;
        }
    }

    /** 静态朝向重载：让精灵朝向目标NPC */
    private static void alignPlayerWithEvent(AnimatedSprite sprite, Npc npc) {
        // Same key-to-frame mapping as alignPlayer. In addition, a walking NPC is turned with
        // walkFrames, and the sprite is nudged frameDelay pixels: -4 left, -3 right, -2 up, -1
        // down.
        switch (GameScene.heldKey) {
            case -4:
                if (npc.range > 0) npc.setSequence(AnimatedSprite.walkFrames[2]);
                sprite.setSequence(null);
                sprite.setFrame(18);
                sprite.translate(-sprite.frameDelay, 0);
                break;
            case -3:
                if (npc.range > 0) npc.setSequence(AnimatedSprite.walkFrames[3]);
                sprite.setSequence(null);
                sprite.setFrame(12);
                sprite.translate(sprite.frameDelay, 0);
                break;
            case -2:
                if (npc.range > 0) npc.setSequence(AnimatedSprite.walkFrames[0]);
                sprite.setSequence(null);
                sprite.setFrame(6);
                sprite.translate(0, -sprite.frameDelay);
                break;
            case -1:
                if (npc.range > 0) npc.setSequence(AnimatedSprite.walkFrames[1]);
                sprite.setSequence(null);
                sprite.setFrame(0);
                sprite.translate(0, sprite.frameDelay);
                break;
            case 0:
                // 无方向键时按 NPC 朝向设置角色帧
                switch (npc.facing) {
                    // The NPC's facing picks the matching player frame: facing 0→6, 1→0, 2→18,
                    // 3→12. This matches the pairs above, where for example key -2 sets
                    // walkFrames[0] on the NPC and frame 6 on the player.
                    case 0: sprite.setSequence(null); sprite.setFrame(6);  break;
                    case 1: sprite.setSequence(null); sprite.setFrame(0);  break;
                    case 2: sprite.setSequence(null); sprite.setFrame(18); break;
                    case 3: sprite.setSequence(null); sprite.setFrame(12); break;
                }
                break;
        }
    }

    /**
     * 记录 NPC 当前状态，并按需让角色朝向 NPC。
     * @return NPC 类型为 1 时返回 true
     */
    public final boolean processEvent(AnimatedSprite sprite, boolean npcTalking) {
        // Saved before alignment changes the NPC's sequence, so the closing paths can put the NPC
        // back as it was.
        this.returnState = this.eventData.sequenceIndex;
        // Kind-2 NPCs, and an interaction flagged as npcTalking, are not turned towards.
        if (this.eventData.kind != 2 && !npcTalking) {
            alignPlayerWithEvent(sprite, this.eventData);
        }
        if (this.eventData.kind == 1) {
            return true;
        }
        return false;
    }

    /** 给予 NPC 所携带的物品和金钱，构建提示消息 */
    public final void grantRewards() {
        // An id of "0" means the NPC has no mission attached.
        if (this.eventData.id.equals("0")) return;

        Mission event = null;
        event = (Mission) GameModel.missionLoader.missions.get(this.eventData.id);

        // Only kind-6 missions pay out; switching the kind to 7 below means a later call returns
        // here, so rewards are given once.
        if (event.kind != 6) return;

        // Frame 1 is the NPC's sprite after it has handed over its rewards.
        this.eventData.setFrame(1);
        if (event.kind == 6) {
            event.kind = 7;
        }

        int rewards = 0;
        // Each events row is [type, amount]; type 1 is money and any other type is an item id.
        if ((rewards = event.events.length) != 0) {
            this.messages = null;
            this.messages = new String[rewards];
            for (int i = 0; i < rewards; i++) {
                if (event.events[i][0] == 1) {
                    this.messages[i] = "获得金钱x" + event.events[i][1];
                    GameData.money += event.events[i][1];
                } else {
                    this.messages[i] = "获得"
                            + GameModel.itemCatalog.itemName(event.events[i][0])
                            + "x" + event.events[i][1];
                    GameData.applyItemEffect(event.events[i][0], event.events[i][1]);
                    // stage ends as the last item's id, and drawMessage uses that one stage for
                    // every line. With rows {1,100} and {23,2}, the result is a money line and an
                    // item line, money grows by 100, and stage is 23.
                    this.stage = event.events[i][0];
                }
            }
        }

        // The tick counter is reset so the first message gets its full display time.
        GameScene.globalTick = 0;
        // Popup mode starts only if there were rewards. With an empty events list, the messages
        // from earlier are kept and eventData stays set.
        if (rewards != 0) {
            this.eventData = null;
            GameScene.sceneMode = 2;
        }
    }

    // =========================================================
    // 地图转场
    // =========================================================

    /** 按出口切换地图，或显示出口所关联事件的提示 */
    public final void moveToMapTarget(int mapIndex) {
        // Exit indices start at 11, so mapIndex 13 reads outputs[2]. Each row is [target map,
        // entry index, gating mission id].
        int triggerState = this.gameState.sceneData.outputs[mapIndex - 11][2];
        // A gating id of 0 means the exit is always open.
        if (triggerState == 0) {
            // 无前置事件，直接转场
            GameScene.sceneMode = 0;
            GameConfig.mapId = this.gameState.sceneData.outputs[mapIndex - 11][0];
            GameConfig.entryIndex = this.gameState.sceneData.outputs[mapIndex - 11][1];
            // mapId and entryIndex must be set before startStage(0) loads the new stage.
            this.screen.startStage(0);
        } else {
            Mission entry = null;
            // The gating mission is looked up by its id as a string.
            entry = (Mission) GameModel.missionLoader.missions.get(
                    Integer.toString(this.gameState.sceneData.outputs[mapIndex - 11][2]));

            if (entry.kind == 2) {
                // 事件状态为 2 时直接转场
                GameScene.sceneMode = 0;
                GameConfig.mapId = this.gameState.sceneData.outputs[mapIndex - 11][0];
                GameConfig.entryIndex = this.gameState.sceneData.outputs[mapIndex - 11][1];
                this.screen.startStage(0);
                return;
            }

            // Kind 8 shows the mission's label as a one-line popup, unless the label is the
            // literal "NULL".
            if (entry.kind == 8) {
                if (!entry.label.equals("NULL")) {
                    this.messages = null;
                    this.messages = new String[1];
                    this.messages[0] = entry.label;
                    GameScene.globalTick = 0;
                    GameScene.sceneMode = 2;
                }
                return;
            }

            // 查询事件表（结果未使用）
            if (entry.kind == 1 && entry.keys[2].length > 0) {
                // For any other kind, the exit neither changes map nor shows a message.
                for (int i = 0; i < entry.keys[2].length; i++) {
                    GameModel.missionLoader.missions.get(Integer.toString(i));
                }
            }
        }
    }

    // =========================================================
    // 对话播放器管理
    // =========================================================

    /** 处理屏幕震动（由 renderDialog 内调用） */
    private void shakeScreen(Graphics graphics) {
        // While shaking, gotoX is the amplitude and gotoY counts down the frames.
        if (!this.gameState.dialog.shaking) return;

        // Post-decrement compares the old value. Starting from gotoY 3, the frames see 2, 1, 0 and
        // -1 (alternating +, -, +, -, since -1 % 2 is -1 in Java), and the next call ends the
        // shake.
        if (this.gameState.dialog.gotoY-- < 0) {
            this.gameState.dialog.gotoX      = 0;
            this.gameState.dialog.gotoY      = 0;
            this.gameState.dialog.shaking    = false;
            this.gameState.dialog.repeat     = false;
            // Translating by the negative of the current offset returns the origin to (0, 0) after
            // the accumulated shake offsets.
            graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
            // Once the shake ends, the script is released to continue with finished and advance().
            DialogPlayer.ready = true;
            this.gameState.dialog.finished = true;
            this.gameState.dialog.advance();
            return;
        }

        if (this.gameState.dialog.gotoY % 2 == 0) {
            graphics.translate(0, this.gameState.dialog.gotoX);
        } else {
            graphics.translate(0, -this.gameState.dialog.gotoX);
        }
    }

    /** 每帧渲染正在播放的对话 */
    public final void renderDialog(Graphics graphics) {
        // The repeat flag selects shake mode instead of normal drawing. While flagSet is on,
        // nothing is drawn here, only the counter advances.
        if (!this.gameState.dialog.repeat) {
            if (!this.gameState.dialog.flagSet) {
                if (this.gameState.dialog.autoAdvance) {
                    this.gameState.dialog.draw(graphics);
                } else if (this.gameState.dialog.itemGiven) {
                    drawQueuedMessage(graphics);
                } else if (this.gameState.dialog.actionDone) {
                    // An action step blanks the screen to black and centres the dialog's nextScene
                    // text.
                    graphics.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
                    UiTools.drawText(graphics, this.gameState.dialog.nextScene,
                            ScreenSize.halfScreenWidth, ScreenSize.halfScreenHeight, 17);
                }
            }
            this.tickCount++;
        } else {
            shakeScreen(graphics);
        }
    }

    /** 每帧检查对话是否播放完毕，完毕则清理并恢复游戏 */
    public final void closeDialogIfDone() {
        // update runs first, so gameState.dialog is null-checked again afterwards.
        this.gameState.dialog.update(this.gameState);
        if (this.gameState.dialog != null && !this.gameState.dialog.autoAdvance) {
            // A non-auto dialog is finished once entryIndex reaches entryCount.
            if (this.gameState.dialog.entryIndex >= this.gameState.dialog.entryCount) {
                // A walking NPC resumes its walk sequence; a still NPC gets its saved frame back.
                if (this.eventData != null && this.eventData.image != null) {
                    if (this.eventData.range > 0) {
                        this.eventData.setSequence(AnimatedSprite.walkFrames[this.eventData.facing]);
                    } else {
                        this.eventData.setFrame(this.returnState);
                    }
                    this.eventData.showingHit = false;
                    this.eventData            = null;
                }
                // release runs before the reference is dropped, and dialogOpen plus sceneMode 0
                // return control to the map.
                this.gameState.dialog.release();
                this.gameState.dialog = null;
                this.gameState.dialogOpen = false;
                GameScene.sceneMode = 0;
            }
        }
    }

    /**
     * 对话播放中用户按键处理。
     * 左键/4键选择 6，右键/6键选择 61，确认键/5键确认。
     */
    public final void handleKey(int keyCode) {
        // 53, 52 and 54 are the MIDP key codes for the number keys '5', '4' and '6'.
        switch (keyCode) {
            case -5:
            case 53:
                // When flagSet is on, a frameDelay of 6 clears flagSet and steps the script; the
                // dialog closes only if advance() returns true. Any other frameDelay, such as 61,
                // closes it at once.
                if (this.gameState.dialog.flagSet) {
                    if (this.gameState.dialog.frameDelay == 6) {
                        this.gameState.dialog.flagSet = false;
                        if (this.gameState.dialog.advance()) {
                            if (this.eventData != null && this.eventData.image != null) {
                                if (this.eventData.range > 0) {
                                    this.eventData.setSequence(AnimatedSprite.walkFrames[this.eventData.facing]);
                                } else {
                                    this.eventData.setFrame(this.returnState);
                                }
                                this.eventData.showingHit = false;
                                this.eventData             = null;
                            }
                            if (this.gameState.dialog != null) {
                                this.gameState.dialog.release();
                                this.gameState.dialog = null;
                                this.gameState.dialogOpen = false;
                            }
                            GameScene.sceneMode = 0;
                            return;
                        }
                        return;
                    }
                    if (this.eventData != null && this.eventData.image != null) {
                        if (this.eventData.range > 0) {
                            this.eventData.setSequence(AnimatedSprite.walkFrames[this.eventData.facing]);
                        } else {
                            this.eventData.setFrame(this.returnState);
                        }
                        this.eventData.showingHit = false;
                        this.eventData             = null;
                    }
                    if (this.gameState.dialog != null) {
                        this.gameState.dialog.release();
                        this.gameState.dialog = null;
                        this.gameState.dialogOpen = false;
                    }
                    GameScene.sceneMode = 0;
                    return;
                } else if (this.gameState.dialog.autoAdvance) {
                    if (this.gameState.dialog.advance()) {
                        if (this.eventData != null && this.eventData.image != null) {
                            if (this.eventData.range > 0) {
                                this.eventData.setSequence(AnimatedSprite.walkFrames[this.eventData.facing]);
                            } else {
                                this.eventData.setFrame(this.returnState);
                            }
                            this.eventData.showingHit = false;
                            this.eventData             = null;
                        }
                        if (this.gameState.dialog != null) {
                            this.gameState.dialog.release();
                            this.gameState.dialog = null;
                            this.gameState.dialogOpen = false;
                        }
                        GameScene.sceneMode = 0;
                    }
                    return;
                }
                // If neither flagSet nor autoAdvance is on, confirm does nothing.
                break;
            case -4:
            case 54:
                // frameDelay holds the current choice; handleKey reads 6 as the option that
                // continues the script.
                this.gameState.dialog.frameDelay = 61;
                return;
            case -3:
            case 52:
                this.gameState.dialog.frameDelay = 6;
                return;
            default:
                break;
        }
    }

    /** 当前地图链式对白中触发下一段 */
    public final void showNextDialog() {
        // interfaceSources and interfaceTargets are read as parallel arrays indexed by the entry
        // point the player arrived through.
        if (this.gameState.sceneData.interfaceSources[GameConfig.entryIndex].length == 0) return;

        for (int i = 0; i < this.gameState.sceneData.interfaceSources[GameConfig.entryIndex].length; i++) {
            this.currentEvent = (Mission) GameModel.missionLoader.missions.get(
                    Integer.toString(this.gameState.sceneData.interfaceSources[GameConfig.entryIndex][i]));

            // The first source mission whose kind is 1 starts the dialog listed at the same index
            // in interfaceTargets; eventData is not involved.
            if (this.currentEvent.kind == 1) {
                this.gameState.dialog = null;
                this.gameState.dialog = new DialogPlayer(this.gameState, null, 2, 1, 10);
                this.gameState.dialog.startDialog(
                        Integer.toString(this.gameState.sceneData.interfaceTargets[GameConfig.entryIndex][i]),
                        0, 0, 60, 28, 33);
                this.gameState.dialogOpen = true;
                GameScene.sceneMode = 1;
                return;
            }
        }
    }
}
