import com.hellomoto.fullscreen.FullCn;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

final class GameCanvas extends FullCn implements Runnable, PlayerListener {
	protected final void paint(Graphics graphics) {
		if (null != currentScreen) {
			Painter screen = currentScreen;
			Graphics g = graphics;
			Painter pScreen = screen;
			pScreen.graphics = g;
			Painter screen2 = currentScreen;
			if (isRunning()) {
				screen = screen2;
				drawTextList(screen2);
				screen.setColor(0);
				// Clears the full 300-pixel track, five rows high, before the filled part is drawn
				// over it.
				screen.fillRect(10, 221, 300, 5);
				// reveal the loading bar up to the current progress
				screen.setClip(10, 216, (300 * loadProgress) / 1000, 10);
				// loadProgress runs from 0 to 1000, so the clip width scales it to 0..300 pixels;
				// at 500 only the left 150 pixels of this sprite show.
				drawSprite(screen, 591, 10, 226);
				// Restores the full-screen clip so later drawing is not cut to the bar.
				screen.setClip(0, 0, 320, 240);
				// The left soft key label appears only once loading has reached 1000.
				drawSoftKeys(screen, loadProgress >= 1000 ? strings[17] : null, null);
			} else {
				int type;
				switch (currentState) {
				case -1:
					break;
				case 0:
					screen = screen2;
					screen.setColor(0);
					screen.fillRect(0, 0, 320, 240);
					drawText(screen, strings[3], 1, 160, 120, 3);
					break;
				case 1:
					screen = screen2;
					screen.setColor(0);
					screen.fillRect(0, 0, 320, 240);
					screen.setColor(0);
					screen.fillRect(0, 0, 320, 240);
					drawText(screen, strings[3], 1, 160, 120, 3);
					break;
				case 3:
					// animTime is split into 3000-unit phases: the first phase plays the
					// white-background frames, the second shows a fixed black screen, and any
					// later value moves on to state 4.
					switch (animTime / 3000) {
					case 0:
						screen2.setColor(16777215);
						screen2.fillRect(0, 0, 320, 240);
						// Indexes animFrames in proportion to elapsed time, so the 25 entries
						// spread evenly over 3000 units; -1 entries leave the frame blank.
						if ((type = animFrames[(animTime * animFrames.length) / 3000]) != -1) {
							applyPaletteSlot(19, type);
							drawSprite(screen2, 1036, 160, 120);
							// Puts slot 19 back to 0 so the tint applies to this sprite only.
							applyPaletteSlot(19, 0);
						}
						break;
					case 1:
						screen2.setColor(0);
						screen2.fillRect(0, 0, 320, 240);
						drawSprite(screen2, 1037, 160, 120);
						break;
					default:
						changeState(4, true, false);
						break;
					}
					break;
				case 10:
					screen = screen2;
					screen2.setColor(0);
					screen.fillRect(0, 0, 320, 240);
					drawText(screen, strings[62], 1, 160, 120, 3);
					drawSoftKeys(screen, strings[13], null);
					break;
				case 9:
					render(screen2);
					break;
				case 17:
					screen = screen2;
					drawBackground(screen2);
					drawHeader(screen);
					drawMenu(screen);
					drawSoftKeys(screen, strings[15], strings[10]);
					break;
				case 12:
					render(screen2);
					break;
				case 5:
					drawTextList(screen2);
					break;
				case 13:
					screen = screen2;
					drawBackground(screen2);
					drawHeader(screen);
					drawMenu(screen);
					drawSoftKeys(screen, strings[15], strings[10]);
					break;
				case 14:
					screen = screen2;
					drawScene(screen2, true);
					drawHeader(screen);
					drawHud(screen);
					drawSoftKeys(screen, strings[6], strings[10]);
					break;
				case 15:
					screen = screen2;
					int bound = Math.min(4, entries.size());
					drawScene(screen, false);
					drawHeader(screen);
					drawPanel(screen, 10, 27, 300, 184);
					screen.setColor(0xF26C00);
					// Highlight row is the selected index relative to the first visible entry;
					// each row is 43 pixels high.
					screen.fillRect(22, 32 + 43 * (fadeCounterB - fadeCounterC), 269, 43);
					for (int i = 0; i < bound; i++)
						drawTextBlock(screen, (Vector) entries.elementAt(i + fadeCounterC), 1, 156, 32 + i * 43 + 43 / 2, 3);
					// Guards the scroll-bar division below; max is forced to 1 when it would be
					// zero.
					int max = entries.size() - 1 + fadeCounterC - fadeCounterD;
					if (max == 0)
						max = 1;
					// Thumb offset maps the first visible entry into the 167-pixel track.
					drawScrollBar(screen, 295, 34, 4, 167, (fadeCounterC * 167) / max);
					// Separators go between visible rows only, so none is drawn above the first.
					for (int i = 1; i < bound; i++) {
						screen.setColor(0xFFFF00);
						type = 32 + i * 43;
						screen.drawLine(22, type, 291, type);
					}
					drawSoftKeys(screen, strings[5], strings[10]);
					break;
				case 6:
					screen = screen2;
					drawBackground(screen2);
					drawHeader(screen);
					drawMenu(screen);
					drawSoftKeys(screen, strings[16], strings[10]);
					break;
				case 16:
					screen = screen2;
					drawScene(screen2, true);
					drawHeader(screen);
					drawHud(screen);
					drawText(screen, getMissionName(chapter), 3, 160, 27 + dialogScroll / 2, 3);
					drawSoftKeys(screen, strings[20], strings[10]);
					break;
				case 8:
					switch (inputDelay) {
					case 51:
					case 52:
					case 54:
						render(screen2);
						break;
					case 56:
						screen2.setColor(0);
						screen2.fillRect(0, 0, 320, 240);
						break;
					default:
						drawBackground(screen2);
						// The time limit is checked during painting, so it fires only while this
						// state is being drawn.
						if (deadline > 0L && frameTime > deadline)
							timeUp();
					}
					int lineHeight = fontHeights[1];
					// Centers the text block around y=118, lifted 8 more pixels when no hint is
					// set.
					int lineY = 118 - (missCount * lineHeight) / 2 - (hint == null ? 8 : 0);
					type = (lastLine - bestCombo) * lineHeight;
					if (inputDelay != 56 && inputDelay != 23)
						drawPanel(screen2, 19, lineY - 7, 282, type + 14);
					for (type = bestCombo; type < lastLine; type++)
						drawText(screen2, (String) lines.elementAt(type), 1, 160, lineY + (type - bestCombo) * lineHeight, 17);
					if (inputRepeat == 21)
						drawSoftKeys(screen2, moreGamesLabel, blinkTimer != -1 ? strings[blinkTimer] : null);
					else
						drawSoftKeys(screen2, inputRepeat != -1 ? strings[inputRepeat] : null, blinkTimer != -1 ? strings[blinkTimer]
								: null);
					break;
				case 4:
					screen = screen2;
					drawBackground(screen2);
					drawMenu(screen);
					drawSoftKeys(screen, strings[15], null);
					break;
				case 11:
					if (fadeDirection > 0) {
						screen2.setColor(0);
						screen = screen2;
						screen.fillRect(0, 0, 320, 240);
						drawText(screen2, strings[4], 3, 160, 120, 3);
					} else {
						drawScene(screen2, true);
						drawHeader(screen2);
						drawHud(screen2);
						if (!fadeOut)
							drawText(screen2, getMissionName(chapter - (fadeIn ? 1 : 0)), 3, 160, 27 + dialogScroll / 2, 3);
						if (fadeFlag)
							drawSoftKeys(screen2, strings[20], strings[10]);
						else {
							type = (fadeIn || fadeDone) ? 1 : 0;
							drawSoftKeys(screen2, type != 0 ? strings[19] : strings[20], type != 0 ? null : strings[11]);
						}
					}
					break;
				case 7:
					screen = screen2;
					drawBackground(screen);
					drawPanel(screen2, 8, 77, 305, 65);
					drawText(screen2, strings[77], 1, 161, 95, 3);
					drawInputBox(screen2, 20, 111, 281, 18);
					String text = input.toString();
					type = measureText(1, text);
					drawText(screen2, text, 1, 160, 120, 3);
					// pending character, or a blinking cursor while there is room left
					String sharp = "";
					if ('\0' != cursorChar)
						sharp = String.valueOf(cursorChar);
					else if (text.length() < cursorIndex && frameTime % 1000L < 500L)
						sharp = "_";
					// Anchors the pending character or cursor just past the right edge of the
					// centered text.
					drawText(screen2, sharp, 2, 160 + type / 2, 120, 6);
					drawSoftKeys(screen2, isInputEmpty() ? null : strings[5], isInputEmpty() ? null : strings[7]);
				}

			}
			screen = currentScreen;
			// Drops the Graphics reference so it is not used outside paint.
			screen.graphics = null;
		}
	}

