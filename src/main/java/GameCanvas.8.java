import com.hellomoto.fullscreen.FullCn;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

final class GameCanvas extends FullCn implements Runnable, PlayerListener {

	private static boolean fullMode = false;
	private static long demoDeadline = 0;
	private static long deadline = 0;
	private static String moreGamesLabel = "MORE GAMES";
	private static MIDlet midlet;
	private static GameCanvas instance;
	private static Display display;
	private static long elapsedTime;
	private static long frameTime;

	private static Painter currentScreen;
	private static boolean paused;

	private static boolean resumed;
    
    
    static boolean[] flags = new boolean[57];

	// Game state
	static int frameCount;
	static int cosValue;
	private static String[] strings;
	private static int[] fontHeights;
	static short[] animDelays;
	static short[][][] animFrames3;
	static Thread gameThread;
	static int currentScreen2 = -1;
	private static String[] profileNames;
	private static int[] profileStats;
	private static String[] missionNames;
	private static int[] missionTimes;
	private static int[] amounts;
	static int[] counters;
	private static int chapter;
	static int currentState = -1;
	private static int nextState = -1;
	private static String hint;
	private static String labelB;
	private static int inputDelay;
	private static int inputRepeat;
	private static int blinkTimer;
	private static int blinkPhase;
	private static boolean[] keyDownTable = new boolean[127];
	private static int[][] animFrames2;
	private static int[][] activeBullets;
	static Actor[] actors;
	private static Effect[] effectSlots;
	static int[][] table;
	static GameUnit[] actorSlots;
	static int[][][] cellLayers;
	static GameUnit player;
	private static GameUnit bossActor;
	static int[][] cellMap;
	static int[][] cellFlags;
	static int activity;
	private static int ammoCount;
	private static int activeActor;
	static int[] velocity = new int[2];
	static boolean paused3 = false;
	private static boolean busy;
	private static int[] jumpKeys = { 26, 44, 27, 38, 28 };
	private static boolean attackQueued;
	private static int attackCooldown;
	private static boolean crouching;
	private static boolean invincible;
	private static boolean dead;
	static boolean fading;
	private static int fadeLevel;
	private static int fadeSpeed;
	private static int coins;
	static int camTileX;
	static int camTileY;
	static int bestScore;
	static int highScore;
	private static int camMarginX;
	static int centerY;
	private static Vector eventQueue = new Vector();

	private static Object[] currentMessage;

	// Message display state
	private static Vector messageExtra;
	private static int eventCount;
	private static int eventIndex;
	private static int eventLimit;
	private static boolean eventActive;
	private static int eventTimer;
	static boolean levelIsLast;
	private static boolean hasSavedState;
	private static int volumeStep;
	private static int fadeTimer;
	private static int fadeTarget;
	private static int fadeStart;
	private static int[] fadeSteps = new int[5];
	private static int lastFade;
	private static int[] fadeLevels = { 80, 81, 82, 83, 84 };
	private static boolean fadeIn;
	private static boolean fadeOut;
	private static boolean fadeDone;
	private static int fadeDirection;

	private static short[][] fadeTable;
	private static byte[][][] fadeData;

	private static int fadeIndex;
	private static int fadeCount;
	private static int fadeLimit;
	private static GameUnit[] fadeActors;
	private static boolean dialogOpen;
	private static String[] dialogTitles;
	private static String[] dialogValues;
	private static int dialogScroll;
	private static Vector entries;
	private static int fadeQueueSize;
	private static boolean fadeFlag;
	private static int currentScore;
	private static int fadeCounterB;
	private static int fadeCounterC;
	private static int fadeCounterD;

