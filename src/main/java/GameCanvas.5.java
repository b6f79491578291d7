import com.hellomoto.fullscreen.FullCn;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

final class GameCanvas extends FullCn implements Runnable, PlayerListener {

	private static boolean fullMode = false;
	private static long demoDeadline = 0L;
	private static long deadline = 0L;
	private static String moreGamesLabel = "MORE GAMES";
	private static MIDlet midlet;
	private static Display display;

	private static long frameTime;
	private static long elapsedTime;
	static boolean[ ] value = new boolean[57];
	private static int[ ] keyQueue = new int[8];
	private static boolean canSetText = true;
	private static int refreshInterval = 50;
	static int sine;
	static int cosine;
	private static String[ ] strings;
	private static int[ ] fontHeights;
	static short[ ] frameDurations;
	private static boolean audioOn = true;
	static Thread thGame;
	static Object monitor = new Object();
	static int currentScreen2 = -1;
	private static boolean vibrationOn = true;
	private static int[ ] counter;
	private static int resultsGroup;
	static int currentState = -1;
	private static int nextState = -1;
	private static boolean forceSetup;
	private static int[ ] animFrames = {-1, -1, -1, -1, 3, 2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 3, -1, -1, -1, -1};

	private static int[ ] mainMenuItems = { 42, 45, 27, 38, 39, 29 };

	private static int[ ] menuMainWithExtra = { 42, 45, 27, 38,
            39, 30, 29 };
	private static int[ ] gameOverMenuItems = { 42, 45, 27, 38,
            39, 24, 29 };

	private static int[ ] menuItems;

	private static int cursor, scrollOffset, visibleCount;
	private static String hint;

	private static int visibleRows = 5;

	private static int demoAnimFrame = 0;

	private static String labelB;
	private static Vector lines;
	private static int textFont, lineCount, lineCursor, firstLine, endLine;

	private static int[ ] menuBack = { 34, 36 };

	private static int[ ] menuSlots = { 25, 31 };

    private static int[ ] menuSlotsExtra = { 25, 31, 30 };
    private static int[ ] menuSlotsFull = { 25, 31, 32 };

	private static StringBuffer input;
	private static int inputMaxLength;
	private static char cursorChar;
	private static int messageId, leftAction, rightAction;
	private static int[ ][ ] bulletTypes;
	private static int[ ][ ] activeBullets;
	static Effect2[ ] effectTypes;
	private static Effect[ ] effectSlots;
	private static short mapWidth, mapHeight;

	static int cameraY;

	private static byte[ ] tileData;

	static int scrollX, scrollY;
	static int[ ][ ] table;
	static GameUnit[ ] actorSlots;

	static GameUnit player;

	static int[ ][ ] cellTable;

	static int[ ][ ] cellMap;

	static int activity;
	static int[ ] velocity = new int[2];

	static boolean paused = false;
	static boolean fading;

    static int camTileX;

	private static int previousState;
	private static boolean hasSavedState;
	private static boolean fadeIn;
	private static GameUnit[ ] fadeActors;

	private static int[ ] extraMenu = { 40, 41, 43, 46 };

	private static boolean dialogOpen;
	private static String[ ] dialogTitles, dialogValues;
	private static int dialogScroll;
	private static boolean fadeFlag;

	private static int currentScore;

