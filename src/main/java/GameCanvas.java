import com.hellomoto.fullscreen.FullCn;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

final class GameCanvas extends FullCn implements Runnable, PlayerListener {
    private static boolean paused = false;
    private static long pauseTime = 0L;
    private static long resumeTime = 0L;
    private static String moreGamesText = "MORE GAMES";
    private static MIDlet midlet;
    private static GameCanvas instance;
    private static Display display;
    private static long lastTickTime;
    private static long frameStartTime;
    private static Painter painter;
    private static boolean repaintAll;
    private static boolean hideNotifyPending;
    private static boolean showNotifyPending;
    static boolean[] gameFlags = new boolean[57];
    private static int[] keyBuffer = new int[8];
    private static int keyBufferCount = 0;
    private static boolean firstFrame = true;
    private static int frameDelay = 50;
    private static int[] workRect = new int[5];
    private static int[] clipRect = new int[5];
    private static int[] boundsRect = new int[5];
    private static int[] tempPosition = new int[3];
    private static int[] tempVelocity = new int[3];
    private static int[] tempDirection = new int[3];
    private static int[] tempDelta = new int[3];
    private static Random random = new Random();
    // Factorials 0! .. 8! in 16.16 fixed point (the last one overflows on purpose of the original table)
    private static int[] powerTable = {65536, 65536, 131072, 393216, 1572864, 7864320, 47185920, 330301440, -1652555776};
    static final int[] cameraPosition = new int[3];
    // Quarter sine wave in 16.16 fixed point
    private static int[] sineTable = {0, 3215, 6423, 9616, 12785, 15923, 19024, 22078, 25079, 28020,
            30893, 33692, 36409, 39039, 41575, 44011, 46340, 48558, 50660, 52639, 54491, 56212, 57797, 59243, 60547,
            61705, 62714, 63571, 64276, 64826, 65220, 65457, 65536};
    private static int sineTableLast = sineTable.length - 1;
    static int polarX;
    static int polarY;
    private static String[] resourceNames;
    private static int[][] palettes;
    private static SpriteImage[][] paletteImages;
    private static String[] imageNames;
    private static byte[] imageRefCounts;
    private static SpriteImage[] images;
    private static short[] frameStarts;
    private static short[] commandData;
    private static short[] frameRects;
    private static boolean imagesLoaded;
    private static int imageBytesLoaded;
    private static String[] textStrings;
    private static SpriteImage[] fontImages;
    private static int[] fontWidths;
    private static short[][][] animationFrames;
    private static short[][][] animationTimings;
    private static int[] animationCounts;
    private static int animationCount;
    private static Object[] loadedResources = new Object[4];
    static short[] spriteFrameMap;
    static short[][][] spriteAnimations;
    private static boolean soundEnabled = true;
    private static String[] musicNames;
    private static String[] effectNames;
    private static Player[] players;
    private static int[] playerPriorities;
    private static boolean[] soundLoaded;
    static Thread gameThread;
    static Object lock = new Object();
    static int currentMusic = -1;
    private static boolean vibrationEnabled = true;
    private static String[] menuItems;
    private static int[] menuItemIds;
    private static String[] optionLabels;
    private static int[] optionValues;
    private static int[] highScores;
    static int[] scores;
    private static int menuSelection;
    private static int[] menuStack = new int[16];
    private static int[] textLineOffsets = new int[32];
    static int currentState = -1;
    private static int nextState = -1;
    private static boolean stateChanged;
    private static int[] bounceProfile = {-1, -1, -1, -1, 3, 2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 3, -1, -1, -1, -1};
    private static int bounceIndex;
    private static int[] mainMenu = {42, 45, 27, 38, 39, 29};
    private static int[] mainMenuResume = {42, 45, 27, 38, 39, 30, 29};
    private static int[] mainMenuAlt = {42, 45, 27, 38, 39, 24, 29};
    private static int[] activeMenu;
    private static int menuCursor;
    private static int menuScroll;
    private static int menuVisibleRows;
    private static String menuTitle;
    private static int maxVisibleItems = 5;
    private static int textScroll = 0;
    private static String messageText;
    private static Vector messageLines;
    private static int messageX;
    private static int messageY;
    private static int messageWidth;
    private static int messageHeight;
    private static int messageLineCount;
    private static int[] yesNoMenu = {34, 36};
    private static int[] pauseMenu = {25, 31};
    private static int[] pauseMenuExtended = {25, 31, 30};
    private static int[] pauseMenuAlt = {25, 31, 32};
    private static boolean textEntryActive = false;
    private static StringBuffer textEntry;
    private static int textEntryCursor;
    private static char lastChar;
    private static int lastKey;
    private static int keyRepeatCount;
    private static int keyRepeatTime;
    private static int textEntryMaxLength;
    private static boolean[] charAllowed = new boolean[127];
    private static int[][] levelTiles;
    private static int[][] levelCollision;
    static Layer[] layers;
    private static Effect[] effects;
    private static short mapWidth;
    private static short mapHeight;
    static int viewX;
    static int viewY;
    private static byte[] mapData;
    static int screenWidth;
    static int screenHeight;
    private static byte tileSize;
    private static short tileCount;
    private static short tileColumns;
    private static short tileRows;
    private static int scrollX;
    private static int scrollY;
    private static int scrollTargetX;
    private static int scrollTargetY;
    private static short[] tileFrames;
    private static int[] tileAnimation;
    private static int[] tileFlags;
    private static int tileAnimTimer;
    private static boolean[] tileDirty;
    private static int dirtyCount;
    private static int dirtyIndex;
    private static int[] objectTypes;
    private static int[] objectCounts;
    private static short[][][] objectShapes;
    private static int[] rectBuffer = new int[5];
    private static int[] frameBounds = new int[4];
    static int[][] objectPositions;
    static GameObject[] gameObjects;
    static int[][][] objectPaths;
    static GameObject player;
    private static GameObject target;
    static int[][] spawnPoints;
    static int[][] waypoints;
    static int objectCount;
    private static int cameraX;
    private static int cameraY;
    private static int cameraTargetX;
    private static int cameraTargetY;
    private static GameObject[] companions = new GameObject[3];
    static int[] cursorPosition = new int[2];
    private static int comboCount = 0;
    static boolean gameOver = false;
    private static boolean levelComplete;
    private static int[] gameOverMenu = {26, 44, 27, 38, 28};
    private static boolean demoMode;
    private static int demoTimer;
    private static boolean tutorialShown;
    private static boolean hintVisible;
    private static boolean bonusActive;
    static boolean inputLocked;
    private static int score;
    private static int displayedScore;
    private static int bonusScore;
    static int lives;
    static int level;
    private static int levelTime;
    private static int timeLeft;
    private static int timeBonus;
    static int coins;
    private static int coinTarget;
    static int difficulty;
    private static int hitCount;
    private static GameObject selectedObject;
    private static int shakeTime;
    private static int shakeX;
    private static int shakeY;
    static int gameTime;
    private static int fadeLevel;
    private static int fadeSpeed;
    private static int[] particleX;
    private static int[] particleY;
    private static int[] particleLife;
    private static int[][] pathNodes;
    private static int[][] pathLinks;
    private static int[][] pathCosts;
    private static int pathNodeCount;
    private static boolean redrawBackground = true;
    private static Vector eventQueue = new Vector();
    private static Object[] eventArgs;
    private static Vector pendingEvents;
    private static int eventIndex;
    private static int eventTimer;
    private static int eventType;
    private static boolean[] triggersFired;
    private static int[][][] triggerAreas;
    private static boolean[] doorsOpen;
    private static boolean[] switchesOn;
    private static boolean cutsceneActive;
    private static int cutsceneStep;
    static boolean dialogActive;
    private static boolean dialogWaiting;
    private static int dialogSpeaker;
    private static int dialogLine;
    private static int dialogChars;
    private static int dialogTimer;
    private static int[] inventory = new int[5];
    private static int inventoryCount;
    private static int[] itemStringIds = {80, 81, 82, 83, 84};
    private static boolean shopOpen;
    private static boolean itemBought;
    private static boolean notEnoughCoins;
    private static int shopSelection;
    private static short[][] achievementData;
    private static byte[][][] levelStates;
    private static int unlockedLevels;
    private static int selectedLevel;
    private static int selectedWorld;
    private static GameObject[] worldObjects;
    private static int[] optionsMenu = {40, 41, 43, 46};
    private static boolean optionsChanged;
    private static String[] helpPages;
    private static String[] aboutLines;
    private static int helpPage;
    private static Vector helpLines;
    private static int helpScroll;
    private static boolean loadingDone;
    private static int loadingStep;
    private static int loadingTotal;
    private static int loadingBarX;
    private static int loadingBarY;
    private static String errorMessage = null;
    private static int pendingSound = -1;

