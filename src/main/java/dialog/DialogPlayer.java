/*
 * Plays scripted dialog and cutscene sequences. loadScripts stores each script as a list of lines
 * keyed by an id, and startDialog picks one. Each line is either text shown through a TextPager
 * with an optional portrait, or a chain of commands that move actors, animate them, wait, give or
 * take rewards, change maps or open a shop. Text lines are laid out by layoutEntry and started by
 * showEntry; draw paints them and sets ready, and advance then either pages the text or moves to
 * the next line. Timed commands set flags and counters that update steps through, and update calls
 * advance itself when the current command line does not advance on its own. Each method except the
 * constructor returns early when its integrity key does not match the matching Guard.expected
 * entry.
 */
package dialog;

import control.GameConfig;

import elements.AnimatedSprite;
import elements.GameData;
import elements.Mission;
import elements.Npc;
import elements.ScrollMap;

import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import tools.ScreenSize;
import tools.UiTools;

import ui.game.EventDialogPanel;
import ui.game.GameScene;
import ui.game.GameModel;
import ui.game.ShopPanel;

import unnamed.Guard;

public final class DialogPlayer
{
	/**
	 * Index of the script line being played; advance moves it forward and reports the end once it
	 * reaches entryCount.
	 */
	public int entryIndex = 0;
	public int entryCount = 0;
	/**
	 * The number before '#' on the current line: positive means text for the box, 0 a command
	 * chain that waits for update before advancing, and -1 a command chain that advances by itself
	 * when it ends.
	 */
	public int entryType = 0;
	/**
	 * Left indent reserved for the portrait. startDialog sets it to the margin only when a
	 * portrait was passed to the constructor, and to 0 otherwise.
	 */
	private int textOffset = 0;
	/**
	 * Flipped on each shown text line; only alignMode 2 reads it, to alternate the text's left
	 * edge.
	 */
	private boolean toggle = false;
	/**
	 * draw sets this from the pager's result; when it is true, advance moves to the next line
	 * instead of paging. Commands also set it to force a move on.
	 */
	public boolean finished = false;
	private int startX = 0;
	private int baseY = 0;
	private int maxWidth = 0;
	private int maxHeight = 0;
	private int textX = 0;
	private int textY = 0;
	private int boxX = 0;
	private int boxY = 0;
	private TextPager textBox = null;
	private Vector entries = null;
	private Image portrait = null;
	private GameScene game = null;
	private int textMode = 0;
	private int widthHint = 0;
	private int alignMode = 0;
	
	/**
	 * Movement jobs from command 11. text holds an NPC key or "0" for the hero, startOffset the
	 * direction (0 up, 1 down, 2 left, 3 right), width the steps left and height the starting
	 * count.
	 */
	public Vector dialogEntries = null;
	public boolean flagSet = false;
	/**
	 * Shared by all players. It is false from startDialog until the first draw, and advance does
	 * nothing while it is false.
	 */
	public static boolean ready = false;
	public int frameDelay = 6;
	public Npc target = null;
	public boolean shaking = false;
	public boolean repeat = false;
	public int gotoX = 0;
	public int gotoY = 0;
	/**
	 * True while a text line is shown. Type 0 command lines clear it, so update advances the
	 * script itself once a movement, animation, wait or action ends.
	 */
	public boolean autoAdvance = true;
	/**
	 * True while dialogEntries holds movement jobs for update to step.
	 */
	public boolean hasPending;
	public boolean animating = false;
	public String animTarget = null;
	public String nextScene = null;
	/**
	 * frameIndex runs from frameStart up to frameEnd - 1 and restarts until loopCount reaches 0.
	 */
	public int frameIndex = 0;
	public int frameStart = 0;
	public int frameEnd = 0;
	public int loopCount = 0;
	public int rewardType = 0;
	public int rewardAmount = 0;
	public boolean waiting = false;
	/**
	 * Frames left for command 4. update ends the wait only when the value before its
	 * post-decrement was already below zero.
	 */
	public int waitFrames = 0;
	public boolean pendingAction = false;
	public boolean actionDone = false;
	public boolean itemGiven = false;
	
	/**
	 * Filled by loadScripts, keyed by the decimal string of each id byte; each value is a Vector
	 * of line strings.
	 */
	private static Hashtable scripts = null;
	
	static 
	{
		scripts = new Hashtable();
	}
	
	/**
	 * Key A is compared with Guard.expected[18] and key B with Guard.expected[19]; on a mismatch
	 * the methods return at once.
	 */
	public static int integrityKeyA = 0xB485;
	public static int integrityKeyB = 0x84A2;
	
