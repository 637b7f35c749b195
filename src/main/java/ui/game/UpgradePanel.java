/*
 * Runs a shop screen where the player cycles through catalog entries, confirms a purchase and sees
 * the result. A single state value drives the screen: 0 is browsing, 1 asks for confirmation, 2
 * waits after the money has been taken, 3 reports a bought item or a full stock, 4 reports too
 * little money and 5 reports a maxed stat. keyPressed moves between these states and deducts
 * GameData.money. update applies the item's effect fifteen ticks into state 2, and render and
 * drawHints draw the entry and the message for the current state. resetState loads the image that
 * render draws and sets the vertical offset, so it belongs before the first frame.
 */
package ui.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import control.GameCanvas;
import elements.GameData;
import tools.KeyFlags;
import tools.ScreenSize;
import tools.TextResources;
import tools.UiTools;
import ui.Screen;

public final class UpgradePanel extends Screen {
    public GameModel game = null;
    public Image characterImage = null;
    public int offsetY = 0;
    /**
     * Index into GameModel.itemCatalog.names and costs. Entries 0–2 are owned-once items checked
     * in GameData.itemSlots[3], entry 3 is bought in batches of amount, and entries 4–6 raise
     * attack, defense and max health.
     */
    public int selectedIndex = 0;
    /**
     * Batch size used only for catalog entry 3, both in its displayed name and in applyItemEffect;
     * resetState puts it back to 10.
     */
    public int amount = 10;
    public int state = 0;
    /**
     * Set true by update when a purchase is applied and false by the gem-limit refusal, so state 3
     * can tell the two outcomes apart.
     */
    public boolean confirmed = false;
    /**
     * Frame counter advanced in update. keyPressed zeroes it on a purchase attempt so the
     * fifteen-tick wait in state 2 starts from zero, and drawHints uses it to blink the arrows.
     */
    public int tick = 0;

    public UpgradePanel(GameCanvas canvas, GameModel parent) {
        this.game = parent;
    }

    /**
     * Always reports false; the per-visit setup is done in resetState instead.
     */
    public final boolean step() {
        return false;
    }

    /**
     * Heights in the listed bands get a fixed offset, e.g. 240 gives 16 and 300 gives 56. A height
     * outside every band, such as 230 or 260, keeps whatever offset was set before.
     */
    public final void resetState() {
        if (ScreenSize.screenHeight <= 208) {
            this.offsetY = 0;
        } else if (ScreenSize.screenHeight > 208 && ScreenSize.screenHeight <= 220) {
            this.offsetY = 6;
        } else if (ScreenSize.screenHeight == 240) {
            this.offsetY = 16;
        } else if (ScreenSize.screenHeight >= 294 && ScreenSize.screenHeight <= 320) {
            this.offsetY = 56;
        }

        // Return to browsing the first entry with a fresh batch size, so a previous visit leaves
        // no half-finished purchase.
        this.selectedIndex = 0;
        this.state = 0;
        this.confirmed = false;
        this.amount = 10;
        this.loadImage();
    }

    private void loadImage() {
        this.characterImage = UiTools.loadImage("/ui/cha.png");
    }

    /**
     * Draws the selected entry: its name at offsetY + 32, the price one line lower, and the second
     * name string at offsetY + 106. Anchor 17 is HCENTER | TOP, so each string is centred on the
     * screen.
     */
    public final void render(Graphics g) {
        g.setColor(16776960);
        g.setFont(UiTools.smallFont);
        // Entry 3 shows its batch size, e.g. the name followed by " x 10".
        if (this.selectedIndex == 3)
            g.drawString(
                    GameModel.itemCatalog.names[this.selectedIndex][0] + " x " + this.amount,
                    ScreenSize.halfScreenWidth, this.offsetY + 32, 17);
        else
            g.drawString(GameModel.itemCatalog.names[this.selectedIndex][0], ScreenSize.halfScreenWidth, this.offsetY + 32, 17);

        g.drawString(GameModel.itemCatalog.names[this.selectedIndex][1], ScreenSize.halfScreenWidth, this.offsetY + 106, 17);
        g.drawString(TextResources.priceText
                        + GameModel.itemCatalog.costs[this.selectedIndex], ScreenSize.halfScreenWidth,
                this.offsetY + 35 + UiTools.lineHeight, 17);
        // For an owned-once item whose slot is filled, the image is drawn over the name position.
        if (this.selectedIndex < 3 && GameData.itemSlots[3][
                this.selectedIndex] != -1) {
            g.drawImage(this.characterImage, ScreenSize.halfScreenWidth, this.offsetY + 32, 17);
        }
    }