    static final int randomInt(int bound) {
        int result = 0;
        // A bound of zero or below returns 0 without drawing a random number.
        if (bound > 0) {
            int value;
            // rejects values that would bias the modulo
            do {
                // Masking off the sign bit keeps value in 0 .. 2^31-1, so the remainder is never
                // negative.
                result = (value = random.nextInt() & 0x7fffffff) % bound;
            } while (value - result + bound - 1 < 0);
        }
        return result;
    }

    // Parabolic arc in fixed point: 0 at time 0 and at duration, height at half the duration
    static final int arcHeight(int time, int duration, int height) {
        // For duration 2.0 (131072) and height 1.0 (65536), peak is 2.0 and curve is -1.0. At time
        // 1.0 the result is (-1 + 2) * 1 = 1.0. A zero duration throws ArithmeticException.
        int peak = 4 * divFixed(height, duration);
        int curve = -divFixed(peak, duration);
        return mulFixed(mulFixed(curve, time) + peak, time);
    }

    static final int sign(int value) {
        if (value > 0) {
            return 1;
        }
        if (value < 0) {
            return -1;
        }
        return 0;
    }

    private static int floorDiv(int a, int b) {
        // Rounds toward negative infinity: for -7 and 2, floorMod gives 1 and (-8) / 2 gives -4. A
        // zero b throws.
        return (a - floorMod(a, b)) / b;
    }