	private static void render(Painter g) {
		int offsetX = camMarginX - camTileX;
		int offsetY = centerY - camTileY;
		int clipX = g.graphics.getClipWidth();
		int clipY = g.graphics.getClipHeight();
		g.translate(offsetX, offsetY);
		// Clip is given in world coordinates after the translate, so the negated offset keeps it
		// on the 320x231 screen area.
		g.clipRect(-offsetX, -offsetY, 320, 231);
		drawLayer(g, 0);
		// Slots are drawn from last to first, so lower-index units end up painted on top.
		for (int i = actorSlots.length - 1; i >= 0; i--) {
			actorSlots[i].drawIndicator(g);
			actorSlots[i].render(g);
		}
		if (activeBullets != null) {
			for (int i = 0; i < 8; i++) {
				int[] b = activeBullets[i];
				if (b[6] == -1)
					continue;
				int[] def = animFrames2[b[6]];
				int aid = def[4];
				if (aid == -1)
					continue;
				short[][] frames = animFrames3[aid];
				short duration = animDelays[aid];
				short[] af = frames[cycleIndex(b[8], frames.length, false)];
				// Positions are 16.16 fixed point, so shifting by 16 gives whole pixels; b[7] over
				// the animation duration picks the frame within the cycle.
				testSpriteHit(g, af[b[7] * af.length / duration % af.length], b[0] >> 16, b[1] >> 16);
			}
		}
		for (int i = 0; i < 64; i++) {
			Effect eff = effectSlots[i];
			if (null != eff.handler)
				eff.handler.update(eff, g, 2);
		}
		drawLayer(g, 2);
		switch (activity) {
		case 0:
			testSpriteHit(g, 504, velocity[0] >> 16, velocity[1] >> 16);
			break;
		case 2:
		case 3:
			testSpriteHit(g, 575, player.screenX, player.screenY);
			break;
		case 4:
			int dx = -g.graphics.getTranslateX();
			g.translate(dx, -g.graphics.getTranslateY());
			for (int i = 0; i < 3; i++) {
				int cx = 62 + i * 25;
				int midY = 200;
				int iconId = (i < ammoCount) ? 531 : 530;
				if (i == ammoCount && busy)
					iconId = 534;
				testSpriteHit(g, iconId, cx, midY);
				testSpriteHit(g, (i % 2 == 0) ? 576 : 512, cx, midY);
			}
			// Case 4 draws its icons in screen space, so the camera translation is put back
			// afterwards for the rest of the world pass.
			g.translate(camMarginX - camTileX, centerY - camTileY);
			break;
		case 5:
			testSpriteHit(g, 583, player.screenX, player.screenY);
			break;
		}
		// Undoes the camera translate and restores the caller's clip before the HUD, which is
		// drawn in screen coordinates.
		g.translate(-offsetX, -offsetY);
		g.clipRect(0, 0, clipX, clipY);
		if (!fading) {
			drawScaledImage(g, 573, 574, 49, 14,
					(crouching && (elapsedTime % 800L) >= 400L) ? 0 : player.health, player.stats[2]);
			if (!invincible || (elapsedTime % 800L) < 400L) {
				// rageMeter is scaled so each step of 131072000/11 adds one segment; below the
				// first step meter is -1 and nothing is drawn, and enraged lifts it by one.
				int meter = 11 * GameUnit.rageMeter / 131072000 - 1;
				if (GameUnit.enraged)
					meter++;
				if (meter >= 0)
					testSpriteHit(g, meter + 546, 49, 14);
			}
			if (bossActor != null && GameUnit.bossFight)
				drawScaledImage(g, 528, 527, 160, 221, bossActor.health, bossActor.stats[2]);
			if (!levelIsLast) {
				testSpriteHit(g, 565, 318 - frameWidth(515) / 2, 14);
			}
			testSpriteHit(g, 564, 9, 15);
			if (!levelIsLast) {
				drawText(g, fadeActors != null ? formatTime(fadeIndex, false, true, true, false)
						: Integer.toString(GameUnit.bonusPool), 1, 271, 14, 3);
			}
			if (!levelIsLast) {
				// remainingWaves of zero is clamped to row 0 here; line 217 then draws icon 515
				// instead of the row frame.
				short[] s = animFrames3[170][Math.max(GameUnit.remainingWaves - 1, 0)];
				// Picks the wave icon frame in proportion to spawnCooldown/spawnDelayBase, so
				// spawnCooldown must stay below spawnDelayBase or the index runs past the frame
				// array.
				int i = s.length * GameUnit.spawnCooldown / GameUnit.spawnDelayBase;
				testSpriteHit(g, 0 == GameUnit.remainingWaves ? 515 : s[i], 303, 15);
			}
		}
		if (fading) {
			g.setColor(0);
			int x = g.graphics.getClipX();
			int ey = g.graphics.getClipY();
			// Letterbox bars: fadeLevel rows of black at the top and the same at the bottom of the
			// clip.
			g.fillRect(x, ey, g.graphics.getClipWidth(), fadeLevel);
			x = g.graphics.getClipX();
			ey = g.graphics.getClipY();
			ey += g.graphics.getClipHeight() - fadeLevel;
			g.fillRect(x, ey, g.graphics.getClipWidth(), fadeLevel);
		}
		if (null == currentMessage)
			;
		else if (hasPendingMessage()) {
			Object[] msg = currentMessage;
			int i = eventIndex;
			int r = ((Integer) msg[1]).intValue();
			int lc = 40;
			int width = 268;
			if (r == -1) {
				lc = 2;
				width = 306;
			}
			Vector l = (Vector) msg[3];
			if (null == l) {
				// Wrapped lines are cached in msg[3], so the text is wrapped only once per
				// message.
				l = wrapText((String) msg[2], 3, width - 8);
				msg[3] = l;
			}

			int lcs = l.size();
			int h = fontHeights[3];
			// Number of lines that fit in the 55-pixel text box at font 3's height.
			eventLimit = 55 / h;
			g.setColor(0x8A0000);
			g.fillRect(0, 168, 320, 72);

			g.setColor(0);
			g.drawLine(0, 168, 320, 168);
			g.setColor(0x818689);
			g.drawLine(0, 169, 320, 169);
			if (r != -1)
				testSpriteHit(g, r, 18, 203);
			drawTiledBar(g, 33, 162, 254, 13);
			drawText(g, (String) msg[0], 2, 160, 168, 3);
			int yc = Math.min(i + eventLimit, lcs);
			for (int ey = i; ey < yc; ey++)
				drawText(g, (String) l.elementAt(ey), 3, lc, 175 + (ey - i) * h, 20);
			if (lcs > eventLimit) {
				// Slider position runs 0..51 as eventIndex goes from 0 to the last scroll offset;
				// this branch only runs when lcs exceeds eventLimit, so the divisor is never zero.
				drawSlider(g, 311, 177, 5, 51, i * 51 / (lcs - eventLimit));
				if (eventIndex + eventLimit < lcs)
					drawFooter(g, strings[6], strings[18]);
				else
					drawFooter(g, strings[5], null);
			}
			boolean drawUp = eventIndex + eventLimit >= lcs;
			drawFooter(g, drawUp ? strings[19] : strings[6], drawUp
					& eventQueue.isEmpty() ? null : strings[18]);
			messageExtra = l;
		} else {
			Object[] msg = currentMessage;
			Vector l = (Vector) msg[3];
			if (null == l) {
				l = wrapText((String) msg[2], 1, 320);
				msg[3] = l;
			}
			// Blinks the centred message: shown for the first 250 of every 500 counts.
			if (eventCount % 500 < 250)
				drawLines(g, l, 1, 160, 120, 3);
			messageExtra = l;
		}
		switch (attackCooldown) {
		case 27:
			drawTextPanel(g, 26, 32, 270, 173, strings[27]);
			drawFooter(g, strings[16], strings[10]);
			return;
		case 38:
			drawTextList(g);
			return;
		default:
			if (attackQueued
					&& (currentState == 9 || currentState == 12)) {
				drawTextPanel(g, 26, 32, 270, 173, strings[55]);
				drawFooter(g, strings[15], strings[10]);
				return;
			}
			if (!eventActive)
				drawFooter(g, null, strings[13]);
		}
	}

