/*
 * Drives a game session on top of a level object and a HUD screen. A phased initializer loads
 * images, save summaries, the mission script, the level and stage music. After that, update,
 * render and the key handlers dispatch on a static state value to normal play, a loading
 * transition, a pause menu or the HUD screen. The loading transition either rebuilds the level
 * over several frames or restores it, then returns to play. During play it draws the health, enemy
 * and experience bars with trailing strips, regenerates health once per second after keys are
 * released, and emits level-up particles. Much of the state is static or kept in GameData and
 * GameConfig, so the order of calls matters.
 */
package ui.game;

import control.GameCanvas;
import control.GameConfig;
import control.rms.SaveDataStore;
import elements.GameData;
import elements.ItemCatalog;
import elements.Mission;
import elements.Projectile;
import elements.MissionLoader;
import elements.Sparkle;
import tools.KeyFlags;
import tools.ScreenSize;
import tools.SoundPlayer;
import tools.SpriteDraw;
import tools.TextResources;
import tools.UiTools;
import ui.Screen;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏场景过渡控制器，管理关卡过渡、任务脚本与HUD绘制
 */
public final class GameModel extends Screen {
	/**
	 * Created in step phase 5 and again on each rebuilding transition; phase 10, key handling,
	 * rendering and spawnParticle all dereference it.
	 */
	public GameScene level = null;
	/**
	 * Transition kind chosen by startStage: 0 rebuilds the level over several frames, 1 calls its
	 * restore until it reports done.
	 */
	public static int mode = 0;
	/**
	 * Dispatch value for update, render and keys: 0 is play, 1 the loading screen and 2 the pause
	 * menu; any other value hands control to hud.
	 */
	public static int state = 0;
	/**
	 * Shared frame count that the loading transition times its steps from, so startStage and
	 * onLeave reset it to 0; update wraps it after 100000.
	 */
	public static int frameCounter = 0;
	public static MissionLoader missionLoader = null;
	/**
	 * Built in loadImages during phase 0, before phase 0 writes save summaries into its arrays.
	 */
	public GameScreen hud = null;
	public boolean showHint = false;
	/**
	 * Counts HUD draws while showHint is set; see drawHud.
	 */
	public int hintTimer = 0;
	public int healthShown = 0;
	private int textIndex = 0;
	private Vector messageLines = null;
	public Image enemyBarImage = null;
	public Graphics enemyBarGraphics = null;
	public int enemyHpShown = 0;
	public int enemyTrail = 0;
	public int enemyWidthBefore = 0;
	/**
	 * Bar width in 16-pixel tiles; layoutForScreen sets it per screen width, and the bar images
	 * are sized from it.
	 */
	public int tileCount = 4;
	/**
	 * Vertical offset of the bars below GameConfig.viewHeight.
	 */
	public int barOffsetY = 25;
	public Image[] tiles = null;
	public Image fillBarImage = null;
	public Graphics fillBarGraphics = null;
	/**
	 * Width in pixels of the red strip drawn just right of the shown health fill; update shrinks
	 * it by 3 per frame.
	 */
	public int healthTrail = 0;
	public int healthWidthBefore = 0;
	public static ItemCatalog itemCatalog = null;
	public int menuIndex = 0;
	public int previewX = 116;
	public int previewY = 23;
	public int listX = 23;
	public int listY = 116;
	public int textWidth = 0;
	public int mapY = 128;
	public int mapX = 112;
	public int rowCount = 2;
	public int gridX = 18;
	public int gridY = 20;
	public int statX = 0;
	public int statY = 0;
	/**
	 * Zero means regeneration is idle; keyReleased stamps it when no key is held, and
	 * checkAutoAttack measures from it.
	 */
	public long lastAutoTime = 0L;
	public long nowTime = 0L;
	public long elapsedTime = 0L;
	/**
	 * Five sparkle slots; a null slot is free.
	 */
	public Sparkle[] effects = new Sparkle[5];
	public int particleTimer = 0;
	/**
	 * Level-up particle pool of 30; null slots are free, and spawnParticle fills the first one.
	 */
	public Projectile[] particles = new Projectile[30];

	/**
	 * 构造游戏过渡控制器
	 * @param controller 所属游戏画布
	 */
	public GameModel(GameCanvas controller) {
		this.controller = controller;
	}