    private static int floorMod(int a, int b) {
        int mod;
        // Java's % keeps the sign of a, so a negative remainder is moved into 0 .. b-1.
        if ((mod = a % b) < 0) {
            mod += b;
        }
        return mod;
    }

    private static int interpolate(int v1, int v2, int p1, int p2, int p3) {
        int result = v1;
        int valueRange = v2 - v1;
        int positionRange = p2 - p1;
        // When either range is zero the result is v1, which also avoids dividing by zero. A p3
        // outside p1..p2 extrapolates instead of clamping.
        if (valueRange != 0 && positionRange != 0) {
            // The product is taken in long so that large value ranges times positions do not
            // overflow int.
            result += (int) ((long) valueRange * (p3 - p1) / positionRange);
        }
        return result;
    }

    private static int log2Ceil(int value) {
        int log = 0;
        // Counts doublings until power reaches value, so 5 gives 3, and 1 or less gives 0.
        for (int power = 1; power < value; power <<= 1) {
            log++;
        }
        return log;
    }

    private static int toIntSafe(long value) {
        // Out-of-range results become 0 rather than being clamped, so an overflowing fixed-point
        // product or quotient reads as zero.
        if (value <= 2147483647L && value >= -2147483648L) {
            return (int) value;
        }
        return 0;
    }

    // 16.16 fixed point multiplication with rounding
    static final int mulFixed(int a, int b) {
        // Adding half a unit before the arithmetic shift rounds to nearest: 1.5 * 2.0 is 98304 *
        // 131072 + 32768 >> 16 = 196608 (3.0).
        return toIntSafe((long) a * b + 32768L >> 16);
    }

    // 16.16 fixed point division
    static final int divFixed(int n, int d) {
        // The quotient truncates toward zero. A zero d throws ArithmeticException.
        return toIntSafe(((long) n << 16) / d);
    }