	/**
	 * alignMode picks one of the three layouts in layoutEntry, and textMode is passed to every
	 * TextPager.start. The portrait given here only decides whether startDialog reserves the
	 * margin, since advance drops it and parseEntry loads one per line.
	 */
	public DialogPlayer(GameScene owner, Image portrait, int widthHint, int alignMode, int textMode)
	{
		this.game = owner;
		this.portrait = portrait;
		this.widthHint = widthHint;
		this.alignMode = alignMode;
		this.textMode = textMode;
		this.dialogEntries = new Vector();
		this.textBox = new TextPager(UiTools.smallFont);
	}
	
	/**
	 * The key must have been loaded, because an unknown key leaves entries null and entries.size()
	 * throws. The first line is shown only when parseEntry returns true and the index is still in
	 * range. This keeps a -1 chain that already advanced, and showed or ended the script, from
	 * being shown twice.
	 */
	public final synchronized void startDialog(String scriptKey, int startX, int baseY, int maxHeight, int margin, int ignored)
	{
		if(integrityKeyB != Guard.expected[19])
			return;
		ready = false;
		this.startX = startX;
		// The box is the screen width less 10 pixels; layoutEntry then takes off the portrait
		// indent and 4 more.
		this.maxWidth = ScreenSize.screenWidth - 10;
		this.baseY = baseY;
		this.maxHeight = maxHeight;
		entries = (Vector)scripts.get(scriptKey);
		entryIndex = 0;
		entryCount = entries.size();
		textOffset = portrait == null ? 0 : margin;
		toggle = false;
		if(parseEntry() && entryIndex < entryCount)
		{
			showEntry();
		}
	}
	
	public final synchronized void draw(Graphics g)
	{
		if(integrityKeyB != Guard.expected[19])
			return;
		// Saves the clip so it can be restored after the frame, text and portrait are drawn.
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		// A frame 60 pixels tall, as wide as the screen, with its top at baseY.
		UiTools.drawFrameBorder(g, ScreenSize.screenWidth, 60, 0, baseY, 0);
		// The pager reports whether the current text is fully shown, and advance decides on that.
		finished = textBox.draw(g, -1);
		if(portrait != null)
		{
			// The portrait's bottom edge sits on baseY, just above the box.
			g.drawImage(portrait, 0, baseY - portrait.getHeight(), 0);
		}
		g.setClip(clipX, clipY, clipW, clipH);
		// From here on advance may act.
		ready = true;
	}
	