	private static void handleKey(int key) {
		// The menu that was open before this key is kept, because a back key clears attackCooldown
		// before the switch reads it.
		int previous = attackCooldown;
		// keys 8, 9 and 10 close the open menu
		boolean back = key == 8 || key == 9 || key == 10;
		if (back)
			attackCooldown = -1;
		boolean handled;
		menu: switch (previous) {
		case 27:
			if (back) {
				setMenuItems((int[]) null);
				setMenuItems(jumpKeys);
				handled = true;
				break;
			}
			handleMenuInput(key);
			// Menu input can change attackCooldown; it is restored so the help panel stays open.
			attackCooldown = previous;
			handled = true;
			break;
		case 38:
			if (back) {
				closeTextList();
				setMenuItems(jumpKeys);
				handled = true;
				break;
			}
			handleTextListKey(key, false);
			handled = true;
			break;
		default:
			if (back) {
				handled = setPauseMenu(!attackQueued);
				break;
			}
			if (attackQueued) {
				// The selected item id is stored in attackCooldown, so ids 27 and 38 open their
				// panel on the next render and key.
				switch (attackCooldown = menuSelection(key)) {
				case 26:
					setPauseMenu(false);
					handled = true;
					break menu;
				case 27:
					showHelpPanel();
					break;
				case 28:
					nextState = 8;
					currentState = 8;
					hint = null;
					inputDelay = 54;
					inputRepeat = 8;
					blinkTimer = 9;
					enterDialogState();
					break;
				case 29:
					nextState = 8;
					currentState = 8;
					hint = null;
					inputDelay = 51;
					inputRepeat = 8;
					blinkTimer = 9;
					enterDialogState();
					break;
				case 38:
					hint = strings[38];
					labelB = strings[47];
					openTextList();
					break;
				case 44:
					nextState = 8;
					currentState = 8;
					hint = null;
					inputDelay = 52;
					inputRepeat = 8;
					blinkTimer = 9;
					enterDialogState();
					break;
				default:
					break;
				}
			}
			// While the pause menu is shown it takes every key; otherwise the key falls through to
			// messages and activities.
			handled = attackQueued;
			break;
		}
		if (handled)
			return;
		if (hasPendingMessage() && null != messageExtra) {
			switch (key) {
			case 0:
				if (eventIndex > 0)
					eventIndex--;
				break;
			case 2:
				if (eventIndex + eventLimit < messageExtra.size())
					eventIndex++;
				break;
			case 4:
			case 7:
				// Confirm scrolls one line while more text remains and closes the message only on
				// the last page.
				if (eventIndex + eventLimit < messageExtra.size()) {
					eventIndex++;
					break;
				}
				eventCount = 0;
				closeMessage();
				break;
			case 8:
				// Back does nothing on the last page when no messages are queued; otherwise it
				// drops the queued messages too.
				if (eventIndex + eventLimit >= messageExtra.size() && eventQueue.isEmpty())
					break;
				skipMessages();
				closeMessage();
				break;
			default:
				break;
			}
			return;
		}
		if (activity != -1) {
			if (key == 4 && ammoCount == 0) {
				ammoCount = 1;
				updateActivity();
				closeMessage();
			} else if (ammoCount != 0) {
				switch (activity) {
				case 4:
					if (!busy && ammoCount != 3) {
						// Activity 4 expects keys 4 and 1 in turn; a wrong key sets busy and
						// blocks further input until ammoCount reaches 3 or busy is cleared.
						if (key == (ammoCount % 2 == 0 ? 4 : 1))
							ammoCount++;
						else
							busy = true;
					}
					break;
				case 5:
					if (0 != key)
						break;
					actorSlots[activeActor].interact();
					switch (chapter) {
					case 3:
						switch (activeActor) {
						case 40:
							triggerEvent(1, 500);
							break;
						default:
							break;
						}
						break;
					case 4:
						switch (activeActor) {
						case 46:
							triggerEvent(1, 500);
							break;
						default:
							break;
						}
						break;
					case 5:
						switch (activeActor) {
						case 53:
							triggerEvent(1, 500);
							break;
						case 54:
							triggerEvent(2, 500);
							break;
						default:
							break;
						}
						break;
					default:
						break;
					}
					break;
				default:
					break;
				}
			}
		}
	}