    static final int approxHypot(int dx, int dy) {
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }
        int min = dx;
        if (dy < dx) {
            min = dy;
        }
        // This approximates sqrt(dx*dx + dy*dy) as dx + dy - 0.6875 * min. For 3.0 and 4.0
        // (196608, 262144) it gives 323584, about 4.94. On small plain integers the shifts lose
        // the correction, so 3 and 4 give 6.
        return dx + dy - (min >> 1) - (min >> 2) + (min >> 4);
    }

    static final int approxLength3(int x, int y, int z) {
        if (x < 0) {
            x = -x;
        }
        if (y < 0) {
            y = -y;
        }
        if (z < 0) {
            z = -z;
        }
        // sort so that x <= y <= z
        if (y < x) {
            int swap = x;
            x = y;
            y = swap;
        }
        if (z < y) {
            int swap = y;
            y = z;
            z = swap;
        }
        if (y < x) {
            int swap = x;
            x = y;
            y = swap;
        }
        // This is max + 11/32 * mid + 1/4 * min, an approximate 3D length with no square root.
        return z + 11 * (y >> 5) + (x >> 2);
    }

    // Taylor series of e^x up to the 8th power, 16.16 fixed point
    static final int expFixed(int x) {
        int one = 65536;
        // Each power is rounded by mulFixed, so the error grows with the size of x.
        int x2 = mulFixed(x, x);
        int x3 = mulFixed(x2, x);
        int x4 = mulFixed(x2, x2);
        int x5 = mulFixed(x4, x);
        int x6 = mulFixed(x4, x2);
        int x7 = mulFixed(x6, x);
        int x8 = mulFixed(x4, x4);
        return one + x + divFixed(x2, powerTable[2]) + divFixed(x3, powerTable[3]) + divFixed(x4, powerTable[4])
                + divFixed(x5, powerTable[5]) + divFixed(x6, powerTable[6]) + divFixed(x7, powerTable[7])
                + divFixed(x8, powerTable[8]);
    }

    static final void clearVector3(int[] v) {
        v[0] = 0;
        v[1] = 0;
        v[2] = 0;
    }

    static final void copyVector2(int[] dest, int[] src) {
        dest[0] = src[0];
        dest[1] = src[1];
    }

    static final void copyVector3(int[] dest, int[] src) {
        dest[0] = src[0];
        dest[1] = src[1];
        dest[2] = src[2];
    }

    static final void addVector2(int[] dest, int[] a, int[] b) {
        dest[0] = a[0] + b[0];
        dest[1] = a[1] + b[1];
    }

    static final void addVector3(int[] dest, int[] a, int[] b) {
        dest[0] = a[0] + b[0];
        dest[1] = a[1] + b[1];
        dest[2] = a[2] + b[2];
    }

    static final void subVector2(int[] dest, int[] a, int[] b) {
        dest[0] = a[0] - b[0];
        dest[1] = a[1] - b[1];
    }

    static final void subVector3(int[] dest, int[] a, int[] b) {
        dest[0] = a[0] - b[0];
        dest[1] = a[1] - b[1];
        dest[2] = a[2] - b[2];
    }

    static final void scaleVector2(int[] dest, int[] src, int factor) {
        dest[0] = mulFixed(src[0], factor);
        dest[1] = mulFixed(src[1], factor);
    }

    static final void divVector2(int[] dest, int[] src, int divisor) {
        dest[0] = divFixed(src[0], divisor);
        dest[1] = divFixed(src[1], divisor);
    }

    static final int dotVector2(int[] a, int[] b) {
        return mulFixed(a[0], b[0]) + mulFixed(a[1], b[1]);
    }

    static final int lengthVector2(int[] v) {
        return approxHypot(v[0], v[1]);
    }

    static final void lerpVector2(int[] dest, int[] from, int[] to, int start, int end, int position) {
        for (int i = 0; i < 2; i++) {
            dest[i] = interpolate(from[i], to[i], start, end, position);
        }
    }

    static final void lerpVector3(int[] dest, int[] from, int[] to, int start, int end, int position) {
        for (int i = 0; i < 3; i++) {
            dest[i] = interpolate(from[i], to[i], start, end, position);
        }
    }

    // Angles are 16.16 fixed point radians: 411776 is a full turn, 102944 a quarter
    static final int sinFixed(int angle) {
        // The angle is folded into the first quarter turn: past a half turn the result is negated,
        // and past a quarter turn it is mirrored, so only the quarter table is needed. The result
        // always lies between -65536 and 65536.
        int wrapped = floorMod(angle, 411776);
        int direction = 1;
        if (wrapped > 205888) {
            wrapped -= 205888;
            direction = -1;
        }
        if (wrapped > 102944) {
            wrapped = 205888 - wrapped;
        }
        int start = 0;
        for (int i = 0; i < sineTableLast; i++) {
            // Segment ends come from integer division, so the 32 segments are each about 3217
            // units wide and the last one ends exactly at the quarter turn.
            int end = 102944 * (i + 1) / sineTableLast;
            if (wrapped >= start && wrapped <= end) {
                return interpolate(sineTable[i], sineTable[i + 1], start, end, wrapped) * direction;
            }
            start = end;
        }
        return 0;
    }

    static final int cosFixed(int angle) {
        // Shifting by a quarter turn turns the sine into a cosine.
        return sinFixed(angle + 102944);
    }

    static final int atan2Fixed(int x, int y) {
        // Integer.MIN_VALUE is the result for the zero vector and when no segment matches, so
        // callers must test for it before using the angle.
        if (x == 0 && y == 0) {
            return Integer.MIN_VALUE;
        }
        int direction = -1;
        int base = 102944;
        if (x < 0) {
            direction = 1;
            x = -x;
        }
        if (y < 0) {
            direction = -direction;
            base = -base;
            y = -y;
        }
        // search the table segment where y*sin(a) - x*cos(a) changes sign
        int previous = mulFixed(y, sineTable[0]) - mulFixed(x, sineTable[sineTableLast]);
        for (int i = 0; i < sineTableLast; i++) {
            int current = mulFixed(y, sineTable[i + 1]) - mulFixed(x, sineTable[sineTableLast - 1 - i]);
            if (previous <= 0 && current >= 0) {
                // Interpolating at position 0 between the two signed terms finds the zero crossing
                // inside the segment.
                return interpolate(base + direction * 102944 * i / sineTableLast,
                        base + direction * 102944 * (i + 1) / sineTableLast, previous, current, 0);
            }
            previous = current;
        }
        return Integer.MIN_VALUE;
    }

    static final int wrapAngle(int angle) {
        return floorMod(angle, 411776);
    }

    static final int angleDiff(int angle1, int angle2) {
        int diff;
        // The result is the shortest signed turn from angle2 to angle1, in the range -205888
        // exclusive to 205888 inclusive.
        if ((diff = floorMod(angle1 - angle2, 411776)) > 205888) {
            diff -= 411776;
        }
        return diff;
    }

    static final int cycleIndex(int angle, int steps, boolean unused) {
        for (; angle < 0; angle += 411776) {}
        // Rounds to the nearest of "steps" equal sectors. With 8 steps and a quarter turn
        // (102944), (823552 + 205888) / 411776 gives 2.
        return (angle * steps + 205888) / 411776 % steps;
    }

    static final void setSinCos(int angle, int radius) {
        // The cosine part goes to polarX and the sine part to polarY. Both statics are overwritten
        // on every call.
        polarX = mulFixed(radius, sinFixed(angle + 102944));
        polarY = mulFixed(radius, sinFixed(angle));
    }

    private static DataInputStream openResource(String name, int id) {
        // Only the first call reads the name table, from the file given by name. Later calls
        // ignore name and use id as an index into that table.
        if (null == resourceNames) {
            DataInputStream stream = new DataInputStream(instance.getClass().getResourceAsStream(name));
            if (null == stream) {
                return null;
            }
            try {
                resourceNames = readStringTable(stream);
                stream.close();
            } catch (Exception ex) {
                // A failed table read returns null and leaves resourceNames unset, so the next
                // call tries again.
                return null;
            }
        }
        return new DataInputStream(instance.getClass().getResourceAsStream(resourceNames[id]));
    }

    private static String[] readStringTable(DataInputStream s) throws IOException {
        // The format is a short count followed by that many modified-UTF-8 strings.
        String[] strings = new String[s.readShort()];
        for (int i = 0; i < strings.length; i++) {
            strings[i] = s.readUTF();
        }
        return strings;
    }

    private static int[] readIntTable(DataInputStream s) throws IOException {
        int[] table = new int[s.readShort()];
        for (int i = 0; i < table.length; i++) {
            table[i] = s.readInt();
        }
        return table;
    }

    private static void readPalettes(DataInputStream s) throws IOException {
        palettes = new int[s.readShort()][];
        for (int i = 0; i < palettes.length; i++) {
            int count = s.readInt();
            // The stored count is in bytes, at three bytes per colour.
            palettes[i] = new int[count / 3];
            for (int j = 0; j < count / 3; j++) {
                int red = s.readUnsignedByte();
                int green = s.readUnsignedByte();
                int blue = s.readUnsignedByte();
                // Packs the colour as 0xRRGGBB, with the top alpha byte left zero.
                palettes[i][j] = 0 | red << 16 | green << 8 | blue;
            }
        }
        new StringBuffer().append("Palettes loaded: ").append(palettes.length).toString();
    }

    private static void allocatePaletteImages() {
        // images must already be allocated by readFrameTable, because each palette row has one
        // slot per image.
        paletteImages = new SpriteImage[palettes.length][];
        for (int i = 0; i < paletteImages.length; i++) {
            paletteImages[i] = new SpriteImage[images.length];
        }
    }

    private static void resetPaletteToDefault() {
        clearPaletteImages();
        for (int i = 0; i < paletteImages[0].length; i++) {
            paletteImages[0][i] = images[i];
        }
    }

    private static void ensurePaletteImage(int imageIndex, int paletteIndex) {
        if (null != paletteImages[paletteIndex][imageIndex]) {
            return;
        }
        // Palette 0 holds the unrecoloured images and is never generated, so it must be filled by
        // resetPaletteToDefault first.
        if (paletteIndex == 0) {
            return;
        }
        // The recoloured copy is built from the palette 0 image and cached until
        // clearPaletteImages runs.
        paletteImages[paletteIndex][imageIndex] = recolorImage(paletteImages[0][imageIndex], paletteIndex);
    }

    private static void clearPaletteImages() {
        for (int i = 0; i < paletteImages.length; i++) {
            for (int j = 0; j < paletteImages[i].length; j++) {
                paletteImages[i][j] = null;
            }
        }
    }

    private static void applyPaletteSlot(int imageIndex, int paletteIndex) {
        // Only image slot 19 is switched. When the chosen palette has no copy, slot 19 falls back
        // to the palette 0 image.
        if (null != paletteImages[paletteIndex][19]) {
            images[19] = paletteImages[paletteIndex][19];
            return;
        }
        images[19] = paletteImages[0][19];
    }

    private static SpriteImage recolorImage(SpriteImage rawImage, int paletteIndex) {
        return rawImage.withPalette(palettes[paletteIndex]);
    }

    private static void readFrameTable(DataInputStream s) throws IOException {
        // Collects garbage before large arrays are allocated, and clears imagesLoaded so that
        // images load again.
        System.gc();
        imagesLoaded = false;
        short frameCount;
        // frameStarts has one extra leading 0, so frame f's commands run from frameStarts[f] to
        // frameStarts[f + 1], and the last entry is the total command count.
        frameStarts = new short[(frameCount = s.readShort()) + 1];
        // Each frame stores four shorts: x offset, y offset, width, height.
        frameRects = new short[frameCount << 2];
        int rectIndex = 0;
        for (int i = 1; i <= frameCount; i++) {
            frameRects[rectIndex++] = s.readShort();
            frameRects[rectIndex++] = s.readShort();
            frameRects[rectIndex++] = s.readShort();
            frameRects[rectIndex++] = s.readShort();
            frameStarts[i] = s.readShort();
        }
        short drawCount;
        commandData = new short[drawCount = frameStarts[frameStarts.length - 1]];
        for (int i = 0; i < drawCount; i++) {
            commandData[i] = s.readShort();
        }
        // The image tables have a fixed 25 slots, whatever imageNames holds.
        imageRefCounts = new byte[25];
        images = new SpriteImage[25];
        imageNames = readStringTable(s);
    }

    private static void retainImage(int imageIndex) {
        // Only the first reference marks loading as needed. Images are read later by
        // loadPendingImages, not here.
        if (imageRefCounts[imageIndex]++ == 0) {
            imagesLoaded = false;
        }
    }

    private static boolean isOverlayActive(int imageIndex) {
        if (imageRefCounts[5] > 0) {
            return true;
        }
        return false;
    }

    private static int totalImagePixels() {
        int total = 0;
        // This counts every loaded image, whatever its reference count.
        for (int i = 0; i < imageRefCounts.length; i++) {
            if (null != images[i]) {
                total += images[i].image.getWidth() * images[i].image.getHeight();
            }
        }
        return total;
    }

    private static void loadPendingImages() {
        if (imagesLoaded) {
            return;
        }
        try {
            for (int i = 0; i < imageRefCounts.length; i++) {
                // Only images that are referenced but not yet in memory are read, so the call can
                // be repeated.
                if (imageRefCounts[i] > 0 && null == images[i]) {
                    new StringBuffer().append("Loading image: ").append(imageNames[i]).toString();
                    System.gc();
                    images[i] = SpriteImage.load(imageNames[i]);
                    imageBytesLoaded += images[i].image.getWidth() * images[i].image.getHeight();
                    // Yields after each image so that other threads keep running during a long
                    // load.
                    Thread.yield();
                }
            }
            imagesLoaded = true;
            return;
        } catch (Exception ex) {
            return;
        }
    }

    private static void releaseImage(int imageIndex) {
        // A release with no matching retain is ignored, which keeps the count from going negative.
        if (imageRefCounts[imageIndex] == 0) {
            return;
        }
        if (--imageRefCounts[imageIndex] == 0) {
            new StringBuffer().append("Unloading image: ").append(imageNames[imageIndex]).toString();
            // The pixel total must be taken before the slot is cleared.
            imageBytesLoaded -= images[imageIndex].image.getWidth() * images[imageIndex].image.getHeight();
            images[imageIndex] = null;
            System.gc();
        }
    }

    // Fills outRect with left, top, right, bottom of a frame drawn at (drawX, drawY); bit 1 flips x, bit 2 flips y
    private static void computeFrameRect(int frameIndex, int drawX, int drawY, int[] outRect, int transform) {
        int index = frameIndex << 2;
        int offsetX = frameRects[index++];
        int offsetY = frameRects[index++];
        short width = frameRects[index++];
        short height = frameRects[index];
        if (0 != (transform & 1)) {
            // Mirrors the frame around the draw point. With offset 2 and width 5, the offset
            // becomes -6, so the frame covers -6 .. -1 instead of 2 .. 6.
            offsetX = -(offsetX + width - 1);
        }
        if (0 != (transform & 2)) {
            offsetY = -(offsetY + height - 1);
        }
        int left = offsetX + drawX;
        int top = offsetY + drawY;
        outRect[0] = left;
        outRect[1] = top;
        // Right and bottom are exclusive: left plus width, and top plus height.
        outRect[2] = left + width;
        outRect[3] = top + height;
    }

    private static short frameWidth(int frameIndex) {
        return frameRects[(frameIndex << 2) + 2];
    }

    private static short frameHeight(int frameIndex) {
        return frameRects[(frameIndex << 2) + 3];
    }

    static final boolean drawFrame(Painter g, int x, int y, int frame) {
        // Draws the frame with no transform, so it is neither flipped nor mirrored.
        return drawFrame(g, x, y, frame, 0);
    }
}