	/**
	 * 场景初始化
	 * @see #update()
	 */
	public final boolean step() {
		// Called once per frame until it returns true. Each call runs the case matching phase, if
		// any, then advances phase by one, so work happens at phases 0, 5, 10, 13 and 15, and
		// phase 16 ends. The order is required: phase 0 builds hud, phase 5 creates level and
		// missionLoader, and phase 10 writes into both.
		switch (phase) {
			case 0:
				// 新游戏: 读取两个存档槽的摘要.
				GameData.reset();
				// loadImages must come first because it creates hud, which the save summaries
				// below are written into.
				loadImages();
				// For a new game, a pending tutorial starts on map 47 at entry 0 and clears the
				// flag; otherwise play starts on map 31 at entry 1.
				if (!GameConfig.loadSaved) {
					if (GameConfig.watchTutorial == true) {
						GameConfig.watchTutorial = false;
						GameConfig.mapId = 47;
						GameConfig.entryIndex = 0;
					} else {
						GameConfig.mapId = 31;
						GameConfig.entryIndex = 1;
					}

					SaveDataStore store = new SaveDataStore();
					store.open(0);
					// Each slot summary takes the same fields that phase 10 restores as
					// GameData.level ([1][0]) and currentHealth ([0][3]), plus row 2; a null
					// result leaves that slot's entry unchanged.
					int temp[][] = store.loadSextets();

					if (temp != null) {
						hud.scores[0] = temp[1][0];
						hud.counts[0] = temp[0][3];
						hud.timestamps[0] = temp[2];
					}

					// Setting slot to 1 makes the next read use the second slot; the single close
					// below follows both reads.
					store.slot = 1;
					temp = store.loadSextets();

					if (temp != null) {
						hud.scores[1] = temp[1][0];
						hud.counts[1] = temp[0][3];
						hud.timestamps[1] = temp[2];
					}

					store.close();
					GameData.recalcStats();
					GameConfig.healthBonusOn = false;
				}
				break;
			case 5:
				// 剧情任务脚本加载.
				loadMission();
				// Any earlier level is released before it is replaced.
				if (level != null) {
					level.release();
				}
				level = null;
				level = new GameScene(this, controller);
				break;
			case 10:
				// Restores a saved game from GameConfig.saveSlot into level.heroState and
				// GameData; with loadSaved false this phase does nothing.
				if (GameConfig.loadSaved == true) {
					SaveDataStore store = new SaveDataStore();
					store.open(GameConfig.saveSlot);
					int temp[] = store.loadSettings();
					// Settings entry 0 is the map id, and entries 1 to 7 fill heroState[0] to [6].
					GameConfig.mapId = temp[0];
					level.heroState[0] = temp[1];
					level.heroState[1] = temp[2];
					level.heroState[2] = temp[3];
					level.heroState[3] = temp[4];
					level.heroState[4] = temp[5];
					level.heroState[5] = temp[6];
					level.heroState[6] = temp[7];
					GameData.itemSlots = store.loadQuads();
					GameData.skillSlots = store.loadQuintets();
					int tmp[][] = store.loadSextets();
					GameData.levelBonus = tmp[0][4];
					GameData.baseDefense = tmp[0][5];
					GameData.level = tmp[1][0];
					GameData.baseAttack = tmp[1][1];
					GameData.equipSlots[0] = tmp[1][2];
					GameData.equipSlots[1] = tmp[1][3];
					GameData.equipSlots[2] = tmp[1][4];
					GameData.equipSlots[3] = tmp[1][5];
					// Equipment id 15 in the fourth equipment slot turns on healthBonusOn.
					if (GameData.equipSlots[3] == 15) {
						GameConfig.healthBonusOn = true;
					}
					// Derived stats are recomputed once level, base stats and equipment are in
					// place, and before money, experience, gems, current health and the stat
					// bonuses are copied in.
					GameData.recalcStats();
					GameData.money = tmp[0][0];
					GameData.experience = tmp[0][1];
					GameData.gems = tmp[0][2];
					GameData.currentHealth = tmp[0][3];
					GameData.statBonuses[0] = tmp[3][0];
					GameData.statBonuses[1] = tmp[3][1];
					GameData.statBonuses[2] = tmp[3][2];
					tmp = null;
					int[] temp0 = store.loadList();
					Mission m;
					// Entry i of the saved list becomes the kind of the mission keyed by the
					// string of i+1, so entry 0 goes to mission "1"; this needs the missions
					// loaded in phase 5.
					for (int i = 0; i < temp0.length; i++) {
						m = (Mission) missionLoader.missions.get(Integer.toString(i + 1));
						m.kind = temp0[i];
					}
					//加载存档.
					store.slot = 0;
					// The same two summaries a new game reads are read again here by switching
					// slot on the already open store.
					int temp1[][] = store.loadSextets();
					if (temp1 != null) {
						hud.scores[0] = temp1[1][0];
						hud.counts[0] = temp1[0][3];
						hud.timestamps[0] = temp1[2];
					}

					store.slot = 1;
					int temp2[][] = store.loadSextets();

					if (temp2 != null) {
						hud.scores[1] = temp2[1][0];
						hud.counts[1] = temp2[0][3];
						hud.timestamps[1] = temp2[2];
					}

					store.close();
					// Stat bonuses are applied after the store is closed and after recalcStats,
					// using the three values just loaded.
					GameData.applyStatGain(GameData.statBonuses[0], GameData.statBonuses[1], GameData.statBonuses[2]);
					// With equipment 15 in slot 3 and both item slot [3][3] and skill slot [3][0]
					// set (not -1), max health gains 100.
					if (GameData.itemSlots[3][3] != -1 && GameData.skillSlots[3][0] != -1
							&& GameData.equipSlots[3] == 15) {
						GameData.maxHealth += 100;
					}
				}
				break;
			case 15:
				playStageMusic();
				break;
			// Phase 13 gives the new level one step call before the music starts at phase 15.
			case 13:
				level.step();
				break;
			// Phase 16 is the only exit; phase is not advanced past it, so later calls keep
			// returning true.
			case 16:
				return true;
		}

		phase++;
		return false;
	}

	/**
	 * Load mission.
	 */
	private void loadMission() {
		// A failed load is only printed; the fields below are still reset, and step goes on.
		try {
			missionLoader = new MissionLoader();
			missionLoader.load("/script/mission.bin");
		} catch (Exception e) {
			e.printStackTrace();
		}
		frameCounter = 0;
		// healthWidthBefore starts at the full bar width, for example 4 tiles × 16 = 64 pixels.
		healthWidthBefore = tileCount * 16;
		// state 0 puts the session straight into play once step finishes.
		state = 0;
	}