	private static void showResultsMenu() {
		// The bonus applies only to level 11 in combat mode and not when replaying from a saved
		// chapter.
		boolean bonus = eventTimer == 11 && fadeIn && !fadeFlag;
		if (fadeFlag)
			currentScore = amounts[eventTimer];
		if (!fadeOut) {
			amounts[eventTimer] = 0;
			amounts[eventTimer] += counters[1] * 100;
			amounts[eventTimer] += counters[3] * 200;
			// Time bonus falls linearly from 1000 at zero elapsed to 0 at 600000 ms; for example
			// 300000 ms gives (600000-300000)*1000/600000 = 500, and longer times clamp to 0.
			amounts[eventTimer] += Math.max(0, (1000 * 600 - counters[0]) * 1000 / (1000 * 600)); // time
		}
		// In the fadeOut mode the time alone is compared; otherwise the total of all amounts must
		// beat the stored best and the bonus must apply.
		fadeDone = fadeOut ? counters[0] > resetCounters(true) : sumAmounts() > resetCounters(false) && bonus;
		fadeDirection = bonus ? 2000 : 0;
		if (!fadeOut)
			hint = strings[fadeIn ? 78 : 79];
		else
			hint = strings[78];
		// fadeOut shows only the first row, the time; otherwise one row for each entry in
		// fadeLevels.
		dialogTitles = new String[fadeOut ? 1 : fadeLevels.length];
		dialogValues = new String[dialogTitles.length];
		for (int i = 0; i < dialogTitles.length; i++) {
			dialogTitles[i] = strings[fadeLevels[i]];
			switch (fadeLevels[i]) {
			case 80:
				dialogValues[i] = formatTime(counters[0], false, true, true, false);
				break;
			case 81:
				dialogValues[i] = "" + counters[1] + "/" + counters[2];
				break;
			case 82:
				dialogValues[i] = "" + counters[3] + "/" + counters[4];
				break;
			case 83:
				dialogValues[i] = Integer.toString(amounts[eventTimer]);
				break;
			case 84:
				dialogValues[i] = Integer.toString(sumAmounts());
				break;
			default:
				dialogValues[i] = null;
				break;
			}
		}
		setMenuMode(fadeIn ? 3 : 2);
		dialogScroll = fadeOut ? 0 : 20;
	}