	protected final void hideNotify() {
		setPaused(true);
	}

	protected final void showNotify() {
		setPaused(false);
	}

	protected final void KEYPRESSED(int keyCode) {
		if (-1 == (keyCode = mapKey(keyCode)))
			return;
		flags[keyCode] = true;
		// Presses beyond the eight-slot queue are dropped, but the key's held flag is still set.
		if (currentLevel < keyQueue.length)
			keyQueue[currentLevel++] = keyCode;
	}

	protected final void KEYRELEASED(int keyCode) {
		if (-1 == (keyCode = mapKey(keyCode)))
			return;
		flags[keyCode] = false;
	}

	static void clearKeys() {
		for (int i = 0; i < flags.length; ++i)
			flags[i] = false;
		// Resetting the count empties the queue; stale slots are overwritten by later presses.
		currentLevel = 0;
	}

	private static void repaintNow() {
		((FullCn) instance).repaint();
		((FullCn) instance).serviceRepaints();
	}

	private static String readLabel() {
		String key = "HO-Label-" + "en-GB";
		String value;
		if ((value = ((MIDlet) Hellboy.instance).getAppProperty(key)) != null && value.length() != 0) {
			// decode \\uXXXX escapes written in the JAD
			if (value.indexOf("\\u") >= 0) {
				StringBuffer from = new StringBuffer(value);
				int charAt = 0;
				char[] array = new char[4];

				do {
					// The index has already moved past the backslash, so charAt points at 'u'; the
					// four hex digits follow it. An escape cut short at the end of the string
					// throws.
					if (from.charAt(charAt++) == '\\' && from.charAt(charAt) == 'u') {
						from.getChars(charAt + 1, charAt + 5, array, 0);
						// The decoded char overwrites the backslash, then 'u' and the four digits
						// are removed, so the index lands on the next unread character.
						from.setCharAt(charAt - 1, (char) Integer.parseInt(new String(array), 16));
						from.delete(charAt, charAt + 5);
					}
				} while (charAt < from.length());

				value = from.toString();
			}
			// Labels are cut to 16 characters so they fit the soft key.
			if (value.length() > 16)
				value = value.substring(0, 16);
			return value;
		}
		// Fallback when the property is absent or empty.
		return "MORE GAMES";
	}