	public final void keyPressed(int keyCode) {
		// In state 1, the loading screen, keys fall through to hud like any state other than 0 and
		// 2.
		if (state == 0) {
			level.keyPressed(keyCode);
		} else if (state == 2) {
			handleMenuKey(keyCode);
		} else {
			hud.handleKey(keyCode);
		}
	}

	public final void keyReleased(int keyCode) {
		if (state == 0) {
			level.keyReleased(keyCode);
			// When a release leaves no key held, the time is stamped so that checkAutoAttack in
			// update starts counting regeneration seconds.
			if (GameScene.heldKey == 0) {
				lastAutoTime = System.currentTimeMillis();
			}
		}

	}

	public final void render(Graphics g) {
		if (state == 0) {
			level.render(g);
		} else if (state == 2) {
			// Show the pause panel.
			level.render(g);
			drawHud(g);
			drawEnemyBar(g);
			hud.drawOverlay(g);
		} else if (state == 1) {
			// The loading screen is a black background with the caption image above it, then a
			// 10-pixel progress strip at screenHeight-95.
			g.setColor(0x000000);
			g.fillRect(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
			g.drawImage(TextResources.loadWordImage, 2, ScreenSize.screenHeight - 107,
					Graphics.TOP | Graphics.LEFT);
			for (int i = 0; i < 5; i++) {
				// This pass shows rows 10 to 19 of loadImage, because it is drawn 10 pixels above
				// the clip. Five copies 68 pixels apart make the strip's background.
				g.setClip(0, ScreenSize.screenHeight - 95, ScreenSize.screenWidth, 10);
				g.drawImage(TextResources.loadImage, (i * 68), ScreenSize.screenHeight - 95 - 10,
						Graphics.TOP | Graphics.LEFT);
			}

			for (int i = 0; i < 5; i++) {
				// This pass shows rows 0 to 9 through a clip that widens with frameCounter; on a
				// 176-wide screen it grows by 176/10 = 17 pixels a frame, so it is 85 pixels wide
				// at frame 5.
				g.setClip(0, ScreenSize.screenHeight - 95, ScreenSize.screenWidth / 10 * frameCounter, 10);
				g.drawImage(TextResources.loadImage, (i * 68), ScreenSize.screenHeight - 95,
						Graphics.TOP | Graphics.LEFT);
			}

			// The clip is reset before the tip text so the strip's clip does not cut it.
			g.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
			g.setColor(0xffffff);
			g.setFont(UiTools.smallFont);

			// Tip lines start at screenHeight-83 and step down by UiTools.lineHeight.
			for (int i = 0; i < messageLines.size(); i++) {
				g.drawString((String) messageLines.elementAt(i), 5, ScreenSize.screenHeight - 83 + (i * UiTools.lineHeight),
						Graphics.TOP | Graphics.LEFT);
			}
		} else {
			hud.paint(g);
		}
	}

	/**
	 * Starts the loading screen with a random tip text; stageMode 0 rebuilds
	 * the level, stageMode 1 enters the map of the current level.
	 */
	public final void startStage(int stageMode) {
		frameCounter = 0;
		// The tip index is drawn between 0 and the last index of loadingTips.
		textIndex = UiTools.randomRange(0, TextResources.loadingTips.length - 1);
		messageLines = null;
		messageLines = new Vector();
		// Wrapping to screenWidth-10 leaves the 5-pixel margin that render uses on each side.
		UiTools.wrapText(messageLines, TextResources.loadingTips[textIndex], ScreenSize.screenWidth- 10, 0);
		state = 1;
		mode = stageMode;
		particleTimer = 0;
		// frameCounter restarts so the transition steps in update are timed from this call.
		GameCanvas.count = 0;
	}

	public final void update() {
		if (state == 0) {
			level.update();

			// While levelUpFlag is set, one particle spawns each frame for 30 frames; then all are
			// dropped and the flag is cleared.
			if (GameData.levelUpFlag == true) {
				spawnParticle();
				updateParticles();

				particleTimer++;

				if (particleTimer >= 30) {
					particleTimer = 0;
					clearParticles();
					GameData.levelUpFlag = false;
				}
			}

			// Regeneration runs only while no key is held.
			if (GameScene.heldKey == 0) {
				checkAutoAttack();
			}
		} else if (state == 1) {
			// Rebuild timeline, counted from startStage: frame 2 releases the old level and frame
			// 3 creates a new one. Frames 4 to 15 only advance the progress strip. From frame 16,
			// level.step runs each frame until it returns true; then music starts and play
			// resumes.
			if (mode == 0) {

				if (frameCounter == 2) {
					if (level != null) {
						level.release();
					}
				} else if (frameCounter == 3) {
					level = null;
					level = new GameScene(this, controller);
				} else if (frameCounter > 15) {

					if (level.step() == true) {
						playStageMusic();
						state = 0;
					}
				}
			} else if (mode == 1) {
				// Restore waits the same 15 frames, then calls level.restore each frame until it
				// returns true.
				if (frameCounter > 15) {
					if (level.restore() == true) {
						state = 0;
					}
				}
			}
		} else {
			hud.update();
		}

		// Trail strips shrink by 3 pixels a frame and stop at 0, for example 10, 7, 4, 1, 0; this
		// runs in every state.
		if (GameData.currentHealth < GameData.maxHealth) {
			healthTrail -= 3;

			if (healthTrail <= 0) {
				healthTrail = 0;
			}
		}

		if (GameData.enemyHp < GameData.enemyMaxHp) {
			// An enemy at 0 hp or less drops its trail at once.
			if (GameData.enemyHp <= 0) {
				enemyTrail = 0;
			}

			enemyTrail -= 3;

			if (enemyTrail <= 0) {
				enemyTrail = 0;
			}
		}

		frameCounter++;

		// The wrap keeps the shared counter from growing without bound.
		if (frameCounter > 100000) {
			frameCounter = 0;
		}
	}

	/**
	 * Plays the background music of the current stage.
	 */
	private static void playStageMusic() {
		// Each map id from 0 to 47 picks one MIDI track and builds a new player for it in
		// GameConfig.musicPlayer; any other id leaves the field as it was.
		switch (GameConfig.mapId) {
			case 0:
				GameConfig.musicPlayer = new SoundPlayer(
					"/sound/1.mid",
					0,
					-1);
				break;
			case 1:
				GameConfig.musicPlayer = new SoundPlayer(
					"/sound/3.mid",
					0,
					-1);
				break;
			case 2:
				GameConfig.musicPlayer = new SoundPlayer(
					"/sound/2.mid",
					0,
					-1);
				break;
			case 3:
				GameConfig.musicPlayer = new SoundPlayer(
					"/sound/3.mid",
					0,
					-1);
				break;
			case 4:
				GameConfig.musicPlayer = new SoundPlayer(
					"/sound/3.mid",
					0,
					-1);
				break;
			case 5:
				GameConfig.musicPlayer = new SoundPlayer(
					"/sound/3.mid",
					0,
					-1);
				break;
			case 6:
				GameConfig.musicPlayer = new SoundPlayer(
					"/sound/3.mid",
					0,
					-1);
				break;
			case 7:
				GameConfig.musicPlayer = new SoundPlayer(
					"/sound/3.mid",
					0,
					-1);
				break;
			case 8:
				GameConfig.musicPlayer = new SoundPlayer(
					"/sound/3.mid",
					0,
					-1);
				break;
			case 9:
				GameConfig.musicPlayer = new SoundPlayer(
					"/sound/3.mid",
					0,
					-1);
				break;
			case 10:
				GameConfig.musicPlayer = new SoundPlayer(
					"/sound/3.mid",
					0,
					-1);
				break;
			case 11:
				GameConfig.musicPlayer = new SoundPlayer(
					"/sound/1.mid",
					0,
					-1);
				break;
			case 12:
				GameConfig.musicPlayer = new SoundPlayer(
					"/sound/1.mid",
					0,
					-1);
				break;
			case 13:
				GameConfig.musicPlayer = new SoundPlayer(
					"/sound/4.mid",
					0,
					-1);
				break;
			case 14:
				GameConfig.musicPlayer = new SoundPlayer(
					"/sound/4.mid",
					0,
					-1);
				break;
			case 15:
				GameConfig.musicPlayer = new SoundPlayer(
					"/sound/boss.mid",
					0,
					-1);
				break;
			case 16:
				GameConfig.musicPlayer = new SoundPlayer(
					"/sound/5.mid",
					0,
					-1);
				break;
			case 17:
				GameConfig.musicPlayer = new SoundPlayer(
					"/sound/5.mid",
					0,
					-1);
				break;
			case 18:
				GameConfig.musicPlayer = new SoundPlayer(
					"/sound/boss.mid",
					0,
					-1);
				break;
			case 19:
				GameConfig.musicPlayer = new SoundPlayer(
					"/sound/5.mid",
					0,
					-1);
				break;
			case 20:
				GameConfig.musicPlayer = new SoundPlayer(
					"/sound/4.mid",
					0,
					-1);
				break;
			case 21:
				GameConfig.musicPlayer = new SoundPlayer(
					"/sound/4.mid",
					0,
					-1);
				break;
			case 22:
				GameConfig.musicPlayer = new SoundPlayer(
					"/sound/boss.mid",
					0,
					-1);
				break;
			case 23:
				GameConfig.musicPlayer = new SoundPlayer(
					"/sound/4.mid",
					0,
					-1);
				break;
			case 24:
				GameConfig.musicPlayer = new SoundPlayer(
					"/sound/4.mid",
					0,
					-1);
				break;
			case 25:
				GameConfig.musicPlayer = new SoundPlayer(
					"/sound/4.mid",
					0,
					-1);
				break;
			case 26:
				GameConfig.musicPlayer = new SoundPlayer(
					"/sound/boss.mid",
					0,
					-1);
				break;
			case 27:
				GameConfig.musicPlayer = new SoundPlayer(
					"/sound/4.mid",
					0,
					-1);
				break;
			case 28:
				GameConfig.musicPlayer = new SoundPlayer(
					"/sound/4.mid",
					0,
					-1);
				break;
			case 29:
				GameConfig.musicPlayer = new SoundPlayer(
					"/sound/4.mid",
					0,
					-1);
				break;
			case 30:
				GameConfig.musicPlayer = new SoundPlayer(
					"/sound/boss.mid",
					0,
					-1);
				break;
			case 31:
				GameConfig.musicPlayer = new SoundPlayer(
					"/sound/1.mid",
					0,
					-1);
				break;
			case 32:
				GameConfig.musicPlayer = new SoundPlayer(
					"/sound/1.mid",
					0,
					-1);
				break;
			case 33:
				GameConfig.musicPlayer = new SoundPlayer(
					"/sound/1.mid",
					0,
					-1);
				break;
			case 34:
				GameConfig.musicPlayer = new SoundPlayer(
					"/sound/2.mid",
					0,
					-1);
				break;
			case 35:
				GameConfig.musicPlayer = new SoundPlayer(
					"/sound/2.mid",
					0,
					-1);
				break;
			case 36:
				GameConfig.musicPlayer = new SoundPlayer(
					"/sound/2.mid",
					0,
					-1);
				break;
			case 37:
				GameConfig.musicPlayer = new SoundPlayer(
					"/sound/2.mid",
					0,
					-1);
				break;
			case 38:
				GameConfig.musicPlayer = new SoundPlayer(
					"/sound/2.mid",
					0,
					-1);
				break;
			case 39:
				GameConfig.musicPlayer = new SoundPlayer(
					"/sound/2.mid",
					0,
					-1);
				break;
			case 40:
				GameConfig.musicPlayer = new SoundPlayer(
					"/sound/2.mid",
					0,
					-1);
				break;
			case 41:
				GameConfig.musicPlayer = new SoundPlayer(
					"/sound/2.mid",
					0,
					-1);
				break;
			case 42:
				GameConfig.musicPlayer = new SoundPlayer(
					"/sound/1.mid",
					0,
					-1);
				break;
			case 43:
				GameConfig.musicPlayer = new SoundPlayer(
					"/sound/1.mid",
					0,
					-1);
				break;
			case 44:
				GameConfig.musicPlayer = new SoundPlayer(
					"/sound/1.mid",
					0,
					-1);
				break;
			case 45:
				GameConfig.musicPlayer = new SoundPlayer(
					"/sound/1.mid",
					0,
					-1);
				break;
			case 46:
				GameConfig.musicPlayer = new SoundPlayer(
					"/sound/5.mid",
					0,
					-1);
				break;
			case 47:
				GameConfig.musicPlayer = new SoundPlayer(
					"/sound/1.mid",
					0,
					-1);
				break;
		}
		// The player is built either way but is started only when music is on.
		if (GameConfig.musicOn) {
			GameConfig.musicPlayer.start();
		}
	}

	public final void release() {
		// Frees the level, the HUD screen and the music player, drops the effect and particle
		// pools, then asks for collection. Of the pool methods, only clearEffects and
		// clearParticles check for a null pool.
		if (level != null) {
			level.release();
			level = null;
		}

		if (hud != null) {
			hud.dispose();
			hud = null;
		}

		if (GameConfig.musicPlayer != null) {
			GameConfig.musicPlayer.stop();
			GameConfig.musicPlayer.release();
			GameConfig.musicPlayer = null;
		}

		if (particles != null) {
			particles = null;
		}

		if (effects != null) {
			effects = null;
		}
		System.gc();
	}

	public final void onLeave() {
		frameCounter = 0;

		// Leaving during play opens the pause menu, except when GameScene.sceneMode is 1 or 5;
		// other states are left as they are.
		if (state == 0) {
			if (GameScene.sceneMode != 1 && GameScene.sceneMode != 5) {
				state = 2;
			}
		}
	}

	public final int getHealthWidth() {
		// Maps health onto the bar width tileCount*16: health at or below 0 gives 0, and health at
		// or above max gives the full width.
		if (GameData.currentHealth <= 0) {
			return 0;
		} else if (GameData.currentHealth < GameData.maxHealth) {
			// In between, width*health/max is computed in long arithmetic, where the common factor
			// 1000000 cancels. For example, 4 tiles with 30 of 120 health gives 64*30/120 = 16
			// pixels. This branch needs 0 < health < max, so max is positive here.
			return (int) (tileCount * 16 * 1000000L * GameData.currentHealth / (GameData.maxHealth * 1000000L));
		} else {
			return tileCount * 16;
		}
	}

	private int getHealthShownWidth() {
		if (healthShown <= 0) {
			return 0;
		} else if (healthShown < GameData.maxHealth) {
			// Same scaling as getHealthWidth, applied to healthShown; the red trail starts where
			// this width ends.
			return (int) (tileCount * 16 * 1000000L * healthShown / (GameData.maxHealth * 1000000L));
		} else {
			return tileCount * 16;
		}
	}

	public final void drawHud(Graphics g) {
		// The panel image tiles[0] sits at viewHeight, just under the play area.
		g.drawImage(tiles[0], 0, GameConfig.viewHeight, Graphics.TOP | Graphics.LEFT);
		/**
		 * Health bar.
		 */
		UiTools.drawRepeatedImage(g, tiles[2], 0, ScreenSize.halfScreenWidth - tileCount * 8, GameConfig.viewHeight + barOffsetY, 16, 6, tileCount);
		// Bars are centred with their left edge at halfScreenWidth - tileCount*8; on a 176 screen
		// with 4 tiles the 64-pixel bar spans x 56 to 120. Fills start 1 pixel in and 2 pixels
		// down.
		g.setColor(0xC74F63);
		g.fillRect(ScreenSize.halfScreenWidth - tileCount * 8 + 1 + getHealthShownWidth(),
			GameConfig.viewHeight + barOffsetY + 2, healthTrail, 2);
		// Current health is shown by clipping the prebuilt fillBarImage to getHealthWidth, so the
		// fill never needs redrawing.
		g.setClip(ScreenSize.halfScreenWidth - tileCount * 8 + 1, GameConfig.viewHeight + barOffsetY + 2, getHealthWidth(), 2);
		g.drawImage(fillBarImage, ScreenSize.halfScreenWidth - tileCount * 8, GameConfig.viewHeight + barOffsetY + 2,
			Graphics.TOP | Graphics.LEFT);
		// The clip is restored before the label frame from tiles[1] is drawn.
		g.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
		SpriteDraw.drawColumnFrame(g, tiles[1], 2, 11, 10, ScreenSize.halfScreenWidth - 22, GameConfig.viewHeight + barOffsetY - 8);
		/**
		 * Health value, blinking while the hint is shown.
		 */
		if (showHint) {
			// hintTimer advances once per draw, and the digits appear only when it is a multiple
			// of 3, so the value shows on one draw in three. After 16 draws the hint ends.
			hintTimer++;

			if (hintTimer % 3 == 0) {
				UiTools.drawDigits(g, tiles[3],
					ScreenSize.halfScreenWidth - 8, GameConfig.viewHeight + barOffsetY - 6, 5, 8,
					UiTools.digitCount(333),
					GameData.currentHealth <= 0 ? 0 : GameData.currentHealth, 0);

				// Frame 10 of tiles[3] sits 15 pixels right of the current value, and the maximum
				// follows 20 pixels right of it.
				SpriteDraw.drawColumnFrame(g, tiles[3], 10, 5, 8, ScreenSize.halfScreenWidth - 8 + 15, GameConfig.viewHeight + barOffsetY - 6);
				UiTools.drawDigits(g, tiles[3],
					ScreenSize.halfScreenWidth - 8 + 20, GameConfig.viewHeight + barOffsetY - 6, 5, 8,
					UiTools.digitCount(333), GameData.maxHealth, 0);
			}

			if (hintTimer > 15) {
				hintTimer = 0;
				showHint = false;
			}
		} else {
			/* Health value. */
			UiTools.drawDigits(g, tiles[3],
				ScreenSize.halfScreenWidth - 8, GameConfig.viewHeight + barOffsetY - 6, 5, 8,
				UiTools.digitCount(333),
				GameData.currentHealth <= 0 ? 0 : GameData.currentHealth, 0);

			SpriteDraw.drawColumnFrame(g, tiles[3], 10, 5, 8, ScreenSize.halfScreenWidth - 8 + 15, GameConfig.viewHeight + barOffsetY - 6);
			UiTools.drawDigits(g, tiles[3],
				ScreenSize.halfScreenWidth - 8 + 20, GameConfig.viewHeight + barOffsetY - 6, 5, 8,
				UiTools.digitCount(333), GameData.maxHealth, 0);
		}

		// The enemy bar is drawn here as well, 7 pixels below the health bar.
		drawEnemyBar(g);
		/* Next level. */
		SpriteDraw.drawColumnFrame(g, tiles[1], 0, 22, 10, ScreenSize.halfScreenWidth - 28, GameConfig.viewHeight + barOffsetY + 14);
		UiTools.drawDigits(g, tiles[3], //Level experience value
			ScreenSize.halfScreenWidth - 5, GameConfig.viewHeight + barOffsetY + 16, 5, 8,
			UiTools.digitCount(4444), GameData.experience, 0);
		SpriteDraw.drawColumnFrame(g, tiles[3], 10, 5, 8, ScreenSize.halfScreenWidth - 5 + 20, GameConfig.viewHeight + barOffsetY + 16); //divide
		UiTools.drawDigits(g, tiles[3], //Next level experience value
			ScreenSize.halfScreenWidth - 5 + 25, GameConfig.viewHeight + barOffsetY + 16, 5, 8,
			UiTools.digitCount(4444), GameData.nextLevelExp, 0);
		// Two 2-by-6 clips at the bars' right end show columns 62 and 63 of tiles[2], which is
		// drawn 62 pixels left of the clip. One clip caps the health bar, the other, 7 pixels
		// lower, the enemy bar.
		g.setClip(ScreenSize.halfScreenWidth + tileCount * 8,
			GameConfig.viewHeight + barOffsetY, 2, 6);
		g.drawImage(tiles[2], ScreenSize.halfScreenWidth + tileCount * 8 - 62,
			GameConfig.viewHeight + barOffsetY, Graphics.TOP | Graphics.LEFT);
		g.setClip(ScreenSize.halfScreenWidth + tileCount * 8,
			GameConfig.viewHeight + barOffsetY + 7, 2, 6);
		g.drawImage(tiles[2], ScreenSize.halfScreenWidth + tileCount * 8 - 62,
			GameConfig.viewHeight + barOffsetY + 7, Graphics.TOP | Graphics.LEFT);
		g.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
	}

	public final int getEnemyHpWidth() {
		// Same scaling as getHealthWidth, except only negative hp maps straight to 0; hp 0 goes
		// through the division when enemyMaxHp is positive and also yields 0.
		if (GameData.enemyHp < 0) {
			return 0;
		} else if (GameData.enemyHp < GameData.enemyMaxHp) {
			return (int) (tileCount * 16 * 1000000L * GameData.enemyHp / (GameData.enemyMaxHp * 1000000L));
		} else {
			return tileCount * 16;
		}
	}

	private int getEnemyHpShownWidth() {
		if (enemyHpShown < 0) {
			return 0;
		} else if (enemyHpShown < GameData.enemyMaxHp) {
			// Scales enemyHpShown the same way; the enemy trail strip starts at this width.
			return (int) (tileCount * 16 * 1000000L * enemyHpShown / (GameData.enemyMaxHp * 1000000L));
		} else {
			return tileCount * 16;
		}
	}

	private void drawEnemyBar(Graphics g) {
		UiTools.drawRepeatedImage(g, tiles[2], 0, ScreenSize.halfScreenWidth - tileCount * 8, GameConfig.viewHeight + barOffsetY + 7, 16, 6, tileCount);
		// Unlike the health bar, a plain gold rectangle of the current width is drawn first, then
		// the red trail, then the clipped enemyBarImage over the same width.
		g.setColor(0xD6A64E);
		g.fillRect(ScreenSize.halfScreenWidth - tileCount * 8 + 1, GameConfig.viewHeight + barOffsetY + 9, getEnemyHpWidth(), 2);
		g.setColor(0xC74F63);
		g.fillRect(ScreenSize.halfScreenWidth - tileCount * 8 + 1 + getEnemyHpShownWidth(),
			GameConfig.viewHeight + barOffsetY + 9, enemyTrail, 2);
		g.setClip(ScreenSize.halfScreenWidth - tileCount * 8 + 1, GameConfig.viewHeight + barOffsetY + 9,
			getEnemyHpWidth(), 2);
		g.drawImage(enemyBarImage, ScreenSize.halfScreenWidth - tileCount * 8, GameConfig.viewHeight + barOffsetY + 9,
			Graphics.TOP | Graphics.LEFT);
		g.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
	}

	private void loadImages() {
		tiles = new Image[5];
		tiles[0] = UiTools.loadImage("/ui/1.png");
		tiles[1] = UiTools.loadImage("/ui/3.png");
		tiles[2] = UiTools.loadImage("/ui/4.png");
		tiles[3] = UiTools.loadImage("/ui/2.png");
		tiles[4] = UiTools.loadImage("/ui/5.png");
		// layoutForScreen must run before the bar images are made, since their width tileCount*16
		// comes from it: 64, 80 or 96 pixels for 4, 5 or 6 tiles.
		layoutForScreen();
		fillBarImage = Image.createImage(tileCount * 16, 2);
		fillBarGraphics = fillBarImage.getGraphics();
		// Each 2-pixel bar image is filled gold, then overlaid with frame 4 of tiles[2] repeated
		// tileCount times.
		fillBarGraphics.setColor(0xD6A64E);
		fillBarGraphics.fillRect(0, 0, tileCount * 16, 2);
		UiTools.drawRepeatedImage(fillBarGraphics, tiles[2], 4, 0, 0, 16, 2, tileCount);
		enemyBarImage = Image.createImage(tileCount * 16, 2);
		enemyBarGraphics = enemyBarImage.getGraphics();
		enemyBarGraphics.setColor(0xD6A64E);
		enemyBarGraphics.fillRect(0, 0, tileCount * 16, 2);
		UiTools.drawRepeatedImage(enemyBarGraphics, tiles[2], 4, 0, 0, 16, 2, tileCount);
		// Enemy hp values start at zero for the new session.
		GameData.enemyMaxHp = 0;
		GameData.enemyHp = 0;
		itemCatalog = new ItemCatalog();
		// hud is created last, after itemCatalog.
		hud = new GameScreen(controller, this);
	}

	private void layoutForScreen() {
		// These four values are set for every screen; the rest are set only for widths 176, 208
		// and 240, and other widths keep the current field values.
		mapY = 128;
		listY = 116;
		gridX = 18;
		gridY = 20;
		if (ScreenSize.screenWidth == 176) {
			listX = 23;
			previewX = 116;
			previewY = 23;
			tileCount = 4;
			barOffsetY = 25;
			mapX = 112;
			textWidth = ScreenSize.screenWidth - 50;
			rowCount = 2;
			statX = 132;
			statY = 70;
			// At 176 wide, screens up to 208 high use a 153-pixel view; taller ones use height-55,
			// so 220 gives 165.
			if (ScreenSize.screenHeight <= 208) {
				GameConfig.viewHeight = 153;
			} else {
				GameConfig.viewHeight = ScreenSize.screenHeight - 55;
			}
		} else if (ScreenSize.screenWidth == 208) {
			listX = 27;
			previewX = 131;
			previewY = 23;
			tileCount = 5;
			textWidth = ScreenSize.screenWidth - 50;
			rowCount = 2;
			mapX = 128;
			statX = 150;
			statY = 70;
			// At 208 wide, a height of 208 uses offset 30 and view 153. Other heights under 294
			// keep the current barOffsetY and viewHeight. Heights of 294 and up use offset 35,
			// view height-70 and four rows.
			if (ScreenSize.screenHeight == 208) {
				barOffsetY = 30;
				GameConfig.viewHeight = 153;
			} else if (ScreenSize.screenHeight < 294) {
			} else {
				barOffsetY = 35;
				GameConfig.viewHeight = ScreenSize.screenHeight - 70;
				rowCount = 4;
			}
		} else if (ScreenSize.screenWidth == 240) {
			listX = 27;
			previewX = 150;
			previewY = 23;
			statX = 166;
			statY = 70;
			// At 240 wide the view is always height-70, so a 320 screen gets 250; that height also
			// gets offset 35 and five rows.
			GameConfig.viewHeight = ScreenSize.screenHeight - 70;
			tileCount = 6;
			barOffsetY = 25;
			mapX = 128;
			textWidth = ScreenSize.screenWidth - 50;
			rowCount = 4;
			if (ScreenSize.screenHeight == 320) {
				barOffsetY = 35;
				rowCount = 5;
			}
		}
	}

	public static void setAlternateColor(Graphics g, int a, int b) {
		// Uses a on every fourth frame of the shared counter and b otherwise.
		g.setColor((frameCounter % 4 == 0) ? a : b);
	}

	public static void fillScreen(int color, Graphics g) {
		g.setColor(color);
		g.fillRect(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
	}

	public final void resetCounters() {
		// Used when leaving the pause menu: clears the shared counter, the menu cursor and hud's
		// selection.
		frameCounter = 0;
		menuIndex = 0;
		hud.selected = 0;
	}

	private void handleMenuKey(int keyCode) {
		// The menu cursor cycles through 0 to 5. Codes -4 and -2 move forward, with 5 wrapping to
		// 0; -3 and -1 move back, with 0 wrapping to 5.
		int key = KeyFlags.normalizeKey(keyCode);
		switch (key) {
			case -4:
			case -2:
				menuIndex++;
				menuIndex = menuIndex > 5 ? 0 : menuIndex;
				return;
			case -3:
			case -1:
				menuIndex--;
				menuIndex = menuIndex < 0 ? 5 : menuIndex;
				return;
			case -6:
			case -5:
				// Codes -6 and -5 pass control to hud.enterState, and -7 resets the counters and
				// resumes play; other codes are ignored.
				hud.enterState();
				return;
			case -7:
				resetCounters();
				state = 0;
				return;
		}
	}

	private void checkAutoAttack() {
		// Regeneration is armed only while lastAutoTime is non-zero.
		if (lastAutoTime > 0) {
			nowTime = System.currentTimeMillis();
			elapsedTime = nowTime - lastAutoTime;

			// elapsedTime is cast to int before dividing, so 1500 ms gives 1 and heals, while 999
			// ms gives 0 and waits.
			if (((int) elapsedTime / 1000) >= 1) {
				if (GameData.currentHealth < GameData.maxHealth) {
					// Restamping at each heal paces healing to about one tick per second.
					lastAutoTime = System.currentTimeMillis();

					// On maps 0-12, 31-35 and 37-45 each tick restores 1. Equipment 14 in slot 3
					// adds 2 on every map, making 3 per tick on the listed maps.
					if (GameConfig.mapId >= 0 && GameConfig.mapId <= 12
						|| GameConfig.mapId >= 31 && GameConfig.mapId <= 35
						|| GameConfig.mapId >= 37 && GameConfig.mapId <= 45) {
						GameData.addHealth(1);

						/*
						 * Equipment 14 restores 2 more HP.
						 */
						if (GameData.equipSlots[3] == 14) {
							GameData.addHealth(2);
						}
					} else {
						/*
						 * Equipment 14 restores 2 more HP.
						 */
						if (GameData.equipSlots[3] == 14) {
							GameData.addHealth(2);
						}
					}
				} else {
					// At full health regeneration disarms; it restarts only after a later key
					// release that leaves no key held.
					lastAutoTime = 0;
				}
			}
		}
	}

	public final void addEffect(int x, int y) {
		// Every free slot in the pool gets a new sparkle at x+2, y, each with its own random value
		// from 1 to 8.
		for (int i = 0; i < effects.length; i++) {
			if (effects[i] == null) {
				effects[i] = new Sparkle(x + 2, y,
					UiTools.randomRange(1, 8));
			}
		}
	}

	public final void drawEffects(Graphics g) {
		for (int i = 0; i < effects.length; i++) {
			if (effects[i] != null) {
				// Frame 0 marks a finished sparkle; it is skipped here and freed by updateEffects.
				if (effects[i].frame != 0) {
					effects[i].draw(g);
				}
			}
		}
	}

	public final void updateEffects() {
		// Each sparkle first advances with the shared frameCounter; the second pass then frees
		// those that reached frame 0.
		for (int i = 0; i < effects.length; i++) {
			if (effects[i] != null) {
				effects[i].update(frameCounter);
			}
		}

		for (int i = 0; i < effects.length; i++) {
			if (effects[i] != null) {
				if (effects[i].frame == 0) {
					effects[i] = null;
				}
			}
		}
	}

	public final void clearEffects() {
		// The null check covers a pool already dropped by release.
		if (effects != null) {
			for (int i = 0; i < effects.length; i++) {
				if (effects[i] != null) {
					effects[i] = null;
				}
			}
		}
		System.gc();
	}

	private void spawnParticle() {
		int r, kind, life, x, y, facing;

		for (int i = 0; i < particles.length; i++) {
			if (particles[i] == null) {
				// The unsigned shift makes r non-negative. So life is 3 to 8, the x offset from
				// the hero is -2 to 17, and facing is 0 or 1; kind comes separately from
				// randomRange(2, 5).
				r = UiTools.random.nextInt() >>> 1;
				kind = UiTools.randomRange(2, 5);
				life = r % 6 + 3;
				x = level.hero.getX() - 2 + r % 20;
				y = level.hero.getY() + 28;
				facing = r % 2;
				particles[i] = new Projectile(kind, life, x, y, 0, 60, 10, facing);
				// Only the first free slot is filled, so each call adds at most one particle.
				break;
			}
		}
	}

	public final void drawParticles(Graphics g) {
		for (int i = 0; i < particles.length; i++) {
			if (particles[i] != null) {
				// Only particles whose alive value is 1 are drawn.
				if (particles[i].alive == 1) {
					particles[i].drawHighlight(g);
				}
			}
		}
	}

	private void updateParticles() {
		for (int i = 0; i < particles.length; i++) {
			if (particles[i] != null) {
				particles[i].update();

				// A particle is freed right after the update that sets alive to 0.
				if (particles[i].alive == 0) {
					particles[i] = null;
				}
			}
		}
	}

	private void clearParticles() {
		// The null check covers a pool already dropped by release.
		if (particles != null) {
			for (int i = 0; i < particles.length; i++) {
				if (particles[i] != null) {
					particles[i] = null;
				}
			}
		}
		System.gc();
	}
}
