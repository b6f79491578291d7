import com.hellomoto.fullscreen.FullCn;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

final class GameCanvas extends FullCn implements Runnable, PlayerListener {

	// General
	private static GameCanvas instance;

	private static long frameTime;

	static boolean[] flags = new boolean[57];

	// true: keys map to directions and fire, false: keys map to characters
	private static boolean canSetText = true;

	// Frame rectangle and clip rectangle as left, top, right, bottom
	private static int[] bounds = new int[5];

	private static int[] bulletYs = new int[5];

	static int gameStatus;

	static int offsetX;
	static int offsetY;
	static int[][][] tables;
	static GameData gameData;
	static int[][] mapData;
	static int[][] mapFlags;

	private static SpriteImage[] images;
	private static short[] frameStarts;
	private static short[] commandData;

	// Runs the drawing commands of a frame; returns false if an image is missing
	private static boolean drawFrame(Painter p, int frame, int x, int y, int pose) {
		int dx = 0, dy = 0;

		// Fills bounds with the frame rectangle for this pose; the image region case uses its
		// width and height as the source size.
		computeFrameRect(frame, x, y, bounds, pose);

		// bulletYs is reused here as scratch for the clip rectangle as left, top, right, bottom.
		bulletYs[0] = p.graphics.getClipX();
		bulletYs[1] = p.graphics.getClipY();
		bulletYs[2] = bulletYs[0] + p.graphics.getClipWidth();
		bulletYs[3] = bulletYs[1] + p.graphics.getClipHeight();

		// Nothing to draw outside the clipping area
		if (Math.max(bounds[0], bulletYs[0]) >= Math.min(bounds[2], bulletYs[2])
				|| Math.max(bounds[1], bulletYs[1]) >= Math.min(bounds[3], bulletYs[3]))
			return true;

		// Commands for a frame occupy commandData from frameStarts[frame] up to frameStarts[frame
		// + 1], so frameStarts needs one more entry than there are frames; every case must consume
		// exactly its operands or later commands are misread.
		for (short offset = frameStarts[frame], end = frameStarts[frame + 1]; offset != end;) {
			short command = commandData[offset++];
			switch (command & 0xFF) {
			case 0: // image region, the image index is in the high byte
				{
					SpriteImage image = images[command >> 8];
					if (null == image)
						return false;
					short mx = commandData[offset++], my = commandData[offset++];
					// Bit 0 of pose mirrors and bit 1 rotates by 180; XOR of the two transforms
					// gives mirror alone, rotation alone, or their combination, which is a
					// vertical flip.
					p.graphics.drawRegion(image.image, mx, my, bounds[2] - bounds[0],
							bounds[3] - bounds[1], (0 != (pose & 1) ? Sprite.TRANS_MIRROR
									: Sprite.TRANS_NONE)
									^ (0 != (pose & 2) ? Sprite.TRANS_MIRROR_ROT180 : 0), bounds[0],
							bounds[1], Graphics.TOP | Graphics.LEFT);
				}
				break;
			case 1: // flip horizontally
				pose = (pose ^ 1);
				break;
			case 2: // flip vertically
				pose = (pose ^ 2);
				break;
			case 3: // offset for the following commands
				// An offset replaces the previous one rather than adding to it, and is negated on
				// each axis the pose flips.
				dx = (pose & 1) == 0 ? commandData[offset++] : -commandData[offset++];
				dy = (pose & 2) == 0 ? commandData[offset++] : -commandData[offset++];
				break;
			case 4: // nested frame, skipped while hidden
				if (0 == (pose & 4)) {
					// A nested frame gets the pose as it stands, so flips and hiding set earlier
					// in this frame carry into it, and a missing image anywhere below aborts the
					// whole draw.
					if (!drawFrame(p, commandData[offset++], x + dx, y + dy, pose))
						return false;
				} else {
					// Skips the frame index operand so the next command stays aligned.
					offset++;
				}
				break;
			case 5: // hide nested frames except on matching ticks
				{
					short phase = commandData[offset++], interval = commandData[offset++], period = commandData[offset++];
					// Visible only when frameTime / interval % period equals phase; for example
					// interval 2 and period 3 with phase 0 shows the nested frames on ticks 0, 1,
					// 6, 7 and so on. An interval or period of zero throws ArithmeticException.
					if (phase == frameTime / interval % period) {
						pose &= ~4;
					} else {
						pose |= 4;
					}
				}
				break;
			case 6: // color
				// The color is stored as two shorts, high half then low half; the low half is
				// masked so its sign bit does not spill into the high half.
				p.setColor((commandData[offset++] << 16) | (commandData[offset++] & 0xFFFF));
				break;
			case 10: // line
				p.drawLine(x + dx, y + dy,
						x + dx + ((pose & 1) == 0 ? commandData[offset++] : -commandData[offset++]),
						y + dy + ((pose & 2) == 0 ? commandData[offset++] : -commandData[offset++]));
				break;
			case 11:
			case 12:
			case 13:
			case 14:
				{
					short w = commandData[offset++], h = commandData[offset++];
					// When flipped, the rectangle or ellipse is placed to extend from the anchor
					// in the flipped direction, so it stays mirrored about the anchor.
					int ax = x + dx + (0 == (pose & 1) ? 0 : -w);
					int ay = y + dy + (0 == (pose & 2) ? 0 : -h);
					switch (command & 0xFF) {
					case 11:
						p.fillRect(ax, ay, w, h);
						break;
					case 12:
						p.drawRect(ax, ay, w, h);
						break;
					case 13:
						p.graphics.fillArc(ax, ay, w, h, 0, 360);
						break;
					case 14:
						p.graphics.drawArc(ax, ay, w, h, 0, 360);
						break;
					}
				}
				break;
			}
		}
		return true;
	}