	/**
	 * Steps the timed effects queued by command lines by one step per call: movement jobs, the
	 * frame animation, a wait and a pending action. It returns true only through advance, when the
	 * script has ended. When autoAdvance is true it never advances.
	 */
	public final boolean update(GameScene owner)
	{
		if(integrityKeyA != Guard.expected[18])
			return false;
		if(hasPending)
		{
			// Counted afresh on each call. A finished job keeps a negative width, so the count
			// equals the queue size in the pass where the last job runs out.
			int finishedCount = 0;
			for(int i = 0; i < dialogEntries.size(); ++i)
			{
				TextSegment entry = (TextSegment)dialogEntries.elementAt(i);
				if(entry.text.equals("0"))
				{
					// width equals height only before the first step, so the sequence is set once
					// per job.
					if(entry.width == entry.height)
					{
						switch(entry.startOffset)
						{
							case 0: game.hero.setSequence(AnimatedSprite.attackFrames[0]); break;
							case 1: game.hero.setSequence(AnimatedSprite.attackFrames[1]); break;
							case 2: game.hero.setSequence(AnimatedSprite.attackFrames[2]); break;
							case 3: game.hero.setSequence(AnimatedSprite.attackFrames[3]); break;
						}
					}
					// Example: command 11 with count 3 in a type 0 line gives width 12. That means
					// 12 moves (at widths 11 down to 0), and the 13th call finds -1 and counts the
					// job as finished.
					--entry.width;
					if(entry.width >= 0)
					{
						switch(entry.startOffset)
						{
							case 0:
								if(game.hero.getY() > ScreenSize.halfScreenHeight - 16)
								{
									game.hero.translate(0, -game.hero.frameDelay);
									GameScene.lastMoveResult = game.tryMove(1, 0, -game.hero.frameDelay);
								}
								else if(game.tileMap.scroll(0, -game.hero.frameDelay, 0, game.mapGraphics))
								{
									GameScene.lastMoveResult = game.tryMove(0, 0, -game.hero.frameDelay);
								}
								else
								{
									game.hero.translate(0, -game.hero.frameDelay);
									GameScene.lastMoveResult = game.tryMove(1, 0, -game.hero.frameDelay);
								}
								break;
							case 1:
								// Down follows the same rule, with the sprite moving while it is
								// above the line.
								if(game.hero.getY() < ScreenSize.halfScreenHeight - 16)
								{
									game.hero.translate(0, game.hero.frameDelay);
									GameScene.lastMoveResult = game.tryMove(1, 0, game.hero.frameDelay);
								}
								else if(game.tileMap.scroll(0, game.hero.frameDelay, 0, game.mapGraphics))
								{
									GameScene.lastMoveResult = game.tryMove(0, 0, game.hero.frameDelay);
								}
								else
								{
									game.hero.translate(0, game.hero.frameDelay);
									GameScene.lastMoveResult = game.tryMove(1, 0, game.hero.frameDelay);
								}
								break;
							case 2:
								// Left follows the same rule, with a threshold 6 pixels left of
								// mid-screen.
								if(game.hero.getX() > ScreenSize.halfScreenWidth - 6)
								{
									game.hero.translate(-game.hero.frameDelay, 0);
									GameScene.lastMoveResult = game.tryMove(1, -game.hero.frameDelay, 0);
								}
								else if(game.tileMap.scroll(-game.hero.frameDelay, 0, 0, game.mapGraphics))
								{
									GameScene.lastMoveResult = game.tryMove(0, -game.hero.frameDelay, 0);
								}
								else
								{
									game.hero.translate(-game.hero.frameDelay, 0);
									GameScene.lastMoveResult = game.tryMove(1, -game.hero.frameDelay, 0);
								}
								break;
							case 3:
								// The two sprite branches are merged here. The sprite moves unless
								// it is at or past the threshold and the scroll succeeds; a
								// successful scroll inside the condition has already moved the
								// view.
								if(game.hero.getX() < ScreenSize.halfScreenWidth - 6
										|| !game.tileMap.scroll(game.hero.frameDelay, 0, 0, game.mapGraphics))
								{
									game.hero.translate(game.hero.frameDelay, 0);
									GameScene.lastMoveResult = game.tryMove(1, game.hero.frameDelay, 0);
								}
								else
								{
									GameScene.lastMoveResult = game.tryMove(0, game.hero.frameDelay, 0);
								}
								break;
						}
						// Only jobs still running advance their animation frame.
						game.hero.nextFrame();
					}
					else
					{
						++finishedCount;
						// All jobs are done: the queue is replaced by an empty one, and a type 0
						// line is advanced here.
						if(finishedCount >= dialogEntries.size())
						{
							dialogEntries.removeAllElements();
							dialogEntries = null;
							dialogEntries = new Vector();
							hasPending = false;
							if(!autoAdvance)
							{
								finished = true;
								ready = true;
								return advance();
							}
						}
					}
				}
				else
				{
					// The key must name an NPC in the scene; a missing one gives null, and the
					// next call on it throws.
					Npc actor = (Npc)owner.sceneData.npcs.get(entry.text);
					if(entry.height == entry.width)
					{
						actor.setSequence(AnimatedSprite.walkFrames[entry.startOffset]);
					}
					--entry.width;
					if(entry.width >= 0)
					{
						// NPCs move a fixed 4 pixels per step, while the hero moves its
						// frameDelay.
						switch(entry.startOffset)
						{
							case 0: actor.translate(0, -4); break;
							case 1: actor.translate(0, 4); break;
							case 2: actor.translate(-4, 0); break;
							case 3: actor.translate(4, 0); break;
						}
						actor.nextFrame();
					}
					else
					{
						++finishedCount;
						if(finishedCount >= dialogEntries.size())
						{
							dialogEntries.removeAllElements();
							dialogEntries = null;
							dialogEntries = new Vector();
							hasPending = false;
							if(!autoAdvance)
							{
								finished = true;
								ready = true;
								return advance();
							}
						}
					}
				}
			}
		}
		if(animating)
		{
			// Example: frameStart 2, frameEnd 5 and loopCount 2 set frames 2, 3, 4, 2, 3, 4 and
			// then stop. A loopCount of 0 or less goes negative on the first decrement, never
			// equals 0, and keeps looping.
			Npc actor = (Npc)owner.sceneData.npcs.get(animTarget);
			actor.setSequence(null);
			actor.setFrame(frameIndex);
			actor.nextFrame();
			++frameIndex;
			if(frameIndex >= frameEnd)
			{
				frameIndex = frameStart;
				--loopCount;
				if(loopCount == 0)
				{
					animating = false;
					if(!autoAdvance)
					{
						finished = true;
						ready = true;
						return advance();
					}
				}
			}
		}
		if(waiting)
		{
			// Because of the post-decrement, waitFrames 3 ends on the fifth call, after checking
			// 3, 2, 1, 0 and then -1.
			if(waitFrames-- < 0)
			{
				waiting = false;
				if(!autoAdvance)
				{
					finished = true;
					ready = true;
					return advance();
				}
			}
		}
		// Set by command 5 along with nextScene; one call later it is marked done through
		// actionDone.
		if(pendingAction)
		{
			pendingAction = false;
			actionDone = true;
			if(!autoAdvance)
			{
				finished = true;
				ready = true;
				return advance();
			}
		}
		return false;
	}
	