	private static void loadSpawns(DataInputStream in) throws IOException {
		short count = in.readShort();
		fadeTable = new short[count][2];
		fadeData = new byte[count][][];
		for (int i = 0; i < count; i++) {
			fadeTable[i][0] = in.readShort();
			fadeTable[i][1] = in.readByte();
			// Each record holds a count followed by pairs; the first of each pair is read as an
			// int and narrowed to a byte.
			fadeData[i] = new byte[in.readShort()][2];
			for (int j = 0; j < fadeData[i].length; j++) {
				fadeData[i][j][0] = (byte) in.readInt();
				fadeData[i][j][1] = in.readByte();
			}
		}
		new StringBuffer().append("Survival spawns loaded: ").append(count).toString();
	}

	private static void startSurvival() {
		int current = chapter;
		// chapter is set to 13 only for loadChapter and then put back, so the player keeps their
		// own chapter number.
		chapter = 13;
		loadChapter();
		chapter = current;
		// Shifts the bounds by 60 pixels in 16.16 fixed point.
		bestScore += 60 << 16;
		highScore -= 60 << 16;
		player.flags |= 0x100;
		for (int i = 0; i < actorSlots.length; i++)
			if (actorSlots[i].kind == 9)
				actorSlots[i].setActive(true);
		int count = 0;
		// Counted first so the array is sized exactly before it is filled.
		for (int i = 0; i < actorSlots.length; i++)
			if (actorSlots[i].subtype == 32)
				count++;
		fadeActors = new GameUnit[count];
		// Filled from the end with a pre-decremented count, which keeps the units in slot order.
		for (int i = actorSlots.length - 1; i >= 0; i--)
			if (actorSlots[i].subtype == 32)
				fadeActors[--count] = actorSlots[i];
		fadeIndex = 0;
		fadeCount = 0;
		// fadeTable must hold at least one record before this is called, or this index fails.
		fadeLimit = fadeTable[fadeCount][0];
	}

	private static void toggleMenuMode() {
		dialogOpen = !dialogOpen;
		refreshMenuItems();
	}

	private static void refreshMenuItems() {
		if (dialogOpen) {
			hint = strings[90];
			dialogTitles = missionNames;

		} else {
			hint = strings[45];
			dialogTitles = profileNames;

		}
		dialogValues = new String[dialogTitles.length];
		for (int i = 0; i < dialogValues.length; i++)
			dialogValues[i] = dialogOpen ? formatTime(missionTimes[i], false, true, true, false)
					: Integer.toString(profileStats[i]);
	}

	private static void drawMenu(Painter g) {
		drawFrame2(g, 14, 27 + dialogScroll, 292, 143 - dialogScroll);
		if (dialogScroll > 0)
			drawFrame2(g, 14, 27, 292, dialogScroll);
		int count = dialogTitles.length;
		int step = (143 - dialogScroll) / (count + 1);
		int start = step + 27 + dialogScroll;
		for (int i = 0; i < count; i++) {
			drawText(g, dialogTitles[i], 1, 23, start + i * step, 6);
			drawText(g, dialogValues[i], 1, 297, start + i * step, 10);
		}
	}