	private static int mapKey(int key) {
		// Direction mode checks the keypad digits first; digits not listed there fall through to
		// the shared mapping below.
		if (canSetText) {
			switch (key) {
			case '2':
				return 0;
			case '4':
				return 3;
			case '5':
				return 4;
			case '6':
				return 1;
			case '8':
				return 2;
			}
		} else {
			// Letters map to consecutive codes starting at 21
			if ((key >= 'A') && (key <= 'Z'))
				return (key + 21 - 'A');
			if ((key >= 'a') && (key <= 'z'))
				return (key + 21 - 'a');

			switch (key) {
			case '#': return 30;
			case '*': return 41;
			case '0': return 33;
			case '1': return 38;
			case '2': return 40;
			case '3': return 45;
			case '4': return 26;
			case '5': return 27;
			case '6': return 28;
			case '7': return 42;
			case '8': return 22;
			case '9': return 34;
			}
		}

		switch (key) {
		case -10:
			return -1;
		case -8:
			return 9;
		case -7:
			return 8;
		case -6:
			return 7;
		case '#':
			return 6;
		case '*':
			return 5;
		default:
			// These keys are kept out of getGameAction so a device that binds them to a game
			// action cannot turn them into directions or fire; they return -1.
			if (key != 'd' && key != 'k' && key != '1' && key != '7' && key != '0') {
				try {
					// getGameAction throws IllegalArgumentException for a key code the device does
					// not recognize; that case also ends in -1.
					switch (instance.getGameAction(key)) {
					case Canvas.UP:
						return 0;
					case Canvas.LEFT:
						return 3;
					case Canvas.RIGHT:
						return 1;
					case Canvas.DOWN:
						return 2;
					case Canvas.FIRE:
						return 4;
					}
				} catch (IllegalArgumentException e) {
				}
				new StringBuffer().append("Unknown key: ").append(key).toString();
			}
			return -1;
		}
	}

	private static SpriteImage[] sprites;
	private static int[] fontHeights;
	private static short[][][] tileLayers;
	private static short[][][] collisionLayers;
	private static int[] levelIndexes;
	private static int frameSet;