	/**
	 * If the page is not finished, it pages the text. Otherwise it moves to the next line, drops
	 * the portrait and parses the line, showing it when it is text. It returns true only when the
	 * script runs out, including through a nested -1 chain that reached the end.
	 */
	public final synchronized boolean advance()
	{
		if(integrityKeyA != Guard.expected[18])
			return false;
		if(ready)
		{
			if(finished)
			{
				++entryIndex;
				if(entryIndex >= entryCount)
				{
					return true;
				}
				// Cleared so that a line whose type loads no image shows none.
				portrait = null;
				if(parseEntry())
				{
					// A -1 chain advances inside parseEntry, so the index may already be past the
					// end here.
					if(entryIndex >= entryCount)
					{
						return true;
					}
					showEntry();
				}
			}
			else
			{
				textBox.advance();
			}
		}
		return false;
	}
	
	// A script line reads "type#..."; for command lines each command is "id(arg,arg)",
	// and a '<' means another command follows after the next '>'.
	private synchronized boolean parseEntry()
	{
		// Returns true for a text line, which the caller must show. A type 0 chain returns false
		// after its last command, a -1 chain returns what advance returns, and types below -1 do
		// nothing and return false.
		if(integrityKeyA != Guard.expected[18])
			return false;
		String entry = (String)entries.elementAt(entryIndex);
		// 35 is '#', so the type is the text before the first '#'.
		entryType = Integer.parseInt(entry.substring(0, entry.indexOf(35)));
		if(entryType > 0)
		{
			// Types 4 to 24, other than 7, 18 and 19, load an image named by the type; for
			// example, type 5 loads "/Intro/5.png".
			portrait = entryType >= 4 && entryType <= 24 && entryType != 7 && entryType != 18 && entryType != 19
					? UiTools.loadImage("/Intro/" + entryType + ".png")
					: null;
			autoAdvance = true;
			return true;
		}
		switch(entryType)
		{
			// The do loop leaves only through return, so it never falls through into case -1.
			case 0: autoAdvance = false;
			do
		    {
				// 40 is '(', 44 is ',' and 41 is ')'. Once the first command is cut off, the rest
				// may have no '#', so indexOf gives -1 and the id is read from position 0. For
				// example, "0#4(30)<>5(abc)" runs command 4 with 30 and then "5(abc)".
				String command = entry.substring(entry.indexOf(35) + 1, entry.indexOf(40));
				int commandId = Integer.parseInt(command);
				switch(commandId)
				{
					case 0:
					{
						// Both arguments must be numbers or parseInt throws; the only effect of
						// this command is setting flagSet.
						String arg = entry.substring(entry.indexOf(40) + 1, entry.indexOf(44));
						int arg1 = Integer.parseInt(arg);
						arg = entry.substring(entry.indexOf(44) + 1, entry.indexOf(41));
						int arg2 = Integer.parseInt(arg);
						flagSet = true;
					} break;
					case 1:
						// repeat is set to true here and to false in a -1 chain.
						gotoX = Integer.parseInt(entry.substring(entry.indexOf(40) + 1, entry.indexOf(44)));
						gotoY = Integer.parseInt(entry.substring(entry.indexOf(44) + 1, entry.indexOf(41)));
						repeat = true;
						shaking = true; break;
					case 2:
					{
						String missionKey = entry.substring(entry.indexOf(40) + 1, entry.indexOf(44));
						// An unknown mission key gives null, and setting kind then throws.
						Mission mission = (Mission)GameModel.missionLoader.missions.get(missionKey);
						mission.kind = Integer.parseInt(entry.substring(entry.indexOf(44) + 1, entry.indexOf(41)));
					} break;
					case 3:
					{
						rewardType = Integer.parseInt(entry.substring(entry.indexOf(40) + 1, entry.indexOf(44)));
						rewardAmount = Integer.parseInt(entry.substring(entry.indexOf(44) + 1, entry.indexOf(41)));
						// With type 1, money is taken only when there is enough; otherwise nothing
						// is taken and no message is queued, though globalTick and itemGiven are
						// still set. Other types consume that item.
						if(rewardType == 1)
						{
							if(GameData.money >= rewardAmount)
							{
								GameData.money -= rewardAmount;
								EventDialogPanel.messageQueue.addElement("失去金钱x" + rewardAmount);
							}
						}
						else
						{
							GameData.consumeItem(rewardType, rewardAmount);
							EventDialogPanel.messageQueue.addElement("失去" + GameModel.itemCatalog.itemName(rewardType) + "x" + rewardAmount);
						}
						GameScene.globalTick = 0;
						itemGiven = true;
					} break;
					case 4:
						// Takes a single argument between the parentheses.
						waitFrames = Integer.parseInt(entry.substring(entry.indexOf(40) + 1, entry.indexOf(41)));
						waiting = true;
						break;
					case 5:
						nextScene = entry.substring(entry.indexOf(40) + 1, entry.indexOf(41));
						pendingAction = true; break;
					case 6:
					{
						// Forces an immediate advance by setting finished and ready, so advance
						// moves to and handles the next line. This loop then goes on with its own
						// copy of the current line.
						actionDone = false;
						finished = true;
						ready = true;
						advance();
					} break;
					case 7:
					{
						String name = entry.substring(entry.indexOf(40) + 1, entry.indexOf(44));
						animTarget = name;
						String remainder = entry.substring(entry.indexOf(44) + 1, entry.length());
						// The arguments are "(name,start,end,loops)", cut one comma at a time.
						int frameA = Integer.parseInt(remainder.substring(0, remainder.indexOf(44)));
						frameIndex = frameA;
						frameStart = frameA;
						remainder = remainder.substring(remainder.indexOf(44) + 1, remainder.length());
						int frameB = Integer.parseInt(remainder.substring(0, remainder.indexOf(44)));
						frameEnd = frameB;
						remainder = remainder.substring(remainder.indexOf(44) + 1, remainder.indexOf(41));
						int loops = Integer.parseInt(remainder);
						loopCount = loops;
						animating = true;
					} break;
					case 9:
						rewardType = Integer.parseInt(entry.substring(entry.indexOf(40) + 1, entry.indexOf(44)));
						rewardAmount = Integer.parseInt(entry.substring(entry.indexOf(44) + 1, entry.indexOf(41)));
						// Type 0 calls addExperience and 1 adds to money. Types 6, 7 and 8 each
						// add one to statBonuses 0, 1 or 2, apply the matching stat gain and queue
						// a catalog name. Any other type goes to applyItemEffect with the amount.
						if(rewardType == 0)
						{
							EventDialogPanel.messageQueue.addElement("获得经验x" + rewardAmount);
							GameData.addExperience(rewardAmount);
						}
						else if(rewardType == 1)
						{
							EventDialogPanel.messageQueue.addElement("获得金钱x" + rewardAmount);
							GameData.money += rewardAmount;
						}
						else if(rewardType == 6)
						{
							++GameData.statBonuses[0];
							GameData.applyStatGain(1, 0, 0);
							EventDialogPanel.messageQueue.addElement(GameModel.itemCatalog.names[4][1]);
						}
						else if(rewardType == 7)
						{
							++GameData.statBonuses[1];
							GameData.applyStatGain(0, 1, 0);
							EventDialogPanel.messageQueue.addElement(GameModel.itemCatalog.names[5][1]);
						}
						else if(rewardType == 8)
						{
							++GameData.statBonuses[2];
							GameData.applyStatGain(0, 0, 1);
							EventDialogPanel.messageQueue.addElement(GameModel.itemCatalog.names[6][1]);
						}
						else
						{
							GameData.applyItemEffect(rewardType, rewardAmount);
							EventDialogPanel.messageQueue.addElement("获得" + GameModel.itemCatalog.itemName(rewardType) + "x" + rewardAmount);
						}
						GameScene.globalTick = 0;
						itemGiven = true;
						break;
					case 10:
					{
						String actorKey = entry.substring(entry.indexOf(40) + 1, entry.indexOf(44));
						target = (Npc)game.sceneData.npcs.get(actorKey);
						// When no NPC has that key, the hero gets the frame instead.
						if(target != null)
						{
							target.setSequence(null);
							target.setFrame(Integer.parseInt(entry.substring(entry.indexOf(44) + 1, entry.indexOf(41))));
						}
						else
						{
							game.hero.setSequence(null);
							game.hero.setFrame(Integer.parseInt(entry.substring(entry.indexOf(44) + 1, entry.indexOf(41))));
						}
						finished = true;
						ready = true;
						advance();
					} break;
					case 11:
					{
						TextSegment pending = new TextSegment();
						pending.text = entry.substring(entry.indexOf(40) + 1, entry.indexOf(44));
						String remainder = entry.substring(entry.indexOf(44) + 1, entry.length());
						pending.startOffset = Integer.parseInt(remainder.substring(0, remainder.indexOf(44)));
						// The count times 4 is the job's step total; the same command in a -1
						// chain multiplies by 8.
						pending.width = Integer.parseInt(remainder.substring(remainder.indexOf(44) + 1, remainder.indexOf(41))) * 4;
						pending.height = pending.width;
						dialogEntries.addElement(pending);
						hasPending = true;
					} break;
					case 12:
					{
						String actorKey = entry.substring(entry.indexOf(40) + 1, entry.indexOf(44));
						target = (Npc)game.sceneData.npcs.get(actorKey);
						String remainder = entry.substring(entry.indexOf(44) + 1, entry.length());
						int tx = Integer.parseInt(remainder.substring(0, remainder.indexOf(44)));
						remainder = remainder.substring(remainder.indexOf(44) + 1, remainder.length());
						int ty = Integer.parseInt(remainder.substring(0, remainder.indexOf(44)));
						remainder = remainder.substring(remainder.indexOf(44) + 1, remainder.indexOf(41));
						int frame = Integer.parseInt(remainder);
						// Without an NPC, the hero is placed. The map is centred on the tile, and
						// the hero goes to the tile's pixel position minus the map's pixel origin,
						// plus 16 and 8. With 16-pixel tiles, tx 10 and a map pixel X of 96, that
						// gives 160 - 96 + 16 = 80.
						if(target == null)
						{
							ScrollMap.pixelOffsetX = 0;
							ScrollMap.pixelOffsetY = 0;
							game.tileMap.centerOn(tx, ty);
							int pixelX = tx * game.tileMap.tileWidth - game.tileMap.getPixelX() + 16;
							int pixelY = ty * game.tileMap.tileHeight - game.tileMap.getPixelY() + 8;
							game.hero.setPosition(pixelX, pixelY);
							game.hero.setSequence(null);
							game.hero.setFrame(frame);
							// Resets the wrap and redraws the layers so the map buffer matches the
							// new view.
							game.tileMap.wrapCol = 0;
							game.tileMap.wrapRow = 0;
							game.tileMap.drawLayers(game.mapGraphics);
						}
						else
						{
							// NPCs use 16-pixel tiles directly, so tile (3,4) puts them at
							// (48,64); a -1 chain puts them one tile higher, at (48,48).
							target.setPosition(tx * 16, ty * 16);
							target.setSequence(null);
							target.setFrame(frame);
						}
						finished = true;
						ready = true;
						advance();
					} break;
					case 13:
						GameConfig.mapId = Integer.parseInt(entry.substring(entry.indexOf(40) + 1, entry.indexOf(44)));
						GameConfig.entryIndex = Integer.parseInt(entry.substring(entry.indexOf(44) + 1, entry.indexOf(41)));
						// mapId and entryIndex must be set before startStage reads the new stage.
						game.host.startStage(0); break;
					case 14:
					{
						GameData.currentHealth = GameData.maxHealth;
						finished = true;
						ready = true;
						advance();
					} break;
					case 15:
					{
						GameModel.frameCounter = 0;
						game.host.hud.shopPanel = null;
						// A new ShopPanel replaces any earlier one, and the game state becomes 20.
						game.host.hud.shopPanel = new ShopPanel(game.controller, game.host);
						game.host.hud.shopPanel.open();
						GameModel.state = 20;
					} break;
				}
				// 60 is '<'. With none left, the chain ends with autoAdvance false, so the script
				// moves on only through update or another advance call. 62 is '>', and the text
				// after the first '>' is the next command.
				if(entry.indexOf(60) == -1)
				{
					return false;
				}
				entry = entry.substring(entry.indexOf(62) + 1, entry.length());
		    } while(true);
			// Runs the same commands as case 0. Here commands 6, 10, 12 and 14 do not advance by
			// themselves; the chain advances once, when it ends.
			case -1:
				do
			    {
					String command = entry.substring(entry.indexOf(35) + 1, entry.indexOf(40));
					int commandId = Integer.parseInt(command);
					switch(commandId)
					{
						case 0:
						{
							String arg = entry.substring(entry.indexOf(40) + 1, entry.indexOf(44));
							int arg1 = Integer.parseInt(arg);
							arg = entry.substring(entry.indexOf(44) + 1, entry.indexOf(41));
							int arg2 = Integer.parseInt(arg);
						} break;
						case 1:
							gotoX = Integer.parseInt(entry.substring(entry.indexOf(40) + 1, entry.indexOf(44)));
							gotoY = Integer.parseInt(entry.substring(entry.indexOf(44) + 1, entry.indexOf(41)));
							repeat = false;
							shaking = true; break;
						case 2:
						{
							String missionKey = entry.substring(entry.indexOf(40) + 1, entry.indexOf(44));
							Mission mission = (Mission)GameModel.missionLoader.missions.get(missionKey);
							mission.kind = Integer.parseInt(entry.substring(entry.indexOf(44) + 1, entry.indexOf(41)));
						} break;
						case 3:
						{
							rewardType = Integer.parseInt(entry.substring(entry.indexOf(40) + 1, entry.indexOf(44)));
							rewardAmount = Integer.parseInt(entry.substring(entry.indexOf(44) + 1, entry.indexOf(41)));
							if(rewardType == 1)
							{
								if(GameData.money >= rewardAmount)
								{
									GameData.money -= rewardAmount;
									EventDialogPanel.messageQueue.addElement("失去金钱x" + rewardAmount);
								}
							}
							else
							{
								GameData.consumeItem(rewardType, rewardAmount);
								EventDialogPanel.messageQueue.addElement("失去" + GameModel.itemCatalog.itemName(rewardType) + "x" + rewardAmount);
							}
							GameScene.globalTick = 0;
							itemGiven = true;
						} break;
						case 4:
							waitFrames = Integer.parseInt(entry.substring(entry.indexOf(40) + 1, entry.indexOf(41)));
							waiting = true;
							break;
						case 5:
							nextScene = entry.substring(entry.indexOf(40) + 1, entry.indexOf(41));
							pendingAction = true; break;
						case 6:
							// Here this only clears actionDone, without advancing.
							actionDone = false; break;
						case 7:
						{
							String name = entry.substring(entry.indexOf(40) + 1, entry.indexOf(44));
							animTarget = name;
							String remainder = entry.substring(entry.indexOf(44) + 1, entry.length());
							int frameA = Integer.parseInt(remainder.substring(0, remainder.indexOf(44)));
							frameIndex = frameA;
							frameStart = frameA;
							remainder = remainder.substring(remainder.indexOf(44) + 1, remainder.length());
							int frameB = Integer.parseInt(remainder.substring(0, remainder.indexOf(44)));
							frameEnd = frameB;
							remainder = remainder.substring(remainder.indexOf(44) + 1, remainder.indexOf(41));
							int loops = Integer.parseInt(remainder);
							loopCount = loops;
							animating = true;
						} break;
						case 9:
							rewardType = Integer.parseInt(entry.substring(entry.indexOf(40) + 1, entry.indexOf(44)));
							rewardAmount = Integer.parseInt(entry.substring(entry.indexOf(44) + 1, entry.indexOf(41)));
							if(rewardType == 0)
							{
								EventDialogPanel.messageQueue.addElement("获得经验x" + rewardAmount);
								GameData.addExperience(rewardAmount);
							}
							else if(rewardType == 1)
							{
								EventDialogPanel.messageQueue.addElement("获得金钱x" + rewardAmount);
								GameData.money += rewardAmount;
							}
							else if(rewardType == 6)
							{
								++GameData.statBonuses[0];
								GameData.applyStatGain(1, 0, 0);
								EventDialogPanel.messageQueue.addElement(GameModel.itemCatalog.names[4][1]);
							}
							else if(rewardType == 7)
							{
								++GameData.statBonuses[1];
								GameData.applyStatGain(0, 1, 0);
								EventDialogPanel.messageQueue.addElement(GameModel.itemCatalog.names[5][1]);
							}
							else if(rewardType == 8)
							{
								++GameData.statBonuses[2];
								GameData.applyStatGain(0, 0, 1);
								EventDialogPanel.messageQueue.addElement(GameModel.itemCatalog.names[6][1]);
							}
							else
							{
								GameData.applyItemEffect(rewardType, rewardAmount);
								EventDialogPanel.messageQueue.addElement("获得" + GameModel.itemCatalog.itemName(rewardType) + "x" + rewardAmount);
							}
							GameScene.globalTick = 0;
							itemGiven = true;
							break;
						case 10:
						{
							String actorKey = entry.substring(entry.indexOf(40) + 1, entry.indexOf(44));
							target = (Npc)game.sceneData.npcs.get(actorKey);
							if(target != null)
							{
								target.setSequence(null);
								target.setFrame(Integer.parseInt(entry.substring(entry.indexOf(44) + 1, entry.indexOf(41))));
							}
							else
							{
								game.hero.setSequence(null);
								game.hero.setFrame(Integer.parseInt(entry.substring(entry.indexOf(44) + 1, entry.indexOf(41))));
							}
						} break;
						case 11:
						{
							TextSegment pending = new TextSegment();
							pending.text = entry.substring(entry.indexOf(40) + 1, entry.indexOf(44));
							String remainder = entry.substring(entry.indexOf(44) + 1, entry.length());
							pending.startOffset = Integer.parseInt(remainder.substring(0, remainder.indexOf(44)));
							pending.width = Integer.parseInt(remainder.substring(remainder.indexOf(44) + 1, remainder.indexOf(41))) * 8;
							pending.height = pending.width;
							dialogEntries.addElement(pending);
							hasPending = true;
						} break;
						case 12:
						{
							String actorKey = entry.substring(entry.indexOf(40) + 1, entry.indexOf(44));
							target = (Npc)game.sceneData.npcs.get(actorKey);
							String remainder = entry.substring(entry.indexOf(44) + 1, entry.length());
							int tx = Integer.parseInt(remainder.substring(0, remainder.indexOf(44)));
							remainder = remainder.substring(remainder.indexOf(44) + 1, remainder.length());
							int ty = Integer.parseInt(remainder.substring(0, remainder.indexOf(44)));
							remainder = remainder.substring(remainder.indexOf(44) + 1, remainder.indexOf(41));
							int frame = Integer.parseInt(remainder);
							if(target == null)
							{
								ScrollMap.pixelOffsetX = 0;
								ScrollMap.pixelOffsetY = 0;
								game.tileMap.centerOn(tx, ty);
								int pixelX = tx * game.tileMap.tileWidth - game.tileMap.getPixelX() + 16;
								int pixelY = ty * game.tileMap.tileHeight - game.tileMap.getPixelY() + 8;
								game.hero.setPosition(pixelX, pixelY);
								game.hero.setSequence(null);
								game.hero.setFrame(frame);
								game.tileMap.wrapCol = 0;
								game.tileMap.wrapRow = 0;
								game.tileMap.drawLayers(game.mapGraphics);
							}
							else
							{
								target.setPosition(tx * 16, ty * 16 - 16);
								target.setSequence(null);
								target.setFrame(frame);
							}
						} break;
						case 13:
							GameConfig.mapId = Integer.parseInt(entry.substring(entry.indexOf(40) + 1, entry.indexOf(44)));
							GameConfig.entryIndex = Integer.parseInt(entry.substring(entry.indexOf(44) + 1, entry.indexOf(41)));
							// Also resets sceneMode before the stage starts.
							GameScene.sceneMode = 0;
							game.host.startStage(0); break;
						case 14:
							GameData.currentHealth = GameData.maxHealth; break;
						case 15:
						{
							GameModel.frameCounter = 0;
							game.host.hud.shopPanel = null;
							game.host.hud.shopPanel = new ShopPanel(game.controller, game.host);
							game.host.hud.shopPanel.open();
							GameModel.state = 20;
						} break;
					}
					// End of the chain: it advances at once and returns the result, which is true
					// if the script ended.
					if(entry.indexOf(60) == -1)
					{
						finished = true;
						ready = true;
						return advance();
					}
					entry = entry.substring(entry.indexOf(62) + 1, entry.length());
					continue;
			    } while(true);
		}
		return false;
	}
	