	/**
	 * Only minutes and seconds are written, as mm:ss; for example 754000 ms gives "12:34", and the
	 * flag arguments have no effect.
	 */
	private static String formatTime(int ms, boolean appendMs, boolean usePrefix, boolean usePrefix2, boolean useZero) {
		String r = "";
		int m = ms / 60000;
		if (m < 10)
			r += "0";
		r += m;
		r = r + ":";
		int s = (ms % 60000) / 1000;
		if (s < 10)
			r += "0";
		r += s;
		return r;
	}

	private static void startHighScores() {
		hasSavedState = false;
		restoreSettings();
		hint = strings[46];
		entries = new Vector();
		for (int i = 0; i < chapter; i++)
			entries.addElement(wrapText(getMissionName(i), 1, 269));
		fadeCounterB = 0;
		fadeCounterC = 0;
		// Shows up to four entries; with zero chapters this is -1.
		fadeCounterD = Math.min(entries.size() - 1, 3);
	}

	private static void restoreSettings() {
		if (!fadeFlag)
			return;
		fadeFlag = false;
		// Leaving replay puts back the chapter number held in fadeQueueSize.
		chapter = fadeQueueSize;
	}

	private static void setSpriteActive(int index, boolean active) {
		actorSlots[index].setActive(active);
	}

	private static void deactivateSprites() {
		for (int i = 0; i < actorSlots.length; i++) {
			GameUnit g = actorSlots[i];
			if (g.isActive() && g != player)
				g.setActive(false);
		}
	}

	private static void playCue(int j, int k) {
		boolean t = GameUnit.enraged;
		GameUnit.enraged = false;
		// enraged is cleared so the 1000 damage is applied without the enraged state, then set
		// back.
		actorSlots[0].takeDamage(1000);
		GameUnit.enraged = t;
	}

	private static void setSpriteOffset(int index, int x, int y) {
		actorSlots[0].setPosition(x, y);
	}

	private static void setSpriteValue(int index, int value) {
		actorSlots[index].setHeading(value);
	}

	private static void setTargetPosition(int x, int y) {
		player.launchTo(x, y);
	}

	private static void updateTarget() {
		if (player.hasSubtypeOne())
			player.resetMode();
	}

	private static void setSpriteFlag(int index, boolean flag) {
		actorSlots[index].flags |= 0x10;
		// angle 0 or pi in 16.16 fixed point
		actorSlots[index].pos[2] = flag ? 0 : 205888;
	}

	private static void resetSprite(int index) {
		actorSlots[index].activateBoss();
	}

	private static void applySpriteHeading(int spriteId, int headingRef) {
		applyPose(spriteId, actorSlots[headingRef].pos, null);
	}

	private static void setCombatMode(boolean on) {
		fadeIn = on;
		fadeOut = false;
		if (on) {
			chapter++;
			hasSavedState = false;
			if (fading)
				dead = true;
			else
				resetCamera();
			fadeSpeed = 100;
			// 6 * 20 + 1 = 121.
			coins = 6 * 20 + 1;
			return;
		}
		switchState(11, false, false);
	}

	private static void enterLevel(int j) {
		player.stopPath(false);
		int i = j;
		setActivity(0);
		activeActor = i;
		ammoCount = 1;
		updateActivity();
	}

	private static void captureState() {
		player.health = player.stats[2];
		boolean saved = false;
		// A checkpoint is taken only once per blinkPhase, and never in fullMode.
		if (hasSavedState && blinkPhase == volumeStep)
			;
		else if (fullMode)
			;
		else {
			hasSavedState = true;
			volumeStep = blinkPhase;
			fadeTimer = player.screenX;
			fadeTarget = player.screenY;
			fadeStart = GameUnit.bonusPool;
			lastFade = GameUnit.remainingWaves;
			// Copies the first five counters, the same ones the results screen reads.
			System.arraycopy(counters, 0, fadeSteps, 0, 5);
			saved = true;
		}
		if (!saved)
			;
		else {
			String s = strings[91];
			queueMessage(eventQueue.size(), null, s, -1);
		}
	}

	private static void setKeyState(int index, boolean down) {
		// Setting the key of the current blinkPhase runs its trigger instead of storing the state.
		if (down && index == blinkPhase) {
			fireTrigger(index);
		} else {
			keyDownTable[index] = down;
		}
	}

}