	private static String readUrl() {
		String aurl = "HO-URL-" + "en-GB";
		System.out.println("jad prop = " + aurl);
		aurl = ((MIDlet) Hellboy.instance).getAppProperty(aurl);
		System.out.println("url called = " + aurl);
		// An empty property is treated the same as a missing one.
		return aurl == null ? null : ((aurl.length() == 0) ? null : aurl);
	}

	private static boolean hasMenuPrompt(boolean type) {
		// Without a URL the prompt is never offered, whatever HO-BuySetup says.
		if (readUrl() == null)
			return false;
		// Cached after the first read; a missing property is read again on each call because it
		// stays null.
		if (buySetup == null)
			buySetup = ((MIDlet) Hellboy.instance).getAppProperty("HO-BuySetup");
		return ((buySetup == null) || (buySetup.length() == 0)) ? false : ((type ? buySetup.indexOf("menu") > -1
				: buySetup.indexOf("exit") > -1));
	}

	private static boolean hasExitPrompt(boolean notused) {

		if (buySetup == null)
			buySetup = ((MIDlet) Hellboy.instance).getAppProperty("HO-BuySetup");
		return ((buySetup == null) || (buySetup.length() == 0)) ? false : ((notused ? buySetup.indexOf("exit") > -1
				: buySetup.indexOf("exit") > -1));
	}