	/**
	 * Moves to a new state. Without unloadMe only nextState and forceSetup are recorded and
	 * nothing is loaded or released. With it, the old state's resources are released, the new
	 * state's are loaded, and currentState is set last.
	 */
	private static void changeState(int state, boolean unloadMe, boolean needSetup) {
		nextState = state;
		forceSetup = needSetup;

        if(!unloadMe) {
			return;
		}
		int overState = currentState;
		// State 0 stands in while resources change, so a repaint or tick during the switch never
		// sees a half-released old state or a half-loaded new one.
		currentState = 0;
		// When setup is forced, one frame is drawn in the interim state before the slow unload and
		// load begin.
		if(forceSetup) {
			repaintNow();
		}

        switch(overState) {
			case 3:

                releaseImages();
				unloadGroup(20);
				break;

            case 4:

                setMenuItems(null);
				break;

            case 5:

                clearTextList();
				break;

            case 6:

                setMenuItems(null);
				break;

            case 7:

                input = null;
				canSetText = true;
				break;

            case 8:

                clearTextList();
				break;

            case 9:

                unloadMission();
				break;

            case 11:

                dialogTitles = dialogValues = null;
				dialogScroll = 0;

				// The score is stored under resultsGroup only if it beats the value under
				// previousState. Both indices must be within counter.
				if(fadeFlag && fadeIn && currentScore > counter[previousState]) {
					counter[resultsGroup] = currentScore;
				}
				break;

            case 12:

                unloadMission();
				fadeActors = null;
				break;

            case 13:

                setMenuItems(null);
				break;

            case 14:

                dialogTitles = dialogValues = null;
				break;

            case 15:

                lines = null;
				labelB = null;
				break;

            case 16:

                dialogTitles = dialogValues = null;
				dialogScroll = 0;
				break;

            case 17:

                setMenuItems(null);
				break;

        }

		// Key presses queued in the old state are dropped so they are not applied to the new one.
		clearKeys();
		switch(state) {
			case 3:

                loadGroup(20);
				loadGroup(19);
				loadImages();
				loadSprites();
				// Only the entries that are not -1 are loaded. Repeated indices such as 1 are
				// loaded again.
				for(int i = 0; i < animFrames.length; i++) {
					if(animFrames[i] != -1) {
						loadFrame(19, animFrames[i]);
					}
				}
				break;

            case 4:

                hasSavedState = false;
				if(!isPlaying(0)) {
					playSound(0);
				}
				if(fullMode && hasMenuPrompt(true)) {
					setMenuItems(gameOverMenuItems);
				} else {
					if(hasMenuPrompt(true)) {
						setMenuItems(menuMainWithExtra);
					} else {
						setMenuItems(mainMenuItems);
					}
				}
				break;

            case 5:

                prepareTextList();
				break;

            case 6:

                showMainMenu();
				break;

            case 7:

                input = new StringBuffer();
				input.append(strings[92]);
				cursorChar = '\0';
				inputMaxLength = 8;
				canSetText = false;
				break;

            case 8:

                showTextEntry();
				break;

            case 9:

                loadMission();
				// The demo ends 90 seconds after the mission loads, measured from frameTime at
				// this point.
				demoDeadline = frameTime + 90000L;
				break;

            case 10:

                playSound(3);
				break;

            case 11:

                if(fullMode) {
					init();
				} else {
					showResultsMenu();
				}
				break;

            case 12:

                startGameEnd();
				break;

            case 13:

				int[] slots = extraMenu;
				// Groups 0 and 12 lose item 40, and group 0 also loses item 46. removeMenuItem
				// returns a new array, so extraMenu itself is never changed.
				if (0 == resultsGroup || 12 == resultsGroup) {
					slots = removeMenuItem(slots, 40);
				}
				if (0 == resultsGroup) {
					slots = removeMenuItem(slots, 46);
				}

				setMenuItems(slots);
				hint = strings[42];
				break;

            case 14:

                dialogOpen = false;
				refreshMenuItems();
				break;

            case 15:

                startHighScores();
				break;

            case 16:

                hint = strings[46];
				dialogTitles = new String[2];
				dialogValues = new String[2];
				dialogTitles[0] = strings[83];
				dialogValues[0] = "" + counter[resultsGroup];
				dialogTitles[1] = strings[84];
				dialogValues[1] = "" + computeRating();
				dialogScroll = 20;
				break;

            case 17:

                if(fullMode && hasMenuPrompt(true)) {
					setMenuItems(menuSlotsFull);
				} else {
					if(hasMenuPrompt(true)) {
						setMenuItems(menuSlotsExtra);
					} else {
						setMenuItems(menuSlots);
					}
				}
				menuItems = refreshToggleLabels(menuItems);
				hint = strings[38];
				break;

        }
		// frameTime is reset after loading so the time spent loading does not count as elapsed
		// game time.
		frameTime = System.currentTimeMillis();
		currentState = nextState;
	}