	/**
	 * Flips toggle before layout, so alignMode 2 alternates on each shown line. The text passed to
	 * the pager is everything after the first '#'.
	 */
	private synchronized void showEntry()
	{
		if(integrityKeyB != Guard.expected[19])
			return;
		toggle = !toggle;
		layoutEntry();
		String entry = (String)entries.elementAt(entryIndex);
		entryType = Integer.parseInt(entry.substring(0, entry.indexOf(35)));
		String text = entry.substring(entry.indexOf(35) + 1, entry.length());
		textBox.start(text, textX, textY, boxX, boxY, textMode);
	}

	private final synchronized void layoutEntry()
	{
		if(integrityKeyB != Guard.expected[19])
			return;
		// Values other than 0 to 2 leave the previous positions as they were. Case 0 also sets
		// startX to 0, so only the first line after startDialog gets its indent.
		switch(alignMode)
		{
			case 0:
				textX = startX + textOffset + 4;
				// The text sits 6 pixels below the box top. For example, a screen height of 240
				// and maxHeight of 60 give a box at 180 and text at 186.
				textY = ScreenSize.screenHeight - maxHeight + 6;
				startX = 0;
				baseY = ScreenSize.screenHeight - maxHeight;
				break;
			case 1:
				baseY = ScreenSize.screenHeight - maxHeight;
				textX = startX + textOffset + 10;
				textY = baseY + 7;
				break;
			case 2:
				// The first shown line and every other line after it are indented; the lines in
				// between start at x 2.
				textX = toggle ? startX + textOffset + 4 : 2;
				textY = ScreenSize.screenHeight - maxHeight + 6;
				baseY = ScreenSize.screenHeight - maxHeight;
				break;
		}
		// boxX and boxY go to TextPager.start as its fourth and fifth arguments: the box width
		// less the indent and 4, and maxHeight less 4.
		boxX = maxWidth - textOffset - 4;
		boxY = maxHeight - 4;
	}

	/**
	 * Reads one script per call: an id byte, then UTF lines. The key is the byte in decimal, for
	 * example "5", or "-3" for a negative byte.
	 */
	public static synchronized void loadScripts(DataInputStream in)
	{
		if(integrityKeyB != Guard.expected[19])
			return;
		try
		{
			byte id = in.readByte();
			Vector entries = new Vector();
			String line = null;
			// The terminating line, which starts with "DialogE", is not stored.
			while(!(line = in.readUTF()).startsWith("DialogE"))
			{
				entries.addElement(line);
			}
			entries.trimToSize();
			// Stored only after the terminator is read, so a read error stores nothing, and
			// loading the same id again replaces the earlier script.
			scripts.put(Integer.toString(id), entries);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public final void release()
	{
		if(integrityKeyB != Guard.expected[19])
			return;
		// Drops the pager, script, portrait and job queue; the player must not be drawn or
		// advanced after this.
		textBox = null;
		entries = null;
		portrait = null;
		dialogEntries = null;
		System.gc();
	}
}