    /**
     * The first switch draws the message box for the current state. The second draws the soft-key
     * label in the bottom-left corner (anchor 36 is BOTTOM | LEFT), which only states 0 and 1
     * have.
     */
    public final void drawHints(Graphics g) {
        g.setFont(UiTools.smallFont);
        switch (this.state) {
            case 0:
                // The arrows are hidden on every fifth tick, which makes them blink; they sit 55
                // pixels left and right of centre.
                if (this.tick % 5 != 0) {
                    g.setColor(14858596);
                    UiTools.drawArrow(g,
                            ScreenSize.halfScreenWidth - 64 + 9, this.offsetY + 48, 0);
                    UiTools.drawArrow(g,
                            ScreenSize.halfScreenWidth + 64 - 9, this.offsetY + 48, 1);
                }
                break;
            case 1:
                // An owned item shows the already-owned text instead of the confirmation; every
                // other entry asks for confirmation.
                if (this.selectedIndex < 3) {
                    if (GameData.itemSlots[3][this.selectedIndex] != -1) {
                        UiTools.drawLabelBox(g, TextResources.alreadyOwnedText, ScreenSize.halfScreenWidth,
                                ScreenSize.halfScreenHeight - UiTools.smallFont.getHeight(),
                                13874758, 16777134, 0, 14858596, 0);
                    } else
                        UiTools.drawLabelBox(g, TextResources.confirmBuyText, ScreenSize.halfScreenWidth,
                                ScreenSize.halfScreenHeight - UiTools.smallFont.getHeight(),
                                13874758, 16777134, 0, 14858596, 0);

                } else if (this.selectedIndex == 3) {
                    UiTools.drawLabelBox(g, TextResources.confirmBuyText, ScreenSize.halfScreenWidth,
                            ScreenSize.halfScreenHeight - UiTools.smallFont.getHeight(),
                            13874758, 16777134, 0, 14858596, 0);
                } else {
                    UiTools.drawLabelBox(g, TextResources.confirmBuyText, ScreenSize.halfScreenWidth,
                            ScreenSize.halfScreenHeight - UiTools.smallFont.getHeight(),
                            13874758, 16777134, 0, 14858596, 0);
                }
                break;
            case 2:
                UiTools.drawLabelBox(g, TextResources.pleaseWaitText, ScreenSize.halfScreenWidth,
                        ScreenSize.halfScreenHeight - UiTools.smallFont.getHeight(), 13874758, 16777134, 0,
                        14858596, 0);
                break;
            // confirmed separates a completed purchase from the refusal given when gems are
            // already at the cap.
            case 3:
                if (this.confirmed)
                    UiTools.drawLabelBox(g, GameModel.itemCatalog.names[this.selectedIndex][0]
                                    + TextResources.boughtText, ScreenSize.halfScreenWidth,
                            ScreenSize.halfScreenHeight - UiTools.smallFont.getHeight(),
                            13874758, 16777134, 0, 14858596, 0);
                else
                    UiTools.drawLabelBox(g, TextResources.cannotCarryMoreText, ScreenSize.halfScreenWidth,
                            ScreenSize.halfScreenHeight - UiTools.smallFont.getHeight(),
                            13874758, 16777134, 0, 14858596, 0);
                break;
            case 4:
                UiTools.drawLabelBox(g, TextResources.notEnoughMoneyText, ScreenSize.halfScreenWidth,
                        ScreenSize.halfScreenHeight - UiTools.smallFont.getHeight(), 13874758, 16777134, 0,
                        14858596, 0);
                break;
            case 5:
                UiTools.drawLabelBox(g, TextResources.maxedText, ScreenSize.halfScreenWidth,
                        ScreenSize.halfScreenHeight - UiTools.smallFont.getHeight(), 13874758, 16777134, 0,
                        14858596, 0);
        }

        switch (this.state) {
            case 0:
                g.setColor(-1);
                g.drawString(TextResources.buyText, 0, ScreenSize.screenHeight, 36);
                break;
            case 1:
                g.setColor(-1);
                g.drawString(TextResources.confirmText, 0, ScreenSize.screenHeight, 36);
                break;
        }
    }