	private static void setMenuItems(int[ ] items) {
		menuItems = items;
		cursor = 0;
		scrollOffset = 0;
		visibleCount = 0;
	}

	private static void drawTextPanel(Painter g, int x, int y, int width, int height, String title) {
		if(null == menuItems) {
			return;
		}
		int rowHeight = fontHeights[1];
		int titleHeight = rowHeight;

		// The number of rows is what fits in the 173-pixel area after the title and a 10-pixel
		// margin, capped at the item count. For example, with a 15-pixel font this gives
		// (173-15-10)/15 = 9 rows.
		int rows = Math.min((173 - titleHeight - 10) / rowHeight, menuItems.length);

		int panelHeight = rows * rowHeight + titleHeight + 10;

		// The panel is centred vertically inside the 173-pixel band that starts at y = 32.
		int panelY = 32 + (173 - panelHeight) / 2;
		int rowY = panelY + titleHeight + 5;

		drawFrame2(g, 26, panelY, 270, panelHeight);

		drawText(g, title, 1, 161, rowY - titleHeight / 2, 3);

		// visibleCount is one past the last drawn item. processMenuKey reads it to decide when to
		// scroll.
		visibleCount = Math.min(scrollOffset + rows, menuItems.length);

		for(int i = scrollOffset; i < visibleCount; i++) {

			String label = strings[menuItems[i]];
            int itemY = rowY + (i - scrollOffset) * rowHeight;

			boolean selected = (cursor == i);

			int itemX = 31, itemW = 260;
			// Unselected rows are inset by 5 pixels on each side, so the selected row looks wider.
			if(!selected) {
				itemX += 5;
				itemW -= 10;
			}
			drawTiledBar(g, itemX, itemY, itemW, rowHeight);
			drawText(g, label, selected ? 1 : 2, itemX + itemW / 2, itemY + rowHeight / 2, 3);
		}
	}

	private static void drawMenuItems(Painter g) {
		visibleCount = menuItems.length;
		int start = 0, end = menuItems.length;
		int btnW = 126;

        // The button width starts at 126 pixels and grows to fit the widest label plus 25 pixels
        // of padding.
        for (int i = 0; i < menuItems.length; i++) {
			int k = measureText(3, strings[menuItems[i]]) + 20;
			if (k > btnW) {
				btnW = k + 5;
			}
		}

        int iconX = btnW >> 1;

		// scroll arrows above and below the list
		if(menuItems.length > visibleRows) {
			end = 0 + visibleRows;

			g.setColor(16776960);
			g.drawLine(iconX - 4, 120, iconX, 116);
			g.drawLine(iconX + 4, 120, iconX, 116);

            int bottom = 124 + 17 * visibleRows + 2;
			g.drawLine(iconX - 4, bottom, iconX, bottom + 4);
			g.drawLine(iconX + 4, bottom, iconX, bottom + 4);
		}

		// The window slides down so the cursor stays on its last row. For example, cursor 6 with 5
		// visible rows shows items 2 to 6.
		if(cursor >= visibleRows) {
			start = cursor - visibleRows + 1;
			end = start + visibleRows;
		}

		if(menuItems == gameOverMenuItems || fullMode && menuItems == mainMenuItems) {
			// The "Demo" label is drawn for 8 frames and hidden for 8, blinking on a 16-frame
			// cycle.
			if((demoAnimFrame & 0xf) < 8) {
				drawText(g, "Demo", 3, 4, 8, 6);
			}
			demoAnimFrame++;
		}

        int n = 0;

		for(int i = start; i < end; i++) {
			int selected = (i == cursor) ? 8 : 0;
			int rowY = n * 17;

			drawTiledBar(g, -8, rowY + 124, btnW + selected, 17);

			// Item 30 shows moreGamesLabel instead of a strings entry.
			if (menuItems[i] == 30) {
                drawText(g, moreGamesLabel, (i == cursor) ? 3 : 2, selected + 4, rowY + 131, 6);
			} else {
				drawText(g, strings[menuItems[i]], (i == cursor) ? 3 : 2, selected + 4, rowY + 131, 6);
			}

			n++;
		}
	}

