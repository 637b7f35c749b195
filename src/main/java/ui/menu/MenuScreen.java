/*
 * Runs the game's front menu as a state machine keyed by screenState: step() builds resources one
 * phase per call, update() advances timers and animations once per tick, render() draws the
 * current state, and keyPressed() moves between states. The title (8) leads to the start menu (6),
 * which opens save slots (5), a paged help list (3), settings (2) or an about page (7). The shared
 * tick counter drives every timed effect and is reset to 0 on most transitions, so drawing and
 * updating depend on the same count. Every method first compares one static guard value with its
 * Guard.guardKeys entry and returns without effect if they differ.
 */
package ui.menu;

import elements.Projectile;
import elements.TileLayer;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import control.GameCanvas;
import control.GameConfig;
import control.rms.SaveDataStore;

import tools.KeyFlags;
import tools.ScreenSize;
import tools.SoundPlayer;
import tools.SpriteDraw;
import tools.TextResources;
import tools.UiTools;

import ui.Screen;

import unnamed.Guard;

/**
 * Menu screen - handles title, start menu, settings, text lists and save slots.
 */
public final class MenuScreen extends Screen {
  // ====== Particles and menu state ======
  public Projectile[] sprites = null;
  /**
   * States handled here are 2 settings, 3 paged list, 4 stop, 5 save slots, 6 start menu, 7 info,
   * 8 title and 10; reset() sets 8.
   */
  public int screenState = 0;
  /**
   * Start-menu item from 0 to 5, wrapping at both ends; menuImage row selectedIndex + 1 shows that
   * item.
   */
  public int selectedIndex = 0;
  /**
   * Row of menuImage that drawBuffer copies from, offset by one; update() sets it to selectedIndex
   * when a change of selection finishes its first reveal.
   */
  public int scrollRow = 0;
  /**
   * Inside state 6: 1 reveals the selected row into the buffer, 2 is idle and takes keys, 3 first
   * reveals the base row after a change of selection.
   */
  public int subState = 0;

  // ====== Core image resources ======
  public Image logoImage = null;
  /**
   * Mutable image of layout[2] by layout[3] pixels that starts as a copy of the top-left of
   * menuImage; the reveal methods overwrite it cell by cell and keep it between transitions.
   */
  public Image bufferImage = null;
  public Graphics bufferGraphics = null;
  public Image backImage = null;
  public Image whiteImage = null;
  public Image menuImage = null;

  // ====== Tile map background ======
  public TileLayer tileMap = null;
  /**
   * Read only in state 10, where it picks which footer is drawn and whether the scrolling and
   * animation run; reset() clears it.
   */
  public boolean paused = false;

  // ====== Sprite animation state ======
  public int animFrame = 0;
  public int animStep = 0;
  public int animCount = 0;

  // Continuous scroll state
  public int listOffset = 0;
  public int scrollDelta = 0;

  // ====== Save slot data ======
  public int[][] saveSlots = { { -1, -1, -1, -1, -1, -1 }, { -1, -1, -1, -1, -1, -1 } };
  /**
   * Number drawn after TextResources.levelText on each slot's row; filled from the save records in
   * keyPressed.
   */
  public int[] slotScores = { 0, 0 };
  public int[] slotLevels = { 0, 0 };
  public Image slotImageA = null;
  public Image slotImageB = null;

  // ====== Layout coordinates ======
  public int[] layout = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
  /**
   * Entries 0 and 1 are the width and height of one logo frame, 2 and 3 the size of the clipped
   * logo pieces.
   */
  public int[] sizes = { 0, 0, 0, 0 };

  // ====== Text list state ======
  public int pageCount = 1;
  public int pageIndex = 0;
  /**
   * Lines that fit in the list clip; set by computePages and used by drawList for both the clip
   * height and the page shift.
   */
  private int linesPerPage = 0;
  private int listHeight = 0;
  private String titleText = null;
  private int titleWidth = 0;
  /**
   * Vertical lift per character of the title; drawTitle reads waveOffsets[waveIndex - i], so with
   * waveIndex cycling from 6 to 19 the title must have at most seven characters. At waveIndex 10,
   * characters 0 to 4 rise by 3, 3, 2, 1 and 0 pixels, and the bump moves right as waveIndex
   * grows.
   */
  private int[] waveOffsets = { 0, 0, 0, 0, 0, 0, 0, 1, 2, 3, 3, 2, 1, 0, 0, 0, 0, 0, 0, 0 };
  private int waveIndex = 6;
  /**
   * scrollPos is the horizontal scroll in state 10; slideX is the whiteImage frame drawn over the
   * title, counting from 9 down to 0.
   */
  public int scrollPos = 0;
  public int slideX = 0;

  /**
   * Wrapped text lines for the list and info screens, rebuilt by loadItems.
   */
  public Vector items = null;

  // ====== Shuffle state ======
  int[] shuffleOrder = null;
  /**
   * Incremented at the end of each update() and wrapped after 1000000; render() also resets it in
   * state 6.
   */
  public int tick = 0;