    /**
     * Only state 2 has timed work: when tick, zeroed on the key press, reaches 15, the purchased
     * effect is applied and the panel moves to the result message. The money was already taken in
     * keyPressed, so the delay only postpones the effect.
     */
    public final void update() {
        switch (this.state) {
            case 2:
                if (this.tick == 15) {
                    this.confirmed = true;
                    // Entries 0–2 map to effect ids 2–4 with a count of 1, and entry 3 to effect
                    // id 5 with the batch size. Entries 4–6 raise a stat and count the purchase in
                    // statBonuses, which keyPressed caps at 10.
                    if (this.selectedIndex < 3) {
                        GameData.applyItemEffect(this.selectedIndex + 2, 1);
                    } else if (this.selectedIndex == 3) {
                        GameData.applyItemEffect(5, this.amount);
                    } else if (this.selectedIndex == 4) {
                        GameData.attackPower += 10;
                        GameData.statBonuses[0]++;
                    } else if (this.selectedIndex == 5) {
                        GameData.defense += 10;
                        GameData.statBonuses[1]++;
                    } else if (this.selectedIndex == 6) {
                        GameData.maxHealth += 20;
                        GameData.statBonuses[2]++;
                    }
                    this.state = 3;
                }
                break;
            default:
                break;
        }

        // Wrapping at 100000 keeps the counter small; tick % 5 and the == 15 test only need low
        // values.
        this.tick++;
        if (this.tick > 100000) {
            this.tick = 0;
        }
    }

    public final void keyPressed(int keyCode) {
        // Keys are normalised first, so the cases below compare against the codes
        // KeyFlags.normalizeKey returns.
        int normalizedKey = KeyFlags.normalizeKey(keyCode);
        switch (this.state) {
            case 0:
                switch (normalizedKey) {
                    // Key -7 leaves the shop: the panel goes back to browsing, the game's counters
                    // are reset and GameModel.state returns to 0.
                    case -7:
                        this.state = 0;
                        this.game.resetCounters();
                        GameModel.state = 0;
                        return;
                    case -5:
                    case -6:
                        this.state = 1;
                        return;
                    // Moving back from entry 0 wraps to the last catalog entry, and moving forward
                    // from the last entry wraps to 0.
                    case -3:
                    case -1:
                        this.selectedIndex--;
                        this.selectedIndex = this.selectedIndex < 0 ? GameModel.itemCatalog.names.length - 1
                                : this.selectedIndex;
                        return;
                    case -4:
                    case -2:
                        this.selectedIndex++;
                        this.selectedIndex = this.selectedIndex > GameModel.itemCatalog.names.length - 1 ? 0
                                : this.selectedIndex;
                        return;
                    default:
                        return;
                }
            case 1:
                switch (normalizedKey) {
                    case -7:
                        this.state = 0;
                        break;
                    case -6:
                    case -5:
                        // Affordable case: an owned item bounces back to browsing without charge,
                        // entry 3 is refused once gems reach 990, and entries 4–6 are refused once
                        // their bonus count reaches 10. Otherwise the cost is deducted now and
                        // state 2 starts. An index above 6 matches no branch, leaving state 1.
                        if (GameData.money >= GameModel.itemCatalog.costs[this.selectedIndex]) {
                            if (this.selectedIndex < 3) {
                                if (GameData.itemSlots[3][this.selectedIndex] != -1) {
                                    this.state = 0;
                                } else {
                                    GameData.money -= GameModel.itemCatalog.costs[this.selectedIndex];
                                    this.state = 2;
                                }
                            } else if (this.selectedIndex == 3) {
                                if (GameData.gems >= 990) {
                                    this.confirmed = false;
                                    this.state = 3;
                                } else {
                                    GameData.money -= GameModel.itemCatalog.costs[this.selectedIndex];
                                    this.state = 2;
                                }
                            } else if (this.selectedIndex >= 4 && this.selectedIndex <= 6) {
                                if (GameData.statBonuses[this.selectedIndex - 4] >= 10) {
                                    this.state = 5;
                                } else {
                                    GameData.money -= GameModel.itemCatalog.costs[this.selectedIndex];
                                    this.state = 2;
                                }
                            }
                        } else if (this.selectedIndex < 3) {
                            if (GameData.itemSlots[3][this.selectedIndex] != -1) {
                                this.state = 0;
                            } else {
                                this.state = 4;
                            }
                        } else {
                            this.state = 4;
                        }
                        // Zeroing tick here lets update count exactly 15 ticks before applying the
                        // purchase.
                        this.tick = 0;
                }
                break;
            case 2:
                // Keys are ignored while a purchase is pending, so it cannot be cancelled or
                // repeated.
                return;
            // Any key dismisses a result message and returns to browsing.
            case 3:
            case 4:
            case 5:
                this.tick = 0;
                this.state = 0;
        }
    }

    public final void keyReleased(int keyCode) {
    }

    /**
     * Drops the image and the parent model reference.
     */
    public final void release() {
        this.characterImage = null;
        this.game = null;
    }

    public final void onLeave() {
    }
}