	private static void drawFooter(Painter g, String left, String right) {
		g.setColor(3352860);
		g.fillRect(0, 231, 320, 9);
		g.setColor(8488839);
		g.drawLine(0, 231, 320, 231);

		if(null != left) {
			drawText(g, left, 0, 1, 236, 6);
		}

		if(null != right) {
			drawText(g, right, 0, 319, 236, 10);
		}
	}

	private static int processMenuKey(int key) {
		if(null == menuItems) {
			return -1;
		}
		if(0 == menuItems.length) {
			return -1;
		}
		// Keys are ignored until the list has been drawn once, because visibleCount is 0 before
		// then.
		if(0 == visibleCount) {
			return -1;
		}

		if(key == 2) {
			cursor++;
		} else if(key == 0) {
			cursor--;
		} else {
			// Keys 4 and 7 select the item under the cursor and return its string id. Keys 8 and 9
			// return 33, which is treated as back.
			if(key == 4 || key == 7) {
				return menuItems[cursor];
			}
			if(key == 8 || key == 9) {
				return 33;
			}
		}

		// The cursor wraps at both ends, and the window scrolls up if the cursor moves above it.
		if((cursor = wrap(cursor, menuItems.length)) < scrollOffset) {
			scrollOffset = cursor;
		}

		// This keeps the cursor inside the window. It uses the visibleCount from the last draw.
		if(cursor >= visibleCount) {
			scrollOffset = cursor - (visibleCount - scrollOffset - 1);
		}
		return -1;
	}

	/**
	 * Returns a new array without any entry equal to present. All duplicates are dropped, and the
	 * source array is left unchanged.
	 */
	private static int[ ] removeMenuItem(int[ ] src, int present) {

		int count = 0;

		for(int i = 0; i < src.length; i++) {
			if(present != src[i]) {
				count++;
			}
		}

		int[ ] dst = new int[count];

		int pos = 0;

		for(int i = 0; i < src.length; i++) {
			if(present != src[i]) {
				dst[pos++] = src[i];
			}
		}
		return dst;
	}

	private static void drawBackground(Painter g) {

		g.setColor(4589575);
		g.fillRect(0, 0, 320, 240);

		if(isGroupLoaded(5)) {
			drawSprite(g, 603, 160, 120);
		}
	}

	private static void drawHeader(Painter g) {
		drawTiledBar(g, 8, 4, 303, 16);

		drawText(g, hint, 2, 159, 12, 3);
	}

	private static void drawFrame2(Painter g, int x, int y, int width, int height) {
		g.setColor(8978432);
		g.fillRect(x, y, width, height);

		// The background sprite is clipped to the frame. The full-screen clip of 320 by 240 is
		// then restored.
		g.setClip(x, y, width, height);
		drawSprite(g, 590, x, y);
		g.setClip(0, 0, 320, 240);

		g.setColor(0);
		g.drawRect(x, y, width, height);
		g.setColor(8488839);
		g.drawRect(x + 1, y + 1, width - 2, height - 2);

		drawSprite(g, 585, x, y);
		drawSprite(g, 586, x + width, y);

		drawSprite(g, 587, x, y + height);
		drawSprite(g, 588, x + width, y + height);
	}