  // ====== Tile map data ======
  public int[][] mapData = { { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
      { 0, 1, 2, 2, 2, 2, 2, 2, 2, 3, 0 }, { 0, 4, 5, 5, 5, 5, 5, 5, 5, 6, 0 }, { 0, 4, 5, 5, 5, 5, 5, 5, 5, 6, 0 },
      { 0, 4, 5, 5, 5, 5, 5, 5, 5, 6, 0 }, { 0, 4, 5, 5, 5, 5, 5, 5, 5, 6, 0 }, { 0, 4, 5, 5, 5, 5, 5, 5, 5, 6, 0 },
      { 0, 7, 8, 8, 8, 8, 8, 8, 8, 9, 0 }, { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
      { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 } };

  // Values compared against Guard.guardKeys before each method runs
  public static int guardValue8 = 63450;
  public static int guardValue9 = 24024;
  public static int guardValue10 = 6109;
  public static int guardValue11 = 10918;
  public static int guardValue12 = 53911;
  public static int guardValue13 = 63271;

  /**
   * Only stores the parent canvas; loading happens later through repeated step() calls.
   */
  public MenuScreen(GameCanvas parent) {
    int[] coords = { 14, 40, 90, 74, 122, 47, 158, 74, 186, 80 };
    int[][] TILE_MAP = { { 17, 17, 17, 26, 26, 26, 26, 17, 17, 17, 26, 55, 7, 17, 17 },
        { 17, 17, 27, 55, 23, 23, 23, 25, 26, 27, 23, 55, 16, 17, 17 },
        { 17, 17, 55, 24, 32, 32, 32, 22, 55, 15, 32, 22, 25, 26, 17 },
        { 17, 27, 24, 33, 55, 55, 55, 31, 22, 24, 55, 31, 22, 55, 16 },
        { 27, 15, 33, 55, 55, 55, 2, 3, 31, 33, 55, 55, 31, 13, 25 },
        { 55, 24, 55, 55, 7, 9, 25, 27, 55, 55, 7, 9, 55, 22, 55 },
        { 15, 33, 55, 7, 17, 17, 8, 9, 55, 55, 25, 27, 55, 31, 13 },
        { 15, 55, 55, 25, 17, 17, 26, 17, 17, 9, 55, 55, 55, 55, 13 },
        { 55, 6, 55, 55, 25, 27, 55, 25, 17, 17, 9, 55, 7, 9, 13 },
        { 55, 24, 55, 19, 20, 55, 7, 8, 17, 17, 17, 18, 16, 18, 13 },
        { 15, 33, 9, 28, 30, 55, 16, 17, 17, 17, 17, 18, 16, 4, 7 },
        { 15, 7, 18, 19, 30, 20, 16, 17, 26, 26, 17, 17, 17, 13, 16 },
        { 15, 25, 27, 28, 30, 21, 25, 27, 55, 55, 16, 17, 17, 22, 25 },
        { 55, 6, 55, 55, 28, 30, 29, 55, 7, 9, 16, 17, 17, 31, 13 },
        { 9, 55, 6, 55, 19, 30, 20, 55, 25, 27, 25, 26, 27, 55, 13 },
        { 27, 55, 24, 55, 28, 30, 30, 29, 55, 55, 55, 7, 9, 4, 55 },
        { 55, 15, 33, 55, 19, 30, 30, 20, 37, 16, 8, 17, 27, 13, 7 },
        { 8, 9, 6, 55, 28, 46, 46, 28, 29, 25, 26, 27, 4, 55, 25 },
        { 17, 18, 55, 6, 55, 55, 55, 4, 6, 55, 55, 55, 13, 2, 3 },
        { 17, 17, 9, 55, 5, 5, 5, 55, 55, 5, 5, 5, 55, 25, 12 } };

    this.controller = parent;
  }

  /** Progressive initialization */
  public final boolean step() {
    if (guardValue9 != Guard.guardKeys[9])
      return false;
    switch (phase) {
      case 1:
        layoutForScreen();
        break;
      case 2:
        loadImages();
        break;
      case 3:
        sprites = new Projectile[30];
        break;
      case 4:
        shuffleGrid();
        break;
      case 5:
        createBuffer();
        break;
      case 6:
        initTitle();
        break;
      case 7:
        // The player is made here even when music is off, because keySettings later starts or
        // stops it without checking for null.
        GameConfig.musicPlayer = new SoundPlayer("/sound/5.mid", 0, -1);
        if (GameConfig.musicOn)
          GameConfig.musicPlayer.start();
        // Phase 7 returns true without incrementing, so further calls repeat this phase.
        reset();
        return true;
    }
    phase++;
    return false;
  }

  /** Create off-screen buffer for the reveal effect */
  private void createBuffer() {
    if (guardValue12 != Guard.guardKeys[12])
      return;
    // Image.createImage(w, h) gives a mutable image, and getGraphics works only on such images;
    // anchor 20 is TOP | LEFT.
    bufferImage = Image.createImage(layout[2], layout[3]);
    bufferGraphics = bufferImage.getGraphics();
    bufferGraphics.drawImage(menuImage, 0, 0, 20);
  }

  /** Initialize title display */
  private void initTitle() {
    if (guardValue9 != Guard.guardKeys[9])
      return;
    // titleWidth is half subtracted in drawTitle to centre the characters one by one.
    titleText = new String(TextResources.pressAnyKeyText);
    titleWidth = UiTools.textWidth(TextResources.pressAnyKeyText);
    UiTools.textWidth(TextResources.tutorialQuestion);
  }

  /** Reset state and show the title screen */
  private void reset() {
    // Puts the screen on the title state with the white overlay at frame 9 and the state-10 values
    // at their starting point.
    if (guardValue13 != Guard.guardKeys[13])
      return;
    tick = 0;
    selectedIndex = 0;
    slideX = 9;
    paused = false;
    animFrame = 0;
    animStep = 0;
    animCount = 0;
    scrollDelta = -12;
    listOffset = 0;
    scrollPos = 0;
    screenState = 8;
  }

  /** Create tile-based background map */
  private void createTileMap() {
    if (guardValue12 != Guard.guardKeys[12])
      return;
    // The old map is dropped and a garbage collection requested before the new one is built, so
    // both are not held at once.
    tileMap = null;
    System.gc();
    // slotImageB is the tile set, so it must be loaded before this call, as the save-slot key
    // handler does.
    tileMap = new TileLayer(slotImageB, 16, 16);
    tileMap.setTiles(mapData, 176);
  }

  /** Set layout coordinates based on screen size and set button frame sizes */
  private void layoutForScreen() {
    if (guardValue13 != Guard.guardKeys[13])
      return;
    if (ScreenSize.screenWidth == 176) {
      if (ScreenSize.screenHeight <= 208) {
        if (ScreenSize.screenHeight == 204) {
          // In these layouts the logo row sits 11 pixels and the clipped pieces 12 pixels below
          // the buffer's top edge, as layout[6] and layout[9] show.
          this.layout[1] = 72;
          this.layout[6] = 83;
          this.layout[9] = 84;
        } else if (ScreenSize.screenHeight == 205) {
          this.layout[1] = 73;
          this.layout[6] = 84;
          this.layout[9] = 85;
        } else if (ScreenSize.screenHeight == 208) {
          this.layout[1] = 76;
          this.layout[6] = 87;
          this.layout[9] = 88;
        }
        this.layout[0] = 45;
        this.layout[4] = 39;
        this.layout[5] = 124;
        this.layout[7] = 36;
        this.layout[8] = 129;
        this.layout[2] = 90;
        this.layout[3] = 35;
      } else if (ScreenSize.screenHeight > 208 && ScreenSize.screenHeight <= 240) {
        this.layout[0] = 45;
        this.layout[1] = 108;
        this.layout[2] = 90;
        this.layout[3] = 35;
        this.layout[4] = 39;
        this.layout[5] = 124;
        this.layout[6] = 119;
        this.layout[7] = 36;
        this.layout[8] = 129;
        this.layout[9] = 120;
        if (ScreenSize.screenHeight == 220) {
          this.layout[1] = 88;
          this.layout[6] = 99;
          this.layout[9] = 100;
        }
      }
      // Mode 0 gives the smaller logo frames for 176-wide and 208 by 208 screens; the taller
      // layouts use mode 1.
      setFrameSizes(0);
    } else if (ScreenSize.screenWidth == 208 && ScreenSize.screenHeight == 208) {
      this.layout[0] = 62;
      this.layout[1] = 76;
      this.layout[2] = 90;
      this.layout[3] = 35;
      this.layout[4] = 56;
      this.layout[5] = 141;
      this.layout[6] = 87;
      this.layout[7] = 53;
      this.layout[8] = 146;
      this.layout[9] = 88;
      setFrameSizes(0);
    } else if (ScreenSize.screenWidth == 208 && ScreenSize.screenHeight == 320) {
      this.layout[0] = 59;
      this.layout[1] = 131;
      this.layout[2] = 100;
      this.layout[3] = 40;
      this.layout[4] = 49;
      this.layout[5] = 151;
      this.layout[6] = 141;
      this.layout[7] = 45;
      this.layout[8] = 156;
      this.layout[9] = 143;
      setFrameSizes(1);
    } else {
      if (ScreenSize.screenWidth != 240)
        return;
      this.layout[0] = 75;
      this.layout[1] = 131;
      this.layout[2] = 100;
      this.layout[3] = 40;
      this.layout[4] = 65;
      this.layout[5] = 167;
      this.layout[6] = 141;
      this.layout[7] = 61;
      this.layout[8] = 172;
      this.layout[9] = 143;
      setFrameSizes(1);
    }
  }

  /** Set sprite frame sizes for logo image buttons */
  private final void setFrameSizes(int mode) {
    if (guardValue10 != Guard.guardKeys[10])
      return;
    if (mode == 0) {
      this.sizes[0] = 18;
      this.sizes[1] = 17;
      this.sizes[2] = 16;
      this.sizes[3] = 16;
    } else {
      this.sizes[0] = 18;
      this.sizes[1] = 19;
      this.sizes[2] = 18;
      this.sizes[3] = 17;
    }
  }

  /** Load all menu images */
  private final void loadImages() {
    if (guardValue10 != Guard.guardKeys[10])
      return;
    // Paths are resource names inside the application jar, loaded through UiTools.
    logoImage = UiTools.loadImage("/menu/L.png");
    backImage = UiTools.loadImage("/menu/back.png");
    menuImage = UiTools.loadImage("/menu/menu.png");
    whiteImage = UiTools.loadImage("/Intro/white.png");
  }

  /** Spawn a new particle in the first free slot */
  private void spawnSprite() {
    // Adds at most one particle per call, and only on ticks divisible by 5: the tick test sits
    // inside the loop, so on other ticks every slot is skipped. When all 30 slots are in use
    // nothing is added.
    if (guardValue10 != Guard.guardKeys[10])
      return;
    for (int i = 0; i < sprites.length; i++) {
      if (sprites[i] != null || tick % 5 != 0)
        continue;
      int kind = randomKind();
      // nextInt() >>> 1 clears the sign bit, so the remainder is never negative: speed is 1 or 2,
      // direction 0 or 1.
      int speed = (UiTools.random.nextInt() >>> 1) % 2 + 1;
      int startX = 0;
      int y = ScreenSize.screenHeight - 25;
      int direction = (UiTools.random.nextInt() >>> 1) % 2;
      // Start x is halfScreenWidth - 15 plus 0 to 29; with a half width of 88 that is 73 to 102.
      // Other widths move the range 10 pixels further left.
      if (ScreenSize.screenWidth == 176)
        sprites[i] = new Projectile(kind, speed, (UiTools.random.nextInt() >>> 1) % 30
            + (ScreenSize.halfScreenWidth - 15), y, 8, 130, 30, direction);
      else
        sprites[i] = new Projectile(kind, speed, (UiTools.random.nextInt() >>> 1) % 30
            + (ScreenSize.halfScreenWidth - 10 - 15), y, 8, 130, 30, direction);
      return;
    }
  }

  /** Return random projectile kind (weighted) */
  private static int randomKind() {
    if (guardValue9 != Guard.guardKeys[9])
      return 0;
    int weight = (UiTools.random.nextInt() >>> 1) % 100;
    if (ScreenSize.screenWidth == 240) {
      if (weight < 20)
        return (UiTools.random.nextInt() >>> 1) % 2 + 1;
      return (UiTools.random.nextInt() >>> 1) % 3 + 3;
    }
    if (weight < 30)
      return (UiTools.random.nextInt() >>> 1) % 2 + 1;
    return (UiTools.random.nextInt() >>> 1) % 3 + 3;
  }

  /** Calculate pages for paginated lists */
  private void computePages() {
    if (guardValue9 != Guard.guardKeys[9])
      return;
    listHeight = ScreenSize.screenHeight - 32 - 2 * UiTools.lineHeight;
    linesPerPage = listHeight / UiTools.lineHeight;
    if (items.size() <= linesPerPage)
      pageCount = 1;
    else if (items.size() % linesPerPage == 0)
      pageCount = items.size() / linesPerPage;
    else
      pageCount = items.size() / linesPerPage + 1;
  }

  /** Draw animated title text */
  private void drawTitle(Graphics g) {
    if (guardValue13 != Guard.guardKeys[13])
      return;
    // In MIDP, setColor uses only the low 24 bits, so -1 draws white.
    g.setColor(-1);
    g.setFont(UiTools.smallFont);
    for (int i = 0; i < titleText.length(); i++) {
      g.drawString(titleText.substring(i, i + 1),
          ScreenSize.halfScreenWidth + 8 + i * UiTools.wideCharWidth - (titleWidth >> 1),
          ScreenSize.screenHeight - 5 - waveOffsets[waveIndex - i], 33);
    }
  }

  /** Main render call */
  public final void render(Graphics g) {
    // Draws according to screenState; states 6 and 8 then add the particles, and the other states
    // add a footer of key hints.
    if (guardValue11 != Guard.guardKeys[11])
      return;
    switch (screenState) {
      case 2:
        drawSettings(g);
        break;
      case 3:
        drawList(g);
        break;
      case 4:
        // State 4 draws nothing and calls stopGame on the controller instead.
        controller.stopGame();
        break;
      case 5:
        if (tileMap != null)
          tileMap.paint(g);
        g.setColor(1986327);
        // Highlight box for the chosen slot: 134 by 38 pixels, moved down 38 pixels per slot. Slot
        // 1 starts at halfScreenHeight - 29, the same y as that slot's level text in drawSlots.
        g.fillRect(ScreenSize.halfScreenWidth - 67,
            ScreenSize.halfScreenHeight - 67 + GameConfig.saveSlot * 38, 134, 38);
        if (slotImageA != null && slotImageB != null)
          drawSlots(g);
        break;
      case 6:
        drawBackground(g);
        switch (subState) {
          case 1:
            if (tick < 10)
              drawBuffer(g, tick);
            break;
          case 2:
            // Idle menu: the selected item's row is drawn straight from menuImage, so it matches
            // the row the reveal copied (scrollRow + 1).
            SpriteDraw.drawRowFrame(g, menuImage, selectedIndex + 1, layout[2], layout[3], layout[0], layout[1]);
            // The logo hints blink on a 10-tick cycle: ticks 0 to 3 draw frames 0 and 1 whole,
            // ticks 4 to 7 draw clipped pieces, ticks 8 and 9 draw none, and render itself puts
            // tick back to 0 after 9.
            if (tick < 4) {
              SpriteDraw.drawFrame(g, logoImage, 0, 0, sizes[0], sizes[1], layout[4], layout[6]);
              SpriteDraw.drawFrame(g, logoImage, 1, 0, sizes[0], sizes[1], layout[5], layout[6]);
            } else if (tick >= 4 && tick <= 7) {
              // Each clip window shows the logo's second row: the first image is shifted up by
              // sizes[1], the second also left by sizes[0]. The clip is then restored to the full
              // screen so later drawing is not cut.
              g.setClip(layout[7], layout[9], sizes[2], sizes[3]);
              g.drawImage(logoImage, layout[7], layout[9] - sizes[1], 20);
              g.setClip(layout[8], layout[9], sizes[2], sizes[3]);
              g.drawImage(logoImage, layout[8] - sizes[0], layout[9] - sizes[1], 20);
              g.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
            } else if (tick > 9)
              tick = 0;
            break;
          case 3:
            if (tick < 10)
              drawBufferPlain(g, tick);
            break;
        }
        break;
      case 7:
        drawInfo(g);
        break;
      case 8:
        drawBackground(g);
        drawTitle(g);
        // For the first 10 ticks, whiteImage frame slideX covers the screen in ten 32-pixel rows
        // (up to 320 pixels), its frame index falling each tick in update().
        if (tick < 10)
          for (int j = 0; j < 10; j++)
            SpriteDraw.drawRowFrame(g, whiteImage, slideX, 240, 32, 0, j * 32);
        break;
    }
    // Particles are drawn after the scene so they sit on top; these two states have no footer.
    if (screenState == 6 || screenState == 8) {
      drawSprites(g, 1);
      return;
    }
    // Footer hints
    if (screenState != 6 && screenState != 8) {
      g.setColor(14858596);
      g.setFont(UiTools.smallFont);
      if (screenState == 5) {
        // Anchor 36 is BOTTOM | LEFT and 40 is BOTTOM | RIGHT, pinning the hints to the lower
        // corners.
        g.drawString(TextResources.confirmText, 2, ScreenSize.screenHeight - 2, 36);
        g.drawString(TextResources.backText, ScreenSize.screenWidth - 2, ScreenSize.screenHeight - 2, 40);
      } else if (screenState == 10) {
        if (paused) {
          g.setColor(-1);
          g.drawString(TextResources.chooseText, ScreenSize.halfScreenWidth, 10, 17);
          g.drawString(TextResources.skipText, ScreenSize.screenWidth - 2, ScreenSize.screenHeight - 2, 40);
        } else {
          // Only every fourth tick switches the colour to white; on other ticks the confirm hint
          // keeps the footer colour, so it blinks.
          if (tick % 4 == 0)
            g.setColor(-1);
          g.drawString(TextResources.confirmText, 2, ScreenSize.screenHeight - 2, 36);
          g.setColor(-1);
          g.drawString(TextResources.tutorialQuestion, ScreenSize.halfScreenWidth, ScreenSize.halfScreenHeight, 17);
          g.drawString(TextResources.skipText, ScreenSize.screenWidth - 2, ScreenSize.screenHeight - 2, 40);
        }
      } else {
        // Only the paged list gets a next-page hint; every other state here just gets the back
        // hint.
        if (screenState == 3)
          g.drawString(TextResources.nextPageText, 9, ScreenSize.screenHeight - 7, 36);
        g.drawString(TextResources.backText, ScreenSize.screenWidth - 7, ScreenSize.screenHeight - 7, 40);
      }
    }
  }

  /** Draw background image */
  private void drawBackground(Graphics g) {
    if (guardValue13 != Guard.guardKeys[13])
      return;
    fillBackground(g, -1);
    if (backImage != null)
      g.drawImage(backImage, 0, ScreenSize.screenHeight, 36);
  }

  /** Load text items from string resource arrays */
  private void loadItems(int type) {
    if (guardValue9 != Guard.guardKeys[9])
      return;
    // The old vector is dropped and a collection requested before the new one is built.
    items = null;
    System.gc();
    items = new Vector();
    if (type == 2) {
      for (int i = 0; i < TextResources.helpLines.length; i++)
        UiTools.wrapText(items, TextResources.helpLines[i], ScreenSize.screenWidth - 32, 0);
      computePages();
    } else if (type == 4) {
      for (int i = 0; i < TextResources.aboutLines.length; i++)
        UiTools.wrapText(items, TextResources.aboutLines[i], ScreenSize.screenWidth - 18, 0);
    }
  }

  /** Draw settings screen */
  private void drawSettings(Graphics g) {
    if (guardValue12 != Guard.guardKeys[12])
      return;
    // Black background, framed, with the music label right-aligned left of centre (anchor 24 is
    // TOP | RIGHT) and the current on or off value left-aligned 35 pixels right of centre.
    fillBackground(g, 0);
    drawFrame(g);
    g.setColor(14858596);
    g.setFont(UiTools.smallFont);
    g.drawString("音乐", ScreenSize.halfScreenWidth - 20, ScreenSize.halfScreenHeight, 24);
    if (GameConfig.musicOn)
      g.drawString("开", ScreenSize.halfScreenWidth + 35, ScreenSize.halfScreenHeight, 20);
    else
      g.drawString("关", ScreenSize.halfScreenWidth + 35, ScreenSize.halfScreenHeight, 20);
    g.drawString("修改", 7, ScreenSize.screenHeight - 7, 36);
  }

  /** Draw paginated text list */
  private void drawList(Graphics g) {
    if (guardValue10 != Guard.guardKeys[10])
      return;
    fillBackground(g, 0);
    drawFrame(g);
    g.setColor(14858596);
    g.setFont(UiTools.smallFont);
    if (items != null) {
      g.setClip(10, 10, ScreenSize.screenWidth - 14, UiTools.lineHeight * linesPerPage);
      for (int i = 0; i < items.size(); i++) {
        if (i == 0)
          g.drawString((String) items.elementAt(i), ScreenSize.halfScreenWidth,
              10 + i * UiTools.lineHeight - pageIndex * UiTools.lineHeight * linesPerPage, 17);
        else if (i == 3)
          g.drawString((String) items.elementAt(i), ScreenSize.halfScreenWidth,
              10 + i * UiTools.lineHeight - pageIndex * UiTools.lineHeight * linesPerPage, 17);
        else
          g.drawString((String) items.elementAt(i), 10,
              10 + i * UiTools.lineHeight - pageIndex * UiTools.lineHeight * linesPerPage, 20);
      }
      g.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
    }
  }

  /** Draw info/help screen */
  private void drawInfo(Graphics g) {
    if (guardValue12 != Guard.guardKeys[12])
      return;
    fillBackground(g, 0);
    drawFrame(g);
    g.setColor(14858596);
    g.setFont(UiTools.smallFont);
    if (items != null) {
      g.drawString((String) items.elementAt(0), ScreenSize.halfScreenWidth, 18, 17);
      for (int i = 1; i < items.size(); i++)
        g.drawString((String) items.elementAt(i), 10, 20 + i * UiTools.lineHeight, 20);
    }
  }

  /** Draw decorative frame border */
  private static void drawFrame(Graphics g) {
    if (guardValue10 != Guard.guardKeys[10])
      return;
    g.setColor(13874758);
    g.fillRect(2, 2, ScreenSize.screenWidth - 4, ScreenSize.screenHeight - 4);
    g.setColor(16777134);
    g.fillRect(5, 5, ScreenSize.screenWidth - 10, ScreenSize.screenHeight - 10);
    g.setColor(0);
    g.fillRect(7, 7, ScreenSize.screenWidth - 14, ScreenSize.screenHeight - 14);
  }

  /** Draw save slots */
  private void drawSlots(Graphics g) {
    if (guardValue10 != Guard.guardKeys[10])
      return;
    if (saveSlots[0][0] != -1) {
      UiTools.drawDigits(g, slotImageA, ScreenSize.halfScreenWidth - 60,
          ScreenSize.halfScreenHeight - 37, 5, 8, UiTools.digitCount(22), saveSlots[0][0], 1);
      SpriteDraw.drawColumnFrame(g, slotImageA, 11, 5, 8, ScreenSize.halfScreenWidth - 60 + 11,
          ScreenSize.halfScreenHeight - 37);
      UiTools.drawDigits(g, slotImageA, ScreenSize.halfScreenWidth - 60 + 17,
          ScreenSize.halfScreenHeight - 37, 5, 8, UiTools.digitCount(22), saveSlots[0][1], 1);
      SpriteDraw.drawColumnFrame(g, slotImageA, 11, 5, 8, ScreenSize.halfScreenWidth - 60 + 29,
          ScreenSize.halfScreenHeight - 37);
      UiTools.drawDigits(g, slotImageA, ScreenSize.halfScreenWidth - 60 + 35,
          ScreenSize.halfScreenHeight - 37, 5, 8, UiTools.digitCount(22), saveSlots[0][2], 1);
      UiTools.drawDigits(g, slotImageA, ScreenSize.halfScreenWidth + 8,
          ScreenSize.halfScreenHeight - 37, 5, 8, UiTools.digitCount(4444), saveSlots[0][3], 1);
      SpriteDraw.drawColumnFrame(g, slotImageA, 10, 5, 8, ScreenSize.halfScreenWidth + 8 + 24,
          ScreenSize.halfScreenHeight - 37);
      UiTools.drawDigits(g, slotImageA, ScreenSize.halfScreenWidth + 8 + 29,
          ScreenSize.halfScreenHeight - 37, 5, 8, UiTools.digitCount(22), saveSlots[0][4], 1);
      SpriteDraw.drawColumnFrame(g, slotImageA, 10, 5, 8, ScreenSize.halfScreenWidth + 8 + 40,
          ScreenSize.halfScreenHeight - 37);
      UiTools.drawDigits(g, slotImageA, ScreenSize.halfScreenWidth + 8 + 46,
          ScreenSize.halfScreenHeight - 37, 5, 8, UiTools.digitCount(22), saveSlots[0][5], 1);
      g.setColor(14858596);
      g.drawString(TextResources.levelText + slotScores[0], ScreenSize.halfScreenWidth,
          ScreenSize.halfScreenHeight - 67, 17);
    }
    if (saveSlots[1][0] != -1) {
      UiTools.drawDigits(g, slotImageA, ScreenSize.halfScreenWidth - 60,
          ScreenSize.halfScreenHeight, 5, 8, UiTools.digitCount(22), saveSlots[1][0], 1);
      SpriteDraw.drawColumnFrame(g, slotImageA, 11, 5, 8, ScreenSize.halfScreenWidth - 60 + 11,
          ScreenSize.halfScreenHeight);
      UiTools.drawDigits(g, slotImageA, ScreenSize.halfScreenWidth - 60 + 17,
          ScreenSize.halfScreenHeight, 5, 8, UiTools.digitCount(22), saveSlots[1][1], 1);
      SpriteDraw.drawColumnFrame(g, slotImageA, 11, 5, 8, ScreenSize.halfScreenWidth - 60 + 29,
          ScreenSize.halfScreenHeight);
      UiTools.drawDigits(g, slotImageA, ScreenSize.halfScreenWidth - 60 + 35,
          ScreenSize.halfScreenHeight, 5, 8, UiTools.digitCount(22), saveSlots[1][2], 1);
      UiTools.drawDigits(g, slotImageA, ScreenSize.halfScreenWidth + 8,
          ScreenSize.halfScreenHeight, 5, 8, UiTools.digitCount(4444), saveSlots[1][3], 1);
      SpriteDraw.drawColumnFrame(g, slotImageA, 10, 5, 8, ScreenSize.halfScreenWidth + 8 + 24,
          ScreenSize.halfScreenHeight);
      UiTools.drawDigits(g, slotImageA, ScreenSize.halfScreenWidth + 8 + 29,
          ScreenSize.halfScreenHeight, 5, 8, UiTools.digitCount(22), saveSlots[1][4], 1);
      SpriteDraw.drawColumnFrame(g, slotImageA, 10, 5, 8, ScreenSize.halfScreenWidth + 8 + 40,
          ScreenSize.halfScreenHeight);
      UiTools.drawDigits(g, slotImageA, ScreenSize.halfScreenWidth + 8 + 46,
          ScreenSize.halfScreenHeight, 5, 8, UiTools.digitCount(22), saveSlots[1][5], 1);
      g.setColor(14858596);
      g.drawString(TextResources.levelText + slotScores[1], ScreenSize.halfScreenWidth,
          ScreenSize.halfScreenHeight - 67 + 38, 17);
    }
    g.setColor(14858596);
    g.setFont(UiTools.smallFont);
    // The prompt is right-aligned at halfScreenWidth + 67, the right edge of the highlight box
    // drawn in render.
    if (saveSlots[0][0] == -1 && saveSlots[1][0] == -1)
      g.drawString(TextResources.noSaveText, ScreenSize.halfScreenWidth + 67, ScreenSize.halfScreenHeight + 34, 40);
    else
      g.drawString(TextResources.chooseLoadSlotText, ScreenSize.halfScreenWidth + 67, ScreenSize.halfScreenHeight + 34, 40);
  }

  /** Generate shuffle order for buffer reveal */
  private void shuffleGrid() {
    if (guardValue13 != Guard.guardKeys[13])
      return;
    shuffleOrder = null;
    shuffleOrder = new int[1000];
    int cycle = 0;
    int count = 0;
    for (int i = 0; i < shuffleOrder.length; i++)
      shuffleOrder[i] = i;
    for (int i = 0; i < shuffleOrder.length; i++) {
      int tmp = shuffleOrder[i];
      int idx = (UiTools.random.nextInt() >>> 1) % 1000;
      shuffleOrder[i] = shuffleOrder[idx];
      shuffleOrder[idx] = tmp;
    }
  }

  /** Draw buffer with reveal effect */
  private void drawBuffer(Graphics g, int step) {
    if (guardValue11 != Guard.guardKeys[11])
      return;
    if (step > 0 && step <= 10) {
      for (int i = (step - 1) * 100; i < step * 100; i++) {
        bufferGraphics.setClip(shuffleOrder[i] % 50 * 2, shuffleOrder[i] / 50 * 2, 2, 2);
        bufferGraphics.drawImage(menuImage, 0, -(scrollRow + 1) * layout[3], 20);
        // The buffer clip is reset after each cell so that the next cell's setClip is not cut to
        // the previous cell.
        bufferGraphics.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
      }
    }
    g.drawImage(bufferImage, layout[0], layout[1], 20);
  }

  /** Draw buffer with reveal effect using the first row of the menu image */
  private void drawBufferPlain(Graphics g, int step) {
    if (guardValue8 != Guard.guardKeys[8])
      return;
    if (step > 0 && step <= 10) {
      for (int i = (step - 1) * 100; i < step * 100; i++) {
        bufferGraphics.setClip(shuffleOrder[i] % 50 * 2, shuffleOrder[i] / 50 * 2, 2, 2);
        bufferGraphics.drawImage(menuImage, 0, 0, 20);
        bufferGraphics.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
      }
    }
    g.drawImage(bufferImage, layout[0], layout[1], 20);
  }

  /** Draw/handle sprite projectiles */
  private void drawSprites(Graphics g, int mode) {
    if (guardValue9 != Guard.guardKeys[9])
      return;
    for (int i = 0; i < sprites.length; i++) {
      if (sprites[i] == null || sprites[i].alive != 1)
        continue;
      if (mode == 1)
        sprites[i].draw(g);
      else if (mode == 2)
        sprites[i].drawHighlight(g);
    }
  }

  /** Fill background with color */
  private static void fillBackground(Graphics g, int color) {
    if (guardValue9 != Guard.guardKeys[9])
      return;
    g.setColor(color);
    g.fillRect(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
  }

  /** Main update tick */
  public final void update() {
    if (guardValue9 != Guard.guardKeys[9])
      return;
    switch (screenState) {
      case 6:
        spawnSprite();
        updateSprites();
        switch (subState) {
          case 1:
            // The reveal ends once tick reaches 9, and the menu becomes idle and accepts keys.
            if (tick >= 9) {
              tick = 0;
              subState = 2;
            }
            break;
          case 3:
            // After 11 ticks of base-row reveal, the new selection's row is revealed over it.
            if (tick >= 11) {
              tick = 0;
              scrollRow = selectedIndex;
              subState = 1;
            }
            break;
        }
        break;
      case 8:
        spawnSprite();
        updateSprites();
        // waveIndex cycles from 6 to 19, never below 6, which keeps drawTitle's index non-negative
        // for up to seven characters.
        waveIndex++;
        if (waveIndex > waveOffsets.length - 1)
          waveIndex = 6;
        if (tick < 10)
          slideX = --slideX < 0 ? 0 : slideX;
        break;
      case 10:
        if (paused) {
          // The scroll advances half a wide character per tick; once past screenWidth - 16 it
          // restarts at 0 and moves on to the next item, wrapping to item 0.
          scrollPos += UiTools.wideCharWidth >> 1;
          if (scrollPos >= ScreenSize.screenWidth - 16 && items != null) {
            scrollPos = 0;
            listOffset = ++listOffset > items.size() - 1 ? 0 : listOffset;
          }
          if (tick > 15) {
            // animCount is held at 18 once it passes it, freezing animStep at 3; animFrame becomes
            // 5 only while scrollDelta is 0.
            if (++animCount > 18) {
              animCount = 18;
              if (scrollDelta == 0)
                animFrame = 5;
              animStep = 3;
            } else {
              animFrame = ++animFrame > 4 ? 0 : animFrame;
              animStep = ++animStep > 2 ? 0 : animStep;
            }
            // Ticks 40, 65 and 90 set scrollDelta to 0, 12 and -12. The last also sets tick back
            // to 10, so the end-of-update increment makes it 11 and the sequence repeats every 80
            // ticks.
            if (tick == 40) {
              resetAnim();
              scrollDelta = 0;
            } else if (tick == 65) {
              resetAnim();
              scrollDelta = 12;
            } else if (tick == 90) {
              resetAnim();
              scrollDelta = -12;
              tick = 10;
            }
          }
        }
        break;
    }
    // Wraps well before int overflow; every timed check here uses small values.
    if (++tick > 1000000)
      tick = 0;
  }

  /** Reset animation state */
  private void resetAnim() {
    if (guardValue10 != Guard.guardKeys[10])
      return;
    animFrame = 0;
    animStep = 0;
    animCount = 0;
  }

  /** Update all sprites */
  private void updateSprites() {
    if (guardValue8 != Guard.guardKeys[8])
      return;
    for (int i = 0; i < sprites.length; i++) {
      if (sprites[i] == null)
        continue;
      sprites[i].update();
      if (sprites[i].alive == 0)
        sprites[i] = null;
    }
  }

  /** Handle key press */
  public final void keyPressed(int keyCode) {
    // Keys are normalized first, so each state compares against the same negative codes whatever
    // raw code the device sends.
    if (guardValue11 != Guard.guardKeys[11])
      return;
    int key = KeyFlags.normalizeKey(keyCode);
    switch (screenState) {
      case 2: // Settings
        keySettings(key);
        break;
      case 3: // List
        keyList(key);
        break;
      case 5: // Load slots
        switch (key) {
          // -7 goes back; -5 and -6 confirm; -1 and -3 move to the previous slot and -2 and -4 to
          // the next, wrapping between the two slots.
          case -7:
            goToMenu();
            break;
          case -5:
          case -6:
            // An empty slot cannot be loaded, so confirming it returns to the idle start menu; a
            // filled slot sets the load flags and switches the controller to screen 4.
            if (saveSlots[GameConfig.saveSlot][0] == -1) {
              tick = 0;
              subState = 2;
              screenState = 6;
            } else {
              GameConfig.loadSaved = true;
              GameConfig.rotation = 0;
              controller.switchScreen(4);
            }
            break;
          case -1:
          case -3:
            GameConfig.saveSlot = --GameConfig.saveSlot < 0 ? 1 : GameConfig.saveSlot;
            tick = 0;
            break;
          case -2:
          case -4:
            GameConfig.saveSlot = ++GameConfig.saveSlot > 1 ? 0 : GameConfig.saveSlot;
            tick = 0;
            break;
        }
        break;
      case 6: // Start menu
        // Any key here drops the title text and slot images, which are no longer needed once the
        // start menu is reached.
        if (titleText != null)
          titleText = null;
        if (slotImageA != null)
          slotImageA = null;
        if (slotImageB != null)
          slotImageB = null;
        // Keys act only in the idle substate; during reveals they are ignored, and changing the
        // selection starts the two-stage reveal (substate 3, then 1).
        if (subState == 2) {
          switch (key) {
            case -1:
            case -3:
              selectedIndex = --selectedIndex < 0 ? 5 : selectedIndex;
              tick = 0;
              subState = 3;
              break;
            case -2:
            case -4:
              selectedIndex = ++selectedIndex > 5 ? 0 : selectedIndex;
              tick = 0;
              subState = 3;
              break;
            // Only -5 confirms here, unlike the slot screen, which also accepts -6.
            case -5:
              if (guardValue13 != Guard.guardKeys[13])
                break;
              switch (selectedIndex) {
                case 0:
                  controller.switchScreen(2);
                  break;
                case 1:
                  // Reads the record of slot 0 and then of slot 1 from one open store. A null
                  // record leaves that slot's defaults, so an unsaved slot stays marked -1. Row 2
                  // gives the six slot values, and rows 1 and 0 give the score and the level.
                  SaveDataStore store = new SaveDataStore();
                  int[][] rec;
                  store.open(0);
                  if ((rec = store.loadSextets()) != null) {
                    slotScores[0] = rec[1][0];
                    slotLevels[0] = rec[0][3];
                    saveSlots[0] = rec[2];
                  }
                  store.slot = 1;
                  if ((rec = store.loadSextets()) != null) {
                    slotScores[1] = rec[1][0];
                    slotLevels[1] = rec[0][3];
                    saveSlots[1] = rec[2];
                  }
                  store.close();
                  // Loaded before createTileMap, which uses slotImageB as its tile set.
                  slotImageA = UiTools.loadImage("/ui/2.png");
                  slotImageB = UiTools.loadImage("/ui/6.png");
                  createTileMap();
                  screenState = 5;
                  break;
                case 2:
                  loadItems(2);
                  screenState = 3;
                  break;
                case 3:
                  screenState = 2;
                  break;
                case 4:
                  loadItems(4);
                  screenState = 7;
                  break;
                case 5:
                  controller.stopGame();
                  break;
              }
              break;
          }
        }
        break;
      case 7: // Info
        keyInfo(key);
        break;
      case 8: // Splash screen
        // Any key leaves the title for the start menu at item 0, revealing its row first;
        // scrollRow is 0 here unless a selection change has already set it.
        tick = 0;
        selectedIndex = 0;
        subState = 1;
        screenState = 6;
        break;
      case 10:
        break;
    }
  }

  /** Handle settings menu keys */
  private void keySettings(int key) {
    if (guardValue11 != Guard.guardKeys[11])
      return;
    switch (KeyFlags.normalizeKey(key)) {
      case -5:
      case -6:
        // Toggles music and starts or stops the player built in step phase 7.
        GameConfig.musicOn = !GameConfig.musicOn;
        if (GameConfig.musicOn)
          GameConfig.musicPlayer.start();
        else
          GameConfig.musicPlayer.stop();
        break;
      case -7:
        goToMenu();
        break;
    }
  }

  /** Handle list screen keys */
  private void keyList(int key) {
    if (guardValue12 != Guard.guardKeys[12])
      return;
    switch (KeyFlags.normalizeKey(key)) {
      case -5:
      case -6:
        // Confirm advances one page and wraps from the last page back to 0.
        pageIndex = ++pageIndex > pageCount - 1 ? 0 : pageIndex;
        break;
      case -1:
      case -2:
        break;
      case -7:
        // The page is reset so the list opens on its first page next time.
        pageIndex = 0;
        goToMenu();
        break;
    }
  }

  /** Handle info screen keys */
  private void keyInfo(int key) {
    if (guardValue12 != Guard.guardKeys[12])
      return;
    // Only the back key acts; the other listed keys are accepted and ignored.
    switch (KeyFlags.normalizeKey(key)) {
      case -5:
        break;
      case -1:
      case -2:
        break;
      case -7:
        goToMenu();
        break;
    }
  }

  /** Return to start menu */
  private void goToMenu() {
    if (guardValue10 != Guard.guardKeys[10])
      return;
    tick = 0;
    subState = 2;
    screenState = 6;
  }

  public final void keyReleased(int keyCode) {
    if (guardValue8 != Guard.guardKeys[8])
      return;
  }

  /** Release all resources */
  public final void release() {
    if (guardValue11 != Guard.guardKeys[11])
      return;
    System.gc();
    if (sprites != null) {
      for (int i = 0; i < sprites.length; i++) {
        if (sprites[i] != null)
          sprites[i] = null;
      }
      sprites = null;
    }
    System.gc();
    menuImage = null;
    logoImage = null;
    backImage = null;
    slotImageA = null;
    slotImageB = null;
    bufferImage = null;
    bufferGraphics = null;
    items = null;
    if (tileMap != null) {
      tileMap.clear();
      tileMap = null;
    }
    whiteImage = null;
    System.gc();
    // The music player is stopped and freed only when a save is being loaded; otherwise it stays
    // in GameConfig.musicPlayer as it is.
    if (GameConfig.loadSaved) {
      GameConfig.musicPlayer.stop();
      GameConfig.musicPlayer.release();
      GameConfig.musicPlayer = null;
    }
    System.gc();
  }

  public final void onLeave() {
    if (guardValue13 != Guard.guardKeys[13])
      return;
  }
}