	private static void saveRecords() {
		try {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(b);
			DataOutputStream out2 = out;
			// Leading byte 5 and the field order that follows form the saved layout; any loader
			// must read the same sequence.
			out.writeByte(5);
			out2.writeBoolean(initialized);
			for (int i = 0; i < 5; i++) {
				out.writeUTF(names[i]);
				out.writeInt(savedInts[i]);

				out.writeUTF(bonusNames[i]);
				out.writeInt(bonusScores[i]);
			}
			for (int i = 0; i < amounts.length; i++)
				out.writeInt(amounts[i]);
			out.writeInt(chapter);

			// The length is stored first so the flags can be read back even if the array size
			// changes.
			out2.writeShort(eventDone.length);
			for (int i = 0; i < eventDone.length; i++)
				out2.writeBoolean(eventDone[i]);
			byte[] bytes = b.toByteArray();
			try {
				// The store is deleted first so it always holds a single record; a failure here,
				// such as no store existing yet, is ignored.
				RecordStore.deleteRecordStore("hellboy");
			} catch (Exception e) {
			}
			RecordStore rs = RecordStore.openRecordStore("hellboy", true);
			rs.addRecord(bytes, 0, bytes.length);
			rs.closeRecordStore();
		} catch (Exception e) {
		}
	}

	static int bestScore;

	private static boolean fadeIn;
	private static boolean fadeOut;
	private static boolean fadeDone;
	private static boolean fadeFlag;
	private static int fadeDirection;
	private static int cursorIndex;
	private static int fadeCounterB;
	private static int fadeCounterC;
	private static int fadeCounterD;
	private static Vector entries;

	private static int frameDelay = 50;
	private static int currentLevel = 0;

	private static boolean initialized = true;

	private static String moreGamesLabel = "MORE GAMES";
	private static GameCanvas instance;
	static int currentState = -1;
	private static int[] amounts;
	private static int chapter;

	private static int loadProgress;

	private static boolean[] eventDone;

	/**
	 * Indexed by the values mapKey returns; 57 entries cover every mapped key.
	 */
	static boolean[] flags = new boolean[57];

	private static int[] keyQueue = new int[8];

	static Thread gameThread;
	static Object lock = new Object();
	static int frameCount;
	private static boolean canSetText = true;
	private static long frameTime;

	static int cosValue;
	static short[] animDelays;

	private static int dialogScroll;
	private static String[] names;
	private static int[] savedInts;
	private static String[] bonusNames;
	private static int[] bonusScores;
	static int currentScreen2 = -1;

	private static Painter currentScreen;
	private static String[] strings;

	private static int[] fontHeights;
	private static int[] animFrames = new int[] { -1, -1, -1, -1, 3, 2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 3,
			-1, -1, -1, -1, };
	private static int animTime;
	private static String hint;
	private static Vector lines;
	private static int missCount;
	private static int bestCombo;
	private static int lastLine;
	private static StringBuffer input;
	private static char cursorChar;
	private static int inputDelay;
	private static int inputRepeat;
	private static int blinkTimer;
	private static long deadline = 0L;
	static int cameraX;
	static int[][][] actorPoses;
	static boolean paused3 = false;

	static int centerY;

	private static String buySetup = null;
}