	private static void loadSprites(DataInputStream dis) {
		try {
			frameSet = 0;
			short count = dis.readShort();
			SpriteImage[] loaded = new SpriteImage[count];
			String[] names = new String[count];
			// Each image may carry several sets of 256 glyph entries; only set frameSet, reset to
			// 0 here, is used when drawing.
			short[][][] advanceMaps = new short[count][][];
			short[][][] offsetMaps = new short[count][][];
			int[] spacings = new int[count];
			for (int i = 0; i < count; i++) {
				names[i] = dis.readUTF() + ".png";
				loaded[i] = SpriteImage.load(names[i]);
				short setCount = dis.readShort();
				advanceMaps[i] = new short[setCount][];
				offsetMaps[i] = new short[setCount][];
				spacings[i] = 0;
				for (int j = 0; j < setCount; j++) {
					dis.readInt();
					advanceMaps[i][j] = new short[256];
					offsetMaps[i][j] = new short[256];

					// Spacing is overwritten by every set, so the value kept for an image is that
					// of its last set.
					spacings[i] = dis.readShort();
					for (int k = 0; k < 256; k++) {
						offsetMaps[i][j][k] = dis.readShort();
						advanceMaps[i][j][k] = dis.readShort();
						// Advances are stored with the image's spacing subtracted; measureText
						// adds the spacing back once per string, so a string always measures one
						// spacing wider than its glyph advances.
						advanceMaps[i][j][k] -= spacings[i];
					}
				}
			}
			short fontCount = dis.readShort();
			sprites = new SpriteImage[fontCount];
			fontHeights = new int[fontCount];
			tileLayers = new short[fontCount][][];
			collisionLayers = new short[fontCount][][];
			levelIndexes = new int[fontCount];
			// Each font points to a loaded image by index and shares that image's glyph tables; a
			// tint other than -1 makes a recolored image while the height still comes from the
			// original.
			for (int i = 0; i < fontCount; i++) {
				int imageIndex = dis.readInt();
				int tint = dis.readInt();
				if (tint == -1) {
					sprites[i] = loaded[imageIndex];
				} else {
					sprites[i] = recolorImage(loaded[imageIndex], tint);
				}
				fontHeights[i] = loaded[imageIndex].image.getHeight();
				tileLayers[i] = advanceMaps[imageIndex];
				collisionLayers[i] = offsetMaps[imageIndex];
				levelIndexes[i] = spacings[imageIndex];
			}
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	private static int measureText(int font, String msg) {
		int w = 0;
		char[] s = msg.toCharArray();
		int length = s.length;
		short[] nx = tileLayers[font][frameSet];
		for (int i = 0; i < length; i++) {
			// Only the low byte of each character is used, so characters above 255 share a glyph
			// with a Latin-1 character.
			w += nx[s[i] & 0xFF];
		}
		return w + levelIndexes[font];
	}


	private static Vector wrapText(String text, int font, int bound) {
        short[] nx = tileLayers[font][frameSet];
        Vector result = new Vector();

        int start = 0, space = 0, w = 0, len = text.length();

        int i = 0;
        // Running to len inclusive treats the end of the text as a final newline, so the last line
        // is always emitted, and an empty text yields one empty line.
        while (i <= len) {
            boolean lineEnd = false;

            char c = i < len ? text.charAt(i) : '\n';
            if (c == ' ')
                space = i;

            if (c == '\n') {
                lineEnd = true;
            } else {
                w += nx[c & 0xFF];
                if (w > bound)
                    lineEnd = true;
            }

            if (lineEnd) {
                // If no space was seen on this line, or the break is a newline, the line is cut at
                // the current character instead of the last space.
                if (space == start || c == '\n')
                    space = i;

                if (space != start)
                    i = space;
                // A newline or space at the break is consumed; a character that overflowed the
                // width starts the next line instead.
                if (c == '\n' || c == ' ')
                    ++i;

                result.addElement(text.substring(start, space).trim());

                start = i;
                space = i;
                w = 0;
                continue;
            }
            ++i;
        }

        return result;
    }

	private static void drawText(Painter p, String text, int font, int x, int y, int align) {
        // Align
        int w = measureText(font, text);
        int h = fontHeights[font];
        if ((align & Graphics.HCENTER) != 0)
            x -= w / 2;
        if ((align & Graphics.RIGHT) != 0)
            x -= w;
        if ((align & Graphics.VCENTER) != 0)
            y -= h / 2;
        if ((align & Graphics.BOTTOM) != 0)
            y -= h;

        // Restrict drawing area to clipping area
        int cx = p.graphics.getClipX(), cy = p.graphics.getClipY(), cw = p.graphics.getClipWidth(), ch = p.graphics.getClipHeight();
        int left = Math.max(cx, x), top = Math.max(cy, y);
        int visibleW = Math.min(cx + cw, x + w) - left;
        int visibleH = Math.min(cy + ch, y + h) - top;

        // Iterate through characters
        char[] text_ = text.toCharArray();
        int length = text.length();
        int tx = left, ty = top;
        // srcX and srcY are how far the visible area starts inside the text box, used to skip
        // glyph columns and rows hidden by the clip.
        int srcX = left - x, srcY = top - y;

        int dy = Math.max(0, srcY);
        int dh = Math.min(fontHeights[font], srcY + visibleH) - dy;
        if (dh > 0) {
            SpriteImage src = sprites[font];
            short[] advances = tileLayers[font][frameSet];
            short[] offsets = collisionLayers[font][frameSet];
            int levelIndex = levelIndexes[font];
            if (null != src) {
                for (int i = 0, o = 0; i < length; i++) {
                    int c = text_[i] & 0xFF;
                    short ox = offsets[c];
                    short nw = advances[c];

                    // Visible part of this glyph
                    int dx = Math.max(o, srcX);
                    int dw = Math.min(o + nw, srcX + visibleW) - dx;
                    if (dw > 0) {
                        // sx is the source column inside the font image: the glyph's offset plus
                        // the columns of it already clipped on the left.
                        int sx = ox + (dx - o);
                        // The clip is widened by the spacing so glyph edges that overlap the next
                        // character are not cut off.
                        p.setClip(tx, ty, dw + levelIndex, dh);
                        p.graphics.drawImage(src.image, tx - sx, ty - dy, Graphics.TOP | Graphics.LEFT);
                        tx += dw;
                    }
                    o += advances[c];
                }
            }
        }

        // Restores the caller's clip, which the per-glyph clipping above replaced.
        p.setClip(cx, cy, cw, ch);
    }


	private static void drawLines(Painter p, Vector lines, int font, int x, int y, int align) {
        // Lines are always drawn with font 1, whatever font is passed, and each is centred
        // horizontally on x.
        int h = fontHeights[1];
        // Centres the block of lines on y: with three lines of height 10, the first line's centre
        // sits 10 above y.
        y = y - h * lines.size() / 2;
        y += h / 2;
        for (int i = 0; i < lines.size(); ++i) {
            drawText(p, (String) lines.elementAt(i), 1, x, y + h * i, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

	static short[] animDelays;
	static short[][][] animFrames3;

	private static void loadAnimations(DataInputStream dis) throws IOException {
		int i, j;
		animDelays = new short[dis.readShort()];
		animFrames3 = new short[animDelays.length][][];
		for (i = 0; i < animDelays.length; i++) {
			animDelays[i] = dis.readShort();
			animFrames3[i] = new short[dis.readShort()][];
			for (j = 0; j < animFrames3[i].length; j++) {
				animFrames3[i][j] = new short[dis.readShort()];
				for (int k = 0; k < animFrames3[i][j].length; k++) {
					animFrames3[i][j][k] = dis.readShort();
				}
			}
		}
		new StringBuffer().append("Animations loaded: ").append(animFrames3.length).toString();
	}

	private static boolean musicOn = true;
	private static String[] soundNames;
	private static String[] musicNames;
	private static Player[] players;
	private static int[] soundPriorities;
	private static boolean[] soundLoaded;
	static Thread gameThread;
	static Object lock = new Object();
	static int currentScreen2 = -1;

	private static void loadSounds(DataInputStream dis) {
		int i;
		try {
			players = new Player[(soundNames = new String[dis.readShort()]).length];
			musicNames = new String[players.length];
			soundPriorities = new int[players.length];
			soundLoaded = new boolean[players.length];
			for (i = 0; i < players.length; i++) {
				new StringBuffer().append("Loading sound: ").append(i).toString();
				soundNames[i] = dis.readUTF();
				musicNames[i] = dis.readUTF();
				soundPriorities[i] = dis.readInt();
				soundLoaded[i] = dis.readBoolean();
				if (!soundLoaded[i]) {
					preparePlayer(i);
				} 
			}
		} catch (Exception e) {
		}
		// With true, stopSounds stops nothing; the call only takes the lock before the playback
		// thread starts.
		stopSounds(true);
		gameThread = new Thread(new PlaybackLoop());
		gameThread.start();
	}
	
	private static boolean preparePlayer( int i ){
		if ( null != players[ i ] ) {
			return true;
		}
		System.gc();
		// An empty resource name or content type leaves the slot without a player.
		if ( 0 == soundNames[ i ].length() || 0 == musicNames[ i ].length() ) {
			return false;
		}
		try {

			Player player = Manager.createPlayer(instance.getClass().getResourceAsStream("/" + soundNames[i]), musicNames[i]);
			player.addPlayerListener(instance);
			player.realize();
			
			VolumeControl vc = (VolumeControl) ((Controllable) player).getControl("javax.microedition.media.control.VolumeControl");
			if (null != vc) {
				vc.setLevel(100);
			}

			players[i] = player;
			// The player is stored even if realize left it below REALIZED, so later calls return
			// true for it at once.
			return player.getState() >= Player.REALIZED;
		} catch (Exception e) {
		}
		return false;
	}
	
	private static void releaseSound( int i ) {
		if ( null == players[ i ] ) {
			return;
		}
		try {
			players[ i ].close();
		} catch ( Exception e ) {
		}
		players[ i ] = null;
		new StringBuffer().append("Sound_Release: ").append(i).toString();
	}

	private static void stopSounds(boolean resume) {
		synchronized (lock) {
			try {
				for (int i = 0; i < players.length; ++i) {
					Player player2 = players[i];
					if (null != player2 && !resume) {
						player2.stop();
						if (player2.getState() == Player.PREFETCHED) {
							player2.deallocate();
						}
					}
				}
			} catch (Exception localException) { }
		}
	}

	static void requestSound(int i) {
		// A request already waiting is kept and this one is dropped until stopPlayback resets the
		// slot to -1.
		if (currentScreen2 != -1) {
			return;
		}
		synchronized (lock) {
			currentScreen2 = i;
			lock.notify();
		}
	}

	static void playSound(int i) {
		if (!musicOn)
			return;
		if ((i < 0) || (i >= players.length)) {
			return;
		}
		// A sound only interrupts the playing one when its priority is strictly higher; equal
		// priority keeps the current sound.
		if (-1 != findPlayingSound() && soundPriorities[i] <= soundPriorities[findPlayingSound()]) {
			return;
		}
		try {
			// Keep at most three other players loaded
			int cntPlayers = 0;
			for ( int j = 0 ; j < players.length ; j++ ) {
				if ( null != players[j] ) {
					cntPlayers++;
					// Every loaded player after the third is released, except the one about to
					// play, to limit memory held by players.
					if ( cntPlayers >= 4 && j != i ) {
						releaseSound( j );
					}
				}
			}
			if (!preparePlayer(i)) {
				return;
			}

			Player player = players[i];

			for (int j = 0; j < players.length; ++j) {
				Player player2 = players[j];
				if (null != player2 && player2 != player) {
					if (player2.getState() == Player.STARTED) {
						player2.stop();
					}
					if (player2.getState() == Player.PREFETCHED) {
						player2.deallocate();
					}
				}
			}
			player.setLoopCount(1);
			player.prefetch();
			// Rewinds so a player that already played starts from the beginning.
			player.setMediaTime(0);
			player.start();
		} catch (Throwable localThrowable) {
		}
	}

	private static void stopPlayback() {
		synchronized (lock) {
			currentScreen2 = -1;
			try {
				for (int i = 0; i < players.length; ++i) {
					Player player2 = players[i];
					if (null != player2) {
						if (player2.getState() == Player.STARTED) {
							player2.stop();
						}
						if (player2.getState() == Player.PREFETCHED) {
							player2.deallocate();
						}
					}
				}
			} catch (MediaException e) {
			}
		}
	}

	private static int findPlayingSound() {
		for (int i = players.length - 1; i >= 0; --i) {
			Player player2 = players[i];
			if (null != player2 && player2.getState() == Player.STARTED) {
				return i;
			}
		}
		return -1;
	}

	private static boolean isSoundReady(int i) {
		Player player2 = players[0];
		if (null == player2)
			return false;
		if (player2.getState() == Player.STARTED) {
			return true;
		}
		return false;
	}

	public final void playerUpdate(Player player, String event, Object eventData) {
		// The events are compared by reference, which works because players pass the
		// PlayerListener constants themselves.
		if (END_OF_MEDIA == event) {
			try {
				player.stop();
			} catch (MediaException localMediaException) {
			}
		}
		if ((END_OF_MEDIA == event) || (STOPPED == event)) {
			for (int i = 0; i < soundLoaded.length; i++) {
				// Only sounds flagged as loaded at startup are closed once they stop; the others
				// stay prepared for reuse.
				if( soundLoaded[ i ] && players[ i ] == player ) {
					releaseSound( i );
					break;
				}
			}
		}
	}

}