	private static void drawTiledBar(Painter g, int x, int y, int width, int height) {
		// There is always at least one middle tile, even when the width is smaller than the two
		// caps together.
		int tiles = Math.max(0, width - frameWidth(596) - frameWidth(598)) / frameWidth(597) + 1;
		int cy = y + height / 2;
		int cx = x + frameWidth(596) + frameWidth(597) / 2;

		for(int i = 0; i < tiles; i++) {
			drawSprite(g, 597, cx, cy);
			cx += frameWidth(597);
		}

		drawSprite(g, 596, x + frameWidth(596) / 2, cy);
		drawSprite(g, 598, x + width - frameWidth(598) / 2, cy);
	}

	private static void drawBackdrop(Painter g, boolean overlay) {
		g.setColor(4589575);
		g.fillRect(0, 0, 320, 240);

		if(!isGroupLoaded(5)) {
			return;
		}

		short w = frameWidth(604);
		// Rounds up so the last partial column still covers the 320-pixel width.
		int cols = 320 / w + ((0 != 320 % w) ? 1 : 0);

		for(int i = 0; i < cols; i++) {
			drawSprite(g, 604, i * w, 240);
		}

		if(overlay) {
			drawSprite(g, 605, 320, 240);
		}
	}

	private static void drawSlider(Painter g, int x, int y, int width, int height, int position) {
		int tiles = Math.max(0, height - frameHeight(599) - frameHeight(601)) / frameHeight(600) + 1;
		int cx = x + width / 2;
		int cy = y + frameHeight(599) + frameHeight(600) / 2;

		for(int i = 0; i < tiles; i++) {
			drawSprite(g, 600, cx, cy);
			cy += frameHeight(600);
		}

		drawSprite(g, 599, cx, y + frameHeight(599) / 2);
		drawSprite(g, 601, cx, y + height - frameHeight(601) / 2);

		short thumbH = frameHeight(602);
		// The thumb position is scaled from 0..height into the track minus the thumb's own height.
		drawSprite(g, 602, cx, y + thumbH / 2 + (height - thumbH) * position / height + 1);
	}

	private static void prepareTextList() {
		int areaHeight = null == hint ? 201 : 173;
		lines = wrapText(labelB, 1, 268);
		textFont = 1;
		lineCount = lines.size();
		firstLine = 0;
		// Without a hint, the text area is 201 pixels tall instead of 173. endLine is exclusive.
		endLine = Math.min(lineCount, firstLine + areaHeight / fontHeights[1]);
	}

	private static void clearTextList() {
		lines = null;
		labelB = null;
	}

	private static void drawTextList(Painter g) {
		drawBackdrop(g, false);
		drawHeader(g);
		drawFrame2(g, 10, 27, 300, 184);
		int y = hint == null ? 4 : 32;
		int dh = fontHeights[textFont];
		for(int i = firstLine; i < endLine; i++) {
			drawText(g, (String)lines.elementAt(i), textFont, 22, y + (i - firstLine) * dh, 20);
		}

		if(endLine - firstLine != lineCount) {
			// The slider is drawn only when some lines are off screen, so the divisor
			// lineCount-(endLine-firstLine) is above 0.
			drawSlider(g, 295, 34, 4, 167, firstLine * 167 / (lineCount + firstLine - endLine));
		}
		drawFooter(g, null, strings[10]);
	}

	private static boolean moveTextCursor(int key, boolean ok) {
		if(key == 2) {
			// The cursor is pinned to the last visible line before stepping. Each step therefore
			// scrolls by one line, and the method returns false at the end of the text.
			if((lineCursor = endLine - 1) < lineCount - 1) {
				if(++lineCursor >= endLine) {
					firstLine++;
					endLine++;
				}
				return true;
			}
		} else if(key == 0 && (lineCursor = firstLine) > 0) {
			if(--lineCursor < firstLine) {
				firstLine--;
				endLine--;
			}
			return true;
		}
		return false;
	}

	private static void showMainMenu() {
		setMenuItems(menuBack);
		// The labels are updated in place, which also changes the shared menuBack array.
		menuItems = refreshToggleLabels(menuItems);
		hint = strings[27];
	}

	private static void handleMenuInput(int key) {
		switch(processMenuKey(key)) {
			case 33:
                changeState(4, true, false);
				return;

            case 34:
			case 35:
                // Audio is toggled and applied at once. The label swaps between 34 and 35.
                setSoundEnabled(audioOn = (!audioOn));
				menuItems = refreshToggleLabels(menuItems);
				return;

            case 36:
			case 37:
                vibrationOn = !vibrationOn;
				vibrate(1000);
				saveRecords();
				menuItems = refreshToggleLabels(menuItems);
				break;
		}
	}

	/**
	 * Toggle entries are rewritten in place to match the current settings, and the same array is
	 * returned.
	 */
	private static int[ ] refreshToggleLabels(int[ ] items) {
		for(int i = 0; i < items.length; i++) {
			switch(items[i]) {
				case 34:
				case 35:

                    items[i] = (audioOn ? 34 : 35);
					break;

                case 36:
				case 37:

                    items[i] = (vibrationOn ? 36 : 37);
					break;
			}
		}
		return items;
	}

	private static boolean isInputEmpty() {
		// The input counts as empty only when no characters are committed and no pending character
		// is set.
		return (0 == input.length() && '\0' == cursorChar);
	}

	private static boolean appendInputChar() {
		// The pending character is committed only if there is room, and the pending slot is then
		// cleared.
		if((input.length() < inputMaxLength) && ('\0' != cursorChar)) {
			input.append(cursorChar);
			cursorChar = '\0';
			return true;
		}
		return false;
	}

	private static void showTextEntry() {
		labelB = strings[messageId];
		prepareTextList();
	}

	private static void handleTextAction(int key) {
		String url;
		switch(messageId) {
			case 23:
			case 58:

                // Keys 12 and 21 open the link, and key 22 closes the dialog. Any other key does
                // nothing.
                if(key != 12 && key != 21) {
					if(key == 22) {
						closeDialog();
						return;
					}
					break;
				}
				stopPlayback();
				if((url = readUrl()) != null) {
					try {
						((MIDlet)Hellboy.instance).platformRequest(url);
					} catch(Exception ex) {
					}
				}
				closeDialog();
				return;

            case 50:
				if(key == 8) {
					// In full mode, the dialog offers a follow-up prompt, either 58 or 57, that
					// closes itself after 5 seconds. Otherwise the dialog just closes.
					if(fullMode) {
						if(hasMenuPrompt(false)) {
							hint = strings[24];
							labelB = strings[58];
							messageId = 58;
							leftAction = 12;
							rightAction = 22;
							changeState(8, true, false);
							deadline = frameTime + 5000L;
						} else if(readUrl() == null && hasExitPrompt(false)) {
							hint = strings[24];
							labelB = strings[57];
							messageId = 57;
							leftAction = -1;
							rightAction = 22;
							changeState(8, true, false);
							deadline = frameTime + 5000L;
						} else {
							closeDialog();
						}
						stopPlayback();
						return;
					}
					if(hasMenuPrompt(false)) {
						hint = strings[23];
						labelB = strings[23];
						messageId = 23;
						leftAction = 21;
						rightAction = 22;
						changeState(8, true, false);
						deadline = frameTime + 5000L;
						stopPlayback();
						return;
					}
					closeDialog();
					return;
				}
				changeState(4, true, false);
				return;

            case 51:
				clearTextList();
				// On resume, the game returns to play (state 9), or to state 12 if fadeActors is
				// set. This is set directly, without the load step in changeState.
				nextState = currentState = 9;
				if(fadeActors != null) {
					nextState = currentState = 12;
				}
				if(key == 8) {
					closeDialog();
					return;
				}
				break;

            case 52:
				clearTextList();
				nextState = currentState = 9;
				if(fadeActors != null) {
					nextState = currentState = 12;
				}
				if(key == 8) {
					hasSavedState = false;
					changeState(previousState == 13 ? 12 : 9, true, false);
					return;
				}
				break;

            case 53:
				if(key == 8) {
					reset();
					changeState(9, true, true);
					return;
				}
				changeState(13, true, false);
				return;

            case 54:
				clearTextList();
				nextState = currentState = 9;
				if(fadeActors != null) {
					nextState = currentState = 12;
				}
				if(key == 8) {
					restoreSettings();
					changeState(4, true, false);
					return;
				}
				break;

            case 56:
				if(key == 10) {
					closeDialog();
					return;
				}
				// Key 8 turns sound on and any other key except 10 turns it off. Either way the
				// game then moves to loading state 3.
				setSoundEnabled(audioOn = (key == 8));
				changeState(3, true, false);
				break;

            case 57:
				if(key == 22) {
					closeDialog();
					return;
				}
				break;

            case 59:
			case 65:
				if(key == 8) {
					System.out.println("Exit is true");
					stopPlayback();
					if(hasMenuPrompt(false) && ((url = readUrl()) != null)) {
						try {
							((MIDlet)Hellboy.instance).platformRequest(url);
						} catch(Exception ex) {
						}
					}
					closeDialog();
					return;
				}
				changeState(4, true, false);
				return;

            default:
				break;
        }
	}

	private static void loadBullets(DataInputStream ds) throws IOException {
		activeBullets = new int[8][10];
		bulletTypes = new int[ds.readShort()][6];
		for (int i = 0; i < bulletTypes.length; i++) {
			for (int x = 0; x < 6; x++) {
				bulletTypes[i][x] = ds.readInt();
			}
		}
		new StringBuffer().append("Bullets loaded: ").append(bulletTypes.length).toString();
	}

	static void spawnBullet(int type, int x, int y, int dir, int owner) {
		int idx;
		// first slot whose type field is -1 is free
		for(idx = 0; idx < 8 && -1 != activeBullets[idx][6]; idx++) {
		}
		stopPlayback();
		playSound(5);
		if(idx == 8) {
			return;
		}
		int[] bullet = activeBullets[idx];
		// setSinCos fills sine and cosine from the direction and the type's index 1 value, and
		// these become the velocity.
		setSinCos(dir, bulletTypes[type][1]);
		bullet[0] = x;
		bullet[1] = y;
		bullet[2] = 0;
		bullet[3] = sine;
		bullet[4] = cosine;
		bullet[5] = owner;
		bullet[6] = type;
		bullet[7] = 0;
		bullet[8] = dir;
		bullet[9] = 0;
	}

	private static void loadEffects(DataInputStream ds) throws IOException {
		effectSlots = new Effect[64];
		for(int i = 0; i < 64; i++) {
			effectSlots[i] = new Effect();
		}

		effectTypes = new Effect2[ds.readShort()];

		for(int i = 0; i < effectTypes.length; i++) {
			effectTypes[i] = new Effect2();
			effectTypes[i].load(ds);
		}

		new StringBuffer().append("Effects loaded: ").append(effectTypes.length).toString();
	}

	final static int spawnEffect(final int effectType, final int[ ] props, final Object target) {
		// Takes the first free slot out of 64, one with no type, and returns -1 when all slots are
		// full.
		for(int i = 0; i < 64; i++) {
			final Effect e = effectSlots[i];
			if(null == e.type) {
				e.type = effectTypes[effectType];
				e.type.start(e, props, target);
				return i;
			}
		}
		return -1;
	}

	static int getMapCell(int x, int y) {
		if(x >= 0 && y >= 0 && x < mapWidth && y < mapHeight) {
			return tileData[y * mapWidth + x];
		}
		// Any cell outside the map reads as 1.
		return 1;
	}
}
