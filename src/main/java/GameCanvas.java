/*
 * Runs a whole full-screen game on a 320x240 canvas, keeping nearly all state in static fields and
 * using the one instance only for resources, key translation and repaints. loadResources must run
 * after the constructor: it reads one packed stream in a fixed section order and restores saved
 * records. run() then loops: it applies pause changes, waits out the frame delay, lets changeState
 * tear down the old screen and build the new one, advances the current screen (updateGame during
 * missions) and handles the keys KEYPRESSED queued. paint() draws each screen mainly through
 * drawFrame, a command interpreter for packed frames, and drawText for bitmap fonts; positions,
 * angles and speeds are 16.16 fixed point.
 */
import com.hellomoto.fullscreen.FullCn;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Only one instance is made. The constructor stores it in instance, and the static methods use it
 * for getResourceAsStream, getGameAction and repaints, and register it as the listener of every
 * Player. Everything else is static, so a second instance would overwrite the shared fields rather
 * than run a separate game.
 */
final class GameCanvas extends FullCn implements Runnable, PlayerListener {
    /**
     * loadResources sets this to fadeMode != 1. When it is true, the main and help menus may show
     * the extra item, captureState never saves a checkpoint, and run() calls init() once
     * demoDeadline passes during play.
     */
    private static boolean fullMode = false;
    /**
     * Each time a mission is set up (state 9) this becomes frameTime + 90000. run() compares it
     * with frameTime in states 9 and 12 only while fullMode is true, and 0 means it has not been
     * set yet.
     */
    private static long demoDeadline = 0L;
    /**
     * Set to frameTime + 5000 whenever init or handleTextAction opens a message screen. paint
     * calls shutdown once frameTime passes it, but only in the default branch of state 8, not for
     * messages 51, 52, 54 or 56.
     */
    private static long deadline = 0L;
    private static String moreGamesLabel = "MORE GAMES";
    private static MIDlet midlet;
    private static GameCanvas instance;
    private static Display display;
    /**
     * Time of the last processed frame in milliseconds from System.currentTimeMillis. run()
     * subtracts it to get each frame's delta. changeState and the pause wait reset it so that
     * setup time and pauses are not counted. paint also uses it for blinking, with frameTime % 800
     * and % 1000.
     */
    private static long frameTime;
    /**
     * Counts frames since loading finished. Command 5 of drawFrame divides this count to decide on
     * which ticks nested frames are shown, so that blinking follows frames, not milliseconds.
     */
    private static long frameCount;
    private static Painter painter;
    /**
     * setPaused writes this from hideNotify/showNotify, and so does shutdown; run() reads it on
     * every loop. pauseApplied holds the last value run() acted on, so sounds are stopped and keys
     * cleared once per change, not on every 200 ms poll.
     */
    private static boolean pauseRequested;
    private static boolean pauseApplied;
    private static boolean quitRequested;
    /**
     * Indexed by the codes mapKey returns. KEYPRESSED sets an entry and KEYRELEASED clears it.
     * updateGame polls entries 0 to 3 for held directions, so movement goes on between key events.
     * clearKeys wipes the array on every state change.
     */
    static boolean[] keysHeld = new boolean[57];
    /**
     * Presses wait here in arrival order until run() handles them after the frame update. A press
     * past the eighth in one frame is dropped, and keyCount goes back to 0 after each frame.
     */
    private static int[] keyQueue = new int[8];
    private static int keyCount = 0;
    // true: keys map to directions and fire, false: keys map to characters
    private static boolean keypadDirections = true;
    /**
     * Minimum milliseconds between frames. run() spins with Thread.yield until this much time has
     * passed, so 50 allows at most 20 frames per second.
     */
    private static int frameDelay = 50;
    /**
     * Scratch box for collides, stored as left, top, right, bottom in indices 0 to 3. Like
     * frameRect, clipRect and the vectors below, it is reused across calls, so a result must be
     * read before the next call overwrites it.
     */
    private static int[] intersectBbox = new int[5];
    // Frame rectangle and clip rectangle as left, top, right, bottom
    private static int[] frameRect = new int[5];
    private static int[] clipRect = new int[5];
    /**
     * Scratch vectors. nextPosition holds a bullet's next position in updateGame, sweepPoint each
     * sample of sweepHit, routeDelta the segment in routeAngleAt and segmentDelta the segment in
     * computeRouteLengths. Each one is overwritten by the next call that uses it.
     */
    private static int[] nextPosition = new int[3];
    private static int[] sweepPoint = new int[3];
    private static int[] routeDelta = new int[3];
    private static int[] segmentDelta = new int[3];
    private static Random random = new Random();
    // Factorials 0! .. 8! in 16.16 fixed point (the last one overflows on purpose of the original table)
    private static int[] factorials = {65536, 65536, 131072, 393216, 1572864, 7864320, 47185920, 330301440, -1652555776};
    static final int[] cameraPosition = new int[3];
    // Quarter sine wave in 16.16 fixed point
    private static int[] sineTable = {0, 3215, 6423, 9616, 12785, 15923, 19024, 22078, 25079, 28020,
            30893, 33692, 36409, 39039, 41575, 44011, 46340, 48558, 50660, 52639, 54491, 56212, 57797, 59243, 60547,
            61705, 62714, 63571, 64276, 64826, 65220, 65457, 65536};
    /**
     * Number of table segments, 32, each spanning 102944 / 32 of angle. sinFixed and atan2Fixed
     * interpolate linearly inside one segment.
     */
    private static int sineTableLast = sineTable.length - 1;
    /**
     * Outputs of setSinCos: polarX is radius * cos(angle) and polarY is radius * sin(angle), both
     * in fixed point. Read them right after the call, because the next call overwrites them.
     */
    static int polarX;
    static int polarY;
    /**
     * Resource names that openResource reads the first time it runs. Later calls index this table
     * by id and ignore the name argument.
     */
    private static String[] resourceNames;
    /**
     * palettes[p] holds RGB entries packed as 0xRRGGBB. paletteImages[p][i] is image i recolored
     * with palette p, which ensurePaletteImage makes when first needed. After
     * resetPaletteToDefault, row 0 holds the original images.
     */
    private static int[][] palettes;
    private static SpriteImage[][] paletteImages;
    private static String[] imageNames;
    /**
     * Reference count for each of the 25 image slots, kept by retainImage and releaseImage.
     * loadPendingImages loads every slot whose count is positive and whose image is missing.
     * releaseImage drops the image when its count returns to 0.
     */
    private static byte[] imageRefCounts;
    private static SpriteImage[] images;
    /**
     * Frame table from readFrameTable. Frame f's drawing commands run from
     * commandData[frameStarts[f]] up to, but not including, commandData[frameStarts[f + 1]].
     * frameRects holds four shorts per frame: x offset, y offset, width and height, relative to
     * the anchor.
     */
    private static short[] frameStarts;
    private static short[] commandData;
    private static short[] frameRects;
    private static boolean imagesLoaded;
    /**
     * Sum of width * height over the loaded images, so it counts pixels rather than bytes.
     * loadPendingImages adds to it, releaseImage subtracts, and loadMission recomputes it with
     * totalImagePixels.
     */
    private static int imageBytesLoaded;
    private static String[] strings;
    private static SpriteImage[] fontImages;
    private static int[] fontHeights;
    /**
     * Per font and per glyph set there are 256 entries, indexed by the low byte of a character.
     * glyphOffsets is the glyph's x in the font image and glyphAdvances its width minus
     * glyphSpacing. measureText adds glyphSpacing back once per string, and drawText adds it to
     * each glyph's clip width.
     */
    private static short[][][] glyphAdvances;
    private static short[][][] glyphOffsets;
    private static int[] glyphSpacing;
    /**
     * Selects the glyph set that every text function uses. loadFonts sets it to 0, and
     * loadResources then overwrites it with a value read from the stream.
     */
    private static int glyphSet;
    private static Object[] textArgs = new Object[4];
    /**
     * animDelays[a] is the duration of animation a, and animationFrames[a][row] lists the frame
     * ids of one row. render picks a bullet's row from its direction with cycleIndex and the frame
     * from its age. The HUD uses animation 170, with one row per remaining wave count.
     */
    static short[] animDelays;
    static short[][][] animationFrames;
    private static boolean soundOn = true;
    /**
     * Parallel per-sound tables filled by loadSounds: file name, content type, priority and a
     * flag. A sound whose flag is false gets its Player at load time and keeps it. A flagged sound
     * is created on demand by preparePlayer and released by playerUpdate once it stops.
     */
    private static String[] soundNames;
    private static String[] contentTypes;
    private static Player[] players;
    private static int[] soundPriorities;
    private static boolean[] soundLoaded;
    /**
     * Started with a PlaybackLoop at the end of loadSounds.
     */
    static Thread playbackThread;
    /**
     * requestSound stores a sound id in requestedSound and notifies this lock. -1 means no request
     * is pending, and stopPlayback sets it back to -1.
     */
    static Object soundLock = new Object();
    static int requestedSound = -1;
    private static boolean vibrationOn = true;
    private static String[] storyNames;
    private static int[] storyScores;
    private static String[] survivalNames;
    private static int[] survivalTimes;
    private static int[] chapterScores;
    /**
     * Five mission counters. [0] is elapsed mission milliseconds. [2] and [4] are totals counted
     * from subtypes 33 and 34 by resetCounters, and [1] and [3] are the progress shown against
     * them in the result table. showResults scores [1] at 100 points each and [3] at 200.
     */
    static int[] counters;
    private static int chapter;
    /**
     * Sixteen countdown timers in milliseconds, started by setTimer. updateGame lowers each
     * positive timer by the frame delta. In the frame a timer reaches zero or below, it runs a
     * chapter-specific action.
     */
    private static int[] scriptTimers = new int[16];
    /**
     * Sixteen script threads stored as (elapsed, period) pairs; see scheduleThread. updateGame
     * calls runThreadStep(thread, tick) for every multiple of the period that is passed in a
     * frame.
     */
    private static int[] threadTimes = new int[32];
    /**
     * currentState is the screen shown. nextState is where run() will switch on the next frame,
     * through changeState(nextState, true, forceSetup). State -1 draws nothing, and state 0 is the
     * plain screen with string 3 that paint shows while changeState works.
     */
    static int currentState = -1;
    private static int nextState = -1;
    private static boolean forceSetup;
    /**
     * One palette index, or -1 for a blank frame, for each slice of the first 3000 ms of the
     * splash. paint picks entry splashTime * 25 / 3000, so each entry lasts 120 ms.
     */
    private static int[] splashPalettes = {-1, -1, -1, -1, 3, 2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 3, -1, -1, -1, -1};
    private static int splashTime;
    /**
     * Menu items are string indices, and processMenuKey returns the selected value as the action
     * id, so a label and its action share one number. The variants below add 30 or 24 before the
     * last item when hasMenuPrompt(true) allows it.
     */
    private static int[] mainMenuItems = {42, 45, 27, 38, 39, 29};
    private static int[] mainMenuWithMore = {42, 45, 27, 38, 39, 30, 29};
    private static int[] mainMenuWithBuy = {42, 45, 27, 38, 39, 24, 29};
    private static int[] menuItems;
    private static int cursor;
    private static int scrollOffset;
    private static int visibleCount;
    private static String menuTitle;
    /**
     * Number of rows drawMenuItems draws at once. Longer menus scroll and get arrows.
     */
    private static int visibleRows = 5;
    private static int demoAnimFrame = 0;
    private static String messageText;
    /**
     * Wrapped lines of messageText for text screens. firstLine and endLine (exclusive) bound the
     * visible window, lineCount is lines.size(), and lineCursor is scratch for moveTextCursor.
     */
    private static Vector lines;
    private static int textFont;
    private static int lineCount;
    private static int lineCursor;
    private static int firstLine;
    private static int endLine;
    private static int[] optionsMenuItems = {34, 36};
    private static int[] helpMenuItems = {25, 31};
    private static int[] helpMenuWithMore = {25, 31, 30};
    private static int[] helpMenuWithDemo = {25, 31, 32};
    private static boolean fromHelpMenu = false;
    /**
     * Name entry buffer for state 7. input holds accepted characters, cursorChar a pending one
     * ('\0' for none), and inputMaxLength caps input at 8 characters.
     */
    private static StringBuffer input;
    private static int inputMaxLength;
    private static char cursorChar;
    /**
     * Index of the string that state 8 shows. handleTextAction dispatches on it, and paint chooses
     * the background by it. leftSoftKey and rightSoftKey are string indices for the footer labels,
     * and they are also the codes passed to handleTextAction.
     */
    private static int messageId;
    private static int leftSoftKey;
    private static int rightSoftKey;
    /**
     * Map cell code under the player in the previous frame. loadMission sets it to -1 so that the
     * first cell entered counts as a change. captureState also uses it to save only one checkpoint
     * per cell code.
     */
    private static int cellCode;
    /**
     * One flag per map cell code. When the player enters a cell whose code is armed, updateGame
     * runs handleScriptEvent with that code and disarms it. Each event therefore fires once per
     * mission unless setTriggerArmed arms it again.
     */
    private static boolean[] triggerArmed = new boolean[127];
    /**
     * Each bulletTypes row holds [0] damage, [1] speed, [2] push scale, [3] lifetime in ms, [4]
     * animation id or -1, and [5] impact effect or -1. bullets has 8 slots of 10 ints: [0..1]
     * position, [3..4] velocity per 1024 ms, [5] owner slot, [6] type or -1 when free, [7] age in
     * ms, [8] direction (a random phase for type 13), [9] base y for type 13.
     */
    private static int[][] bulletTypes;
    private static int[][] bullets;
    static EffectType[] effectTypes;
    /**
     * Pool of 64 effects; a slot is free while its handler is null. spawnEffect takes the first
     * free slot, and updateGame clears a slot when its handler's update returns false.
     */
    private static Effect[] effectSlots;
    /**
     * Collision map of mapWidth * mapHeight cell codes, stored row by row. tileWidth and
     * tileHeight are in the fixed-point units of unit positions, and tileShiftX/Y are the shifts
     * updateGame uses to turn a position into a cell.
     */
    private static short mapWidth;
    private static short mapHeight;
    static int tileWidth;
    static int tileHeight;
    private static byte[] tileData;
    static int tileShiftX;
    static int tileShiftY;
    /**
     * Code of the last cell that isBlocked or collides examined. Callers read it right after the
     * call.
     */
    private static byte blockCode;
    /**
     * Frame drawn as a repeating backdrop behind layer 0, or -1 for none. loadMission derives the
     * step from the frame size, and the covered area from the screen size plus two extra tiles per
     * axis.
     */
    private static short backgroundTile;
    private static short backgroundStepX;
    private static short backgroundStepY;
    private static int backgroundColumns;
    private static int backgroundRows;
    private static int backgroundWidth;
    private static int backgroundHeight;
    /**
     * Scenery stored as triples of frame id, x and y. layerOffsets splits them into three layers,
     * and layer g owns triples layerOffsets[g] to layerOffsets[g + 1] - 1.
     */
    private static short[] sceneObjects;
    private static int[] layerOffsets;
    private static int[] levelImageIds;
    private static int objectCount;
    /**
     * drawLayer rebuilds this per-object flag on each call, so an object listed in several visible
     * cells is drawn only once.
     */
    private static boolean[] objectVisible;
    private static int cellWidth;
    private static int cellHeight;
    /**
     * Spatial index built by buildCellIndex. layerBounds has four ints per layer (left, top,
     * right, bottom) and layerCells two per layer (columns, rows). cellLists[layer][x + y *
     * columns] lists the objects that overlap that 80x80 cell.
     */
    private static int[] layerBounds;
    private static int[] layerCells;
    private static short[][][] cellLists;
    private static int[] objectBounds = new int[5];
    private static int[] layerRect = new int[4];
    /**
     * One row of seven ints per unit subtype, from loadSubtypeStats. Index 2 is full health, used
     * by captureState and the gauges. Indexes 3 and 4 are offsets used when the player enters or
     * leaves an activity object. Index 5, when positive, divides the push a bullet gives.
     */
    static int[][] subtypeStats;
    /**
     * Every unit of the mission; a unit's ownerId is its index here. Slot 0 is the player.
     */
    static GameUnit[] actorSlots;
    /**
     * Paths from loadRoute, indexed by a unit's pathIndex.
     */
    static int[][][] routes;
    static GameUnit player;
    private static GameUnit bossActor;
    static int[][] enemyTuning;
    static int[][] emitters;
    /**
     * Current interaction, or -1 for none. 0 is shooting with a crosshair. 1, 2, 3, 4 and 5 are
     * set when updateGame finds a unit of kind 9, 7, 10, 12 or 17 in reach. activityPhase is the
     * step, activityUnit the unit's slot, and activityTime the milliseconds spent since the phase
     * became nonzero.
     */
    static int activity;
    private static int activityPhase;
    private static int activityUnit;
    private static int activityTime;
    /**
     * Countdown to the next bonus spawn in activity 0. When it reaches 0, a new delay of 3000 to
     * 4999 ms is drawn: 4000 + randomInt(2000) - 1000.
     */
    private static int bonusTimer;
    /**
     * The three units of subtype 4 whose extraOffset matches the activity unit's. During activity
     * 0, each new bonus unit takes the route of a random one of them.
     */
    private static GameUnit[] followers = new GameUnit[3];
    /**
     * Crosshair position in fixed point during activity 0. Held direction keys move it at 150
     * pixels per 1024 ms, and it is kept on the visible play area.
     */
    static int[] crosshair = new int[2];
    /**
     * Bonus units spawned in the current activity 0. The activity ends once this reaches the
     * activity unit's extraOffset.
     */
    private static int bonusSpawns = 0;
    /**
     * If this is true when the spawn limit is reached, activity 0 stays open for that frame.
     * updateGame clears it every frame after the check.
     */
    static boolean bonusMoving = false;
    /**
     * Set when a wrong key is pressed during activity 4. handleKey then ignores keys for that
     * activity, and render shows icon 534 on the current step. setActivity clears it when activity
     * 4 ends.
     */
    private static boolean wrongKey;
    private static int[] pauseMenuItems = {26, 44, 27, 38, 28};
    /**
     * pauseMenuOpen is true while the in-mission menu shows. pauseSubItem is the menu item whose
     * panel is open (27 options, 38 help), or another value when no panel is open.
     */
    private static boolean pauseMenuOpen;
    private static int pauseSubItem;
    /**
     * updateGame sets one of these when the shown message's text equals string 108 or 109, and
     * dismissMessage clears it. While one is set, render blinks the health gauge or the rage meter
     * every 400 ms.
     */
    private static boolean healthBlink;
    private static boolean rageBlink;
    /**
     * Letterbox bars. letterbox turns them on, and letterboxClosing says whether they grow toward
     * letterboxTarget or shrink to 0. letterboxHeight is the bar height in pixels and
     * letterboxSpeed is in pixels per second. A speed of exactly 100 marks endMission's closing
     * bars, which open the results screen when they finish.
     */
    private static boolean letterboxClosing;
    static boolean letterbox;
    private static int letterboxHeight;
    private static int letterboxSpeed;
    private static int letterboxTarget;
    /**
     * cameraCenterX/Y is the camera center in whole pixels, used for drawing. cameraX/Y is the
     * same point in fixed point, and cameraSpeed is fixed-point pixels per 1024 ms. boundLeft to
     * boundBottom are the world limits, in fixed point, that updateCameraTarget keeps the view
     * inside.
     */
    static int cameraCenterX;
    static int cameraCenterY;
    private static int cameraX;
    private static int cameraY;
    private static int cameraSpeed;
    static int boundLeft;
    private static int boundTop;
    static int boundRight;
    private static int boundBottom;
    /**
     * The unit the camera follows, or null when snapCamera set a fixed point in targetX/targetY.
     */
    private static GameUnit cameraTarget;
    private static int targetX;
    private static int targetY;
    /**
     * The screen point where the camera center is drawn, normally 160, 115. Shaking moves it
     * around that point.
     */
    private static int screenCenterX;
    static int screenCenterY;
    private static int shakeTime;
    private static int shakeAmount;
    /**
     * Parallel tables from loadMissions, one row per mission: the id; the name and description
     * string indices; image ids to retain at load; more image ids; and (image, palette) pairs to
     * recolor.
     */
    private static int[] missionIds;
    private static int[] missionNameIndices;
    private static int[] missionDescIndices;
    private static int[][] missionSpawns;
    private static int[][] missionObjects;
    private static int[][] missionEvents;
    /**
     * Mission loading progress from 0 to 1000, shown as the bar under the briefing. setProgress
     * only lets it grow.
     */
    private static int loadProgress;
    /**
     * False while the mission briefing is shown. While it is false, run() skips all screen
     * updates, and it closes the briefing on a confirm key only once loading has reached 1000.
     */
    private static boolean briefingClosed = true;
    /**
     * Each entry is Object[4]: [0] title, [1] Integer icon frame or -1, [2] text, and [3] wrapped
     * lines, which render fills in on first draw. currentMessage is the entry shown and
     * messageTimer its remaining milliseconds, Integer.MAX_VALUE when it waits for a key.
     * messageScroll is the first line shown and messageRows the number of lines that fit.
     */
    private static Vector messageQueue = new Vector();
    private static Object[] currentMessage;
    private static Vector messageLines;
    private static int messageTimer;
    private static int messageScroll;
    private static int messageRows;
    /**
     * Per event, from loadEvents: whether it may show again, whether it is suppressed, and rows of
     * (title string, text string, icon frame) that queueEvent queues.
     */
    private static boolean[] eventRepeatable;
    private static int[][][] eventMessages;
    private static boolean[] eventSuppressed;
    /**
     * Cleared by reset() along with chapterScores. Both arrays must be allocated before reset() runs, or
     * the loops throw NullPointerException.
     */
    private static boolean[] eventShown;
    private static boolean gameBusy;
    /**
     * The mission whose data is loaded; see loadMission.
     */
    private static int missionId;
    /**
     * True when the loaded mission is 11. The HUD then hides the bonus pool, the timer and the
     * wave indicator.
     */
    static boolean levelIsLast;
    /**
     * Checkpoint that captureState saves and loadMission applies when the mission is loaded again:
     * player position, counters, bonus pool and remaining waves. hasSavedState is cleared when a
     * mission is won or restarted, or when the main menu opens.
     */
    private static boolean hasSavedState;
    private static int checkpointCell;
    private static int checkpointX;
    private static int checkpointY;
    private static int checkpointBonusPool;
    private static int[] checkpointCounters = new int[5];
    private static int checkpointWaves;
    /**
     * String indices of the result rows. showResults fills a value for each row by matching these
     * numbers.
     */
    private static int[] resultRows = {80, 81, 82, 83, 84};
    /**
     * missionWon is the last mission's outcome, and survivalOver marks a survival run that has
     * ended. newRecord means the score or time beats the lowest table entry, so confirming the
     * results opens name entry.
     */
    private static boolean missionWon;
    private static boolean survivalOver;
    private static boolean newRecord;
    /**
     * Milliseconds of the closing splash after the last mission. run() counts it down in state 11,
     * and paint shows strings[4] until it reaches 0.
     */
    private static int endSplashTime;
    /**
     * survivalWaves[w] is {delay before wave w in ms, units to spawn}. waveKinds[w] lists
     * (subtype, weight) pairs used for a weighted random pick of each unit.
     */
    private static short[][] survivalWaves;
    private static byte[][][] waveKinds;
    /**
     * survivalTime is the run's length shown in the HUD, waveIndex is the next wave, and
     * nextWaveTime is the milliseconds until it spawns.
     */
    private static int survivalTime;
    private static int waveIndex;
    private static int nextWaveTime;
    /**
     * Units of subtype 32 used as spawn points in survival. It is null outside survival, which
     * render and handleTextAction use to tell the two modes apart.
     */
    private static GameUnit[] spawnSpots;
    private static int[] playMenuItems = {40, 41, 43, 46};
    /**
     * survivalTable selects the survival list over the story list. tableLabels and tableValues are
     * the rows drawTable prints, and tableTop is the height of the header panel above them.
     */
    private static boolean survivalTable;
    private static String[] tableLabels;
    private static String[] tableValues;
    private static int tableTop;
    /**
     * One wrapped name for each mission before the current chapter. replaySelection is the
     * highlighted entry, and replayFirst and replayLast bound the four visible ones.
     * replaySavedChapter and replayOldBest keep the chapter and the score to restore when replay
     * ends.
     */
    private static Vector replayList;
    private static int replaySavedChapter;
    private static boolean replayMode;
    private static int replayOldBest;
    private static int replaySelection;
    private static int replayFirst;
    private static int replayLast;
    /**
     * An application property read once and cached. hasMenuPrompt and hasExitPrompt search it for
     * "menu" or "exit".
     */
    private static String buySetup = null;
    /**
     * Stays -1 until loadResources first runs. It then becomes 1 if the property checked there
     * holds a fixed code, compared case-insensitively, and 0 otherwise.
     */
    private static int fadeMode = -1;

    /**
     * Returns a value in 0..bound-1, or 0 when bound is not positive. A uniform pick needs value
     * to come from a complete block of bound values. For the last, partial block below
     * Integer.MAX_VALUE, value - result + bound - 1 overflows to a negative number and the draw is
     * repeated.
     */
    static final int randomInt(int bound) {
        int result = 0;
        if (bound > 0) {
            int value;
            // rejects values that would bias the modulo
            do {
                value = random.nextInt() & 0x7fffffff;
                result = value % bound;
            } while (value - result + bound - 1 < 0);
        }
        return result;
    }

    // Parabolic arc in fixed point: 0 at time 0 and at duration, height at half the duration
    static final int arcHeight(int time, int duration, int height) {
        // peak is the starting slope 4h/d and curve is -4h/d^2, so the result is (curve * t +
        // peak) * t in fixed point. Example with d = 2.0 and h = 1.0: peak is 2.0 and curve is
        // -1.0, so t = 1.0 gives (-1 + 2) * 1 = 1.0. A duration of 0 makes divFixed throw.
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

    /**
     * floorDiv builds on floorMod, so negative values round down. floorDiv(-1, 16) is -1 and
     * floorMod(-1, 16) is 15, whereas -1 / 16 is 0. The map code relies on this, so positions left
     * of or above the origin fall into cell -1, which counts as off the map.
     */
    private static int floorDiv(int a, int b) {
        return (a - floorMod(a, b)) / b;
    }

    private static int floorMod(int a, int b) {
        int mod = a % b;
        if (mod < 0) {
            mod += b;
        }
        return mod;
    }

    /**
     * Maps p3 linearly from the range p1..p2 onto v1..v2 without clamping, so a p3 outside the
     * range extrapolates. The product is done in long, so large fixed-point values do not overflow
     * first. Example: interpolate(0, 100, 0, 10, 5) is 50. If v1 == v2 or p1 == p2, the result is
     * v1, which also avoids dividing by 0.
     */
    private static int interpolate(int v1, int v2, int p1, int p2, int p3) {
        int result = v1;
        int valueRange = v2 - v1;
        int positionRange = p2 - p1;
        if (valueRange != 0 && positionRange != 0) {
            result += (int) ((long) valueRange * (p3 - p1) / positionRange);
        }
        return result;
    }

    /**
     * Returns the smallest n with 2^n >= value: 48 gives 6, 64 gives 6, and any value up to 1
     * gives 0. Shifting by this result divides exactly only when value is a power of two.
     */
    private static int log2Ceil(int value) {
        int log = 0;
        for (int power = 1; power < value; power <<= 1) {
            log++;
        }
        return log;
    }

    /**
     * Narrows a long to int, returning 0 instead of a wrapped value when it does not fit. mulFixed
     * and divFixed both rely on it.
     */
    private static int toIntSafe(long value) {
        if (value <= Integer.MAX_VALUE && value >= Integer.MIN_VALUE) {
            return (int) value;
        }
        return 0;
    }

    // 16.16 fixed point multiplication with rounding
    static final int mulFixed(int a, int b) {
        // Adding 32768 before the shift rounds to nearest. Example: 1.5 (98304) times 2.0 (131072)
        // is 196608, which is 3.0. A product beyond the int range gives 0 through toIntSafe.
        return toIntSafe((long) a * b + 32768L >> 16);
    }

    // 16.16 fixed point division
    static final int divFixed(int n, int d) {
        // The numerator is widened before the shift, so n keeps its full int range. Example:
        // divFixed(65536, 131072) is 32768, which is 0.5. The quotient truncates toward zero, and
        // d = 0 throws ArithmeticException.
        return toIntSafe(((long) n << 16) / d);
    }

    /**
     * Approximates sqrt(dx^2 + dy^2) as max + min * 5/16, computed with shifts as dx + dy - min/2
     * - min/4 + min/16. Example in fixed point: (3.0, 4.0) gives 262144 + 61440 = 323584, about
     * 4.94 against the true 5. The result is never below the larger component.
     */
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
        return dx + dy - (min >> 1) - (min >> 2) + (min >> 4);
    }

    /**
     * Approximates a 3D length after ordering the magnitudes so that z is the largest: z + y *
     * 11/32 + x / 4. Example: (1.0, 1.0, 1.0) gives 65536 + 22528 + 16384 = 104448, about 1.59
     * against the true 1.73.
     */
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
        return z + 11 * (y >> 5) + (x >> 2);
    }

    // Taylor series of e^x up to the 8th power, 16.16 fixed point
    static final int expFixed(int x) {
        // Sums 1 + x + x^2/2! + ... + x^8/8!, building each power from earlier ones with mulFixed
        // and dividing by the factorials table. expFixed(0) is exactly 65536. Accuracy drops as
        // |x| grows, because the series stops after the 8th term and a power outside the int range
        // becomes 0 in mulFixed.
        int one = 65536;
        int x2 = mulFixed(x, x);
        int x3 = mulFixed(x2, x);
        int x4 = mulFixed(x2, x2);
        int x5 = mulFixed(x4, x);
        int x6 = mulFixed(x4, x2);
        int x7 = mulFixed(x6, x);
        int x8 = mulFixed(x4, x4);
        return one + x + divFixed(x2, factorials[2]) + divFixed(x3, factorials[3]) + divFixed(x4, factorials[4])
                + divFixed(x5, factorials[5]) + divFixed(x6, factorials[6]) + divFixed(x7, factorials[7])
                + divFixed(x8, factorials[8]);
    }

    /**
     * Vectors are int arrays: [0] is x and [1] is y in fixed point, and in 3-element vectors such
     * as unit positions, [2] is an angle. The 2-element helpers leave index 2 untouched. Because
     * every helper works element by element, dest may be the same array as a source.
     */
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

    /**
     * Fixed-point dot product, with each of the two products rounded separately.
     */
    static final int dotVector2(int[] a, int[] b) {
        return mulFixed(a[0], b[0]) + mulFixed(a[1], b[1]);
    }

    static final int lengthVector2(int[] v) {
        return approxHypot(v[0], v[1]);
    }

    /**
     * Moves each component with interpolate, from 'from' at position start to 'to' at position
     * end. A position outside that range extrapolates.
     */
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
        // Folds the angle into the first quarter. Past half a turn the sign flips and 205888 is
        // subtracted, and past a quarter the angle mirrors around it. Example: 308832 (three
        // quarters) becomes 102944 with direction -1, which the table gives as 65536, so the
        // result is -65536.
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
        // Finds the segment of the 33-entry table that holds the folded angle and interpolates
        // within it. Segment i spans 102944 * i / 32 to 102944 * (i + 1) / 32.
        for (int i = 0; i < sineTableLast; i++) {
            int end = 102944 * (i + 1) / sineTableLast;
            if (wrapped >= start && wrapped <= end) {
                return interpolate(sineTable[i], sineTable[i + 1], start, end, wrapped) * direction;
            }
            start = end;
        }
        return 0;
    }

    static final int cosFixed(int angle) {
        return sinFixed(angle + 102944);
    }

    /**
     * Returns the angle of vector (x, y) from the x axis, roughly -205888 to 205888, or
     * Integer.MIN_VALUE for (0, 0). It folds the vector into the first quadrant and finds the
     * segment where y * sin(a) - x * cos(a) changes sign, which gives the angle from the y axis.
     * base and direction then map it back. Example: (1.0, 1.0) gives 102944 - 51472 = 51472, an
     * eighth of a turn.
     */
    static final int atan2Fixed(int x, int y) {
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
                // Interpolates the angle linearly between the segment's two ends, at the point
                // where the sign change crosses 0.
                return interpolate(base + direction * 102944 * i / sineTableLast,
                        base + direction * 102944 * (i + 1) / sineTableLast, previous, current, 0);
            }
            previous = current;
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Returns the angle reduced to 0..411775.
     */
    static final int wrapAngle(int angle) {
        return floorMod(angle, 411776);
    }

    /**
     * Returns the signed shortest difference angle1 - angle2, in the range -205887..205888.
     * Example: angleDiff(10000, 400000) is floorMod(-390000, 411776), which is 21776.
     */
    static final int angleDiff(int angle1, int angle2) {
        int diff = floorMod(angle1 - angle2, 411776);
        if (diff > 205888) {
            diff -= 411776;
        }
        return diff;
    }

    /**
     * Splits a full turn into steps equal sectors and returns the one nearest the angle; adding
     * half of 411776 before dividing rounds to nearest. Example: a quarter turn (102944) with 8
     * steps gives (823552 + 205888) / 411776 = 2. A negative angle is first raised by whole turns.
     */
    static final int cycleIndex(int angle, int steps, boolean unused) {
        for (; angle < 0; angle += 411776) {}
        return (angle * steps + 205888) / 411776 % steps;
    }

    /**
     * Writes radius * cos(angle) to polarX and radius * sin(angle) to polarY, taking cos from
     * sinFixed shifted by a quarter turn.
     */
    static final void setSinCos(int angle, int radius) {
        polarX = mulFixed(radius, sinFixed(angle + 102944));
        polarY = mulFixed(radius, sinFixed(angle));
    }

    /**
     * The first call reads the name table from the resource called name and caches it. Every call
     * then opens the resource listed at index id. loadMission opens the same file twice, with ids
     * missionId and missionId + 14, so a mission's map data and unit data come from different
     * entries.
     */
    private static DataInputStream openResource(String name, int id) {
        if (null == resourceNames) {
            DataInputStream stream = new DataInputStream(instance.getClass().getResourceAsStream(name));
            if (null == stream) {
                return null;
            }
            try {
                resourceNames = readStringTable(stream);
                stream.close();
            } catch (Exception ex) {
                // A failed table read closes the stream, returns null and leaves resourceNames
                // unset, so the next call tries again.
                try {
                    stream.close();
                } catch (Exception e) {
                }
                return null;
            }
        }
        return new DataInputStream(instance.getClass().getResourceAsStream(resourceNames[id]));
    }

    /**
     * Reads a signed short count and then that many readUTF strings. readIntTable below uses the
     * same layout with ints.
     */
    private static String[] readStringTable(DataInputStream s) throws IOException {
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

    /**
     * For each palette, the stream gives a byte count and then red, green and blue bytes. count /
     * 3 colors are kept, each packed as 0xRRGGBB with the alpha byte 0.
     */
    private static void readPalettes(DataInputStream s) throws IOException {
        palettes = new int[s.readShort()][];
        for (int i = 0; i < palettes.length; i++) {
            int count = s.readInt();
            palettes[i] = new int[count / 3];
            for (int j = 0; j < count / 3; j++) {
                int red = s.readUnsignedByte();
                int green = s.readUnsignedByte();
                int blue = s.readUnsignedByte();
                palettes[i][j] = 0 | red << 16 | green << 8 | blue;
            }
        }
        new StringBuffer().append("Palettes loaded: ").append(palettes.length).toString();
    }

    /**
     * Needs palettes from readPalettes and images from readFrameTable, so loadResources calls it
     * right after readFrameTable. Each row gets one slot per image.
     */
    private static void allocatePaletteImages() {
        paletteImages = new SpriteImage[palettes.length][];
        for (int i = 0; i < paletteImages.length; i++) {
            paletteImages[i] = new SpriteImage[images.length];
        }
    }

    /**
     * Drops all recolored images and copies the current images into row 0. It must run after
     * loadPendingImages, or the copies are null; the splash setup in changeState and loadMission
     * both call it in that order.
     */
    private static void resetPaletteToDefault() {
        clearPaletteImages();
        for (int i = 0; i < paletteImages[0].length; i++) {
            paletteImages[0][i] = images[i];
        }
    }

    /**
     * Builds a recolored image only once per (image, palette) pair, and never for palette 0, which
     * holds the originals. Row 0 must already hold the image, so resetPaletteToDefault has to run
     * first.
     */
    private static void ensurePaletteImage(int imageIndex, int paletteIndex) {
        if (null != paletteImages[paletteIndex][imageIndex]) {
            return;
        }
        if (paletteIndex == 0) {
            return;
        }
        paletteImages[paletteIndex][imageIndex] = recolorImage(paletteImages[0][imageIndex], paletteIndex);
    }

    private static void clearPaletteImages() {
        for (int i = 0; i < paletteImages.length; i++) {
            for (int j = 0; j < paletteImages[i].length; j++) {
                paletteImages[i][j] = null;
            }
        }
    }

    /**
     * Puts the palette's copy of image 19 into images[19], or the original from row 0 when no copy
     * was built. drawFrame reads only images, so the next frames are drawn with that palette. The
     * splash in paint draws a frame and then calls this again with palette 0 to restore the
     * original.
     */
    private static void applyPaletteSlot(int imageIndex, int paletteIndex) {
        if (null != paletteImages[paletteIndex][19]) {
            images[19] = paletteImages[paletteIndex][19];
            return;
        }
        images[19] = paletteImages[0][19];
    }

    private static SpriteImage recolorImage(SpriteImage rawImage, int paletteIndex) {
        return rawImage.withPalette(palettes[paletteIndex]);
    }

    /**
     * Stream layout: frame count; then per frame the x offset, y offset, width, height and the end
     * offset of its commands; then the command shorts; then the image name table. frameStarts[0]
     * stays 0, and the last end offset is the command count. Example: ends 3 and 7 give frame 0
     * commands 0..2 and frame 1 commands 3..6. The image and count arrays are replaced with 25
     * empty slots.
     */
    private static void readFrameTable(DataInputStream s) throws IOException {
        System.gc();
        imagesLoaded = false;
        short frameCount = s.readShort();
        frameStarts = new short[frameCount + 1];
        frameRects = new short[frameCount << 2];
        int rectIndex = 0;
        for (int i = 1; i <= frameCount; i++) {
            frameRects[rectIndex++] = s.readShort();
            frameRects[rectIndex++] = s.readShort();
            frameRects[rectIndex++] = s.readShort();
            frameRects[rectIndex++] = s.readShort();
            frameStarts[i] = s.readShort();
        }
        short drawCount = frameStarts[frameStarts.length - 1];
        commandData = new short[drawCount];
        for (int i = 0; i < drawCount; i++) {
            commandData[i] = s.readShort();
        }
        imageRefCounts = new byte[25];
        images = new SpriteImage[25];
        imageNames = readStringTable(s);
    }

    /**
     * Only the step from 0 to 1 clears imagesLoaded, because only then does loadPendingImages have
     * something new to load.
     */
    private static void retainImage(int imageIndex) {
        if (imageRefCounts[imageIndex]++ == 0) {
            imagesLoaded = false;
        }
    }

    private static boolean isImageRetained(int imageIndex) {
        if (imageRefCounts[5] > 0) {
            return true;
        }
        return false;
    }

    /**
     * Sums width * height over the loaded images; loadMission stores the result in
     * imageBytesLoaded.
     */
    private static int totalImagePixels() {
        int total = 0;
        for (int i = 0; i < imageRefCounts.length; i++) {
            if (null != images[i]) {
                total += images[i].image.getWidth() * images[i].image.getHeight();
            }
        }
        return total;
    }

    /**
     * Loads every image slot that has a positive count and is still empty. On any exception it
     * returns with imagesLoaded still false and keeps what it loaded, so the next call tries the
     * remaining slots again. Thread.yield between images lets other threads run during a long
     * load.
     */
    private static void loadPendingImages() {
        if (imagesLoaded) {
            return;
        }
        try {
            for (int i = 0; i < imageRefCounts.length; i++) {
                if (imageRefCounts[i] > 0 && null == images[i]) {
                    new StringBuffer().append("Loading image: ").append(imageNames[i]).toString();
                    System.gc();
                    images[i] = SpriteImage.load(imageNames[i]);
                    imageBytesLoaded += images[i].image.getWidth() * images[i].image.getHeight();
                    Thread.yield();
                }
            }
            imagesLoaded = true;
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * A count that is already 0 stays 0, so extra releases do nothing. When the count drops to 0,
     * the image slot is cleared and its pixels are taken out of imageBytesLoaded.
     */
    private static void releaseImage(int imageIndex) {
        if (imageRefCounts[imageIndex] == 0) {
            return;
        }
        if (--imageRefCounts[imageIndex] == 0) {
            new StringBuffer().append("Unloading image: ").append(imageNames[imageIndex]).toString();
            // The pixel total must be taken before the slot is cleared. A slot that a failed
            // loadPendingImages left empty has no pixels to take.
            if (null != images[imageIndex])
                imageBytesLoaded -= images[imageIndex].image.getWidth() * images[imageIndex].image.getHeight();
            images[imageIndex] = null;
            System.gc();
        }
    }

    // Fills outRect with left, top, right, bottom of a frame drawn at (drawX, drawY); bit 1 flips x, bit 2 flips y
    private static void computeFrameRect(int frameIndex, int drawX, int drawY, int[] outRect, int transform) {
        // Reads the frame's four rectangle shorts. With bit 1 set, the x offset is mirrored around
        // the anchor: an offset of -10 with width 20 covers x -10..9, and -(-10 + 20 - 1) = -9
        // makes it cover -9..10. Bit 2 does the same for y. The right and bottom values are
        // exclusive.
        int index = frameIndex << 2;
        int offsetX = frameRects[index++];
        int offsetY = frameRects[index++];
        short width = frameRects[index++];
        short height = frameRects[index];
        if (0 != (transform & 1)) {
            offsetX = -(offsetX + width - 1);
        }
        if (0 != (transform & 2)) {
            offsetY = -(offsetY + height - 1);
        }
        int left = offsetX + drawX;
        int top = offsetY + drawY;
        outRect[0] = left;
        outRect[1] = top;
        outRect[2] = left + width;
        outRect[3] = top + height;
    }

    /**
     * frameWidth and frameHeight read a frame's rectangle size, which lays out tiles, bars,
     * sliders and gauges.
     */
    private static short frameWidth(int frameIndex) {
        return frameRects[(frameIndex << 2) + 2];
    }

    private static short frameHeight(int frameIndex) {
        return frameRects[(frameIndex << 2) + 3];
    }

    /**
     * Draws a frame unflipped and visible, with pose 0.
     */
    static final boolean drawFrame(Painter g, int frame, int x, int y) {
        return drawFrame(g, frame, x, y, 0);
    }


	// Runs the drawing commands of a frame; returns false if an image is missing
	private static boolean drawFrame(Painter p, int frame, int x, int y, int pose) {
		// Pose bits: 1 flips x, 2 flips y, 4 hides nested frames. Commands change pose and the
		// offset dx, dy only for the rest of this frame's list. Nested frames receive a copy of
		// pose through the recursive call, so their changes do not reach the parent.
		int dx = 0, dy = 0;

		computeFrameRect(frame, x, y, frameRect, pose);

		// clipRect is reused here as scratch for the clip rectangle as left, top, right, bottom.
		clipRect[0] = p.graphics.getClipX();
		clipRect[1] = p.graphics.getClipY();
		clipRect[2] = clipRect[0] + p.graphics.getClipWidth();
		clipRect[3] = clipRect[1] + p.graphics.getClipHeight();

		// Nothing to draw outside the clipping area
		if (Math.max(frameRect[0], clipRect[0]) >= Math.min(frameRect[2], clipRect[2])
				|| Math.max(frameRect[1], clipRect[1]) >= Math.min(frameRect[3], clipRect[3]))
			return true;

		// Walks this frame's command list. Each command is one short whose low byte is the opcode,
		// followed by its operands. An unknown opcode reads no operands and is skipped.
		for (short offset = frameStarts[frame], end = frameStarts[frame + 1]; offset != end;) {
			short command = commandData[offset++];
			switch (command & 0xFF) {
			case 0: // image region, the image index is in the high byte
				{
					SpriteImage image = images[command >> 8];
					if (null == image)
						return false;
					// The region has the size of the whole frame rectangle and is drawn at its
					// top-left corner. Pose bit 1 maps to TRANS_MIRROR and bit 2 to
					// TRANS_MIRROR_ROT180. With both bits set, their XOR (2 ^ 1 = 3) is
					// TRANS_ROT180, which is exactly both flips together.
					short mx = commandData[offset++], my = commandData[offset++];
					p.graphics.drawRegion(image.image, mx, my, frameRect[2] - frameRect[0],
							frameRect[3] - frameRect[1], (0 != (pose & 1) ? Sprite.TRANS_MIRROR
									: Sprite.TRANS_NONE)
									^ (0 != (pose & 2) ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_NONE), frameRect[0],
							frameRect[1], Graphics.TOP | Graphics.LEFT);
				}
				break;
			case 1: // flip horizontally
				pose = (pose ^ 1);
				break;
			case 2: // flip vertically
				pose = (pose ^ 2);
				break;
			case 3: // offset for the following commands
				// The operands are negated on flipped axes, so offsets keep their place when the
				// frame is flipped.
				dx = (pose & 1) == 0 ? commandData[offset++] : -commandData[offset++];
				dy = (pose & 2) == 0 ? commandData[offset++] : -commandData[offset++];
				break;
			case 4: // nested frame, skipped while hidden
				if (0 == (pose & 4)) {
					// The nested frame is anchored at this frame's anchor plus the current offset,
					// in the current pose. A missing image anywhere inside it ends the whole
					// drawing with false.
					if (!drawFrame(p, commandData[offset++], x + dx, y + dy, pose))
						return false;
				} else {
					offset++;
				}
				break;
			case 5: // hide nested frames except on matching ticks
				{
					short phase = commandData[offset++], interval = commandData[offset++], period = commandData[offset++];
					// Visible only when frameCount / interval % period equals phase; for example
					// interval 2 and period 3 with phase 0 shows the nested frames on ticks 0, 1,
					// 6, 7 and so on. An interval or period of zero throws ArithmeticException.
					if (phase == frameCount / interval % period) {
						pose &= ~4;
					} else {
						pose |= 4;
					}
				}
				break;
			case 6: // color
				// Two shorts form the 32-bit color. The first is the high half; the second is the
				// low half, masked to 16 bits. For example, 0x00FF and 0x8000 give 0x00FF8000.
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
					// Rectangles and ellipses grow right and down from the anchor, or left and up
					// on flipped axes, so a flipped shape mirrors around the anchor.
					short w = commandData[offset++], h = commandData[offset++];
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

	/**
	 * Translates a device key code into a game code: 0 up, 1 right, 2 down, 3 left, 4 fire, 5 '*',
	 * 6 '#', and -1 for keys to ignore. When keypadDirections is false (name entry), letters and
	 * the keypad keys listed below become codes 21 to 46, which state 7 turns into letters.
	 */
	private static int mapKey(int key) {
		if (keypadDirections) {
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

		// These codes apply in both modes: device codes -6, -7 and -8 become 7, 8 and 9. Other
		// keys go to getGameAction, except 'd', 'k', '1', '7' and '0', which are never translated
		// and return -1.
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
			if (key != 'd' && key != 'k' && key != '1' && key != '7' && key != '0') {
				try {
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

	/**
	 * Stream layout: a count of font images; then per image its name (".png" is appended), a count
	 * of glyph sets, and per set one int that is skipped, a spacing short and 256 (offset,
	 * advance) pairs. A count of fonts follows, each an image index plus a palette index or -1.
	 * Several fonts can share one image and its glyph tables, tinted with different palettes.
	 */
	private static void loadFonts(DataInputStream dis) {
		try {
			glyphSet = 0;
			short count = dis.readShort();
			SpriteImage[] loaded = new SpriteImage[count];
			String[] names = new String[count];
			// Each image may carry several sets of 256 glyph entries; only set glyphSet, reset to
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

					// Stored advances exclude the spacing, which measureText adds back once per
					// string. Example: with spacing 1, a raw advance of 6 is stored as 5, so "ab"
					// measures 5 + 5 + 1 = 11.
					spacings[i] = dis.readShort();
					for (int k = 0; k < 256; k++) {
						offsetMaps[i][j][k] = dis.readShort();
						advanceMaps[i][j][k] = dis.readShort();
						advanceMaps[i][j][k] -= spacings[i];
					}
				}
			}
			short fontCount = dis.readShort();
			fontImages = new SpriteImage[fontCount];
			fontHeights = new int[fontCount];
			glyphAdvances = new short[fontCount][][];
			glyphOffsets = new short[fontCount][][];
			glyphSpacing = new int[fontCount];
			for (int i = 0; i < fontCount; i++) {
				int imageIndex = dis.readInt();
				int tint = dis.readInt();
				if (tint == -1) {
					fontImages[i] = loaded[imageIndex];
				} else {
					fontImages[i] = recolorImage(loaded[imageIndex], tint);
				}
				// A font's height is the height of its whole image, so all glyphs of an image sit
				// in one row.
				fontHeights[i] = loaded[imageIndex].image.getHeight();
				glyphAdvances[i] = advanceMaps[imageIndex];
				glyphOffsets[i] = offsetMaps[imageIndex];
				glyphSpacing[i] = spacings[imageIndex];
			}
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	/**
	 * Uses only the low byte of each character, which matches the ISO-8859-1 decoding of texts in
	 * loadResources.
	 */
	private static int measureText(int font, String msg) {
		int w = 0;
		char[] s = msg.toCharArray();
		int length = s.length;
		short[] nx = glyphAdvances[font][glyphSet];
		for (int i = 0; i < length; i++) {
			w += nx[s[i] & 0xFF];
		}
		return w + glyphSpacing[font];
	}


	/**
	 * Greedy word wrap. Widths are summed per character, and when a line exceeds bound it breaks
	 * at the last space, or before the overflowing character if the line has no space. A newline
	 * and the end of the text also end a line, and every line is trimmed. Example with 10-pixel
	 * glyphs and bound 60: "aaaa bbbb" becomes "aaaa" and "bbbb". Empty text gives one empty line.
	 */
	private static Vector wrapText(String text, int font, int bound) {
        short[] nx = glyphAdvances[font][glyphSet];
        Vector result = new Vector();

        int start = 0, space = 0, w = 0, len = text.length();

        int i = 0;
        while (i <= len) {
            boolean lineEnd = false;

            char c = i < len ? text.charAt(i) : '\n';
            if (c == ' ')
                space = i;

            if (c == '\n') {
                lineEnd = true;
            } else {
                w += nx[c & 0xFF];
                // The first glyph of a line stays on it even when wider than the bound, so each
                // line takes at least one character.
                if (w > bound && i > start)
                    lineEnd = true;
            }

            if (lineEnd) {
                if (space == start || c == '\n')
                    space = i;

                // Moving i back to the space makes the characters after it begin the next line. A
                // break on a newline or a space then steps past that character, so the character
                // is not repeated.
                if (space != start)
                    i = space;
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

	/**
	 * Draws the string glyph by glyph from one font image. For each glyph it clips to the glyph's
	 * visible slice and draws the whole image shifted so that glyph lands at tx. Alignment uses
	 * the Graphics anchor bits with the measured width and the font height; other bits mean left
	 * and top. The caller's clip is intersected first and restored at the end.
	 */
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
        int srcX = left - x, srcY = top - y;

        // dy and dh are the visible rows of the glyph strip. If the text lies wholly above or
        // below the clip, dh is 0 or less and nothing is drawn.
        int dy = Math.max(0, srcY);
        int dh = Math.min(fontHeights[font], srcY + visibleH) - dy;
        if (dh > 0) {
            SpriteImage src = fontImages[font];
            short[] advances = glyphAdvances[font][glyphSet];
            short[] offsets = glyphOffsets[font][glyphSet];
            int levelIndex = glyphSpacing[font];
            if (null != src) {
                for (int i = 0, o = 0; i < length; i++) {
                    int c = text_[i] & 0xFF;
                    short ox = offsets[c];
                    short nw = advances[c];

                    // Visible part of this glyph
                    int dx = Math.max(o, srcX);
                    int dw = Math.min(o + nw, srcX + visibleW) - dx;
                    if (dw > 0) {
                        int sx = ox + (dx - o);
                        // The clip is widened by the spacing so that each glyph's spacing columns
                        // are drawn too.
                        p.setClip(tx, ty, dw + levelIndex, dh);
                        p.graphics.drawImage(src.image, tx - sx, ty - dy, Graphics.TOP | Graphics.LEFT);
                        tx += dw;
                    }
                    o += advances[c];
                }
            }
        }

        p.setClip(cx, cy, cw, ch);
    }


	/**
	 * Centers the block of lines vertically on y, one row per height of font 1. Example: three
	 * lines of height 10 at y 120 are drawn at 120 - 15 + 5 = 110, then 120 and 130.
	 */
	private static void drawLines(Painter p, Vector lines, int font, int x, int y, int align) {
        int h = fontHeights[1];
        y = y - h * lines.size() / 2;
        y += h / 2;
        for (int i = 0; i < lines.size(); ++i) {
            drawText(p, (String) lines.elementAt(i), 1, x, y + h * i, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

	/**
	 * Stream layout: animation count; then per animation its duration and row count, and per row a
	 * frame count followed by the frame ids.
	 */
	private static void loadAnimations(DataInputStream dis) throws IOException {
		int i, j;
		animDelays = new short[dis.readShort()];
		animationFrames = new short[animDelays.length][][];
		for (i = 0; i < animDelays.length; i++) {
			animDelays[i] = dis.readShort();
			animationFrames[i] = new short[dis.readShort()][];
			for (j = 0; j < animationFrames[i].length; j++) {
				animationFrames[i][j] = new short[dis.readShort()];
				for (int k = 0; k < animationFrames[i][j].length; k++) {
					animationFrames[i][j][k] = dis.readShort();
				}
			}
		}
		new StringBuffer().append("Animations loaded: ").append(animationFrames.length).toString();
	}

	/**
	 * Stream layout: sound count, then per sound its file name, content type, priority and flag. A
	 * read error ends the table early and is ignored.
	 */
	private static void loadSounds(DataInputStream dis) {
		int i;
		try {
			soundNames = new String[dis.readShort()];
			players = new Player[soundNames.length];
			contentTypes = new String[players.length];
			soundPriorities = new int[players.length];
			soundLoaded = new boolean[players.length];
			for (i = 0; i < players.length; i++) {
				new StringBuffer().append("Loading sound: ").append(i).toString();
				soundNames[i] = dis.readUTF();
				contentTypes[i] = dis.readUTF();
				soundPriorities[i] = dis.readInt();
				soundLoaded[i] = dis.readBoolean();
				if (!soundLoaded[i]) {
					preparePlayer(i);
				} 
			}
		} catch (Exception e) {
		}
		// Sound setup always ends by starting the playback thread, even when reading failed.
		stopSounds(true);
		playbackThread = new Thread(new PlaybackLoop());
		playbackThread.start();
	}
	
	/**
	 * Creates the Player for sound i from the resource "/" + name, registers this canvas as its
	 * listener, realizes it and sets the volume to 100. Returns true if the player already existed
	 * or reached REALIZED. An empty name or type returns false without trying, and a player is
	 * stored only after realize has returned.
	 */
	private static boolean preparePlayer( int i ){
		if ( null != players[ i ] ) {
			return true;
		}
		System.gc();
		if ( 0 == soundNames[ i ].length() || 0 == contentTypes[ i ].length() ) {
			return false;
		}
		Player player = null;
		try {

			player = Manager.createPlayer(instance.getClass().getResourceAsStream("/" + soundNames[i]), contentTypes[i]);
			player.addPlayerListener(instance);
			player.realize();
			
			VolumeControl vc = (VolumeControl) player.getControl("javax.microedition.media.control.VolumeControl");
			if (null != vc) {
				vc.setLevel(100);
			}

			players[i] = player;
			return player.getState() >= Player.REALIZED;
		} catch (Exception e) {
			// A player that failed to realize is not kept, so it is closed here.
			if (null != player)
				player.close();
		}
		return false;
	}
	
	/**
	 * Closes and forgets the Player of sound i, and does nothing if none exists. preparePlayer
	 * creates it again when it is next needed.
	 */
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

	/**
	 * With resume false, every existing player is stopped and, if prefetched, deallocated. With
	 * resume true, no player is touched. An error ends the loop early and is ignored.
	 */
	private static void stopSounds(boolean resume) {
		synchronized (soundLock) {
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

	/**
	 * The pending check runs outside the lock, so a request that arrives while another is pending
	 * is dropped.
	 */
	static void requestSound(int i) {
		if (requestedSound != -1) {
			return;
		}
		synchronized (soundLock) {
			requestedSound = i;
			soundLock.notify();
		}
	}

	/**
	 * Plays sound i once from the start, unless sound is off, i is out of range, or a started
	 * sound has at least the same priority. Before loading i, it releases every loaded player from
	 * the fourth one on, in index order and never i itself. Example: with players loaded at 2, 5,
	 * 7 and 9, playing sound 1 releases 9.
	 */
	static void playSound(int i) {
		if (!soundOn)
			return;
		if ((i < 0) || (i >= players.length)) {
			return;
		}
		if (-1 != findPlayingSound() && soundPriorities[i] <= soundPriorities[findPlayingSound()]) {
			return;
		}
		try {
			// Keep at most three other players loaded
			int cntPlayers = 0;
			for ( int j = 0 ; j < players.length ; j++ ) {
				if ( null != players[j] ) {
					cntPlayers++;
					if ( cntPlayers >= 4 && j != i ) {
						releaseSound( j );
					}
				}
			}
			// If the sound cannot be prepared, nothing plays and the other sounds keep running.
			if (!preparePlayer(i)) {
				return;
			}

			Player player = players[i];

			// Every other player is stopped and deallocated, so only this one holds audio
			// resources while it plays.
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
			// setLoopCount(1) plays the sound once. prefetch readies the player, and rewinding to
			// 0 lets a player that has already played start again from the beginning.
			player.setLoopCount(1);
			player.prefetch();
			player.setMediaTime(0);
			player.start();
		} catch (Throwable localThrowable) {
		}
	}

	static void prepareLevel() {
		stopPlayback();
	}

	/**
	 * Drops a pending requestSound by setting requestedSound to -1 inside the lock, then stops
	 * started players and deallocates prefetched ones.
	 */
	private static void stopPlayback() {
		synchronized (soundLock) {
			requestedSound = -1;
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

	/**
	 * Returns the highest index whose player is STARTED, or -1 if none is. playSound compares
	 * priorities against it.
	 */
	private static int findPlayingSound() {
		for (int i = players.length - 1; i >= 0; --i) {
			Player player2 = players[i];
			if (null != player2 && player2.getState() == Player.STARTED) {
				return i;
			}
		}
		return -1;
	}

	private static boolean isSoundPlaying(int i) {
		Player player2 = players[i];
		if (null == player2)
			return false;
		if (player2.getState() == Player.STARTED) {
			return true;
		}
		return false;
	}

	/**
	 * Listener callback. END_OF_MEDIA stops the player. On end or stop, a sound flagged in
	 * soundLoaded is closed and released, so only unflagged sounds keep their player. The event
	 * strings are compared by reference with the PlayerListener constants.
	 */
	public final void playerUpdate(Player player, String event, Object eventData) {
		if (END_OF_MEDIA == event) {
			try {
				player.stop();
			} catch (Exception e) {
			}
		}
		if ((END_OF_MEDIA == event) || (STOPPED == event)) {
			for (int i = 0; i < soundLoaded.length; i++) {
				if( soundLoaded[ i ] && players[ i ] == player ) {
					releaseSound( i );
					break;
				}
			}
		}
	}

    /**
     * Does nothing while vibrationOn is false. Otherwise it forwards the duration in milliseconds
     * to the Display. The display field must already be set at that point, or the call throws.
     */
    static void vibrate(int ms) {
        if (vibrationOn) {
            display.vibrate(ms);
        }
    }

    /**
     * Clears all counters, then sets the totals [2] and [4] from the loaded units, so it must run
     * after loadUnits.
     */
    private static void resetCounters() {
        for (int i = 0; i < counters.length; ++i) {
            counters[i] = 0;
        }
        counters[2] = countObjectsBySubtype(33);
        counters[4] = countObjectsBySubtype(34);
    }

    private static int sumChapterScores() {
        int total = 0;
        for (int idx = 0; idx < chapterScores.length; ++idx) {
            total += chapterScores[idx];
        }
        return total;
    }

    /**
     * The tables are kept sorted from high to low, so the last entry is the one a new result has
     * to beat.
     */
    private static int lowestHighScore(boolean survival) {
        if (survival) {
            return survivalTimes[survivalTimes.length - 1];
        }
        return storyScores[storyScores.length - 1];
    }

    /**
     * Inserts before the first strictly smaller entry, shifts the rest down and drops the last.
     * Example: inserting 3 into {5, 4, 3, 2, 1} gives {5, 4, 3, 3, 2}, with the new 3 after the
     * old one. A score that is not above any entry is not inserted.
     */
    private static void insertScore(String name, int score, boolean survival) {
        String[] nameList = survival ? survivalNames : storyNames;
        int[] scoreList = survival ? survivalTimes : storyScores;
        for (int pos = 0; pos < scoreList.length; ++pos) {
            if (score > scoreList[pos]) {
                for (int k = scoreList.length - 1; k > pos; --k) {
                    scoreList[k] = scoreList[k - 1];
                    nameList[k] = nameList[k - 1];
                }
                scoreList[pos] = score;
                nameList[pos] = name;
                return;
            }
        }
    }

    /**
     * Resets the chapter's script and thread timers, then turns on the units that chapter starts
     * with. A chapter outside 0..11 only gets the reset.
     */
    private static void setupChapter() {
        for (int i = 0; i < scriptTimers.length; ++i) {
            scriptTimers[i] = 0;
        }
        for (int i = 0; i < threadTimes.length; ++i) {
            threadTimes[i] = 0;
        }
        switch (chapter) {
            case 0: {
                setUnitEnabled(7, true);
                setUnitEnabled(14, true);
                setUnitEnabled(1, true);
                setUnitEnabled(6, true);
                setUnitEnabled(42, true);
                setUnitEnabled(16, true);
                break;
            }
            case 1: {
                setUnitEnabled(14, true);
                setUnitEnabled(16, true);
                setUnitEnabled(18, true);
                setUnitEnabled(36, true);
                break;
            }
            case 2: {
                setUnitEnabled(21, true);
                setUnitEnabled(59, true);
                setUnitEnabled(58, true);
                break;
            }
            case 3: {
                setUnitEnabled(37, true);
                // Chapter 3 turns on unit 37 and sets its angle to 180 in the same step.
                setUnitAngle(37, 180);
                break;
            }
            case 4: {
                setUnitEnabled(21, true);
                break;
            }
            case 5: {
                setUnitEnabled(19, true);
                setUnitEnabled(20, true);
                setUnitEnabled(2, true);
                setUnitEnabled(1, true);
                setUnitEnabled(3, true);
                break;
            }
            case 6: {
                setUnitEnabled(1, true);
                setUnitEnabled(43, true);
                break;
            }
            case 7: {
                setUnitEnabled(1, true);
                setUnitEnabled(34, true);
                setUnitEnabled(2, true);
                setUnitEnabled(16, true);
                setUnitEnabled(17, true);
                setUnitEnabled(21, true);
                setUnitEnabled(24, true);
                setUnitEnabled(29, true);
                break;
            }
            case 8: {
                setUnitEnabled(52, true);
                break;
            }
            case 9: {
                setUnitEnabled(40, true);
                // The same angle goes to unit 40 and to unit 0. Several chapters also use it
                // in runThreadStep.
                setUnitAngle(40, 205888);
                setUnitAngle(0, 205888);
                setUnitEnabled(14, true);
                break;
            }
            case 10: {
                setUnitEnabled(1, true);
                setUnitEnabled(2, true);
                setUnitEnabled(19, true);
                setUnitEnabled(22, true);
                setUnitEnabled(20, true);
                setUnitEnabled(50, true);
                setUnitEnabled(37, true);
                setUnitEnabled(61, true);
                setUnitAngle(61, 205888);
                setUnitEnabled(60, true);
                break;
            }
            case 11: {
                // Chapter 11 sets unit 0's angle before it turns on any unit.
                setUnitAngle(0, 205888);
                setUnitEnabled(5, true);
                setUnitEnabled(1, true);
                setUnitEnabled(3, true);
                setUnitEnabled(37, true);
                setUnitEnabled(35, true);
                setUnitEnabled(2, true);
                break;
            }
        }
    }

    /**
     * Runs one scripted step of the current chapter. thread picks which script of that chapter runs,
     * and time picks the step within it. A thread or time not listed here does nothing. In every
     * script, step 0 calls setLetterbox(true), and the last step ends with setLetterbox(false)
     * and, in most scripts, clearThreadSlot(thread). Chapter 2's type-2 script and chapter 5's type-2
     * script are the exceptions: neither calls clearThreadSlot. So clearThreadSlot receives the same
     * number as the script that is ending.
     */
    private static void runThreadStep(int thread, int time) {
        // The label lets an inner case leave the whole chapter switch at once. A plain break only
        // leaves the inner switch, and control then falls through to the following if-blocks. This
        // is harmless only because thread can match just one of them.
        chapterSwitch: switch (chapter) {
            // Step times are milliseconds since scheduleThread and must be multiples of the
            // thread's period. updateGame passes only ticks at multiples of the period, and
            // scheduleThread runs time 0 itself. Chapter 0's type-1 script, started with period
            // 500 by event 111, uses 0, 1000, 3000, 4000, 5000 and 5500.
            case 0: {
                if (thread == 1) {
                    switch (time) {
                        case 0: {
                            setLetterbox(true);
                            break;
                        }
                        case 1000: {
                            // walkPlayerTo hands the point to the player's moveTo. The script does
                            // not wait for the player to arrive; each later step runs at its own
                            // time.
                            walkPlayerTo(1719, 860);
                            break;
                        }
                        case 3000: {
                            // freezeCamera pins the view where it is, so the camera no longer
                            // follows the player while the cutscene goes on.
                            freezeCamera();
                            if (!player.isCrouching()) {
                                player.crouch();
                            }
                            break;
                        }
                        case 4000: {
                            standPlayerUp();
                            break;
                        }
                        case 5000: {
                            // queueEvent only adds messages to the queue. They appear once
                            // updateGame takes them from it, after any message already showing.
                            queueEvent(8);
                            break;
                        }
                        case 5500: {
                            walkPlayerTo(1888, 860);
                            clearThreadSlot(1);
                            break;
                        }
                    }
                }
                // thread can equal only one value, so after the type-1 block above, this test fails
                // whenever that block ran.
                if (thread == 2) {
                    switch (time) {
                        case 0: {
                            setLetterbox(true);
                            break chapterSwitch;
                        }
                        case 1500: {
                            standPlayerUp();
                            walkPlayerTo(873, 175);
                            break chapterSwitch;
                        }
                        case 2500: {
                            setUnitUnaware(17, false);
                            break chapterSwitch;
                        }
                        case 3000: {
                            setLetterbox(false);
                            break chapterSwitch;
                        }
                        case 4000: {
                            queueEvent(3);
                            setUnitEnabled(28, true);
                            clearThreadSlot(2);
                            break;
                        }
                    }
                    break;
                }
                break;
            }
            case 1: {
                if (thread == 1) {
                    switch (time) {
                        case 0: {
                            setLetterbox(true);
                            break;
                        }
                        case 500: {
                            walkPlayerTo(1516, 281);
                            break;
                        }
                        case 3000: {
                            queueEvent(9);
                            break;
                        }
                        case 3500: {
                            walkPlayerTo(1727, 284);
                            break;
                        }
                        case 6000: {
                            setLetterbox(false);
                            setUnitEnabled(9, false);
                            clearThreadSlot(1);
                            break;
                        }
                    }
                }
                if (thread == 2) {
                    switch (time) {
                        case 0: {
                            setLetterbox(true);
                            // Shakes the screen for 2500 ms, with the screen center jittering
                            // within 5 pixels around its rest point.
                            setShake(2500, 5);
                            break chapterSwitch;
                        }
                        case 3000: {
                            freezeCamera();
                            queueEvent(11);
                            break chapterSwitch;
                        }
                        case 4000: {
                            walkPlayerTo(3934, 429);
                            break chapterSwitch;
                        }
                        case 7000: {
                            setLetterbox(false);
                            // endMission(true) appears in each chapter's type-2 final step,
                            // which also calls clearThreadSlot(2). Chapter 2 is the only exception: it
                            // has no clearThreadSlot(2), and it calls endMission(true) in its
                            // type-3 final step together with clearThreadSlot(3).
                            endMission(true);
                            clearThreadSlot(2);
                            break;
                        }
                    }
                    break;
                }
                break;
            }
            case 2: {
                if (thread == 1) {
                    switch (time) {
                        case 0: {
                            // Chapter 2's intro turns on unit 65 and sets its angle, zeroes
                            // unit 0's angle, and disarms triggers 95 and 96. Later steps arm
                            // those triggers again one at a time.
                            setLetterbox(true);
                            setUnitEnabled(65, true);
                            setUnitAngle(65, 205888);
                            setUnitAngle(0, 0);
                            setTriggerArmed(95, false);
                            setTriggerArmed(96, false);
                            break;
                        }
                        case 1500: {
                            // Pans to a fixed point at 100 pixels per 1024 ms. followObject(0,
                            // 100) at step 3500 pans back to unit 0, the player, at the same
                            // speed.
                            snapCamera(2110, 697, 100);
                            break;
                        }
                        case 3000: {
                            queueEvent(12);
                            break;
                        }
                        case 3500: {
                            followObject(0, 100);
                            break;
                        }
                        case 4000: {
                            // Jumps straight back to the player without panning, then follows at
                            // 320 pixels per 1024 ms.
                            focusOnPlayer(true);
                            setLetterbox(false);
                            break;
                        }
                        case 5000: {
                            // beginBossFight(65) here matches onUnitKilled(). When unit 65 dies
                            // in chapter 2, onUnitKilled calls scheduleThread(2, 500).
                            beginBossFight(65);
                            clearThreadSlot(1);
                            break;
                        }
                    }
                }
                // This script has no clearThreadSlot(2) and no setLetterbox(false). It only sets a
                // target and arms trigger 95 again.
                if (thread == 2) {
                    switch (time) {
                        case 1500: {
                            setLetterbox(true);
                            break;
                        }
                        case 2000: {
                            queueEvent(13);
                            break;
                        }
                        case 3000: {
                            walkPlayerTo(2096, 751);
                            // This arms trigger 95 again. The chapter's type-1 intro step had
                            // disarmed it.
                            setTriggerArmed(95, true);
                            break;
                        }
                    }
                }
                if (thread == 4) {
                    switch (time) {
                        case 0: {
                            setLetterbox(true);
                            break;
                        }
                        case 1000: {
                            walkPlayerTo(1238, 735);
                            break;
                        }
                        case 2500: {
                            setLetterbox(false);
                            break;
                        }
                    }
                }
                if (thread != 3) break;
                switch (time) {
                    case 500: {
                        setUnitEnabled(71, true);
                        setUnitEnabled(75, true);
                        break chapterSwitch;
                    }
                    case 1000: {
                        walkPlayerTo(2276, 750);
                        break chapterSwitch;
                    }
                    case 3000: {
                        queueEvent(14);
                        break chapterSwitch;
                    }
                    case 3500: {
                        walkPlayerTo(2385, 750);
                        // This arms trigger 96 again. It was disarmed in the chapter's type-1
                        // intro step.
                        setTriggerArmed(96, true);
                        break chapterSwitch;
                    }
                    case 4500: {
                        // Unit 0 is turned off just before the chapter's type-3 script finishes.
                        setUnitEnabled(0, false);
                        setLetterbox(false);
                        endMission(true);
                        clearThreadSlot(3);
                        break;
                    }
                }
                break;
            }
            case 3: {
                if (thread == 1) {
                    switch (time) {
                        case 0: {
                            setLetterbox(true);
                            break;
                        }
                        case 1000: {
                            queueEvent(15);
                            break;
                        }
                        case 1500: {
                            walkPlayerTo(191, 558);
                            break;
                        }
                        case 3000: {
                            setUnitEnabled(37, false);
                            setLetterbox(false);
                            clearThreadSlot(1);
                            break;
                        }
                    }
                }
                if (thread == 2) {
                    switch (time) {
                        case 0: {
                            setLetterbox(true);
                            break chapterSwitch;
                        }
                        case 500: {
                            freezeCamera();
                            walkPlayerTo(1537, 990);
                            break chapterSwitch;
                        }
                        case 3000: {
                            setLetterbox(false);
                            endMission(true);
                            clearThreadSlot(2);
                            break;
                        }
                    }
                    break;
                }
                break;
            }
            case 4: {
                if (thread == 1) {
                    switch (time) {
                        case 0: {
                            setLetterbox(true);
                            setUnitEnabled(43, true);
                            break;
                        }
                        case 500: {
                            walkPlayerTo(138, 349);
                            break;
                        }
                        case 2000: {
                            queueEvent(16);
                            break;
                        }
                        case 2500: {
                            requestSound(20);
                            // A sound request 20 and a heading change of unit 43 toward 34
                            // happen in the same step. Chapter 10 uses the same pattern with
                            // unit 60.
                            spawnEffectAtUnit(34, 43);
                            break;
                        }
                        case 3000: {
                            setUnitEnabled(43, false);
                            break;
                        }
                        case 4000: {
                            setLetterbox(false);
                            clearThreadSlot(1);
                            break;
                        }
                    }
                }
                // A type-4 script. In this chapter it ends with setLetterbox(false) but has no
                // clearThreadSlot(4). In chapters 6, 8 and 10 it does call clearThreadSlot(4).
                if (thread == 4) {
                    switch (time) {
                        case 0: {
                            setLetterbox(true);
                            break;
                        }
                        case 1000: {
                            walkPlayerTo(367, 749);
                            break;
                        }
                        case 2500: {
                            setUnitEnabled(13, false);
                            setUnitEnabled(15, false);
                            setUnitEnabled(11, false);
                            setUnitEnabled(12, false);
                            setUnitEnabled(8, false);
                            setUnitEnabled(9, false);
                            setLetterbox(false);
                            break;
                        }
                    }
                }
                if (thread == 2) {
                    switch (time) {
                        case 0: {
                            setLetterbox(true);
                            break chapterSwitch;
                        }
                        case 500: {
                            freezeCamera();
                            queueEvent(17);
                            break chapterSwitch;
                        }
                        case 1000: {
                            walkPlayerTo(1162, 158);
                            break chapterSwitch;
                        }
                        case 3500: {
                            setLetterbox(false);
                            endMission(true);
                            clearThreadSlot(2);
                            break;
                        }
                    }
                    break;
                }
                break;
            }
            case 5: {
                if (thread == 1) {
                    switch (time) {
                        case 0: {
                            setLetterbox(true);
                            // Trigger 56 is disarmed on intro and armed again at step 3500 of the
                            // chapter's type-2 script.
                            setTriggerArmed(56, false);
                            setUnitAngle(0, 0);
                            break;
                        }
                        case 1500: {
                            snapCamera(1478, 1410, 200);
                            break;
                        }
                        case 3000: {
                            queueEvent(18);
                            break;
                        }
                        case 4000: {
                            followObject(0, 120);
                            break;
                        }
                        case 4500: {
                            focusOnPlayer(true);
                            setLetterbox(false);
                            break;
                        }
                        case 5500: {
                            // beginBossFight(34) matches onUnitKilled(). Unit 34 dying in chapter 5
                            // calls scheduleThread(2, 500).
                            beginBossFight(34);
                            clearThreadSlot(1);
                            break;
                        }
                    }
                }
                // Each case here uses a plain break, so after the switch control goes on to the
                // type-3 test. That test fails, and the final break ends the chapter. This script
                // has no clearThreadSlot(2).
                if (thread == 2) {
                    switch (time) {
                        case 0: {
                            setLetterbox(true);
                            setUnitEnabled(45, false);
                            setUnitEnabled(46, false);
                            followObject(34, 150);
                            break;
                        }
                        case 500: {
                            queueEvent(19);
                            break;
                        }
                        case 1000: {
                            spawnEffectAtUnit(33, 34);
                            break;
                        }
                        case 1500: {
                            setUnitEnabled(34, false);
                            break;
                        }
                        case 2500: {
                            followObject(0, 200);
                            break;
                        }
                        case 3500: {
                            focusOnPlayer(true);
                            setTriggerArmed(56, true);
                            walkPlayerTo(1512, 1470);
                            break;
                        }
                    }
                }
                if (thread == 3) {
                    switch (time) {
                        case 0: {
                            setUnitEnabled(50, true);
                            setUnitAngle(50, 205888);
                            break chapterSwitch;
                        }
                        case 1000: {
                            walkPlayerTo(1401, 1485);
                            break chapterSwitch;
                        }
                        case 2500: {
                            queueEvent(20);
                            break chapterSwitch;
                        }
                        case 3000: {
                            setLetterbox(false);
                            endMission(true);
                            clearThreadSlot(3);
                            break;
                        }
                    }
                    break;
                }
                break;
            }
            case 6: {
                if (thread == 1) {
                    switch (time) {
                        case 0: {
                            setLetterbox(true);
                            break;
                        }
                        case 1000: {
                            queueEvent(21);
                            break;
                        }
                        case 2000: {
                            walkPlayerTo(358, 270);
                            break;
                        }
                        case 3500: {
                            setLetterbox(false);
                            setUnitEnabled(43, false);
                            clearThreadSlot(1);
                            break;
                        }
                    }
                }
                if (thread == 4) {
                    switch (time) {
                        case 0: {
                            setLetterbox(true);
                            break;
                        }
                        case 1000: {
                            walkPlayerTo(1173, 508);
                            break;
                        }
                        case 2500: {
                            setLetterbox(false);
                            clearThreadSlot(4);
                            break;
                        }
                    }
                }
                if (thread == 2) {
                    switch (time) {
                        case 0: {
                            setLetterbox(true);
                            break chapterSwitch;
                        }
                        case 1000: {
                            freezeCamera();
                            queueEvent(22);
                            break chapterSwitch;
                        }
                        case 1500: {
                            walkPlayerTo(1774, 782);
                            break chapterSwitch;
                        }
                        case 6000: {
                            setLetterbox(false);
                            endMission(true);
                            clearThreadSlot(2);
                            break;
                        }
                    }
                    break;
                }
                break;
            }
            case 7: {
                if (thread == 1) {
                    switch (time) {
                        case 0: {
                            setLetterbox(true);
                            break;
                        }
                        case 500: {
                            walkPlayerTo(275, 606);
                            break;
                        }
                        case 2000: {
                            queueEvent(23);
                            break;
                        }
                        case 2500: {
                            walkPlayerTo(462, 607);
                            break;
                        }
                        case 4000: {
                            setLetterbox(false);
                            setUnitEnabled(43, false);
                            clearThreadSlot(1);
                            break;
                        }
                    }
                }
                if (thread == 2) {
                    switch (time) {
                        case 0: {
                            setLetterbox(true);
                            break chapterSwitch;
                        }
                        case 1000: {
                            freezeCamera();
                            walkPlayerTo(2078, 942);
                            break chapterSwitch;
                        }
                        case 8000: {
                            setLetterbox(false);
                            endMission(true);
                            clearThreadSlot(2);
                            break;
                        }
                    }
                    break;
                }
                break;
            }
            case 8: {
                if (thread == 1) {
                    switch (time) {
                        case 0: {
                            setLetterbox(true);
                            break;
                        }
                        case 2000: {
                            // The group is spawned and its angle set in the same step that moves
                            // the camera. onUnitKilled() reacts to unit 60 in this chapter.
                            beginBossFight(60);
                            setUnitAngle(60, 205888);
                            snapCamera(1275, 385, 200);
                            setUnitAngle(0, 0);
                            break;
                        }
                        case 6000: {
                            queueEvent(24);
                            break;
                        }
                        case 6500: {
                            focusOnPlayer(true);
                            setLetterbox(false);
                            clearThreadSlot(1);
                            break;
                        }
                    }
                }
                if (thread == 4) {
                    switch (time) {
                        case 0: {
                            setLetterbox(true);
                            break;
                        }
                        case 1000: {
                            walkPlayerTo(540, 1263);
                            break;
                        }
                        case 2500: {
                            setLetterbox(false);
                            clearThreadSlot(4);
                            break;
                        }
                    }
                }
                if (thread == 2) {
                    switch (time) {
                        case 0: {
                            setLetterbox(true);
                            break chapterSwitch;
                        }
                        case 1500: {
                            queueEvent(25);
                            break chapterSwitch;
                        }
                        case 3000: {
                            setLetterbox(false);
                            endMission(true);
                            clearThreadSlot(2);
                            break;
                        }
                    }
                    break;
                }
                break;
            }
            case 9: {
                if (thread == 1) {
                    switch (time) {
                        case 0: {
                            setLetterbox(true);
                            break;
                        }
                        case 1500: {
                            queueEvent(26);
                            break;
                        }
                        case 2000: {
                            walkPlayerTo(246, 175);
                            break;
                        }
                        case 3000: {
                            setUnitEnabled(21, true);
                            break;
                        }
                        case 4000: {
                            setLetterbox(false);
                            setUnitEnabled(40, false);
                            setUnitEnabled(4, true);
                            setUnitEnabled(15, true);
                            clearThreadSlot(1);
                            break;
                        }
                    }
                }
                if (thread == 2) {
                    switch (time) {
                        case 0: {
                            setLetterbox(true);
                            break chapterSwitch;
                        }
                        case 500: {
                            queueEvent(27);
                            break chapterSwitch;
                        }
                        case 1000: {
                            freezeCamera();
                            walkPlayerTo(1773, 767);
                            break chapterSwitch;
                        }
                        case 6000: {
                            setLetterbox(false);
                            endMission(true);
                            clearThreadSlot(2);
                            break;
                        }
                    }
                    break;
                }
                break;
            }
            case 10: {
                if (thread == 1) {
                    switch (time) {
                        case 0: {
                            setLetterbox(true);
                            break;
                        }
                        case 1500: {
                            walkPlayerTo(149, 255);
                            break;
                        }
                        case 4000: {
                            queueEvent(28);
                            break;
                        }
                        case 4500: {
                            requestSound(20);
                            spawnEffectAtUnit(34, 60);
                            break;
                        }
                        case 5000: {
                            setUnitEnabled(60, false);
                            break;
                        }
                        case 6500: {
                            walkPlayerTo(333, 255);
                            break;
                        }
                        case 8500: {
                            setUnitEnabled(61, false);
                            setLetterbox(false);
                            clearThreadSlot(1);
                            break;
                        }
                    }
                }
                if (thread == 4) {
                    switch (time) {
                        case 0: {
                            setLetterbox(true);
                            break;
                        }
                        case 1000: {
                            walkPlayerTo(789, 1277);
                            break;
                        }
                        case 2500: {
                            setUnitEnabled(35, false);
                            setUnitEnabled(34, false);
                            setLetterbox(false);
                            clearThreadSlot(4);
                            break;
                        }
                    }
                }
                if (thread == 2) {
                    switch (time) {
                        case 0: {
                            setLetterbox(true);
                            break chapterSwitch;
                        }
                        case 500: {
                            freezeCamera();
                            walkPlayerTo(303, 1343);
                            break chapterSwitch;
                        }
                        case 5000: {
                            setLetterbox(false);
                            endMission(true);
                            clearThreadSlot(2);
                            break;
                        }
                    }
                    break;
                }
                break;
            }
            case 11: {
                if (thread == 1) {
                    switch (time) {
                        case 0: {
                            setLetterbox(true);
                            // Unit 31 is turned on and its angle set here. beginBossFight(31) later
                            // sets up the trigger that onUnitKilled() waits for.
                            setUnitEnabled(31, true);
                            setUnitAngle(31, 205888);
                            setUnitAngle(0, 0);
                            break;
                        }
                        case 3000: {
                            snapCamera(841, 1314, 200);
                            break;
                        }
                        case 4000: {
                            queueEvent(30);
                            break;
                        }
                        case 4500: {
                            followObject(0, 200);
                            break;
                        }
                        case 5000: {
                            focusOnPlayer(true);
                            setLetterbox(false);
                            break;
                        }
                        case 6000: {
                            // onUnitKilled() answers unit 31 in chapter 11 by calling
                            // scheduleThread(2, 500).
                            beginBossFight(31);
                            clearThreadSlot(1);
                            break;
                        }
                    }
                }
                if (thread == 2) {
                    switch (time) {
                        case 0: {
                            setLetterbox(true);
                            break chapterSwitch;
                        }
                        case 1500: {
                            queueEvent(31);
                            break chapterSwitch;
                        }
                        case 3000: {
                            setLetterbox(false);
                            endMission(true);
                            clearThreadSlot(2);
                            break;
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * Only chapters 2, 5, 8 and 11 react, and each reacts to the one id it passed to beginBossFight()
     * in its type-1 script (65, 34, 60 and 31). Every other chapter or id is ignored. Each match
     * schedules the same thing: scheduleThread(2, 500).
     */
    static void onUnitKilled(int unit) {
        switch (chapter) {
            case 0: {
                break;
            }
            case 1: {
                break;
            }
            case 2: {
                if (unit != 65) break;
                scheduleThread(2, 500);
                break;
            }
            case 3: {
                break;
            }
            case 4: {
                break;
            }
            case 5: {
                if (unit != 34) break;
                scheduleThread(2, 500);
                break;
            }
            case 6: {
                break;
            }
            case 7: {
                break;
            }
            case 8: {
                if (unit != 60) break;
                scheduleThread(2, 500);
                break;
            }
            case 9: {
                break;
            }
            case 10: {
                break;
            }
            case 11: {
                if (unit != 31) break;
                scheduleThread(2, 500);
                break;
            }
        }
    }

    // Reacts to a script event of the current chapter by switching units and scheduling actions.
    private static void handleScriptEvent(int event) {
        // The outer switch picks the chapter and the inner switch picks the event number. A
        // chapter outside 0..11, or an event a chapter does not list, reaches a default branch and
        // changes nothing. The same event number means different things in different chapters. For
        // example, 42 enters combat in chapter 0 but only activates units in chapter 3.
        switch (chapter) {
            // Chapter 0's events fire as the player walks over marked cells. Event 103 starts
            // script 2, whose step 2500 later turns unit 17 to the other angle, and event 111
            // starts script 1.
            case 0:
                switch (event) {
                    case 36:
                        // In cases that open a new set, captureState and disableOtherUnits come
                        // first. The setUnitEnabled calls after them then apply to a cleared set.
                        // If the clearing were moved after the activations, the units just
                        // enabled would be turned off again.
                        captureState();
                        disableOtherUnits();
                        // Cases without disableOtherUnits add units to those already shown.
                        // Several events in a row can therefore build up one scene step by step.
                        setUnitEnabled(2, true);
                        setUnitEnabled(3, true);
                        setUnitEnabled(13, true);
                        setUnitEnabled(21, true);
                        setUnitEnabled(30, true);
                        setUnitEnabled(32, true);
                        setUnitEnabled(29, true);
                        setUnitEnabled(31, true);
                        setUnitEnabled(37, true);
                        break;
                    case 37:
                        setUnitEnabled(36, true);
                        setUnitEnabled(12, true);
                        setUnitEnabled(40, true);
                        break;
                    case 38:
                        captureState();
                        disableOtherUnits();
                        setUnitEnabled(22, true);
                        setUnitEnabled(5, true);
                        setUnitEnabled(4, true);
                        setUnitEnabled(34, true);
                        setUnitEnabled(33, true);
                        setUnitEnabled(41, true);
                        setUnitEnabled(9, true);
                        break;
                    case 39:
                        setUnitEnabled(38, true);
                        setUnitEnabled(39, true);
                        setUnitEnabled(35, true);
                        break;
                    case 41:
                        setUnitEnabled(43, true);
                        setUnitEnabled(44, true);
                        break;
                    case 42:
                        // Only a few events per chapter enter combat this way. Some chapters call
                        // clearThreadSlot(2) first, and the page is then chosen before the mode
                        // changes.
                        endMission(true);
                        break;
                    case 43:
                        queueEvent(5);
                        break;
                    case 44:
                        queueEvent(4);
                        break;
                    case 50:
                        // Every chapter that handles event 50 uses the same call, killPlayer(0,
                        // 1000).
                        killPlayer(0, 1000);
                        break;
                    case 55:
                        setUnitEnabled(18, true);
                        setUnitEnabled(10, true);
                        setUnitEnabled(11, true);
                        setUnitEnabled(19, true);
                        setUnitEnabled(20, true);
                        setUnitEnabled(26, true);
                        // setUnitUnaware always follows setUnitEnabled for the same id here. The
                        // flag is set on a unit that was just activated in this event.
                        setUnitUnaware(26, true);
                        setUnitEnabled(8, true);
                        break;
                    case 100:
                        // Events 100 to 104 only queue messages or start scripts and units, so the
                        // cells that carry them work as message and cutscene triggers.
                        queueEvent(0);
                        break;
                    case 101:
                        queueEvent(1);
                        break;
                    case 102:
                        queueEvent(2);
                        break;
                    case 103:
                        // scheduleThread runs step 0 before it returns, so script 2's letterbox
                        // starts in this same call, before unit 17 is enabled.
                        scheduleThread(2, 500);
                        setUnitEnabled(17, true);
                        setUnitUnaware(17, true);
                        break;
                    case 104:
                        queueEvent(6);
                        setUnitEnabled(27, true);
                        break;
                    case 111:
                        scheduleThread(1, 500);
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                switch (event) {
                    case 34:
                        // This case clears units without calling captureState, unlike event 39 of
                        // the same chapter.
                        disableOtherUnits();
                        setUnitEnabled(26, true);
                        setUnitEnabled(27, true);
                        setUnitEnabled(20, true);
                        setUnitEnabled(21, true);
                        setUnitEnabled(17, true);
                        setUnitEnabled(19, true);
                        setUnitEnabled(39, true);
                        setUnitEnabled(38, true);
                        setUnitEnabled(37, true);
                        setUnitEnabled(3, true);
                        setUnitEnabled(6, true);
                        setUnitEnabled(7, true);
                        break;
                    case 35:
                        setUnitEnabled(28, true);
                        setUnitEnabled(25, true);
                        setUnitEnabled(11, true);
                        setUnitEnabled(9, true);
                        break;
                    case 37:
                        setUnitEnabled(24, true);
                        setUnitEnabled(23, true);
                        setUnitEnabled(29, true);
                        break;
                    case 38:
                        queueEvent(10);
                        setUnitEnabled(31, true);
                        setUnitEnabled(32, true);
                        setUnitEnabled(33, true);
                        setUnitEnabled(40, true);
                        setUnitEnabled(4, true);
                        break;
                    case 39:
                        captureState();
                        disableOtherUnits();
                        setUnitEnabled(13, true);
                        setUnitEnabled(15, true);
                        setUnitEnabled(22, true);
                        setUnitEnabled(2, true);
                        setUnitEnabled(12, true);
                        setUnitEnabled(41, true);
                        setUnitEnabled(43, true);
                        setUnitEnabled(44, true);
                        setUnitEnabled(42, true);
                        setUnitEnabled(30, true);
                        setUnitEnabled(45, true);
                        setUnitEnabled(8, true);
                        break;
                    case 41:
                        setUnitEnabled(1, true);
                        setUnitEnabled(5, true);
                        break;
                    case 42:
                        // clearThreadSlot(2) runs before endMission(true). Keep this order wherever
                        // the pair appears.
                        clearThreadSlot(2);
                        endMission(true);
                        break;
                    case 113:
                        scheduleThread(1, 500);
                        break;
                    case 114:
                        // Chapter 1's script 2 runs with period 1000, and its steps at 0, 3000,
                        // 4000 and 7000 are all multiples of it.
                        scheduleThread(2, 1000);
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                switch (event) {
                    case 34:
                        setUnitEnabled(20, true);
                        setUnitEnabled(19, true);
                        setUnitUnaware(19, true);
                        setUnitEnabled(1, true);
                        setUnitEnabled(2, true);
                        setUnitEnabled(57, true);
                        break;
                    case 35:
                        setUnitEnabled(23, true);
                        setUnitEnabled(22, true);
                        // The flag is set explicitly to false here, not true. Some units need
                        // that value on activation.
                        setUnitUnaware(22, false);
                        setUnitEnabled(4, true);
                        setUnitEnabled(3, true);
                        setUnitEnabled(24, true);
                        setUnitEnabled(60, true);
                        setUnitEnabled(61, true);
                        break;
                    case 36:
                        setUnitEnabled(25, true);
                        setUnitEnabled(26, true);
                        setUnitEnabled(28, true);
                        setUnitEnabled(29, true);
                        setUnitEnabled(13, true);
                        setUnitEnabled(14, true);
                        setUnitEnabled(15, true);
                        setUnitEnabled(5, true);
                        setUnitEnabled(27, true);
                        setUnitEnabled(56, true);
                        setUnitEnabled(66, true);
                        setUnitEnabled(67, true);
                        break;
                    case 37:
                        captureState();
                        disableOtherUnits();
                        setUnitEnabled(30, true);
                        setUnitEnabled(32, true);
                        setUnitEnabled(31, true);
                        setUnitEnabled(55, true);
                        setUnitEnabled(76, true);
                        break;
                    case 38:
                        // This is the only use of setTimer rather than scheduleThread in the
                        // table.
                        setTimer(1, 1500);
                        break;
                    case 39:
                        setUnitEnabled(45, true);
                        setUnitEnabled(46, true);
                        setUnitUnaware(46, true);
                        setUnitEnabled(47, true);
                        setUnitEnabled(6, true);
                        setUnitEnabled(7, true);
                        setUnitEnabled(9, true);
                        setUnitEnabled(8, true);
                        setUnitEnabled(54, true);
                        setUnitEnabled(62, true);
                        setUnitEnabled(68, true);
                        break;
                    case 40:
                        setUnitEnabled(48, true);
                        setUnitEnabled(49, true);
                        setUnitEnabled(11, true);
                        setUnitEnabled(12, true);
                        setUnitEnabled(10, true);
                        setUnitEnabled(50, true);
                        setUnitEnabled(37, true);
                        setUnitEnabled(64, true);
                        break;
                    case 41:
                        setUnitEnabled(51, true);
                        setUnitEnabled(52, true);
                        setUnitEnabled(16, true);
                        setUnitEnabled(17, true);
                        setUnitEnabled(18, true);
                        setUnitEnabled(53, true);
                        setUnitEnabled(63, true);
                        setUnitEnabled(69, true);
                        break;
                    case 50:
                        killPlayer(0, 1000);
                        break;
                    case 77:
                        scheduleThread(4, 500);
                        break;
                    // Clearing thread 2 stops its remaining steps before script 3 starts, because
                    // script 2 of this chapter never clears itself.
                    case 95:
                        clearThreadSlot(2);
                        scheduleThread(3, 500);
                        break;
                    case 96:
                        // Only here is unit 0 switched off directly. setLetterbox(false) is
                        // also called before combat mode is turned on.
                        setUnitEnabled(0, false);
                        setLetterbox(false);
                        endMission(true);
                        break;
                    case 100:
                        captureState();
                        disableOtherUnits();
                        scheduleThread(1, 500);
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                switch (event) {
                    case 40:
                        setUnitEnabled(1, true);
                        setUnitEnabled(2, true);
                        setUnitEnabled(3, true);
                        break;
                    case 41:
                        setUnitEnabled(4, true);
                        setUnitEnabled(5, true);
                        setUnitEnabled(11, true);
                        setUnitEnabled(12, true);
                        setUnitEnabled(35, true);
                        break;
                    case 42:
                        setUnitEnabled(6, true);
                        setUnitEnabled(9, true);
                        setUnitEnabled(40, true);
                        break;
                    case 43:
                        setUnitEnabled(10, true);
                        setUnitEnabled(7, true);
                        setUnitEnabled(13, true);
                        setUnitEnabled(8, true);
                        setUnitUnaware(8, true);
                        setUnitEnabled(15, true);
                        setUnitEnabled(14, true);
                        setUnitEnabled(16, true);
                        setUnitEnabled(27, true);
                        break;
                    case 45:
                        disableOtherUnits();
                        setUnitEnabled(33, true);
                        setUnitEnabled(34, true);
                        setUnitEnabled(31, true);
                        setUnitEnabled(22, true);
                        break;
                    case 46:
                        setUnitEnabled(30, true);
                        setUnitEnabled(29, true);
                        setUnitEnabled(28, true);
                        break;
                    case 80:
                        scheduleThread(1, 500);
                        break;
                    case 99:
                        scheduleThread(2, 500);
                        break;
                    case 100:
                        captureState();
                        disableOtherUnits();
                        setUnitEnabled(17, true);
                        setUnitEnabled(23, true);
                        setUnitUnaware(23, true);
                        setUnitEnabled(18, true);
                        setUnitEnabled(24, true);
                        setUnitEnabled(19, true);
                        setUnitEnabled(25, true);
                        setUnitEnabled(21, true);
                        setUnitEnabled(20, true);
                        setUnitEnabled(26, true);
                        setUnitEnabled(32, true);
                        setUnitEnabled(36, true);
                        break;
                    case 101:
                        clearThreadSlot(2);
                        endMission(true);
                        break;
                    default:
                        break;
                }
                break;
            case 4:
                switch (event) {
                    case 40:
                        setUnitEnabled(30, true);
                        setUnitEnabled(2, true);
                        setUnitEnabled(1, true);
                        setUnitEnabled(3, true);
                        break;
                    case 41:
                        setUnitEnabled(5, true);
                        setUnitEnabled(5, true);
                        setUnitEnabled(4, true);
                        break;
                    case 42:
                        setUnitEnabled(6, true);
                        setUnitEnabled(24, true);
                        setUnitEnabled(7, true);
                        setUnitEnabled(18, true);
                        break;
                    case 43:
                        setUnitEnabled(9, true);
                        setUnitEnabled(8, true);
                        setUnitEnabled(10, true);
                        setUnitEnabled(25, true);
                        setUnitEnabled(11, true);
                        setUnitEnabled(14, true);
                        setUnitEnabled(20, true);
                        setUnitEnabled(47, true);
                        break;
                    case 44:
                        setUnitEnabled(26, true);
                        setUnitEnabled(12, true);
                        break;
                    case 45:
                        setUnitEnabled(15, true);
                        setUnitEnabled(13, true);
                        setUnitEnabled(27, true);
                        setUnitEnabled(28, true);
                        setUnitEnabled(29, true);
                        setUnitEnabled(16, true);
                        setUnitEnabled(47, true);
                        break;
                    case 51:
                        // startShootingActivity appears only in chapters 4, 6, 8 and 10, each time with its
                        // own argument.
                        startShootingActivity(31);
                        break;
                    case 77:
                        scheduleThread(4, 500);
                        break;
                    case 98:
                        scheduleThread(2, 500);
                        break;
                    case 99:
                        scheduleThread(1, 500);
                        break;
                    case 100:
                        captureState();
                        disableOtherUnits();
                        setUnitEnabled(46, true);
                        setUnitEnabled(17, true);
                        setUnitEnabled(19, true);
                        setUnitEnabled(23, true);
                        setUnitEnabled(22, true);
                        setUnitEnabled(42, true);
                        break;
                    case 101:
                        clearThreadSlot(2);
                        endMission(true);
                        break;
                    default:
                        break;
                }
                break;
            case 5:
                switch (event) {
                    case 40:
                        setUnitEnabled(4, true);
                        setUnitEnabled(21, true);
                        setUnitEnabled(5, true);
                        break;
                    case 41:
                        setUnitEnabled(8, true);
                        setUnitEnabled(7, true);
                        setUnitEnabled(6, true);
                        setUnitUnaware(6, false);
                        setUnitEnabled(22, true);
                        break;
                    case 42:
                        disableOtherUnits();
                        setUnitEnabled(44, true);
                        setUnitEnabled(9, true);
                        setUnitEnabled(40, true);
                        setUnitEnabled(53, true);
                        break;
                    case 43:
                        setUnitEnabled(12, true);
                        setUnitEnabled(11, true);
                        setUnitEnabled(10, true);
                        setUnitEnabled(23, true);
                        break;
                    case 45:
                        setUnitEnabled(18, true);
                        setUnitEnabled(17, true);
                        setUnitEnabled(16, true);
                        setUnitEnabled(54, true);
                        break;
                    case 47:
                        disableOtherUnits();
                        setUnitEnabled(33, true);
                        setUnitEnabled(26, true);
                        setUnitEnabled(28, true);
                        setUnitEnabled(13, true);
                        setUnitEnabled(27, true);
                        setUnitEnabled(29, true);
                        setUnitEnabled(48, true);
                        setUnitEnabled(43, true);
                        break;
                    case 48:
                        setUnitEnabled(37, true);
                        setUnitEnabled(36, true);
                        setUnitEnabled(35, true);
                        setUnitEnabled(39, true);
                        setUnitEnabled(38, true);
                        setUnitEnabled(47, true);
                        break;
                    case 49:
                        setUnitEnabled(32, true);
                        setUnitEnabled(31, true);
                        setUnitUnaware(31, true);
                        setUnitEnabled(24, true);
                        setUnitEnabled(25, true);
                        break;
                    case 52:
                        captureState();
                        disableOtherUnits();
                        break;
                    case 55:
                        setUnitEnabled(34, true);
                        // This is the only unit that is given a value. setUnitAngle is called
                        // right after activation, before the timer is started.
                        setUnitAngle(34, 205888);
                        // Script 1, started here, later calls beginBossFight(34) at step 5500.
                        scheduleThread(1, 500);
                        break;
                    case 56:
                        clearThreadSlot(2);
                        scheduleThread(3, 500);
                        break;
                    case 100:
                        captureState();
                        disableOtherUnits();
                        setUnitEnabled(30, true);
                        setUnitEnabled(42, true);
                        break;
                    default:
                        break;
                }
                break;
            case 6:
                switch (event) {
                    case 39:
                        scheduleThread(1, 500);
                        break;
                    case 40:
                        setUnitEnabled(5, true);
                        setUnitEnabled(6, true);
                        setUnitEnabled(39, true);
                        break;
                    case 41:
                        setUnitEnabled(12, true);
                        setUnitEnabled(41, true);
                        setUnitEnabled(8, true);
                        setUnitEnabled(10, true);
                        setUnitEnabled(11, true);
                        setUnitEnabled(9, true);
                        setUnitEnabled(40, true);
                        setUnitEnabled(42, true);
                        break;
                    case 42:
                        setUnitEnabled(13, true);
                        setUnitEnabled(14, true);
                        setUnitEnabled(20, true);
                        break;
                    case 43:
                        captureState();
                        disableOtherUnits();
                        setUnitEnabled(15, true);
                        setUnitEnabled(21, true);
                        setUnitEnabled(16, true);
                        setUnitEnabled(22, true);
                        setUnitEnabled(47, true);
                        break;
                    case 44:
                        startShootingActivity(38);
                        break;
                    case 45:
                        disableOtherUnits();
                        setUnitEnabled(18, true);
                        setUnitUnaware(18, true);
                        setUnitEnabled(7, true);
                        setUnitEnabled(23, true);
                        setUnitEnabled(24, true);
                        setUnitEnabled(25, true);
                        setUnitEnabled(26, true);
                        setUnitEnabled(27, true);
                        setUnitEnabled(28, true);
                        setUnitEnabled(45, true);
                        break;
                    case 46:
                        endMission(true);
                        break;
                    case 50:
                        killPlayer(0, 1000);
                        break;
                    case 51:
                        setUnitEnabled(17, true);
                        break;
                    case 60:
                        freezeCamera();
                        break;
                    case 77:
                        scheduleThread(4, 500);
                        break;
                    case 98:
                        scheduleThread(2, 500);
                        break;
                    case 99:
                        setUnitEnabled(2, true);
                        setUnitEnabled(3, true);
                        setUnitEnabled(4, true);
                        setUnitEnabled(19, true);
                        break;
                    default:
                        break;
                }
                break;
            case 7:
                switch (event) {
                    case 37:
                        setUnitEnabled(5, true);
                        setUnitEnabled(6, true);
                        setUnitEnabled(7, true);
                        setUnitEnabled(43, true);
                        setUnitEnabled(31, true);
                        break;
                    case 39:
                        setUnitEnabled(25, true);
                        break;
                    case 40:
                        setUnitEnabled(44, true);
                        setUnitEnabled(33, true);
                        break;
                    case 41:
                        clearThreadSlot(2);
                        endMission(true);
                        break;
                    case 42:
                        scheduleThread(1, 500);
                        break;
                    case 50:
                        killPlayer(0, 1000);
                        break;
                    case 60:
                        setUnitEnabled(4, true);
                        setUnitEnabled(3, true);
                        setUnitEnabled(18, true);
                        setUnitEnabled(19, true);
                        break;
                    case 61:
                        setUnitEnabled(9, true);
                        setUnitEnabled(11, true);
                        setUnitEnabled(12, true);
                        setUnitEnabled(32, true);
                        setUnitEnabled(8, true);
                        setUnitEnabled(10, true);
                        setUnitEnabled(13, true);
                        setUnitEnabled(39, true);
                        setUnitEnabled(26, true);
                        setUnitEnabled(22, true);
                        setUnitEnabled(23, true);
                        setUnitEnabled(38, true);
                        setUnitEnabled(41, true);
                        setUnitEnabled(40, true);
                        break;
                    case 62:
                        captureState();
                        disableOtherUnits();
                        setUnitEnabled(14, true);
                        setUnitEnabled(15, true);
                        setUnitEnabled(27, true);
                        setUnitUnaware(27, false);
                        setUnitEnabled(37, true);
                        setUnitEnabled(42, true);
                        break;
                    case 63:
                        disableOtherUnits();
                        setUnitEnabled(28, true);
                        setUnitEnabled(35, true);
                        setUnitEnabled(37, true);
                        break;
                    case 64:
                        setUnitEnabled(30, true);
                        setUnitEnabled(36, true);
                        break;
                    case 80:
                        freezeCamera();
                        break;
                    case 98:
                        scheduleThread(2, 500);
                        break;
                    default:
                        break;
                }
                break;
            case 8:
                switch (event) {
                    case 39:
                        setUnitEnabled(1, true);
                        setUnitEnabled(34, true);
                        setUnitEnabled(39, true);
                        setUnitEnabled(67, true);
                        break;
                    case 40:
                        // Starts activity 0 at unit 10; the followers are taken from that unit's
                        // group.
                        startShootingActivity(10);
                        break;
                    case 41:
                        setUnitEnabled(21, true);
                        setUnitEnabled(14, true);
                        setUnitUnaware(14, true);
                        setUnitEnabled(56, true);
                        setUnitEnabled(57, true);
                        setUnitEnabled(35, true);
                        setUnitEnabled(36, true);
                        setUnitEnabled(63, true);
                        break;
                    case 42:
                        setUnitEnabled(20, true);
                        setUnitEnabled(16, true);
                        setUnitEnabled(59, true);
                        break;
                    case 43:
                        setUnitEnabled(18, true);
                        setUnitEnabled(19, true);
                        setUnitEnabled(62, true);
                        break;
                    case 44:
                        setUnitEnabled(17, true);
                        setUnitEnabled(31, true);
                        setUnitUnaware(17, false);
                        setUnitEnabled(37, true);
                        setUnitEnabled(38, true);
                        setUnitEnabled(40, true);
                        setUnitEnabled(55, true);
                        setUnitEnabled(54, true);
                        setUnitEnabled(51, true);
                        setUnitEnabled(53, true);
                        setUnitEnabled(23, true);
                        setUnitEnabled(58, true);
                        setUnitEnabled(22, true);
                        setUnitEnabled(50, true);
                        break;
                    case 45:
                        captureState();
                        disableOtherUnits();
                        setUnitEnabled(27, true);
                        setUnitEnabled(24, true);
                        setUnitEnabled(41, true);
                        setUnitEnabled(49, true);
                        setUnitEnabled(64, true);
                        break;
                    case 46:
                        setUnitEnabled(25, true);
                        setUnitEnabled(26, true);
                        setUnitEnabled(30, true);
                        setUnitEnabled(58, true);
                        break;
                    case 47:
                        setUnitEnabled(29, true);
                        setUnitEnabled(28, true);
                        setUnitEnabled(42, true);
                        setUnitEnabled(48, true);
                        setUnitEnabled(47, true);
                        setUnitEnabled(65, true);
                        break;
                    case 48:
                        setUnitEnabled(33, true);
                        setUnitEnabled(15, true);
                        setUnitEnabled(44, true);
                        setUnitEnabled(43, true);
                        setUnitEnabled(46, true);
                        setUnitEnabled(45, true);
                        break;
                    case 49:
                        setUnitEnabled(32, true);
                        break;
                    case 50:
                        killPlayer(0, 1000);
                        break;
                    case 52:
                        // The order here is reversed from the other chapters: disableOtherUnits
                        // comes before captureState.
                        disableOtherUnits();
                        captureState();
                        // Script 1 here spawns unit 60's boss fight at its step 2000.
                        scheduleThread(1, 500);
                        break;
                    case 60:
                        freezeCamera();
                        break;
                    case 77:
                        scheduleThread(4, 500);
                        break;
                    default:
                        break;
                }
                break;
            case 9:
                switch (event) {
                    case 39:
                        scheduleThread(1, 500);
                        break;
                    case 40:
                        setUnitEnabled(22, true);
                        setUnitEnabled(2, true);
                        setUnitEnabled(1, true);
                        setUnitEnabled(3, true);
                        break;
                    case 41:
                        setUnitEnabled(18, true);
                        setUnitEnabled(34, true);
                        break;
                    case 42:
                        setUnitEnabled(19, true);
                        setUnitEnabled(20, true);
                        setUnitEnabled(32, true);
                        setUnitEnabled(23, true);
                        setUnitEnabled(33, true);
                        break;
                    case 43:
                        disableOtherUnits();
                        setUnitEnabled(23, true);
                        setUnitEnabled(24, true);
                        setUnitEnabled(25, true);
                        setUnitUnaware(25, true);
                        break;
                    case 44:
                        setUnitEnabled(26, true);
                        setUnitUnaware(26, false);
                        setUnitEnabled(10, true);
                        setUnitEnabled(8, true);
                        setUnitEnabled(9, true);
                        setUnitEnabled(7, true);
                        setUnitEnabled(39, true);
                        break;
                    case 45:
                        setUnitEnabled(30, true);
                        setUnitEnabled(36, true);
                        setUnitEnabled(38, true);
                        break;
                    case 46:
                        setUnitEnabled(27, true);
                        setUnitEnabled(6, true);
                        setUnitEnabled(5, true);
                        setUnitEnabled(17, true);
                        break;
                    case 47:
                        captureState();
                        disableOtherUnits();
                        setUnitEnabled(12, true);
                        setUnitEnabled(11, true);
                        setUnitEnabled(13, true);
                        setUnitEnabled(29, true);
                        setUnitEnabled(16, true);
                        break;
                    case 48:
                        setUnitEnabled(37, true);
                        setUnitEnabled(35, true);
                        break;
                    case 49:
                        setUnitEnabled(31, true);
                        setUnitEnabled(28, true);
                        setUnitEnabled(43, true);
                        break;
                    case 50:
                        killPlayer(0, 1000);
                        break;
                    case 51:
                        clearThreadSlot(2);
                        endMission(true);
                        break;
                    case 98:
                        disableOtherUnits();
                        setUnitEnabled(43, true);
                        scheduleThread(2, 500);
                        break;
                    default:
                        break;
                }
                break;
            case 10:
                switch (event) {
                    case 37:
                        setUnitEnabled(3, true);
                        setUnitEnabled(4, true);
                        setUnitEnabled(21, true);
                        setUnitEnabled(55, true);
                        setUnitUnaware(55, true);
                        setUnitEnabled(58, true);
                        break;
                    case 38:
                        disableOtherUnits();
                        setUnitEnabled(5, true);
                        setUnitEnabled(6, true);
                        setUnitEnabled(23, true);
                        setUnitEnabled(24, true);
                        setUnitEnabled(25, true);
                        setUnitEnabled(52, true);
                        break;
                    case 39:
                        setUnitEnabled(7, true);
                        setUnitEnabled(10, true);
                        setUnitEnabled(8, true);
                        setUnitEnabled(9, true);
                        setUnitEnabled(11, true);
                        setUnitEnabled(26, true);
                        setUnitEnabled(49, true);
                        setUnitEnabled(48, true);
                        setUnitEnabled(18, true);
                        setUnitEnabled(56, true);
                        setUnitEnabled(59, true);
                        break;
                    case 40:
                        captureState();
                        disableOtherUnits();
                        setUnitEnabled(30, true);
                        setUnitEnabled(27, true);
                        setUnitEnabled(53, true);
                        setUnitEnabled(29, true);
                        break;
                    case 41:
                        setUnitEnabled(13, true);
                        setUnitEnabled(15, true);
                        setUnitEnabled(33, true);
                        setUnitEnabled(14, true);
                        setUnitEnabled(51, true);
                        setUnitEnabled(31, true);
                        setUnitEnabled(28, true);
                        setUnitEnabled(32, true);
                        setUnitUnaware(32, true);
                        setUnitEnabled(54, true);
                        break;
                    case 42:
                        disableOtherUnits();
                        setUnitEnabled(16, true);
                        setUnitEnabled(12, true);
                        setUnitEnabled(34, true);
                        setUnitEnabled(35, true);
                        setUnitEnabled(57, true);
                        setUnitEnabled(66, true);
                        break;
                    case 43:
                        startShootingActivity(45);
                        break;
                    case 44:
                        setUnitEnabled(17, true);
                        setUnitEnabled(36, true);
                        break;
                    case 45:
                        clearThreadSlot(2);
                        endMission(true);
                        break;
                    case 50:
                        killPlayer(0, 1000);
                        break;
                    case 77:
                        scheduleThread(4, 500);
                        break;
                    case 80:
                        scheduleThread(1, 500);
                        break;
                    case 98:
                        scheduleThread(2, 500);
                        break;
                    default:
                        break;
                }
                break;
            case 11:
                switch (event) {
                    case 36:
                        queueEvent(29);
                        return;
                    case 37:
                        setUnitEnabled(4, true);
                        setUnitEnabled(27, true);
                        return;
                    case 38:
                        setUnitEnabled(23, true);
                        setUnitEnabled(28, true);
                        return;
                    case 39:
                        setUnitEnabled(6, true);
                        setUnitEnabled(7, true);
                        setUnitEnabled(34, true);
                        setUnitEnabled(24, true);
                        setUnitEnabled(46, true);
                        return;
                    case 40:
                        setUnitEnabled(8, true);
                        setUnitEnabled(11, true);
                        setUnitEnabled(9, true);
                        setUnitEnabled(10, true);
                        setUnitEnabled(38, true);
                        setUnitEnabled(42, true);
                        return;
                    case 41:
                        setUnitEnabled(13, true);
                        setUnitEnabled(15, true);
                        setUnitEnabled(12, true);
                        setUnitEnabled(14, true);
                        setUnitEnabled(16, true);
                        setUnitEnabled(40, true);
                        return;
                    case 42:
                        captureState();
                        disableOtherUnits();
                        setUnitEnabled(17, true);
                        setUnitEnabled(26, true);
                        setUnitEnabled(22, true);
                        setUnitUnaware(22, true);
                        setUnitEnabled(29, true);
                        setUnitEnabled(25, true);
                        return;
                    case 43:
                        setUnitEnabled(18, true);
                        setUnitEnabled(47, true);
                        setUnitEnabled(41, true);
                        setUnitEnabled(45, true);
                        setUnitEnabled(50, true);
                        setUnitEnabled(49, true);
                        return;
                    case 44:
                        setUnitEnabled(19, true);
                        setUnitEnabled(20, true);
                        setUnitEnabled(21, true);
                        setUnitEnabled(43, true);
                        setUnitEnabled(44, true);
                        return;
                    case 50:
                        killPlayer(0, 1000);
                        break;
                    case 70:
                        captureState();
                        disableOtherUnits();
                        // The timer is started before the units are activated. All of these
                        // happen in the same call, so none is left out.
                        scheduleThread(1, 500);
                        setUnitEnabled(32, true);
                        setUnitEnabled(36, true);
                        setUnitEnabled(33, true);
                        setUnitEnabled(39, true);
                        setUnitEnabled(30, true);
                        return;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Starts a new campaign: every chapter score becomes 0, the chapter returns to 0, and every
     * event's messages may show again.
     */
    private static void reset() {
        for (int i = 0; i < chapterScores.length; i++) {
            chapterScores[i] = 0;
        }
        chapter = 0;
        for (int i = 0; i < eventShown.length; i++) {
            eventShown[i] = false;
        }
    }

    /**
     * Opens the closing message screen (state 8) with a 5-second deadline, after which paint calls
     * shutdown. When a URL is available or no exit prompt is configured, it shows string 58 with
     * left soft key 12, which handleTextAction answers by opening the URL before quitting.
     */
    private static void init() {
        menuTitle = strings[24];
        messageText = strings[58];
        // messageId always matches the index of the string used for messageText, 58 here or 57 in the
        // other branch. If that string changes, this value must change with it.
        messageId = 58;
        if ((readUrl()) != null || !hasExitPrompt(false)) {
            leftSoftKey = 12;
        } else {
            // -1 marks the alternate branch. Here leftSoftKey is not given the value 12.
            leftSoftKey = -1;
            messageText = strings[57];
            messageId = 57;
        }
        rightSoftKey = 22;
        changeState(8, true, false);
        deadline = frameTime + 5000L;
    }


	/**
	 * Switches screens. With unloadMe false it only records the target, and run() performs the
	 * switch at the start of the next frame. Otherwise it tears down what the old state owned,
	 * clears keys, sets up the new state and only then publishes it. currentState is 0 in between,
	 * so a paint during a long setup shows the state-0 screen, and needSetup forces that paint at
	 * once.
	 */
	private static void changeState(int state, boolean unloadMe, boolean needSetup) {
		nextState = state;
		forceSetup = needSetup;

        if(!unloadMe) {
			return;
		}
		int overState = currentState;
		currentState = 0;
		if(forceSetup) {
			repaintNow();
		}

        // Teardown for the state being left. States not listed own nothing to free.
        switch(overState) {
			case 3:

                // Leaving the splash drops the palette copies and image 20.
                clearPaletteImages();
				releaseImage(20);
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

                // Leaving name entry restores keypad directions for the menus.
                input = null;
				keypadDirections = true;
				break;

            case 8:

                clearTextList();
				break;

            case 9:

                // Leaving play unloads the mission through unloadMission.
                unloadMission();
				break;

            case 11:

                tableLabels = tableValues = null;
				tableTop = 0;

				// A won replay keeps the better score: the old best goes back under missionId,
				// the replayed mission, if it beats the new one (chapter was already stepped on).
				if(replayMode && missionWon && replayOldBest > chapterScores[missionId]) {
					chapterScores[missionId] = replayOldBest;
				}
				break;

            case 12:

                // Survival also drops its spawn points, so spawnSpots is null again outside
                // survival.
                unloadMission();
				spawnSpots = null;
				break;

            case 13:

                setMenuItems(null);
				break;

            case 14:

                tableLabels = tableValues = null;
				break;

            case 15:

                lines = null;
				messageText = null;
				break;

            case 16:

                tableLabels = tableValues = null;
				tableTop = 0;
				break;

            case 17:

                setMenuItems(null);
				break;

        }

		clearKeys();
		// Setup for the new state. loadMission for state 9 and startSurvival for state 12 run
		// synchronously inside this call, and setProgress repaints the briefing as they go.
		switch(state) {
			case 3:

                // The splash needs images 20 and 19 loaded, and the palette copies of image 19
                // built for every palette the splash sequence uses, before its first frame is
                // drawn.
                retainImage(20);
				retainImage(19);
				loadPendingImages();
				resetPaletteToDefault();
				for(int i = 0; i < splashPalettes.length; i++) {
					if(splashPalettes[i] != -1) {
						ensurePaletteImage(19, splashPalettes[i]);
					}
				}
				break;

            case 4:

                // Reaching the main menu discards any checkpoint.
                hasSavedState = false;
				if(!isSoundPlaying(0)) {
					playSound(0);
				}
				// The menu variant depends on fullMode and the buy setup. drawMenuItems compares
				// against the same arrays by identity to decide on the "Demo" blink.
				if(fullMode && hasMenuPrompt(true)) {
					setMenuItems(mainMenuWithBuy);
				} else {
					if(hasMenuPrompt(true)) {
						setMenuItems(mainMenuWithMore);
					} else {
						setMenuItems(mainMenuItems);
					}
				}
				break;

            case 5:

                prepareTextList();
				break;

            case 6:

                showOptionsMenu();
				break;

            case 7:

                input = new StringBuffer();
				input.append(strings[92]);
				cursorChar = '\0';
				inputMaxLength = 8;
				keypadDirections = false;
				break;

            case 8:

                showMessageText();
				break;

            case 9:

                loadMission();
				// demoDeadline uses the frameTime from before the load, because frameTime is
				// refreshed only at the end of changeState.
				demoDeadline = frameTime + 90000L;
				break;

            case 10:

                playSound(3);
				break;

            case 11:

                // In fullMode, the results screen is replaced by init's closing message.
                if(fullMode) {
					init();
				} else {
					showResults();
				}
				break;

            case 12:

                startSurvival();
				break;

            case 13:

				int[] slots = playMenuItems;
				// Groups 0 and 12 lose item 40, and group 0 also loses item 46. removeMenuItem
				// returns a new array, so playMenuItems itself is never changed.
				if (0 == chapter || 12 == chapter) {
					slots = removeMenuItem(slots, 40);
				}
				if (0 == chapter) {
					slots = removeMenuItem(slots, 46);
				}

				setMenuItems(slots);
				menuTitle = strings[42];
				break;

            case 14:

                survivalTable = false;
				fillScoreTable();
				break;

            case 15:

                showReplayList();
				break;

            case 16:

                menuTitle = strings[46];
				tableLabels = new String[2];
				tableValues = new String[2];
				tableLabels[0] = strings[83];
				// Shows the selected mission's stored score and the campaign total.
				tableValues[0] = "" + chapterScores[chapter];
				tableLabels[1] = strings[84];
				tableValues[1] = "" + sumChapterScores();
				tableTop = 20;
				break;

            case 17:

                if(fullMode && hasMenuPrompt(true)) {
					setMenuItems(helpMenuWithDemo);
				} else {
					if(hasMenuPrompt(true)) {
						setMenuItems(helpMenuWithMore);
					} else {
						setMenuItems(helpMenuItems);
					}
				}
				menuItems = refreshToggleLabels(menuItems);
				menuTitle = strings[38];
				break;

        }
		// Resetting frameTime after setup keeps the load time out of the next frame's delta.
		frameTime = System.currentTimeMillis();
		currentState = nextState;
	}

	/**
	 * Resets the cursor and scroll. visibleCount 0 makes processMenuKey ignore keys until the menu
	 * has been drawn once.
	 */
	private static void setMenuItems(int[ ] items) {
		menuItems = items;
		cursor = 0;
		scrollOffset = 0;
		visibleCount = 0;
	}

	/**
	 * Draws a titled panel centered in the 173-pixel area below y 32, with as many rows as fit.
	 * Example: a row height of 15 gives (173 - 15 - 10) / 15 = 9 rows. visibleCount is set to the
	 * end index of the drawn rows, for processMenuKey.
	 */
	private static void drawMenuPanel(Painter g, int x, int y, int width, int height, String title) {
		if(null == menuItems) {
			return;
		}
		int rowHeight = fontHeights[1];
		int titleHeight = rowHeight;

		int rows = Math.min((173 - titleHeight - 10) / rowHeight, menuItems.length);

		int panelHeight = rows * rowHeight + titleHeight + 10;

		int panelY = 32 + (173 - panelHeight) / 2;
		int rowY = panelY + titleHeight + 5;

		drawPanel(g, 26, panelY, 270, panelHeight);

		drawText(g, title, 1, 161, rowY - titleHeight / 2, Graphics.HCENTER | Graphics.VCENTER);

		visibleCount = Math.min(scrollOffset + rows, menuItems.length);

		// The selected row is drawn 10 pixels wider in font 1. The other rows are inset by 5
		// pixels on each side and drawn in font 2.
		for(int i = scrollOffset; i < visibleCount; i++) {

			String label = strings[menuItems[i]];
            int itemY = rowY + (i - scrollOffset) * rowHeight;

			boolean selected = (cursor == i);

			int itemX = 31, itemW = 260;
			if(!selected) {
				itemX += 5;
				itemW -= 10;
			}
			drawTiledBar(g, itemX, itemY, itemW, rowHeight);
			drawText(g, label, selected ? 1 : 2, itemX + itemW / 2, itemY + rowHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
		}
	}

	/**
	 * Draws menu bars at the left, 17 pixels apart from y 124. A bar starts at 126 pixels wide and
	 * grows to fit long labels in font 3 with padding, and the selected bar is 8 pixels wider.
	 * When the cursor passes the visible rows, the window moves so that the cursor is the last
	 * visible row.
	 */
	private static void drawMenuItems(Painter g) {
		visibleCount = menuItems.length;
		int start = 0, end = menuItems.length;
		int btnW = 126;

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

		if(cursor >= visibleRows) {
			start = cursor - visibleRows + 1;
			end = start + visibleRows;
		}

		if(menuItems == mainMenuWithBuy || fullMode && menuItems == mainMenuItems) {
			// "Demo" blinks: it is shown on 8 of every 16 frames drawn.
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

			if (menuItems[i] == 30) {
                drawText(g, moreGamesLabel, (i == cursor) ? 3 : 2, selected + 4, rowY + 131, Graphics.LEFT | Graphics.VCENTER);
			} else {
				drawText(g, strings[menuItems[i]], (i == cursor) ? 3 : 2, selected + 4, rowY + 131, Graphics.LEFT | Graphics.VCENTER);
			}

			n++;
		}
	}

	/**
	 * The footer is a 9-pixel bar at y 231. The left label is drawn at x 1 and the right label
	 * right-aligned at x 319, both in font 0, and a null label is left out.
	 */
	private static void drawFooter(Painter g, String left, String right) {
		g.setColor(3352860);
		g.fillRect(0, 231, 320, 9);
		g.setColor(8488839);
		g.drawLine(0, 231, 320, 231);

		if(null != left) {
			drawText(g, left, 0, 1, 236, Graphics.LEFT | Graphics.VCENTER);
		}

		if(null != right) {
			drawText(g, right, 0, 319, 236, Graphics.RIGHT | Graphics.VCENTER);
		}
	}

	/**
	 * Returns the chosen item id for fire (4) or key 7, and 33 for keys 8 and 9; it returns -1
	 * after moving or for any other key. Up and down wrap through floorMod, so up from the first
	 * item selects the last, and the scroll offset follows the cursor. A menu that has not been
	 * drawn yet (visibleCount 0) ignores keys.
	 */
	private static int processMenuKey(int key) {
		if(null == menuItems) {
			return -1;
		}
		if(0 == menuItems.length) {
			return -1;
		}
		if(0 == visibleCount) {
			return -1;
		}

		if(key == 2) {
			cursor++;
		} else if(key == 0) {
			cursor--;
		} else {
			if(key == 4 || key == 7) {
				return menuItems[cursor];
			}
			if(key == 8 || key == 9) {
				return 33;
			}
		}

		cursor = floorMod(cursor, menuItems.length);
		if(cursor < scrollOffset) {
			scrollOffset = cursor;
		}

		if(cursor >= visibleCount) {
			// Keeps the cursor on the last visible row by shifting the window. visibleCount -
			// scrollOffset is the number of visible rows.
			scrollOffset = cursor - (visibleCount - scrollOffset - 1);
		}
		return -1;
	}

	/**
	 * Returns a new array without any occurrence of the value; src is left unchanged.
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

	/**
	 * Fills the screen. Once image 5 is retained, as loadResources arranges, it also draws the
	 * backdrop frame at the center.
	 */
	private static void drawBackground(Painter g) {

		g.setColor(4589575);
		g.fillRect(0, 0, 320, 240);

		if(isImageRetained(5)) {
			drawFrame(g, 603, 160, 120);
		}
	}

	private static void drawHeader(Painter g) {
		drawTiledBar(g, 8, 4, 303, 16);

		drawText(g, menuTitle, 2, 159, 12, Graphics.HCENTER | Graphics.VCENTER);
	}

	/**
	 * Draws the fill, the texture frame clipped to the panel, two outlines and the four corner
	 * frames. The clip is then reset to the whole screen, not to the caller's clip.
	 */
	private static void drawPanel(Painter g, int x, int y, int width, int height) {
		g.setColor(8978432);
		g.fillRect(x, y, width, height);

		g.setClip(x, y, width, height);
		drawFrame(g, 590, x, y);
		g.setClip(0, 0, 320, 240);

		g.setColor(0);
		g.drawRect(x, y, width, height);
		g.setColor(8488839);
		g.drawRect(x + 1, y + 1, width - 2, height - 2);

		drawFrame(g, 585, x, y);
		drawFrame(g, 586, x + width, y);

		drawFrame(g, 587, x, y + height);
		drawFrame(g, 588, x + width, y + height);
	}

	/**
	 * Draws end caps 596 and 598 with middle tiles 597 between them, all centered vertically in
	 * the bar. Example: caps 10 pixels wide and tiles 8 wide in a 50-pixel bar give (50 - 20) / 8
	 * + 1 = 4 tiles, and the last tile may run under the right cap.
	 */
	private static void drawTiledBar(Painter g, int x, int y, int width, int height) {
		int tiles = Math.max(0, width - frameWidth(596) - frameWidth(598)) / frameWidth(597) + 1;
		int cy = y + height / 2;
		int cx = x + frameWidth(596) + frameWidth(597) / 2;

		for(int i = 0; i < tiles; i++) {
			drawFrame(g, 597, cx, cy);
			cx += frameWidth(597);
		}

		drawFrame(g, 596, x + frameWidth(596) / 2, cy);
		drawFrame(g, 598, x + width - frameWidth(598) / 2, cy);
	}

	/**
	 * Fills the screen and repeats frame 604 along the bottom edge, ceil(320 / width) times; a
	 * 48-pixel frame gives 7 copies. overlay adds frame 605, anchored at the bottom-right corner.
	 */
	private static void drawBackdrop(Painter g, boolean overlay) {
		g.setColor(4589575);
		g.fillRect(0, 0, 320, 240);

		if(!isImageRetained(5)) {
			return;
		}

		short w = frameWidth(604);
		int cols = 320 / w + ((0 != 320 % w) ? 1 : 0);

		for(int i = 0; i < cols; i++) {
			drawFrame(g, 604, i * w, 240);
		}

		if(overlay) {
			drawFrame(g, 605, 320, 240);
		}
	}

	/**
	 * Vertical scroll bar made of cap 599, tiles 600 and cap 601, with thumb 602 placed by
	 * position in 0..height. Example: height 167, a thumb 20 high and position 167 put the thumb
	 * center at y + 10 + 147 + 1.
	 */
	private static void drawSlider(Painter g, int x, int y, int width, int height, int position) {
		int tiles = Math.max(0, height - frameHeight(599) - frameHeight(601)) / frameHeight(600) + 1;
		int cx = x + width / 2;
		int cy = y + frameHeight(599) + frameHeight(600) / 2;

		for(int i = 0; i < tiles; i++) {
			drawFrame(g, 600, cx, cy);
			cy += frameHeight(600);
		}

		drawFrame(g, 599, cx, y + frameHeight(599) / 2);
		drawFrame(g, 601, cx, y + height - frameHeight(601) / 2);

		short thumbH = frameHeight(602);
		drawFrame(g, 602, cx, y + thumbH / 2 + (height - thumbH) * position / height + 1);
	}

	/**
	 * Wraps messageText in font 1 to 268 pixels and shows as many lines as fit.
	 */
	private static void prepareTextList() {
		int areaHeight = null == menuTitle ? 201 : 173;
		lines = wrapText(messageText, 1, 268);
		textFont = 1;
		lineCount = lines.size();
		firstLine = 0;
		// Without a menuTitle, the text area is 201 pixels tall instead of 173. endLine is exclusive.
		endLine = Math.min(lineCount, firstLine + areaHeight / fontHeights[1]);
	}

	private static void clearTextList() {
		lines = null;
		messageText = null;
	}

	private static void drawTextList(Painter g) {
		drawBackdrop(g, false);
		drawHeader(g);
		drawPanel(g, 10, 27, 300, 184);
		int y = menuTitle == null ? 4 : 32;
		int dh = fontHeights[textFont];
		for(int i = firstLine; i < endLine; i++) {
			drawText(g, (String)lines.elementAt(i), textFont, 22, y + (i - firstLine) * dh, Graphics.TOP | Graphics.LEFT);
		}

		if(endLine - firstLine != lineCount) {
			drawSlider(g, 295, 34, 4, 167, firstLine * 167 / (lineCount + firstLine - endLine));
		}
		drawFooter(g, null, strings[10]);
	}

	/**
	 * Scrolls the window one line for up (0) or down (2). Returns true only if it scrolled, and
	 * callers treat false as meaning the key is free for another action. Example: with 10 lines
	 * and window 0..6, down makes lineCursor 6, which equals endLine, so the window moves to 1..7.
	 */
	private static boolean moveTextCursor(int key, boolean ok) {
		if(key == 2) {
			lineCursor = endLine - 1;
			if(lineCursor < lineCount - 1) {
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

	private static void showOptionsMenu() {
		setMenuItems(optionsMenuItems);
		// The labels are updated in place, which also changes the shared optionsMenuItems array.
		menuItems = refreshToggleLabels(menuItems);
		menuTitle = strings[27];
	}

	/**
	 * Handles keys on the options screen. Back returns to the main menu, and the toggle items flip
	 * sound or vibration and update their labels. Only the vibration choice is saved at once,
	 * through saveRecords. vibrate(1000) runs after the flip, so turning vibration on gives
	 * feedback and turning it off gives none.
	 */
	private static void handleMenuInput(int key) {
		switch(processMenuKey(key)) {
			case 33:
                changeState(4, true, false);
				return;

            case 34:
			case 35:
                soundOn = !soundOn;
                stopSounds(soundOn);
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
	 * Rewrites each toggle item in place to the label that matches the current setting: 34 or 35
	 * for sound, 36 or 37 for vibration. The array passed in is changed and also returned.
	 */
	private static int[ ] refreshToggleLabels(int[ ] items) {
		for(int i = 0; i < items.length; i++) {
			switch(items[i]) {
				case 34:
				case 35:

                    items[i] = (soundOn ? 34 : 35);
					break;

                case 36:
				case 37:

                    items[i] = (vibrationOn ? 36 : 37);
					break;
			}
		}
		return items;
	}

	/**
	 * Empty means no accepted character and no pending one. The footer then hides its labels, and
	 * submitting is refused.
	 */
	private static boolean isInputEmpty() {
		return (0 == input.length() && '\0' == cursorChar);
	}

	/**
	 * Moves the pending character into input when there is one and there is room. Otherwise the
	 * character stays pending.
	 */
	private static boolean appendInputChar() {
		if((input.length() < inputMaxLength) && ('\0' != cursorChar)) {
			input.append(cursorChar);
			cursorChar = '\0';
			return true;
		}
		return false;
	}

	/**
	 * Loads the text for messageId and wraps it for state 8.
	 */
	private static void showMessageText() {
		messageText = strings[messageId];
		prepareTextList();
	}

	/**
	 * Handles a soft key on message screens. run() passes leftSoftKey for keys 4 and 7,
	 * rightSoftKey for key 8, and 10 for key 9. Example: message 56 uses soft keys 8 and 9, so
	 * fire turns sound on, key 8 (passed as 9) turns it off, and key 9 (passed as 10) quits.
	 */
	private static void handleTextAction(int key) {
		String url;
		switch(messageId) {
			case 23:
			case 58:

                if(key != 12 && key != 21) {
					if(key == 22) {
						shutdown();
						return;
					}
					break;
				}
				stopPlayback();
				if((url = readUrl()) != null) {
					try {
						midlet.platformRequest(url);
					} catch(Exception ex) {
					}
				}
				shutdown();
				return;

            // Message 50 comes from main menu item 29, with soft keys 8 and 9. Confirming (8) may
            // open a follow-up message before quitting; any other key returns to the main menu.
            case 50:
				if(key == 8) {
					if(fullMode) {
						if(hasMenuPrompt(false)) {
							menuTitle = strings[24];
							messageText = strings[58];
							messageId = 58;
							leftSoftKey = 12;
							rightSoftKey = 22;
							changeState(8, true, false);
							deadline = frameTime + 5000L;
						} else if(readUrl() == null && hasExitPrompt(false)) {
							menuTitle = strings[24];
							messageText = strings[57];
							messageId = 57;
							leftSoftKey = -1;
							rightSoftKey = 22;
							changeState(8, true, false);
							deadline = frameTime + 5000L;
						} else {
							shutdown();
						}
						stopPlayback();
						return;
					}
					if(hasMenuPrompt(false)) {
						menuTitle = strings[23];
						messageText = strings[23];
						messageId = 23;
						leftSoftKey = 21;
						rightSoftKey = 22;
						changeState(8, true, false);
						deadline = frameTime + 5000L;
						stopPlayback();
						return;
					}
					shutdown();
					return;
				}
				changeState(4, true, false);
				return;

            case 51:
				// Messages 51, 52 and 54 come from the in-mission menu while the mission stays
				// loaded. Setting currentState and nextState directly returns to play without
				// changeState, so nothing is reloaded; only the confirming key does more.
				clearTextList();
				// On resume, the game returns to play (state 9), or to state 12 if spawnSpots is
				// set. This is set directly, without the load step in changeState.
				nextState = currentState = 9;
				if(spawnSpots != null) {
					nextState = currentState = 12;
				}
				if(key == 8) {
					shutdown();
					return;
				}
				break;

            case 52:
				clearTextList();
				nextState = currentState = 9;
				if(spawnSpots != null) {
					nextState = currentState = 12;
				}
				if(key == 8) {
					hasSavedState = false;
					// Restarts the mission from scratch. The checkpoint is dropped, and mission
					// 13, which holds the survival data, goes back to state 12.
					changeState(missionId == 13 ? 12 : 9, true, false);
					return;
				}
				break;

            case 53:
				// Message 53 comes from play menu item 41 when a campaign is in progress.
				// Confirming resets the campaign and starts chapter 0 with a forced loading
				// screen.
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
				if(spawnSpots != null) {
					nextState = currentState = 12;
				}
				if(key == 8) {
					endReplay();
					changeState(4, true, false);
					return;
				}
				break;

            case 56:
				if(key == 10) {
					shutdown();
					return;
				}
				// Any other key decides sound. 8, the left soft key's value, turns it on, and the
				// right soft key's value turns it off; then the splash starts.
				soundOn = key == 8;
				stopSounds(soundOn);
				changeState(3, true, false);
				break;

            case 57:
				if(key == 22) {
					shutdown();
					return;
				}
				break;

            case 59:
			case 65:
				if(key == 8) {
					// Messages 59 and 65 come from main menu items 24 and 30. Confirming opens the
					// URL only when the buy setup allows menu prompts, and then quits; any other
					// key returns to the main menu.
					System.out.println("Exit is true");
					stopPlayback();
					if(hasMenuPrompt(true) && ((url = readUrl()) != null)) {
						try {
							midlet.platformRequest(url);
						} catch(Exception ex) {
						}
					}
					shutdown();
					return;
				}
				changeState(4, true, false);
				return;

            default:
				break;
        }
	}

	/**
	 * Stream layout: a bullet type count and six ints per type. The 8 active slots are allocated
	 * here and marked free (-1) only when loadMission runs.
	 */
	private static void loadBullets(DataInputStream ds) throws IOException {
		bullets = new int[8][10];
		bulletTypes = new int[ds.readShort()][6];
		for (int i = 0; i < bulletTypes.length; i++) {
			for (int x = 0; x < 6; x++) {
				bulletTypes[i][x] = ds.readInt();
			}
		}
		new StringBuffer().append("Bullets loaded: ").append(bulletTypes.length).toString();
	}

	/**
	 * Fires a bullet from (x, y) in direction dir at the type's speed. Its velocity is speed * cos
	 * and speed * sin per 1024 ms. The firing sound plays even when all 8 slots are busy and no
	 * bullet is made.
	 */
	static void spawnBullet(int type, int x, int y, int dir, int owner) {
		int idx;
		// first slot whose type field is -1 is free
		for(idx = 0; idx < 8 && -1 != bullets[idx][6]; idx++) {
		}
		stopPlayback();
		playSound(5);
		if(idx == 8) {
			return;
		}
		int[] bullet = bullets[idx];
		setSinCos(dir, bulletTypes[type][1]);
		bullet[0] = x;
		bullet[1] = y;
		bullet[2] = 0;
		bullet[3] = polarX;
		bullet[4] = polarY;
		bullet[5] = owner;
		bullet[6] = type;
		bullet[7] = 0;
		bullet[8] = dir;
		bullet[9] = 0;
	}

	/**
	 * Allocates the 64 effect slots, then creates each effect type and calls its load with the
	 * stream.
	 */
	private static void loadEffects(DataInputStream ds) throws IOException {
		effectSlots = new Effect[64];
		for(int i = 0; i < 64; i++) {
			effectSlots[i] = new Effect();
		}

		effectTypes = new EffectType[ds.readShort()];

		for(int i = 0; i < effectTypes.length; i++) {
			effectTypes[i] = new EffectType();
			effectTypes[i].load(ds);
		}

		new StringBuffer().append("Effects loaded: ").append(effectTypes.length).toString();
	}

	/**
	 * Returns the slot index used, or -1 when all 64 slots are busy. The type's start receives the
	 * slot, the position and the target.
	 */
	final static int spawnEffect(final int effectType, final int[ ] pos, final Object target) {
		for(int i = 0; i < 64; i++) {
			final Effect e = effectSlots[i];
			if(null == e.handler) {
				e.handler = effectTypes[effectType];
				e.handler.start(e, pos, target);
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns the cell code at cell (x, y), or 1 for a cell off the map.
	 */
	static int getMapCell(int x, int y) {
		if(x >= 0 && y >= 0 && x < mapWidth && y < mapHeight) {
			return tileData[y * mapWidth + x];
		}
		return 1;
	}


//-----------------------------------------------------------------------------

    /**
     * Tests whether the box centred on (x, y), with half-extents w and h, overlaps a solid tile.
     * Cells outside the map count as solid. When the call returns, blockCode holds the code of
     * the last cell examined.
     */
    static boolean collides(int x, int y, int w, int h) {
        blockCode = 0;

        if (tileData == null) return false;

        // AABB bbox
        intersectBbox[ 0 ] = x - w;
        intersectBbox[ 2 ] = x + w;
        intersectBbox[ 1 ] = y - h;
        intersectBbox[ 3 ] = y + h;

        // The cell ranges include both edges, so a box edge lying on a cell boundary also visits
        // the next cell. The strict overlap test below then ignores that cell.
        int rangeStartX = floorDiv( intersectBbox[ 0 ] , tileWidth );
        int rangeEndX = floorDiv( intersectBbox[ 2 ] , tileWidth );

        int rangeStartY = floorDiv( intersectBbox[ 1 ] , tileHeight );
        int rangeEndY = floorDiv( intersectBbox[ 3 ] , tileHeight );

        for ( int cellX = rangeStartX; cellX <= rangeEndX; cellX++ )
        {
            for ( int cellY = rangeStartY; cellY <= rangeEndY; cellY++ )
            {
                if ( !isBlocked( cellX, cellY ) )
                    continue;

                frameRect[ 0 ] = cellX * tileWidth;
                frameRect[ 2 ] = frameRect[ 0 ] + tileWidth;
                frameRect[ 1 ] = cellY * tileHeight;
                frameRect[ 3 ] = frameRect[ 1 ] + tileHeight;

                // Overlap of the bbox with the cell
                int left = Math.max( intersectBbox[ 0 ], frameRect[ 0 ] );
                int top = Math.max( intersectBbox[ 1 ], frameRect[ 1 ] );
                int right = Math.min( intersectBbox[ 2 ], frameRect[ 2 ] );
                int bottom = Math.min( intersectBbox[ 3 ], frameRect[ 3 ] );
                clipRect[ 0 ] = left;
                clipRect[ 1 ] = top;
                clipRect[ 2 ] = right;
                clipRect[ 3 ] = bottom;

                if ( left < right && top < bottom )
                {
                    boolean blocked = true;

                    // Each branch keeps the solid half of the cell on the side where the two named
                    // neighbours are solid. If no such pair of neighbours is solid, the slope does
                    // not block at all. The neighbour checks overwrite blockCode, which is why
                    // this test comes after reading it.
                    if ( blockCode == 3 ) // Diagonal tile, its orientation follows the solid neighbours
                    {
                        // Each test keeps one triangle of the cell. With solid cells to the left
                        // and above, the box blocks only when its overlap reaches the upper-left
                        // half, that is when its top is above cellBottom - (overlapLeft -
                        // cellLeft). Example with a 16-unit cell at 0: an overlap at left 12 and
                        // top 5 needs 5 < 4, so the box passes.
                        if ( isBlocked( cellX - 1, cellY ) && isBlocked( cellX, cellY - 1 ) )
                            blocked = clipRect[ 1 ] < ( frameRect[ 3 ] - clipRect[ 0 ] ) + frameRect[ 0 ];
                        else if ( isBlocked( cellX + 1, cellY ) && isBlocked( cellX, cellY - 1 ) )
                            blocked = clipRect[ 1 ] - frameRect[ 1 ] < clipRect[ 2 ] - frameRect[ 0 ];
                        else if ( isBlocked( cellX + 1, cellY ) && isBlocked( cellX, cellY + 1 ) )
                            blocked = clipRect[ 3 ] > ( frameRect[ 3 ] - clipRect[ 2 ] ) + frameRect[ 0 ];
                        else if ( isBlocked( cellX - 1, cellY ) && isBlocked( cellX, cellY + 1 ) )
                            blocked = clipRect[ 3 ] - frameRect[ 1 ] > clipRect[ 0 ] - frameRect[ 0 ];
                        else
                            blocked = false;
                    }
                    if ( blocked )
                        return true;
                }
            }
        }
        return false;
    }

    /**
     * Codes 1, 2 and 3 are solid, and every other code is open. Cells off the map return true with
     * code 2. Callers read the code from blockCode after the call.
     */
    static boolean isBlocked(int cellX, int cellY)
    {
        if ( cellX < 0 || cellY < 0 || cellX >= mapWidth || cellY >= mapHeight )
        {
            blockCode = 2;
            return true;
        }

        blockCode = tileData[cellY * mapWidth + cellX];
        switch ( blockCode )
        {
        case 1:
        case 2:
        case 3:
            return true;
        }
        return false;
    }


    /**
     * Samples the segment from p0 to p1 at steps no longer than the smaller tile side, starting
     * one step past p0. Returns true at the first sample that lands on a solid cell of code 1 or
     * 3, and copies that point into out when out is given. Code 2 cells, and cells off the map,
     * which isBlocked also gives code 2, are passed over.
     */
    static boolean sweepHit(int[] p0, int[] p1, int[] out) {
        // Example: a distance of 100 with tiles 16 wide gives 7 samples, at 1/7 through 7/7 of the
        // way, so the end point is tested and p0 is not. A distance of zero gives no samples and
        // returns false. updateGame passes the bullet itself as out, so the bullet's position
        // moves to the hit point.
        int d = approxHypot( p0[0] - p1[0], p0[1] - p1[1] );
        int minTileSize = Math.min( tileWidth, tileHeight );
        int steps = ( d + minTileSize - 1 ) / minTileSize;

        for ( int i = 1; i <= steps; i++ )
        {
            lerpVector3( sweepPoint, p0, p1, 0, steps, i );
            if (isBlocked( floorDiv( sweepPoint[0] , tileWidth ), floorDiv( sweepPoint[1] , tileHeight ) ) && 2 != blockCode ) {
                if ( null != out )
                    copyVector3( out, sweepPoint );
                return true;
            }
        }
        return false;
    }


    /**
     * Fills bbox with the rectangle of scene object objIndex, drawn at its stored position.
     */
    private static void loadObjectBounds( int objIndex, int[] bbox )
    {
        int i = objIndex * 3;
        // fills bbox[0..3]
        computeFrameRect( sceneObjects[i + 0], sceneObjects[i + 1], sceneObjects[i + 2], bbox, 0 );
    }

    /**
     * Draws one scenery layer inside the current clip, which render has translated into world
     * coordinates. Layer 0 first draws the repeating background. Then only the objects in grid
     * cells touching the clip are drawn, in index order.
     */
    private static void drawLayer( Painter g, int layer ) {
        int left = g.graphics.getClipX();
        int top = g.graphics.getClipY();
        int right = left + g.graphics.getClipWidth();
        int bottom = top + g.graphics.getClipHeight();

        // Draw background layer first
        if (0 == layer && -1 != backgroundTile) {
            // The background starts at left - (left / 4) % step, so on screen it moves by a
            // quarter of the camera's movement. Example with step 64: when left goes from 0 to 40,
            // the tiles shift by only 10 screen pixels.
            int dx = (left >> 2) % backgroundStepX;
            int dy = (top >> 2) % backgroundStepY;
            int startX = left - dx;
            int startY = top - dy;
            int endX = startX + backgroundWidth;
            int endY = startY + backgroundHeight;
            for (int x = startX; x < endX; x += backgroundStepX) {
                for (int y = startY; y < endY; y += backgroundStepY) {
                    drawFrame(g, backgroundTile, x, y);
                }
            }
        }

        // Hide all objects
        int j = 0;
        // Clears the flags eight at a time. The loop after it clears the last few. When objectCount
        // is 8 or less, only the second loop runs.
        while (j < objectCount - 8) {
            objectVisible[j++] = false;
            objectVisible[j++] = false;
            objectVisible[j++] = false;
            objectVisible[j++] = false;
            objectVisible[j++] = false;
            objectVisible[j++] = false;
            objectVisible[j++] = false;
            objectVisible[j++] = false;
        }
        for (; j < objectCount; j++) {
            objectVisible[j] = false;
        }

        // Calc. tile ranges
        int rangeStartX = floorDiv(left - layerBounds[layer << 2], cellWidth);
        int rangeEndX = floorDiv(right - 1 - layerBounds[layer << 2], cellWidth) + 1;
        int rangeStartY = floorDiv(top - layerBounds[(layer << 2) + 1], cellHeight);
        int rangeEndY = floorDiv(bottom - 1 - layerBounds[(layer << 2) + 1], cellHeight) + 1;
        int cellsX = layerCells[layer << 1];
        int cellsY = layerCells[(layer << 1) + 1];
        // Clamp to available cells
        if (rangeStartX < 0) rangeStartX = 0;
        if (rangeEndX >= cellsX) rangeEndX = cellsX;
        if (rangeStartY < 0) rangeStartY = 0;
        if (rangeEndY >= cellsY) rangeEndY = cellsY;

        // Enable objects of visible cells only
        for (int x = rangeStartX; x < rangeEndX; x++) {
            for (int y = rangeStartY; y < rangeEndY; y++) {
                // An object that spans several cells is flagged once for each cell, and the flag
                // keeps it from being drawn more than once.
                short[] ci = cellLists[layer][x + y * cellsX];
                for (int k = 0; k < ci.length; k++) {
                    objectVisible[ci[k]] = true;
                }
            }
        }
        // Draw the visible objects of the layer
        int first = layerOffsets[layer];
        int last = layerOffsets[layer + 1];
        for (int i = first; i < last; i++) {
            if (objectVisible[i]) {
                int o = i * 3;
                drawFrame(g, sceneObjects[o], sceneObjects[o + 1], sceneObjects[o + 2]);
            }
        }
    }

    /**
     * Builds an 80-by-80 grid for each of the 3 layers and lists which objects overlap each cell.
     * Each layer's bounds go into layerBounds and its cell counts into layerCells. This must be run again
     * whenever sceneObjects or layerOffsets change.
     */
    private static void buildCellIndex(int layerCount, int gridWidth, int gridHeight) {
        // Grid size
        cellWidth = 80;
        cellHeight = 80;

        // Prepare
        layerBounds = new int[12];
        layerCells = new int[6];
        cellLists = new short[ 3 ][][];
        for (int layer = 0; layer < 3; layer++) {
            // Objects of this layer
            int start = layerOffsets[layer];
            int end = layerOffsets[layer + 1];

            // Detect bbox
            layerRect[0] = 0;
            layerRect[1] = 0;
            layerRect[2] = 0;
            layerRect[3] = 0;

            // ... of all objects
            for (int j = start; j < end; j++) {
                loadObjectBounds(j, objectBounds);
                if (0 == layerRect[0] && 0 == layerRect[2]) {
                    layerRect[0] = objectBounds[0];
                    layerRect[2] = objectBounds[2];
                } else {
                    layerRect[0] = Math.min(layerRect[0], objectBounds[0]);
                    layerRect[2] = Math.max(layerRect[2], objectBounds[2]);
                }
                if (0 == layerRect[1] && 0 == layerRect[3]) {
                    layerRect[1] = objectBounds[1];
                    layerRect[3] = objectBounds[3];
                } else {
                    layerRect[1] = Math.min(layerRect[1], objectBounds[1]);
                    layerRect[3] = Math.max(layerRect[3], objectBounds[3]);
                }
            }

            layerBounds[layer << 2] = layerRect[0];
            layerBounds[(layer << 2) + 1] = layerRect[1];
            layerBounds[(layer << 2) + 2] = layerRect[2];
            layerBounds[(layer << 2) + 3] = layerRect[3];
            int originX = layerRect[0];
            int originY = layerRect[1];
            int spanX = layerRect[2] - originX;
            int spanY = layerRect[3] - originY;
            // Cells needed to cover the span, rounded up: a span of 170 needs (170 + 79) / 80 = 3
            // columns.
            int px = (spanX + cellWidth - 1) / cellWidth;
            int py = (spanY + cellHeight - 1) / cellHeight;
            layerCells[layer << 1] = px;
            layerCells[(layer << 1) + 1] = py;
            short[] c = new short[px * py];

            // Calc. # objects per cell
            for (int j = start; j < end; j++) {
                loadObjectBounds(j, objectBounds);
                objectBounds[0] -= originX;
                objectBounds[1] -= originY;
                objectBounds[2] -= originX;
                objectBounds[3] -= originY;
                for (int x = objectBounds[0] / cellWidth; x <= (objectBounds[2] - 1) / cellWidth; x++) {
                    for (int y = objectBounds[1] / cellHeight; y <= (objectBounds[3] - 1) / cellHeight; y++) {
                        c[x + y * px]++;
                    }
                }
            }

            // Create array and assign objects accordingly
            cellLists[layer] = new short[px * py][];
            for (int x = 0; x < px; x++) {
                for (int y = 0; y < py; y++) {
                    cellLists[layer][x + y * px] = new short[c[x + y * px]];
                }
            }
            for (int j = start; j < end; j++) {
                loadObjectBounds(j, objectBounds);
                objectBounds[0] -= originX;
                objectBounds[1] -= originY;
                objectBounds[2] -= originX;
                objectBounds[3] -= originY;
                for (int x = objectBounds[0] / cellWidth; x <= (objectBounds[2] - 1) / cellWidth; x++) {
                    for (int y = objectBounds[1] / cellHeight; y <= (objectBounds[3] - 1) / cellHeight; y++) {
                        short[] ci = cellLists[layer][x + y * px];
                        // Filling at ci.length - c while c counts down stores objects in index
                        // order: a cell holding 3 objects gets the first at 0, then 1, then 2.
                        ci[ci.length - c[x + y * px]] = (short) j;
                        c[x + y * px]--;
                    }
                }
            }

            // Done
            System.gc();
        }
    }

    /**
     * Stream layout: a point count byte; then per point x and y shorts, converted to fixed point,
     * and one unsigned byte kept in [4]. Index [3] is set to the distance along the route up to
     * that point.
     */
    private static int[][] loadRoute(DataInputStream in) throws IOException {
        int[][] segments = new int[in.readByte()][5];
        for (int i = 0; i < segments.length; i++) {
            segments[i][0] = in.readShort() << 16;
            segments[i][1] = in.readShort() << 16;
            segments[i][4] = in.readUnsignedByte();
        }
        computeRouteLengths(segments);
        return segments;
    }

    /**
     * Accumulates approximate segment lengths, so segments[i][3] is the distance from the start to
     * point i; point 0 keeps the 0 from allocation. Example: points (0,0), (3,0), (3,4) in fixed
     * point get 3.0 and 7.0.
     */
    static void computeRouteLengths(int[][] segments) {
        int len = 0;
        for (int i = 1; i < segments.length; i++) {
            subVector2(segmentDelta, segments[i], segments[i - 1]);
            len += lengthVector2(segmentDelta);
            segments[i][3] = len;
        }
    }

    /**
     * Writes the point at distance d along the route, using the first segment that ends at or
     * after d. A d beyond the end leaves out unchanged.
     */
    static void routePointAt(int[] out, int[][] segments, int d) {
        for (int i = 1; i < segments.length; i++) {
            if (d <= segments[i][3]) {
                lerpVector2(out, segments[i - 1], segments[i], segments[i - 1][3], segments[i][3], d);
                return;
            }
        }
    }

    static int routeAngleAt(int[][] segments, int d, int dt) {
        for (int i = 1; i < segments.length; i++) {
            if (d <= segments[i][3]) {
                subVector2(routeDelta, segments[i], segments[i - 1]);
                return floorMod(atan2Fixed(routeDelta[0], routeDelta[1]), 411776);
            }
        }
        return Integer.MIN_VALUE;
    }

    private static void loadSubtypeStats(DataInputStream in) throws IOException {
        subtypeStats = new int[in.readShort()][7];
        for (int i = 0; i < subtypeStats.length; i++) {
            subtypeStats[i][0] = in.readInt();
            subtypeStats[i][1] = in.readInt();
            subtypeStats[i][2] = in.readUnsignedShort();
            subtypeStats[i][3] = in.readInt();
            subtypeStats[i][4] = in.readInt();
            subtypeStats[i][5] = in.readInt();
            subtypeStats[i][6] = in.readInt();
        }
    }

    private static void loadUnits(DataInputStream in) throws IOException {
        // The object count is one unsigned byte, so there are at most 255 objects. Every type
        // index read below must be a row that loadSubtypeStats has already loaded.
        actorSlots = new GameUnit[in.readUnsignedByte()];
        for (int i = 0; i < actorSlots.length; i++) {
            int typeIdx = in.readUnsignedByte();
            GameUnit unit = new GameUnit(subtypeStats[typeIdx][0]);
            actorSlots[i] = unit;
            unit.ownerId = i;
            unit.subtype = typeIdx;
            unit.stats = subtypeStats[typeIdx];
            unit.screenX = in.readShort();
            unit.screenY = in.readShort();
            unit.extraOffset = in.readShort();
            unit.pathIndex = in.readByte();
        }
        new StringBuffer().append("Objects loaded: ").append(actorSlots.length).toString();

        // Load route data
        routes = new int[in.readShort()][][];
        for (int i = 0; i < routes.length; i++) {
            routes[i] = loadRoute(in);
        }
        new StringBuffer().append("Routes loaded: ").append(routes.length).toString();

        // Reset all objects
        for (int i = 0; i < actorSlots.length; i++) {
            actorSlots[i].restart();
        }
        player = actorSlots[0];
        bossActor = findFreeUnit(15);
        player.setEnabled(true);
    }

    private static GameUnit findFreeUnit(int kind) {
        for (int i = 0; i < actorSlots.length; i++) {
            GameUnit unit = actorSlots[i];
            if (unit.kind == kind && !unit.isEnabled()) {
                return unit;
            }
        }
        return null;
    }

    static GameUnit findStartObject(int id) {
        return findObjectBySubtype(25, 0);
    }

    private static GameUnit findObjectBySubtype(int subtype, int start) {
        for (int i = start; i < actorSlots.length; i++) {
            if (actorSlots[i].subtype == subtype) {
                return actorSlots[i];
            }
        }
        return null;
    }

    private static int countObjectsBySubtype(int subtype) {
        int total = 0;
        for (int i = 0; i < actorSlots.length; i++) {
            if (actorSlots[i].subtype == subtype) {
                total++;
            }
        }
        return total;
    }

    private static void loadEnemies(DataInputStream in) throws IOException {
        short total = in.readShort();
        enemyTuning = new int[total][7];
        for (int i = 0; i < total; i++) {
            for (int j = 0; j < 7; j++) {
                enemyTuning[i][j] = in.readInt();
            }
        }
        new StringBuffer().append("Enemies loaded: ").append(total).toString();
    }

    private static void loadEmitters(DataInputStream in) throws IOException {
        short total = in.readShort();
        emitters = new int[total][3];
        for (int i = 0; i < total; i++) {
            for (int j = 0; j < 3; j++) {
                emitters[i][j] = in.readInt();
            }
        }
        new StringBuffer().append("Emitters loaded: ").append(total).toString();
    }

    static void exitActivityObject() {
        player.setState(0);
        player.onGround = true;
        GameUnit target = actorSlots[activityUnit];
        int y = target.pos[1] - player.stats[4];
        int x = target.pos[0];
        switch (target.subtype) {
            case 19:
                x += player.stats[3];
                break;
            case 20:
                x -= player.stats[3];
                break;
            default:
                break;
        }
        player.setPosition(x, y);
        setActivity(-1);
    }

    static void interruptActivity() {
        if (0 == activityPhase) {
            return;
        }
        activityPhase = 2;
    }

    static void finishActivity() {
        if (activityPhase == 3) {
            player.setState(20);
            actorSlots[activityUnit].advanceFrame();
            setShake(500, 20);
            spawnEffect(40, actorSlots[activityUnit].pos, null);
            playSound(6);
            vibrate(500);
            return;
        }
        player.setState(0);
        setActivity(-1);
    }

    static void cancelActivity() {
        player.setState(0);
        setActivity(-1);
    }

    static void clearActivity() {
        setActivity(-1);
    }

    private static void startActivity() {
        switch (activity) {
            case 0:
                {
                    if (player.isCrouching()) {
                        player.standUp();
                    }
                    if (player.isCarrying()) {
                        player.throwCarried(true);
                    }
                    int x = actorSlots[activityUnit].pos[0];
                    int y = actorSlots[activityUnit].pos[1];
                    player.speed = 0;
                    player.setTilePosition(x >> 16, y >> 16);
                    player.setKind(6);
                    player.setSubtype(6);
                    player.setState(0);
                    crosshair[0] = x;
                    crosshair[1] = y - 5242880;
                    bonusTimer = 4000;
                    // Pick the three followers of the same group
                    int group = actorSlots[activityUnit].extraOffset;
                    int from = 0;
                    for (int i = 0; i < 3; i++) {
                        do {
                            followers[i] = findObjectBySubtype(4, from);
                            from = followers[i].ownerId + 1;
                        } while (followers[i].extraOffset != group);
                    }
                    bonusSpawns = 0;
                    snapCamera(x >> 16, (y >> 16) - 80, 320);
                    return;
                }
            case 1:
                {
                    GameUnit target = actorSlots[activityUnit];
                    int y = target.pos[1] + player.stats[4];
                    int x = target.pos[0];
                    switch (target.subtype) {
                        case 19:
                            x -= player.stats[3];
                            break;
                        case 20:
                            x += player.stats[3];
                            break;
                        default:
                            break;
                    }
                    player.speed = 0;
                    player.velocity[0] = 0;
                    player.velocity[1] = 0;
                    player.pos[0] = x;
                    player.pos[1] = y;
                    player.resolveCollisions();
                    player.updateScreenPosition();
                    player.setState(17);
                    return;
                }
            case 2:
                actorSlots[activityUnit].launch();
                setActivity(-1);
                return;
            case 3:
                player.pickUp(actorSlots[activityUnit]);
                setActivity(-1);
                return;
            case 4:
                {
                    if (player.isCrouching()) {
                        player.standUp();
                    }
                    player.setState(19);
                    setShake(200, 10);
                    spawnEffect(39, actorSlots[activityUnit].pos, null);
                    playSound(6);
                    break;
                }
            default:
                break;
        }
    }

    static void setActivity(int value) {
        if (activity != -1) {
            switch (activity) {
                case 0:
                    player.setKind(1);
                    player.setSubtype(0);
                    player.setState(0);
                    focusOnPlayer(false);
                    // Reset state of followers
                    for (int i = 0; i < followers.length; i++) {
                        followers[i] = null;
                    }
                    break;
                case 4:
                    wrongKey = false;
                    break;
                default:
                    break;
            }
        }

        activity = value;
        activityPhase = 0;
        activityUnit = -1;
        activityTime = 0;
        new StringBuffer().append("Activity_SetCurrent: ").append(value).toString();
    }

    private static boolean showMenu(boolean show) {
        if (show && gameBusy) {
            return false;
        }
        pauseMenuOpen = show;
        pauseSubItem = -1;
        if (pauseMenuOpen) {
            setMenuItems(pauseMenuItems);
            pauseGame();
        } else {
            setMenuItems(null);
            resumeGame();
            playSound(4);
        }
        return true;
    }

    static void pauseGame() {
        stopSounds(false);
    }

    static void resumeGame() {
        stopSounds(true);
    }

    // Draws the foreground frame over the background, cut to value / max of its width
    private static void drawGauge(Painter g, int background, int foreground, int x, int y, int value, int max) {
        short width = frameWidth(foreground);
        short height = frameHeight(foreground);
        int left = x - width / 2;
        int top = y - height / 2;
        drawFrame(g, background, x, y);
        g.setClip(left, top, width * value / max, height);
        drawFrame(g, foreground, x, y);
        g.setClip(0, 0, 320, 240);
    }

    private static void startLetterbox() {
        letterboxClosing = true;
        letterbox = true;
        letterboxHeight = 0;
        letterboxSpeed = 60;
        letterboxTarget = 40;
    }

    private static void followObject(int object, int duration) {
        cameraTarget = actorSlots[object];
        if (0 == duration) {
            updateCameraTarget();
            cameraX = targetX;
            cameraY = targetY;
            cameraCenterX = cameraX >> 16;
            cameraCenterY = cameraY >> 16;
            duration = 320;
        }
        cameraSpeed = duration << 16;
    }

    static void snapCamera(int x, int y, int duration) {
        cameraTarget = null;
        targetX = x << 16;
        targetY = y << 16;
        if (0 == duration) {
            cameraX = targetX;
            cameraY = targetY;
            cameraCenterX = x;
            cameraCenterY = y;
            duration = 320;
        }
        cameraSpeed = duration << 16;
    }

    private static void focusOnPlayer(boolean snap) {
        followObject(player.ownerId, snap ? 0 : 320);
    }

    static void setShake(int time, int amount) {
        shakeTime = time;
        shakeAmount = amount;
    }

    private static void updateCameraTarget() {
        if (null == cameraTarget) return;
        targetX = cameraTarget.pos[0];
        targetY = cameraTarget.pos[1];
        // Adjust target point which to move to for smooth scrolling
        if (cameraTarget == player) {
            targetY += cameraTarget.stats[4];
            // Look ahead in the direction the player faces
            boolean facingLeft = player.pos[2] > 102944 && player.pos[2] < 308832;
            if (facingLeft) {
                targetX -= 5242880;
            } else {
                targetX += 5242880;
            }
            if (!player.isCrouching()) {
                targetY -= 3932160;
            }
        }
        // Prevent from scrolling out of map
        int limitX = screenCenterX << 16;
        int limitY = screenCenterY << 16;
        targetX = Math.max( boundLeft + limitX, Math.min( boundRight - limitX, targetX ) );
        targetY = Math.max( boundTop + limitY, Math.min( boundBottom - limitY, targetY ) );
    }

    static GameUnit findHitActor(int rectX, int rectY, int rectW, int rectH, int layer, int flagMask) {
        for (int idx = 0; idx < actorSlots.length; idx++) {
            GameUnit unit = actorSlots[idx];

            if (0 != (unit.flags & 8) && 0 == (unit.flags & flagMask) && unit.overlaps(rectX, rectY, rectW, rectH))
                return unit;
        }

        return null;
    }

    private static void loadMissions(DataInputStream stream) throws IOException {
        int count = stream.readShort();

        missionIds = new int[count];
        missionNameIndices = new int[count];
        missionDescIndices = new int[count];
        missionSpawns = new int[count][];
        missionObjects = new int[count][];
        missionEvents = new int[count][];

        for (int mi = 0; mi < count; ++mi) {
            missionIds[mi] = stream.readInt();
            missionNameIndices[mi] = stream.readInt();
            missionDescIndices[mi] = stream.readInt();

            missionSpawns[mi] = readIntTable(stream);
            missionObjects[mi] = readIntTable(stream);

            int eventLen = stream.readShort() << 1;

            missionEvents[mi] = new int[eventLen];

            for (int ei = 0; ei < eventLen; ++ei) {
                missionEvents[mi][ei] = stream.readInt();
            }
        }

        new StringBuffer().append("Missions loaded: ").append(count).toString();
    }

    private static String getMissionName(int levelId) {
        return strings[missionNameIndices[findMissionIndex(levelId)]];
    }

    private static int[] getMissionObjects(int levelId) {
        return missionObjects[findMissionIndex(levelId)];
    }

    private static int findMissionIndex(int levelId) {
        for (int idx = 0; idx < missionIds.length; ++idx) {
            if (missionIds[idx] == levelId) return idx;
        }

        new StringBuffer().append("!!! Can't find mission for level: ").append(levelId).toString();

        return -1;
    }

    private static boolean isBriefingShown() {
        if (briefingClosed) return false;
        return true;
    }

    private static void setProgress(int progress) {
        if (progress < loadProgress) return;

        loadProgress = progress;
        repaintNow();
    }

    private static void clearMessages() {
        if (null != currentMessage)
            dismissMessage(currentMessage);

        currentMessage = null;
        messageLines = null;
        messageTimer = 0;
        messageScroll = 0;
        messageQueue.removeAllElements();
    }

    private static void queueMessage(int index, String title, String text, int iconFrame) {
        // Slot 3 is left null. Slot 0 is the key, and a non-null key makes the message wait with
        // no timeout; see isMessageAwaitingKey.
        Object[] entry = new Object[4];
        entry[0] = title;
        entry[2] = text;
        entry[1] = new Integer(iconFrame);
        messageQueue.insertElementAt(entry, index);
    }

    private static boolean isMessageAwaitingKey() {
        if (null == currentMessage) return false;
        if (null != currentMessage[0]) return true;
        return false;
    }

    /**
     * Undoes the mode that updateGame turned on when this message started. The two must stay in
     * step, or healthBlink or rageBlink stays set.
     */
    private static void dismissMessage(Object[] message) {
        String type = (String)message[2];

        if (type.equals(strings[108])) {
            healthBlink = false;
        } else if (type.equals(strings[109])) {
            rageBlink = false;
        }
    }

    private static void loadEvents(DataInputStream stream) throws IOException {
        eventRepeatable = new boolean[stream.readShort()];
        eventMessages = new int[eventRepeatable.length][][];
        eventSuppressed = new boolean[eventRepeatable.length];
        eventShown = new boolean[eventRepeatable.length];

        for (int li = 0; li < eventRepeatable.length; ++li) {
            eventRepeatable[li] = stream.readBoolean();
            eventSuppressed[li] = stream.readBoolean();
            eventMessages[li] = new int[stream.readShort()][3];

            for (int ci = 0; ci < eventMessages[li].length; ++ci) {
                eventMessages[li][ci][0] = stream.readInt();
                eventMessages[li][ci][1] = stream.readInt();
                eventMessages[li][ci][2] = stream.readShort();
            }
        }
    }

    private static void loadMission() {
        gameBusy = false;
        // The assignment stores the chapter in missionId. Every mission lookup below uses that
        // value, and unloadMission does too, so missionId must not change while the mission is
        // loaded.
        missionId = chapter;
        String name = getMissionName(missionId);
        String description = strings[missionDescIndices[findMissionIndex(missionId)]];
        loadProgress = 0;
        briefingClosed = false;
        menuTitle = name;
        messageText = description;
        prepareTextList();
        setProgress(0);
        activity = -1;
        activityPhase = 0;

        for (int bi = 0; bi < 8; ++bi) {
            bullets[bi][6] = -1;
        }

        for (int si = 0; si < 64; ++si) {
            effectSlots[si].clear();
        }

        letterbox = false;
        cellCode = -1;

        // Marks every map cell as not visited yet. updateGame fires handleScriptEvent once per cell and
        // then clears its entry.
        for (int ki = 0; ki < triggerArmed.length; ++ki) {
            triggerArmed[ki] = true;
        }

        prepareLevel();
        setProgress(100);
        Thread.yield();

        try {
            int[] spawns = missionSpawns[findMissionIndex(missionId)];
            int[] objects = getMissionObjects(missionId);
            int[] events = missionEvents[findMissionIndex(missionId)];

            DataInputStream stream = openResource("/Levels.bin", missionId);

            levelImageIds = spawns;
            for (int i = 0; i < levelImageIds.length; ++i) retainImage(levelImageIds[i]);

            loadPendingImages();
            backgroundTile = stream.readShort();

            new StringBuffer().append("Background tile ID: ").append(backgroundTile).toString();

            layerOffsets = new int[4];

            // running totals of the three group sizes
            for (int i = 0; i < 3; ++i) {
                // Each entry is the running total of the earlier groups. Sizes 4, 2 and 5 give
                // layerOffsets = {0, 4, 6, 11} and objectCount = 11. So group g covers indices layerOffsets[g]
                // up to layerOffsets[g+1].
                layerOffsets[i + 1] = objectCount = layerOffsets[i] + stream.readShort();
            }

            // Each enemy takes three shorts, so the array length is objectCount * 3.
            sceneObjects = new short[objectCount * 3];

            for (int i = 0; i < sceneObjects.length; ++i) {
                sceneObjects[i] = stream.readShort();
            }

            tileWidth = stream.readInt() << 4;
            tileHeight = stream.readInt() << 4;
            tileShiftX = log2Ceil(tileWidth);
            tileShiftY = log2Ceil(tileHeight);

            if (stream.readByte() > 0) {
                stream.readShort();
                stream.readShort();
                mapWidth = stream.readShort();
                mapHeight = stream.readShort();
                if (mapWidth > 0 && mapHeight > 0) {
                    tileData = new byte[mapWidth * mapHeight];
                    stream.readFully(tileData);
                }
            }
            System.gc();
            buildCellIndex(3, 80, 80);
            objectVisible = new boolean[objectCount];

            if (backgroundTile != -1) {
                backgroundStepX = frameWidth(backgroundTile);
                backgroundStepY = frameHeight(backgroundTile);
                backgroundColumns = 320 / backgroundStepX + 2;
                backgroundRows = 240 / backgroundStepY + 2;
                backgroundWidth = backgroundColumns * backgroundStepX;
                backgroundHeight = backgroundRows * backgroundStepY;
            }

            stream.close();

            imageBytesLoaded = totalImagePixels();

            setProgress(300);
            Thread.yield();

            for (int i = 0; i < objects.length; ++i) retainImage(objects[i]);

            loadPendingImages();
            setProgress(500);
            Thread.yield();

            new StringBuffer().append("Tilesets use ").append(imageBytesLoaded >> 9).append(" kbytes").toString();
            resetPaletteToDefault();

            for (int i = 0; i < events.length; i += 2) {
                ensurePaletteImage(events[i], events[i + 1]);
            }

            setProgress(600);
            DataInputStream stream2 = openResource("/Levels.bin", missionId + 12 + 2);
            loadUnits(stream2);
            stream2.close();
        } catch (Exception ex) {
        }

        setProgress(700);
        Thread.yield();
        resetCounters();
        levelIsLast = missionId == 11;
        GameUnit.bonusPool = 36;

        if (hasSavedState) {
            player.setTilePosition(checkpointX, checkpointY);
            System.arraycopy(checkpointCounters, 0, counters, 0, 5);
            GameUnit.bonusPool = checkpointBonusPool;
            GameUnit.remainingWaves = checkpointWaves;
        }

        boundLeft = 0;
        boundTop = 0;
        boundRight = mapWidth * tileWidth;
        boundBottom = mapHeight * tileHeight;
        screenCenterX = 160;
        screenCenterY = 115;
        shakeTime = 0;
        focusOnPlayer(true);
        setProgress(800);
        Thread.yield();
        setupChapter();
        setProgress(900);
        Thread.yield();
        setProgress(1000);
    }

    private static void unloadMission() {
        pauseMenuOpen = false;
        clearMessages();
        setActivity(-1);

        for (int i = 0; i < actorSlots.length; ++i) actorSlots[i].dispose();

        routes = null;
        player = null;
        bossActor = null;
        actorSlots = null;

        for (int i = 0; i < levelImageIds.length; ++i) releaseImage(levelImageIds[i]);

        levelImageIds = null;
        sceneObjects = null;
        tileData = null;
        layerOffsets = null;
        objectVisible = null;
        layerBounds = null;
        layerCells = null;
        cellLists = null;
        clearPaletteImages();

        // Uses missionId, so it must run before another mission is loaded.
        for (int i = 0; i < getMissionObjects(missionId).length; ++i) releaseImage(getMissionObjects(missionId)[i]);
    }

    private static void updateGame(int dt) {
        if (!player.isEnabled() && 0 != (player.flags & 2)) {
            endMission(false);
            return;
        }

        // Events
        boolean busy;
        if (!pauseMenuOpen) {
            if (0 == messageTimer) {
                if (null != currentMessage) dismissMessage(currentMessage);

                currentMessage = null;
                messageLines = null;
                messageScroll = 0;

                if (!messageQueue.isEmpty()) {
                    currentMessage = (Object[])messageQueue.firstElement();
                    messageQueue.removeElementAt(0);
                    messageTimer = isMessageAwaitingKey() ? Integer.MAX_VALUE : 2000;

                    String type = (String)currentMessage[2];

                    if (type.equals(strings[108])) {
                        healthBlink = true;
                    } else if (type.equals(strings[109])) {
                        rageBlink = true;
                    }
                }
            }

            if (messageTimer == Integer.MAX_VALUE) {
                busy = true;
            } else {
                messageTimer = Math.max(0, messageTimer - dt);
                busy = false;
            }

            if (!busy) {
                if (activityPhase > 0)
                    activityTime += dt;

                switch (activity) {
                    case 0:
                        switch (activityPhase) {
                            case 1:
                                // spawn bonus items at random intervals
                                if (0 == bonusTimer) {
                                    bonusTimer = 4000 + randomInt(2000) - 1000;
                                } else {
                                    bonusTimer = Math.max(0, bonusTimer - dt);
                                }

                                // Bonuses keep spawning until the active actor's extraOffset count
                                // is reached. After that the activity ends, unless bonusMoving held it
                                // open for this frame.
                                if (bonusSpawns < actorSlots[activityUnit].extraOffset) {
                                    if (0 == bonusTimer) {
                                        GameUnit follower = followers[randomInt(3)];
                                        GameUnit found = findFreeUnit(5);

                                        if (null != found) {
                                            found.revive();
                                            found.setPath(routes[follower.pathIndex]);
                                            bonusSpawns++;
                                        }
                                    }
                                } else if (!bonusMoving) {
                                    setActivity(-1);
                                }

                                bonusMoving = false;

                                int moveAmount = dt * 9830400 >> 10;
                                int nx = crosshair[0];
                                int ny = crosshair[1];
                                if (keysHeld[3])
                                    nx -= moveAmount;

                                if (keysHeld[1])
                                    nx += moveAmount;

                                if (keysHeld[0])
                                    ny -= moveAmount;

                                if (keysHeld[2])
                                    ny += moveAmount;

                                int ty = ny >> 16;
                                int tx = nx >> 16;
                                int minX = cameraCenterX - screenCenterX;
                                int minY = cameraCenterY - screenCenterY;
                                // only move while the point stays on the visible area
                                boolean ok = (tx >= minX && tx < minX + 320
                                        && ty >= minY && ty < minY + 231);

                                if (ok) {
                                    crosshair[0] = nx;
                                    crosshair[1] = ny;
                                }
                                break;
                        }

                        busy = false;
                        break;
                    case 1:
                        switch (activityPhase) {
                            case 1:
                                if (keysHeld[2]) {
                                    player.setState(0);
                                    activityPhase = 2;
                                } else if (keysHeld[0]) {
                                    player.setState(18);
                                    player.cooldown = player.animDuration(18);
                                    activityPhase = 3;
                                }
                                break;
                            case 2:
                                GameUnit unit = actorSlots[activityUnit];

                                if (!unit.isPlayerAligned())
                                    setActivity(-1);

                                break;
                        }
                        busy = false;
                        break;
                    case 2:
                        if (!actorSlots[activityUnit].playerCoversMarker()) {
                            setActivity(-1);
                        }
                        busy = false;
                        break;
                    case 3:
                        if (!actorSlots[activityUnit].isNearPlayer()) {
                            setActivity(-1);
                        }
                        busy = false;
                        break;
                    case 4:
                        // While activityPhase is nonzero the attack interaction stays open even out of
                        // range.
                        if (0 == activityPhase && !actorSlots[activityUnit].isPlayerFacing()) {
                            setActivity(-1);
                        }
                        busy = false;
                        break;
                    case 5:
                        if (!actorSlots[activityUnit].isTouchingPlayer()) {
                            setActivity(-1);
                        }
                        busy = false;
                        break;
                    default:
                        busy = false;
                        break;
                }
            }
        } else {
            busy = true;
        }

        gameBusy = busy;

        if (!busy) {
            // tick timers
            int i;

            for (i = 0; i < 16; ++i) {
                if (scriptTimers[i] <= 0)
                    continue;

                scriptTimers[i] -= dt;
                if (scriptTimers[i] > 0)
                    continue;

                switch (chapter) {
                    case 2:
                        if (i == 1) {
                            queueEvent(7);
                            startShootingActivity(33);
                        }
                        break;
                    case 3:
                        if (i == 1)
                            setUnitPosition(0, 464, 718);

                        break;
                    case 4:
                        if (i == 1)
                            setUnitPosition(0, 297, 159);

                        break;
                    case 5:
                        if (i == 1) {
                            setUnitPosition(0, 900, 989);
                            disableOtherUnits();
                            setUnitEnabled(15, true);
                            setUnitEnabled(14, true);
                            setUnitEnabled(41, true);
                        }
                        if (i == 2) {
                            setUnitPosition(0, 754, 237);
                        }
                        break;
                }
            }

            // threadTimes holds (elapsed, period) pairs. A period of 0 turns the entry off.
            for (i = 0; i < threadTimes.length; i += 2) {
                if (0 == threadTimes[i + 1]) {
                    continue;
                }

                int period = threadTimes[i + 1];
                int start = threadTimes[i];
                int end = threadTimes[i] + dt;
                int tick = start - start % period + period;

                while (true) {
                    if (tick > end)
                        break;

                    runThreadStep(i / 2, tick);
                    // runThreadStep may clear the period. The loop stops at once so it never divides
                    // by or steps with a zero period.
                    if (0 == threadTimes[i + 1])
                        break;

                    tick += period;
                }
                threadTimes[i] += dt;
            }

            counters[0] += dt;

            // actors
            for (int actorIndex = 0; actorIndex < actorSlots.length; ++actorIndex) {
                actorSlots[actorIndex].update(dt);
            }

            int cellNow = getMapCell(player.pos[0] >> tileShiftX, player.pos[1] >> tileShiftY);
            if (cellCode != cellNow) {
                cellCode = cellNow;

                if (triggerArmed[cellCode]) {
                    handleScriptEvent(cellCode);
                    triggerArmed[cellCode] = false;
                }
            }

            // bullets
            for (int bulletIndex = 0; bulletIndex < 8; ++bulletIndex) {
                int[] bullet = bullets[bulletIndex];

                if (-1 == bullet[6]) continue;

                boolean finished = false;
                int[] frames = bulletTypes[bullet[6]];

                switch (bullet[6]) {
                    case 13: {
                        if (0 == bullet[7]) {
                            bullet[8] = randomInt(411776);
                            bullet[9] = bullet[1];
                        }

                        nextPosition[0] = bullet[0] + (int)((long)bullet[3] * dt >> 10);
                        nextPosition[1] = bullet[9]
                                    + mulFixed(Math.min(1310720, Math.abs(bullet[7] * 1310720 / 400)), sinFixed(
                                    mulFixed(3276, bullet[0]) + bullet[8]));
                        break;
                    }
                    default: {
                        nextPosition[0] = bullet[0] + (int)((long)bullet[3] * dt >> 10);
                        nextPosition[1] = bullet[1] + (int)((long)bullet[4] * dt >> 10);
                    }
                }

                int ownerSkip = bullet[5];
                int idx = 0;
                int hitIndex;

                // -1: no hit, -2: hit the map, otherwise the index of the actor hit
                while (true) {
                    if (idx >= actorSlots.length) {
                        hitIndex = sweepHit(bullet, nextPosition, bullet) ? -2 : -1;

                        break;
                    }

                    GameUnit unit = actorSlots[idx];

                    if (0 != (unit.flags & 3) || idx == ownerSkip || !unit.intersectsSegment(bullet, nextPosition, bullet)) {
                        ++idx;

                        continue;
                    }

                    hitIndex = idx;

                    break;
                }

                if (hitIndex != -1) {
                    int effectType = frames[5];

                    if (hitIndex != -2) {
                        GameUnit unit = actorSlots[hitIndex];

                        if (unit.stats[5] > 0) {
                            nextPosition[0] = bullet[3];
                            nextPosition[1] = bullet[4];

                            scaleVector2(nextPosition, nextPosition, frames[2]);
                            divVector2(nextPosition, nextPosition, unit.stats[5]);
                            unit.velocity[0] += nextPosition[0];
                            unit.velocity[1] += nextPosition[1];
                        }

                        unit.damage(frames[0]);

                        int effectId;

                        if ((effectType == 5 || effectType == -1)
                            && (effectId = unit.impactEffect()) != -1) {
                            effectType = effectId;
                        }
                    }

                    if (effectType != -1) {
                        spawnEffect(effectType, bullet, null);
                    }

                    finished = true;
                } else {
                    bullet[0] = nextPosition[0];
                    bullet[1] = nextPosition[1];
                    bullet[7] += dt;
                    finished = bullet[7] >= frames[3];
                }

                if (finished) {
                    bullet[6] = -1;
                }
            }

            // effects
            for (int slotIndex = 0; slotIndex < 64; ++slotIndex) {
                Effect effect = effectSlots[slotIndex];

                if (null != effect.handler && !effect.handler.update(effect, dt)) {
                    if (slotIndex != -1) {
                        effectSlots[slotIndex].clear();
                    }
                }
            }

            if (letterbox) {
                if (letterboxClosing) {
                    if (letterboxHeight < letterboxTarget) {
                        letterboxHeight += Math.max(letterboxSpeed * dt / 1000, 1);

                        if (letterboxHeight >= letterboxTarget) {
                            letterboxHeight = letterboxTarget;

                            if (letterboxSpeed == 100) {
                                changeState(11, false, false);
                            }
                        }
                    }
                } else {
                    if (letterboxHeight > 0) {
                        letterboxHeight -= Math.max(letterboxSpeed * dt / 1000, 1);
                    }

                    if (letterboxHeight <= 0) {
                        letterboxHeight = 0;
                        letterbox = false;
                    }
                }
            }

            if (shakeTime > 0) {
                shakeTime -= dt;
                if (shakeTime > 0) {
                    // While the shake time lasts, the screen center jitters by up to about shakeAmount/2
                    // either way around 160,115.
                    screenCenterX = 160 + randomInt(shakeAmount) - shakeAmount / 2;
                    screenCenterY = 115 + randomInt(shakeAmount) - shakeAmount / 2;
                } else {
                    screenCenterX = 160;
                    screenCenterY = 115;
                }
            }

            updateCameraTarget();
            int dx = targetX - cameraX;
            int dy = targetY - cameraY;
            // Move toward the target at cameraSpeed per 1024 ms. Snap to the target when closer than
            // one step, so the camera never overshoots. A distance of 0 also avoids dividing by
            // zero.
            int dist = approxHypot(dx, dy);
            int scaledSpeed = cameraSpeed * dt >> 10;
            if (dist == 0 || dist < scaledSpeed) {
                cameraX = targetX;
                cameraY = targetY;
            } else {
                cameraX += mulFixed(divFixed(dx, dist), scaledSpeed);
                cameraY += mulFixed(divFixed(dy, dist), scaledSpeed);
            }

            cameraCenterX = cameraX >> 16;
            cameraCenterY = cameraY >> 16;

            // start an interaction with the first actor that allows one
            if (activity == -1) {
                if (null != GameUnit.carried || 0 != (player.flags & 2) || letterbox)
                    return;

                for (int unitIndex = 0; unitIndex < actorSlots.length; ++unitIndex) {
                    GameUnit unit = actorSlots[unitIndex];

                    if (0 != (unit.flags & 7)) continue;

                    switch (unit.kind) {
                        case 7:
                            if (unit.playerCoversMarker()) {
                                setActivity(2);
                                activityUnit = unit.ownerId;
                                return;
                            }
                            break;
                        case 9:
                            if (unit.isPlayerAligned()) {
                                setActivity(1);
                                activityUnit = unit.ownerId;
                                activityPhase = 1;
                                startActivity();
                                return;
                            }
                            break;
                        case 10:
                            if (unit.isNearPlayer()) {
                                setActivity(3);
                                activityUnit = unit.ownerId;
                                return;
                            }
                            break;
                        case 12:
                            if (unit.isPlayerFacing()) {
                                setActivity(4);
                                activityUnit = unit.ownerId;
                                return;
                            }
                            break;
                        case 17:
                            if (unit.isTouchingPlayer()) {
                                setActivity(5);
                                activityUnit = unit.ownerId;
                                activityPhase = 1;
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }


    
	private static void render(Painter g) {
		int offsetX = screenCenterX - cameraCenterX;
		int offsetY = screenCenterY - cameraCenterY;
		int clipX = g.graphics.getClipWidth();
		int clipY = g.graphics.getClipHeight();
		g.translate(offsetX, offsetY);
		g.clipRect(-offsetX, -offsetY, 320, 231);
		drawLayer(g, 0);
		for (int i = actorSlots.length - 1; i >= 0; i--) {
			actorSlots[i].paintShadow(g);
			actorSlots[i].paint(g);
		}
		if (bullets != null) {
			for (int i = 0; i < 8; i++) {
				int[] b = bullets[i];
				if (b[6] == -1)
					continue;
				int[] def = bulletTypes[b[6]];
				int aid = def[4];
				if (aid == -1)
					continue;
				short[][] frames = animationFrames[aid];
				short duration = animDelays[aid];
				short[] af = frames[cycleIndex(b[8], frames.length, false)];
				drawFrame(g, af[b[7] * af.length / duration % af.length], b[0] >> 16, b[1] >> 16);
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
			drawFrame(g, 504, crosshair[0] >> 16, crosshair[1] >> 16);
			break;
		case 2:
		case 3:
			drawFrame(g, 575, player.screenX, player.screenY);
			break;
		case 4:
			g.translate(-g.graphics.getTranslateX(), -g.graphics.getTranslateY());
			for (int i = 0; i < 3; i++) {
				int cx = 62 + i * 25;
				int midY = 200;
				int iconId = (i < activityPhase) ? 531 : 530;
				if (i == activityPhase && wrongKey)
					iconId = 534;
				drawFrame(g, iconId, cx, midY);
				drawFrame(g, (i % 2 == 0) ? 576 : 512, cx, midY);
			}
			g.translate(screenCenterX - cameraCenterX, screenCenterY - cameraCenterY);
			break;
		case 5:
			drawFrame(g, 583, player.screenX, player.screenY);
			break;
		}
		g.translate(-offsetX, -offsetY);
		g.clipRect(0, 0, clipX, clipY);
		if (!letterbox) {
			drawGauge(g, 573, 574, 49, 14,
					(healthBlink && (frameTime % 800L) >= 400L) ? 0 : player.health, player.stats[2]);
			if (!rageBlink || (frameTime % 800L) < 400L) {
				int meter = 11 * GameUnit.rageMeter / 131072000 - 1;
				if (GameUnit.enraged)
					meter++;
				if (meter >= 0)
					drawFrame(g, meter + 546, 49, 14);
			}
			if (bossActor != null && GameUnit.bossFight)
				drawGauge(g, 528, 527, 160, 221, bossActor.health, bossActor.stats[2]);
			if (!levelIsLast) {
				drawFrame(g, 565, 318 - frameWidth(515) / 2, 14);
			}
			drawFrame(g, 564, 9, 15);
			if (!levelIsLast) {
				drawText(g, spawnSpots != null ? formatTime(survivalTime, false, true, true, false)
						: Integer.toString(GameUnit.bonusPool), 1, 271, 14, Graphics.HCENTER | Graphics.VCENTER);
			}
			if (!levelIsLast) {
				// remainingWaves of zero is clamped to row 0 here; the drawFrame below then draws icon 515
				// instead of the row frame.
				short[] s = animationFrames[170][Math.max(GameUnit.remainingWaves - 1, 0)];
				int i = s.length * GameUnit.spawnCooldown / GameUnit.spawnDelayBase;
				drawFrame(g, 0 == GameUnit.remainingWaves ? 515 : s[i], 303, 15);
			}
		}
		if (letterbox) {
			g.setColor(0);
			int x = g.graphics.getClipX();
			int ey = g.graphics.getClipY();
			// Letterbox bars: letterboxHeight rows of black at the top and the same at the bottom of the
			// clip.
			g.fillRect(x, ey, g.graphics.getClipWidth(), letterboxHeight);
			x = g.graphics.getClipX();
			ey = g.graphics.getClipY();
			ey += g.graphics.getClipHeight() - letterboxHeight;
			g.fillRect(x, ey, g.graphics.getClipWidth(), letterboxHeight);
		}
		if (null == currentMessage)
			;
		else if (isMessageAwaitingKey()) {
			Object[] msg = currentMessage;
			int i = messageScroll;
			int r = ((Integer) msg[1]).intValue();
			int lc = 40;
			int width = 268;
			if (r == -1) {
				lc = 2;
				width = 306;
			}
			Vector l = (Vector) msg[3];
			if (null == l) {
				l = wrapText((String) msg[2], 3, width - 8);
				msg[3] = l;
			}

			int lcs = l.size();
			int h = fontHeights[3];
			messageRows = 55 / h;
			g.setColor(0x8A0000);
			g.fillRect(0, 168, 320, 72);

			g.setColor(0);
			g.drawLine(0, 168, 320, 168);
			g.setColor(0x818689);
			g.drawLine(0, 169, 320, 169);
			if (r != -1)
				drawFrame(g, r, 18, 203);
			drawTiledBar(g, 33, 162, 254, 13);
			drawText(g, (String) msg[0], 2, 160, 168, Graphics.HCENTER | Graphics.VCENTER);
			int yc = Math.min(i + messageRows, lcs);
			for (int ey = i; ey < yc; ey++)
				drawText(g, (String) l.elementAt(ey), 3, lc, 175 + (ey - i) * h, Graphics.TOP | Graphics.LEFT);
			if (lcs > messageRows) {
				// Slider position runs 0..51 as messageScroll goes from 0 to the last scroll offset;
				// this branch only runs when lcs exceeds messageRows, so the divisor is never zero.
				drawSlider(g, 311, 177, 5, 51, i * 51 / (lcs - messageRows));
				if (messageScroll + messageRows < lcs)
					drawFooter(g, strings[6], strings[18]);
				else
					drawFooter(g, strings[5], null);
			}
			boolean drawUp = messageScroll + messageRows >= lcs;
			drawFooter(g, drawUp ? strings[19] : strings[6], drawUp
					& messageQueue.isEmpty() ? null : strings[18]);
			messageLines = l;
		} else {
			Object[] msg = currentMessage;
			Vector l = (Vector) msg[3];
			if (null == l) {
				l = wrapText((String) msg[2], 1, 320);
				msg[3] = l;
			}
			if (messageTimer % 500 < 250)
				drawLines(g, l, 1, 160, 120, Graphics.HCENTER | Graphics.VCENTER);
			messageLines = l;
		}
		switch (pauseSubItem) {
		case 27:
			drawMenuPanel(g, 26, 32, 270, 173, strings[27]);
			drawFooter(g, strings[16], strings[10]);
			return;
		case 38:
			drawTextList(g);
			return;
		default:
			if (pauseMenuOpen
					&& (currentState == 9 || currentState == 12)) {
				drawMenuPanel(g, 26, 32, 270, 173, strings[55]);
				drawFooter(g, strings[15], strings[10]);
				return;
			}
			if (!gameBusy)
				drawFooter(g, null, strings[13]);
		}
	}

	private static void handleKey(int key) {
		// The menu that was open before this key is kept, because a back key clears pauseSubItem
		// before the switch reads it.
		int previous = pauseSubItem;
		// keys 8, 9 and 10 close the open menu
		boolean back = key == 8 || key == 9 || key == 10;
		if (back)
			pauseSubItem = -1;
		boolean handled;
		menu: switch (previous) {
		case 27:
			if (back) {
				setMenuItems(null);
				setMenuItems(pauseMenuItems);
				handled = true;
				break;
			}
			handleMenuInput(key);
			// Menu input can change pauseSubItem; it is restored so the help panel stays open.
			pauseSubItem = previous;
			handled = true;
			break;
		case 38:
			if (back) {
				clearTextList();
				setMenuItems(pauseMenuItems);
				handled = true;
				break;
			}
			moveTextCursor(key, false);
			handled = true;
			break;
		default:
			if (back) {
				handled = showMenu(!pauseMenuOpen);
				break;
			}
			if (pauseMenuOpen) {
				// The selected item id is stored in pauseSubItem, so ids 27 and 38 open their
				// panel on the next render and key.
				pauseSubItem = processMenuKey(key);
				switch (pauseSubItem) {
				case 26:
					showMenu(false);
					handled = true;
					break menu;
				case 27:
					showOptionsMenu();
					break;
				case 28:
					nextState = 8;
					currentState = 8;
					menuTitle = null;
					messageId = 54;
					leftSoftKey = 8;
					rightSoftKey = 9;
					showMessageText();
					break;
				case 29:
					nextState = 8;
					currentState = 8;
					menuTitle = null;
					messageId = 51;
					leftSoftKey = 8;
					rightSoftKey = 9;
					showMessageText();
					break;
				case 38:
					menuTitle = strings[38];
					messageText = strings[47];
					prepareTextList();
					break;
				case 44:
					nextState = 8;
					currentState = 8;
					menuTitle = null;
					messageId = 52;
					leftSoftKey = 8;
					rightSoftKey = 9;
					showMessageText();
					break;
				default:
					break;
				}
			}
			handled = pauseMenuOpen;
			break;
		}
		if (handled)
			return;
		if (isMessageAwaitingKey() && null != messageLines) {
			switch (key) {
			case 0:
				if (messageScroll > 0)
					messageScroll--;
				break;
			case 2:
				if (messageScroll + messageRows < messageLines.size())
					messageScroll++;
				break;
			case 4:
			case 7:
				if (messageScroll + messageRows < messageLines.size()) {
					messageScroll++;
					break;
				}
				messageTimer = 0;
				clearKeys();
				break;
			case 8:
				if (messageScroll + messageRows >= messageLines.size() && messageQueue.isEmpty())
					break;
				clearMessages();
				clearKeys();
				break;
			default:
				break;
			}
			return;
		}
		if (activity != -1) {
			if (key == 4 && activityPhase == 0) {
				activityPhase = 1;
				startActivity();
				clearKeys();
			} else if (activityPhase != 0) {
				switch (activity) {
				case 4:
					if (!wrongKey && activityPhase != 3) {
						// Activity 4 expects keys 4 and 1 in turn; a wrong key sets wrongKey and
						// blocks further input until activityPhase reaches 3 or wrongKey is cleared.
						if (key == (activityPhase % 2 == 0 ? 4 : 1))
							activityPhase++;
						else
							wrongKey = true;
					}
					break;
				case 5:
					if (0 != key)
						break;
					actorSlots[activityUnit].enterMoveState();
					switch (chapter) {
					case 3:
						switch (activityUnit) {
						case 40:
							setTimer(1, 500);
							break;
						default:
							break;
						}
						break;
					case 4:
						switch (activityUnit) {
						case 46:
							setTimer(1, 500);
							break;
						default:
							break;
						}
						break;
					case 5:
						switch (activityUnit) {
						case 53:
							setTimer(1, 500);
							break;
						case 54:
							setTimer(2, 500);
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

	private static void showResults() {
		boolean bonus = missionId == 11 && missionWon && !replayMode;
		if (replayMode)
			replayOldBest = chapterScores[missionId];
		if (!survivalOver) {
			chapterScores[missionId] = 0;
			chapterScores[missionId] += counters[1] * 100;
			chapterScores[missionId] += counters[3] * 200;
			chapterScores[missionId] += Math.max(0, (1000 * 600 - counters[0]) * 1000 / (1000 * 600)); // time
		}
		// In the survivalOver mode the time alone is compared; otherwise the total of all chapterScores must
		// beat the stored best and the bonus must apply.
		newRecord = survivalOver ? counters[0] > lowestHighScore(true) : sumChapterScores() > lowestHighScore(false) && bonus;
		endSplashTime = bonus ? 2000 : 0;
		if (!survivalOver)
			menuTitle = strings[missionWon ? 78 : 79];
		else
			menuTitle = strings[78];
		// survivalOver shows only the first row, the time; otherwise one row for each entry in
		// resultRows.
		tableLabels = new String[survivalOver ? 1 : resultRows.length];
		tableValues = new String[tableLabels.length];
		for (int i = 0; i < tableLabels.length; i++) {
			tableLabels[i] = strings[resultRows[i]];
			switch (resultRows[i]) {
			case 80:
				tableValues[i] = formatTime(counters[0], false, true, true, false);
				break;
			case 81:
				tableValues[i] = "" + counters[1] + "/" + counters[2];
				break;
			case 82:
				tableValues[i] = "" + counters[3] + "/" + counters[4];
				break;
			case 83:
				tableValues[i] = Integer.toString(chapterScores[missionId]);
				break;
			case 84:
				tableValues[i] = Integer.toString(sumChapterScores());
				break;
			default:
				tableValues[i] = null;
				break;
			}
		}
		playSound(missionWon ? 3 : 2);
		tableTop = survivalOver ? 0 : 20;
	}

	private static void loadSpawns(DataInputStream in) throws IOException {
		short count = in.readShort();
		survivalWaves = new short[count][2];
		waveKinds = new byte[count][][];
		for (int i = 0; i < count; i++) {
			survivalWaves[i][0] = in.readShort();
			survivalWaves[i][1] = in.readByte();
			waveKinds[i] = new byte[in.readShort()][2];
			for (int j = 0; j < waveKinds[i].length; j++) {
				waveKinds[i][j][0] = (byte) in.readInt();
				waveKinds[i][j][1] = in.readByte();
			}
		}
		new StringBuffer().append("Survival spawns loaded: ").append(count).toString();
	}

	private static void startSurvival() {
		int current = chapter;
		// chapter is set to 13 only for loadMission and then put back, so the player keeps their
		// own chapter number.
		chapter = 13;
		loadMission();
		chapter = current;
		boundLeft += 60 << 16;
		boundRight -= 60 << 16;
		player.flags |= 0x100;
		for (int i = 0; i < actorSlots.length; i++)
			if (actorSlots[i].kind == 9)
				actorSlots[i].setEnabled(true);
		int count = 0;
		for (int i = 0; i < actorSlots.length; i++)
			if (actorSlots[i].subtype == 32)
				count++;
		spawnSpots = new GameUnit[count];
		for (int i = actorSlots.length - 1; i >= 0; i--)
			if (actorSlots[i].subtype == 32)
				spawnSpots[--count] = actorSlots[i];
		survivalTime = 0;
		waveIndex = 0;
		// survivalWaves must hold at least one record before this is called, or this index fails.
		nextWaveTime = survivalWaves[waveIndex][0];
	}

	private static void toggleScoreTable() {
		survivalTable = !survivalTable;
		fillScoreTable();
	}

	private static void fillScoreTable() {
		if (survivalTable) {
			menuTitle = strings[90];
			tableLabels = survivalNames;

		} else {
			menuTitle = strings[45];
			tableLabels = storyNames;

		}
		tableValues = new String[tableLabels.length];
		for (int i = 0; i < tableValues.length; i++)
			tableValues[i] = survivalTable ? formatTime(survivalTimes[i], false, true, true, false)
					: Integer.toString(storyScores[i]);
	}

	private static void drawTable(Painter g) {
		drawPanel(g, 14, 27 + tableTop, 292, 143 - tableTop);
		if (tableTop > 0)
			drawPanel(g, 14, 27, 292, tableTop);
		int count = tableLabels.length;
		int step = (143 - tableTop) / (count + 1);
		int start = step + 27 + tableTop;
		for (int i = 0; i < count; i++) {
			drawText(g, tableLabels[i], 1, 23, start + i * step, Graphics.LEFT | Graphics.VCENTER);
			drawText(g, tableValues[i], 1, 297, start + i * step, Graphics.RIGHT | Graphics.VCENTER);
		}
	}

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

	private static void showReplayList() {
		hasSavedState = false;
		endReplay();
		menuTitle = strings[46];
		replayList = new Vector();
		for (int i = 0; i < chapter; i++)
			replayList.addElement(wrapText(getMissionName(i), 1, 269));
		replaySelection = 0;
		replayFirst = 0;
		replayLast = Math.min(replayList.size() - 1, 3);
	}

	private static void endReplay() {
		if (!replayMode)
			return;
		replayMode = false;
		// Leaving replay puts back the chapter number held in replaySavedChapter.
		chapter = replaySavedChapter;
	}

	private static void setUnitEnabled(int index, boolean active) {
		actorSlots[index].setEnabled(active);
	}

	private static void disableOtherUnits() {
		for (int i = 0; i < actorSlots.length; i++) {
			GameUnit g = actorSlots[i];
			if (g.isEnabled() && g != player)
				g.setEnabled(false);
		}
	}

	private static void killPlayer(int unit, int damage) {
		boolean t = GameUnit.enraged;
		GameUnit.enraged = false;
		actorSlots[0].damage(1000);
		GameUnit.enraged = t;
	}

	private static void setUnitPosition(int index, int x, int y) {
		actorSlots[index].setTilePosition(x, y);
	}

	private static void setUnitAngle(int index, int angle) {
		actorSlots[index].setAngle(angle);
	}

	private static void walkPlayerTo(int x, int y) {
		player.moveTo(x, y);
	}

	private static void standPlayerUp() {
		if (player.isCrouching())
			player.standUp();
	}

	private static void setUnitUnaware(int index, boolean faceRight) {
		actorSlots[index].flags |= 0x10;
		// angle 0 or pi in 16.16 fixed point
		actorSlots[index].pos[2] = faceRight ? 0 : 205888;
	}

	private static void beginBossFight(int index) {
		actorSlots[index].startBossFight();
	}

	private static void spawnEffectAtUnit(int effectType, int unit) {
		spawnEffect(effectType, actorSlots[unit].pos, null);
	}

	private static void endMission(boolean won) {
		missionWon = won;
		survivalOver = false;
		if (won) {
			chapter++;
			hasSavedState = false;
			if (letterbox)
				letterboxClosing = true;
			else
				startLetterbox();
			letterboxSpeed = 100;
			letterboxTarget = 6 * 20 + 1;
			return;
		}
		changeState(11, false, false);
	}

	private static void startShootingActivity(int unit) {
		player.endPath(false);
		setActivity(0);
		activityUnit = unit;
		activityPhase = 1;
		startActivity();
	}

	private static void captureState() {
		player.health = player.stats[2];
		boolean saved = false;
		// A checkpoint is taken only once per cellCode, and never in fullMode.
		if (hasSavedState && cellCode == checkpointCell)
			;
		else if (fullMode)
			;
		else {
			hasSavedState = true;
			checkpointCell = cellCode;
			checkpointX = player.screenX;
			checkpointY = player.screenY;
			checkpointBonusPool = GameUnit.bonusPool;
			checkpointWaves = GameUnit.remainingWaves;
			System.arraycopy(counters, 0, checkpointCounters, 0, 5);
			saved = true;
		}
		if (!saved)
			;
		else {
			queueMessage(messageQueue.size(), null, strings[91], -1);
		}
	}

	private static void setTriggerArmed(int cell, boolean armed) {
		// Arming the trigger of the current cellCode runs it at once instead of storing the state.
		if (armed && cell == cellCode) {
			handleScriptEvent(cell);
		} else {
			triggerArmed[cell] = armed;
		}
	}


    private static void setTimer(int slot, int duration) {
        if (scriptTimers[slot] > 0) {
            (new StringBuffer()).append("Error: Timer ").append(slot).append(" is already set").toString();
        } else {
            scriptTimers[slot] = duration;
        }

    }

    /**
     * Slot pair layout: threadTimes[2*thread] is elapsed time and threadTimes[2*thread+1] the duration, so
     * thread t uses indexes 2t and 2t+1 and at most 16 threads fit in 32 entries. A positive
     * duration marks the thread as active.
     */
    private static void scheduleThread(int thread, int duration) {
        // each thread uses two slots: elapsed time and duration
        int index = thread << 1;
        if (threadTimes[index + 1] > 0) {
            (new StringBuffer()).append("Error: Thread ").append(thread).append(" is already active").toString();
            return;
        }

        threadTimes[index] = 0;
        threadTimes[index + 1] = duration;
        if (duration > 0) {
            runThreadStep(thread, 0);
        }

    }

    private static void clearThreadSlot(int thread) {
        int index = thread << 1;
        threadTimes[index] = 0;
        threadTimes[index + 1] = 0;
    }

    private static void setLetterbox(boolean on) {
        if (on) {
            startLetterbox();
        } else {
            letterboxClosing = false;
        }

    }

    private static void freezeCamera() {
        snapCamera(cameraCenterX, cameraCenterY, 0);
    }

    /**
     * An event's messages are queued once, the first time it qualifies; eventShown then blocks a
     * repeat unless eventRepeatable marks the event as repeatable. Events in eventSuppressed are skipped.
     */
    private static void queueEvent(int index) {
        if (eventRepeatable[index] || !eventShown[index]) {
            if (!eventSuppressed[index]) {
                int[][] rows = eventMessages[index];

                for(int r = 0; r < rows.length; ++r) {
                    String title = strings[rows[r][0]];
                    String body = strings[rows[r][1]];
                    int option = rows[r][2];

                    // first free slot in the message queue
                    int slot;
                    for(slot = 0; slot < messageQueue.size() && null != ((Object[])messageQueue.elementAt(slot))[0]; ++slot) {
                    }

                    queueMessage(slot, title, body, option);
                    // If a message is showing and the last queue entry is still free, messageTimer
                    // restarts at 0.
                    if (null != currentMessage && null == ((Object[])messageQueue.lastElement())[0]) {
                        messageTimer = 0;
                    }
                }

                eventShown[index] = true;
            }
        }
    }

    GameCanvas(MIDlet midlet) {
        setFullScreenMode(true);
        painter = new Painter(320, 240);
        instance = this;
        GameCanvas.midlet = midlet;
        display = Display.getDisplay(midlet);
        display.setCurrent(this);
    }

    static void loadResources() {
        try {
            DataInputStream stream = new DataInputStream(instance.getClass().getResourceAsStream("/bin.all"));
            readPalettes(stream);
            loadFonts(stream);
            stream.readShort();
            stream.readInt();
            String[] texts = new String[stream.readShort()];

            for(int i = 0; i < texts.length; ++i) {
                byte[] raw = new byte[stream.readShort()];
                stream.readFully(raw);
                texts[i] = new String(raw, "ISO-8859-1");
            }

            strings = texts;
            glyphSet = stream.readShort();
            if (fadeMode < 0) {
                fadeMode = 0;

                String property;
                if (null != (property = midlet.getAppProperty("HO-Demo"))
                        && property.toLowerCase().compareTo("WDR2G87T3E".toLowerCase()) == 0) {
                    fadeMode = 1;
                }
            }

            fullMode = fadeMode != 1;
            String version;
            if (null == (version = midlet.getAppProperty("MIDlet-Version"))) {
                version = "1.0";
            }

            // put the version into the "%1" placeholder of text 48
            textArgs[0] = version;
            String text = new String(strings[48]);
            String placeholder = "%1";
            int position;
            if ((position = text.indexOf(placeholder)) >= 0) {
                String rest = text.substring(position + placeholder.length());
                String argument = null == textArgs[0] ? "null" : textArgs[0].toString();
                text = new StringBuffer().append(text.substring(0, position)).append(argument).append(rest).toString();
            }
            strings[48] = text;

            moreGamesLabel = readLabel();
            changeState(1, true, false);
            repaintNow();

            readFrameTable(stream);
            allocatePaletteImages();

            loadAnimations(stream);
            loadSounds(stream);
            loadBullets(stream);
            loadEffects(stream);
            loadEvents(stream);
            loadSubtypeStats(stream);
            loadEnemies(stream);
            loadEmitters(stream);
            loadMissions(stream);
            loadSpawns(stream);

            stream.close();
            System.gc();

            storyNames = new String[5];
            survivalNames = new String[5];

            for(int i = 0; i < 5; ++i) {
                storyNames[i] = strings[85 + i];
                survivalNames[i] = strings[85 + i];
            }

            storyScores = new int[]{5, 4, 3, 2, 1};
            survivalTimes = new int[]{5000, 4000, 3000, 2000, 1000};
            chapterScores = new int[12];
            counters = new int[5];
            reset();

            try {
                RecordStore store = RecordStore.openRecordStore("hellboy", true);
                byte[] record = null;

                try {
                    record = store.getRecord(1);
                } catch (Exception e) {
                }

                store.closeRecordStore();
                if (null != record) {
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
                    if (5 == in.readByte()) {
                        vibrationOn = in.readBoolean();

                        for(int i = 0; i < 5; ++i) {
                            storyNames[i] = in.readUTF();
                            storyScores[i] = in.readInt();
                            survivalNames[i] = in.readUTF();
                            survivalTimes[i] = in.readInt();
                        }

                        for(int i = 0; i < chapterScores.length; ++i) {
                            chapterScores[i] = in.readInt();
                        }

                        chapter = in.readInt();
                        // The stored count is limited to eventShown.length, so a record longer than
                        // the array cannot overflow it.
                        int count = Math.min(in.readShort(), eventShown.length);

                        for(int i = 0; i < count; ++i) {
                            eventShown[i] = in.readBoolean();
                        }
                    }

                    in.close();
                }
            } catch (Exception e) {
                e.toString();
                reset();
            }

            retainImage(21);
            retainImage(5);
            loadPendingImages();
            frameTime = System.currentTimeMillis();
            frameCount = 0L;
            menuTitle = null;
            messageId = 56;
            leftSoftKey = 8;
            rightSoftKey = 9;
            changeState(8, true, false);
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    static void setPaused(boolean value) {
        // Once shutdown has set quitRequested, pause requests are ignored. Pausing in states 9 or 12
        // also switches to menu mode.
        if (!quitRequested) {
            pauseRequested = value;
            if (value) {
                switch(currentState) {
                case 9:
                case 12:
                    showMenu(true);
                    break;
                default:
                    break;
                }
            }
        }
    }

    final void runLoop() {
        run();
    }

    static RuntimeException rethrow(Throwable t) {
        if (t instanceof RuntimeException) {
            return (RuntimeException) t;
        }
        if (t instanceof Error) {
            throw (Error) t;
        }
        return new RuntimeException(t.toString());
    }

    /**
     * pauseRequested is cleared so the run loop leaves its pause wait, and quitRequested then ends the loop.
     */
    static void shutdown() {
        pauseRequested = false;
        quitRequested = true;
        endReplay();
        saveRecords();
    }

    public final void run() {
        while (!quitRequested) {
            if (pauseRequested != pauseApplied) {
                if (pauseRequested) {
                    stopSounds(false);
                    clearKeys();
                } else {
                    stopSounds(true);
                    frameTime = System.currentTimeMillis();
                }

                pauseApplied = pauseRequested;
            }

            if (pauseRequested) {
                try {
                    Thread.sleep(200L);
                } catch (Exception e) {
                }

                frameTime = System.currentTimeMillis();
                continue;
            }

            // wait for the next frame; long frames are capped at 100 ms
            long now;
            int delta;
            do {
                Thread.yield();
            } while ((delta = (int) ((now = System.currentTimeMillis()) - frameTime)) < frameDelay);
            if (delta > 100) {
                delta = 100;
            }
            frameTime = now;
            frameCount += 1L;
            if (currentState != nextState) {
                changeState(nextState, true, forceSetup);
            }

            if (!isBriefingShown()) {
                switch (currentState) {
                    case 3:
                        splashTime += delta;
                        break;
                    case 4:
                    case 5:
                    case 6:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                        if (soundOn && !isSoundPlaying(0)) {
                            playSound(0);
                        }
                        break;
                    case 7:
                        if ((int) frameTime >= 1000) {
                            appendInputChar();
                        }
                        break;
                    case 9:
                        updateGame(delta);
                        if (fullMode && frameTime > demoDeadline && demoDeadline > 0L) {
                            init();
                        }
                        break;
                    case 11:
                        if (endSplashTime > 0) {
                            endSplashTime -= delta;
                        }
                        break;
                    case 12:
                        // A dead player ends the mode: survivalOver is raised before switching to state
                        // 11 so that screen's key handling takes the survivalOver branch.
                        if (!player.isAlive()) {
                            missionWon = false;
                            survivalOver = true;
                            changeState(11, false, false);
                        } else {
                            updateGame(delta);
                            if (!gameBusy) {
                                survivalTime += delta;
                                nextWaveTime -= delta;
                                if (nextWaveTime <= 0) {
                                    // spawn the next wave at shuffled spawn points
                                    short[] wave = survivalWaves[waveIndex];
                                    byte[][] kinds = waveKinds[waveIndex];
                                    int spawned = 0;
                                    while (true) {
                                        boolean waveDone;
                                        if (spawned < wave[1]) {
                                            // Partial Fisher-Yates shuffle: the chosen spawn point
                                            // is swapped to the end of the still-unused range, so
                                            // no point is used twice within one wave; a wave
                                            // asking for more actors than spawnSpots holds would
                                            // reach random(0) and a negative index.
                                            int pick = randomInt(spawnSpots.length - spawned);
                                            GameUnit spot = spawnSpots[pick];
                                            spawnSpots[pick] = spawnSpots[spawnSpots.length - spawned - 1];
                                            spawnSpots[spawnSpots.length - spawned - 1] = spot;
                                            GameUnit actor = findFreeUnit(2);
                                            // When no actor slot is free the wave stops here
                                            // without advancing waveIndex, so with nextWaveTime still
                                            // at or below zero the same wave is tried again next
                                            // frame, restarting its count at 0.
                                            if (actor != null) {
                                                // weighted choice of the enemy kind
                                                int total = 0;
                                                for (int kind = 0; kind < kinds.length; kind++) {
                                                    total += kinds[kind][1];
                                                }
                                                int roll = randomInt(total);
                                                int kind = -1;
                                                for (; roll >= 0; roll -= kinds[kind][1]) {
                                                    kind++;
                                                }
                                                actor.setSubtype(kinds[kind][0]);
                                                actor.reset();
                                                actor.setTilePosition(spot.screenX, spot.screenY);
                                                actor.setEnabled(true);
                                                actor.flags |= 0x80;
                                                spawned++;
                                                continue;
                                            }
                                            waveDone = false;
                                        } else {
                                            waveDone = true;
                                        }
                                        if (waveDone) {
                                            waveIndex++;
                                            // The next wave's delay is added rather than assigned,
                                            // so time overshot past zero carries into the next
                                            // wait. survivalWaves must hold an entry past the last
                                            // spawning wave, otherwise this index runs off the
                                            // end.
                                            nextWaveTime += survivalWaves[waveIndex][0];
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                        if (fullMode && frameTime > demoDeadline && demoDeadline > 0L) {
                            init();
                        }
                        break;
                    default:
                        break;
                }
            }

            for (int q = 0; q < keyCount; q++) {
                int key = keyQueue[q];
                if (isBriefingShown()) {
                    if (!moveTextCursor(key, false) && (7 == key || 4 == key || 9 == key)) {
                        if (loadProgress >= 1000) {
                            briefingClosed = true;
                        }

                        clearKeys();
                    }
                } else {
                    switch (currentState) {
                        case 3:
                            if (key == 9) {
                                shutdown();
                            }
                            break;
                        case 4:
                            switch (processMenuKey(key)) {
                                case 24:
                                    menuTitle = strings[24];
                                    messageText = strings[59];
                                    messageId = 59;
                                    leftSoftKey = 8;
                                    rightSoftKey = 9;
                                    changeState(8, true, false);
                                    break;
                                case 27:
                                    changeState(6, true, false);
                                    break;
                                case 29:
                                    menuTitle = strings[29];
                                    messageId = 50;
                                    leftSoftKey = 8;
                                    rightSoftKey = 9;
                                    changeState(8, true, false);
                                    break;
                                case 30:
                                    menuTitle = moreGamesLabel;
                                    messageText = strings[65];
                                    messageId = 65;
                                    leftSoftKey = 8;
                                    rightSoftKey = 9;
                                    changeState(8, true, false);
                                    break;
                                case 38:
                                    changeState(17, true, false);
                                    break;
                                case 39:
                                    menuTitle = strings[39];
                                    messageText = strings[48];
                                    changeState(5, true, false);
                                    break;
                                case 42:
                                    changeState(13, true, false);
                                    break;
                                case 45:
                                    changeState(14, true, false);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 5:
                            if (!moveTextCursor(key, false) && (key == 8 || key == 9)) {
                                if (fromHelpMenu) {
                                    changeState(17, true, false);
                                    fromHelpMenu = false;
                                    break;
                                }
                                changeState(4, true, false);
                            }
                            break;
                        case 6:
                            handleMenuInput(key);
                            break;
                        case 7: {
                            boolean submit = false;
                            switch (key) {
                                case 4:
                                case 7:
                                    appendInputChar();
                                    submit = !isInputEmpty();
                                    break;
                                case 8:
                                case 9:
                                    if ('\0' != cursorChar) {
                                        cursorChar = '\0';
                                        break;
                                    }
                                    if (input.length() > 0) {
                                        input.deleteCharAt(input.length() - 1);
                                    }
                                    break;
                                default:
                                    break;
                            }
                            if (submit) {
                                // survivalOver picks which table the entry goes to and which score is
                                // used: counters[0] for that mode, otherwise the sum of chapterScores.
                                insertScore(new String(input), survivalOver ? counters[0] : sumChapterScores(), survivalOver);
                                changeState(14, true, false);
                                if (survivalOver) {
                                    toggleScoreTable();
                                }
                            } else if (key >= 21 && key <= 46) {
                                // letter keys
                                cursorChar = (char) (key - 21 + 65);
                                appendInputChar();
                            } else if (key >= 47 && key <= 56) {
                                // digit keys
                                cursorChar = (char) (key - 47 + 48);
                                appendInputChar();
                            }
                            break;
                        }
                        case 8:
                            switch (key) {
                                case 4:
                                case 7:
                                    handleTextAction(leftSoftKey);
                                    break;
                                case 8:
                                    handleTextAction(rightSoftKey);
                                    break;
                                case 9:
                                    handleTextAction(10);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 9:
                            handleKey(key);
                            break;
                        case 10:
                            if (key != 7 && key != 4) {
                                break;
                            }
                            changeState(4, true, false);
                            break;
                        case 11:
                            if (endSplashTime <= 0) {
                                if (replayMode) {
                                    switch (key) {
                                        case 4:
                                        case 7:
                                            if (missionWon) {
                                                chapter--;
                                            }
                                            changeState(9, true, false);
                                            break;
                                        case 8:
                                        case 9:
                                            changeState(15, true, false);
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                }
                                switch (key) {
                                    case 4:
                                    case 7:
                                        if (newRecord) {
                                            changeState(7, true, false);
                                            break;
                                        }
                                        if (survivalOver) {
                                            changeState(12, true, true);
                                            break;
                                        }
                                        // With missionWon set, an missionId of 11 or more returns to
                                        // the menu instead of continuing play.
                                        if (missionWon && missionId >= 11) {
                                            changeState(4, true, false);
                                            break;
                                        }
                                        changeState(9, true, false);
                                        break;
                                    case 8:
                                    case 9:
                                        if (!missionWon && !newRecord) {
                                            changeState(4, true, false);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                        case 12:
                            handleKey(key);
                            break;
                        case 13:
                            switch (processMenuKey(key)) {
                                case 33:
                                    changeState(4, true, false);
                                    break;
                                case 40:
                                    changeState(9, true, false);
                                    break;
                                case 41:
                                    if (chapter == 0) {
                                        reset();
                                        changeState(9, true, true);
                                        break;
                                    }
                                    menuTitle = strings[41];
                                    messageId = 53;
                                    leftSoftKey = 8;
                                    rightSoftKey = 9;
                                    changeState(8, true, false);
                                    break;
                                case 43:
                                    changeState(12, true, true);
                                    break;
                                case 46:
                                    changeState(15, true, false);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 14:
                            switch (key) {
                                case 4:
                                case 7:
                                    toggleScoreTable();
                                    break;
                                case 8:
                                case 9:
                                    changeState(4, true, false);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 15:
                            switch (key) {
                                case 0:
                                    replaySelection = Math.max(0, replaySelection - 1);
                                    if (replaySelection < replayFirst) {
                                        replayFirst--;
                                        replayLast--;
                                    }
                                    break;
                                case 2:
                                    replaySelection = Math.min(replayList.size() - 1, replaySelection + 1);
                                    if (replaySelection > replayLast) {
                                        replayFirst++;
                                        replayLast++;
                                    }
                                    break;
                                case 4:
                                case 7:
                                    // The current chapter is kept in replaySavedChapter before chapter
                                    // is replaced by the selected entry, so the earlier value can
                                    // be restored later.
                                    replaySavedChapter = chapter;
                                    replayMode = true;
                                    chapter = replaySelection;
                                    changeState(16, true, false);
                                    break;
                                case 8:
                                case 9:
                                    changeState(13, true, false);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 16:
                            switch (key) {
                                case 4:
                                case 7:
                                    changeState(9, true, false);
                                    break;
                                case 8:
                                case 9:
                                    changeState(15, true, false);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 17:
                            switch (processMenuKey(key)) {
                                case 25:
                                    menuTitle = strings[25];
                                    messageText = strings[47];
                                    changeState(5, true, false);
                                    fromHelpMenu = true;
                                    break;
                                case 30:
                                    menuTitle = moreGamesLabel;
                                    messageText = strings[64];
                                    changeState(5, true, false);
                                    fromHelpMenu = true;
                                    break;
                                case 31:
                                    menuTitle = strings[31];
                                    messageText = strings[61];
                                    changeState(5, true, false);
                                    fromHelpMenu = true;
                                    break;
                                case 32:
                                    menuTitle = strings[32];
                                    messageText = strings[60];
                                    changeState(5, true, false);
                                    fromHelpMenu = true;
                                    break;
                                case 33:
                                    changeState(4, true, false);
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

            keyCount = 0;
            repaintNow();
        }

        endReplay();
        saveRecords();
        midlet.notifyDestroyed();
    }

	protected final void paint(Graphics graphics) {
		if (null != painter) {
			painter.graphics = graphics;
			if (isBriefingShown()) {
				drawTextList(painter);
				painter.setColor(0);
				painter.fillRect(10, 221, 300, 5);
				// reveal the loading bar up to the current progress
				painter.setClip(10, 216, (300 * loadProgress) / 1000, 10);
				drawFrame(painter, 591, 10, 226);
				painter.setClip(0, 0, 320, 240);
				drawFooter(painter, loadProgress >= 1000 ? strings[17] : null, null);
			} else {
				int type;
				switch (currentState) {
				case -1:
					break;
				case 0:
					painter.setColor(0);
					painter.fillRect(0, 0, 320, 240);
					drawText(painter, strings[3], 1, 160, 120, Graphics.HCENTER | Graphics.VCENTER);
					break;
				case 1:
					painter.setColor(0);
					painter.fillRect(0, 0, 320, 240);
					painter.setColor(0);
					painter.fillRect(0, 0, 320, 240);
					drawText(painter, strings[3], 1, 160, 120, Graphics.HCENTER | Graphics.VCENTER);
					break;
				case 3:
					// splashTime is split into 3000-unit phases: the first phase plays the
					// white-background frames, the second shows a fixed black screen, and any
					// later value moves on to state 4.
					switch (splashTime / 3000) {
					case 0:
						painter.setColor(16777215);
						painter.fillRect(0, 0, 320, 240);
						// Indexes splashPalettes in proportion to elapsed time, so the 25 entries
						// spread evenly over 3000 units; -1 entries leave the frame blank.
						type = splashPalettes[(splashTime * splashPalettes.length) / 3000];
						if (type != -1) {
							applyPaletteSlot(19, type);
							drawFrame(painter, 1036, 160, 120);
							applyPaletteSlot(19, 0);
						}
						break;
					case 1:
						painter.setColor(0);
						painter.fillRect(0, 0, 320, 240);
						drawFrame(painter, 1037, 160, 120);
						break;
					default:
						changeState(4, true, false);
						break;
					}
					break;
				case 10:
					painter.setColor(0);
					painter.fillRect(0, 0, 320, 240);
					drawText(painter, strings[62], 1, 160, 120, Graphics.HCENTER | Graphics.VCENTER);
					drawFooter(painter, strings[13], null);
					break;
				case 9:
					render(painter);
					break;
				case 17:
					drawBackground(painter);
					drawHeader(painter);
					drawMenuItems(painter);
					drawFooter(painter, strings[15], strings[10]);
					break;
				case 12:
					render(painter);
					break;
				case 5:
					drawTextList(painter);
					break;
				case 13:
					drawBackground(painter);
					drawHeader(painter);
					drawMenuItems(painter);
					drawFooter(painter, strings[15], strings[10]);
					break;
				case 14:
					drawBackdrop(painter, true);
					drawHeader(painter);
					drawTable(painter);
					drawFooter(painter, strings[6], strings[10]);
					break;
				case 15:
					int bound = Math.min(4, replayList.size());
					drawBackdrop(painter, false);
					drawHeader(painter);
					drawPanel(painter, 10, 27, 300, 184);
					painter.setColor(0xF26C00);
					painter.fillRect(22, 32 + 43 * (replaySelection - replayFirst), 269, 43);
					for (int i = 0; i < bound; i++)
						drawLines(painter, (Vector) replayList.elementAt(i + replayFirst), 1, 156, 32 + i * 43 + 43 / 2, Graphics.HCENTER | Graphics.VCENTER);
					int max = replayList.size() - 1 + replayFirst - replayLast;
					if (max == 0)
						max = 1;
					drawSlider(painter, 295, 34, 4, 167, (replayFirst * 167) / max);
					for (int i = 1; i < bound; i++) {
						painter.setColor(0xFFFF00);
						type = 32 + i * 43;
						painter.drawLine(22, type, 291, type);
					}
					drawFooter(painter, strings[5], strings[10]);
					break;
				case 6:
					drawBackground(painter);
					drawHeader(painter);
					drawMenuItems(painter);
					drawFooter(painter, strings[16], strings[10]);
					break;
				case 16:
					drawBackdrop(painter, true);
					drawHeader(painter);
					drawTable(painter);
					drawText(painter, getMissionName(chapter), 3, 160, 27 + tableTop / 2, Graphics.HCENTER | Graphics.VCENTER);
					drawFooter(painter, strings[20], strings[10]);
					break;
				case 8:
					switch (messageId) {
					case 51:
					case 52:
					case 54:
						render(painter);
						break;
					case 56:
						painter.setColor(0);
						painter.fillRect(0, 0, 320, 240);
						break;
					default:
						drawBackground(painter);
						if (deadline > 0L && frameTime > deadline)
							shutdown();
					}
					int lineHeight = fontHeights[1];
					// Centers the text block around y=118, lifted 8 more pixels when no menuTitle is
					// set.
					int lineY = 118 - (lineCount * lineHeight) / 2 - (menuTitle == null ? 8 : 0);
					type = (endLine - firstLine) * lineHeight;
					if (messageId != 56 && messageId != 23)
						drawPanel(painter, 19, lineY - 7, 282, type + 14);
					for (type = firstLine; type < endLine; type++)
						drawText(painter, (String) lines.elementAt(type), 1, 160, lineY + (type - firstLine) * lineHeight, Graphics.TOP | Graphics.HCENTER);
					if (leftSoftKey == 21)
						drawFooter(painter, moreGamesLabel, rightSoftKey != -1 ? strings[rightSoftKey] : null);
					else
						drawFooter(painter, leftSoftKey != -1 ? strings[leftSoftKey] : null, rightSoftKey != -1 ? strings[rightSoftKey]
								: null);
					break;
				case 4:
					drawBackground(painter);
					drawMenuItems(painter);
					drawFooter(painter, strings[15], null);
					break;
				case 11:
					if (endSplashTime > 0) {
						painter.setColor(0);
						painter.fillRect(0, 0, 320, 240);
						drawText(painter, strings[4], 3, 160, 120, Graphics.HCENTER | Graphics.VCENTER);
					} else {
						drawBackdrop(painter, true);
						drawHeader(painter);
						drawTable(painter);
						if (!survivalOver)
							drawText(painter, getMissionName(chapter - (missionWon ? 1 : 0)), 3, 160, 27 + tableTop / 2, Graphics.HCENTER | Graphics.VCENTER);
						if (replayMode)
							drawFooter(painter, strings[20], strings[10]);
						else {
							type = (missionWon || newRecord) ? 1 : 0;
							drawFooter(painter, type != 0 ? strings[19] : strings[20], type != 0 ? null : strings[11]);
						}
					}
					break;
				case 7:
					drawBackground(painter);
					drawPanel(painter, 8, 77, 305, 65);
					drawText(painter, strings[77], 1, 161, 95, Graphics.HCENTER | Graphics.VCENTER);
					drawTiledBar(painter, 20, 111, 281, 18);
					String text = input.toString();
					type = measureText(1, text);
					drawText(painter, text, 1, 160, 120, Graphics.HCENTER | Graphics.VCENTER);
					// pending character, or a blinking cursor while there is room left
					String sharp = "";
					if ('\0' != cursorChar)
						sharp = String.valueOf(cursorChar);
					else if (text.length() < inputMaxLength && frameTime % 1000L < 500L)
						sharp = "_";
					drawText(painter, sharp, 2, 160 + type / 2, 120, Graphics.LEFT | Graphics.VCENTER);
					drawFooter(painter, isInputEmpty() ? null : strings[5], isInputEmpty() ? null : strings[7]);
				}

			}
			painter.graphics = null;
		}
	}

	protected final void hideNotify() {
		setPaused(true);
	}

	protected final void showNotify() {
		setPaused(false);
	}

	protected final void KEYPRESSED(int keyCode) {
		keyCode = mapKey(keyCode);
		if (-1 == keyCode)
			return;
		keysHeld[keyCode] = true;
		if (keyCount < keyQueue.length)
			keyQueue[keyCount++] = keyCode;
	}

	protected final void KEYRELEASED(int keyCode) {
		keyCode = mapKey(keyCode);
		if (-1 == keyCode)
			return;
		keysHeld[keyCode] = false;
	}

	static void clearKeys() {
		for (int i = 0; i < keysHeld.length; ++i)
			keysHeld[i] = false;
		keyCount = 0;
	}

	private static void repaintNow() {
		instance.repaint();
		instance.serviceRepaints();
	}

	private static String readLabel() {
		String key = "HO-Label-" + "en-GB";
		String value;
		if ((value = midlet.getAppProperty(key)) != null && value.length() != 0) {
			// decode \\uXXXX escapes written in the JAD
			if (value.indexOf("\\u") >= 0) {
				StringBuffer from = new StringBuffer(value);
				int charAt = 0;
				char[] array = new char[4];

				do {
					if (from.charAt(charAt++) == '\\' && from.charAt(charAt) == 'u') {
						from.getChars(charAt + 1, charAt + 5, array, 0);
						from.setCharAt(charAt - 1, (char) Integer.parseInt(new String(array), 16));
						from.delete(charAt, charAt + 5);
					}
				} while (charAt < from.length());

				value = from.toString();
			}
			if (value.length() > 16)
				value = value.substring(0, 16);
			return value;
		}
		return "MORE GAMES";
	}

	private static String readUrl() {
		String aurl = "HO-URL-" + "en-GB";
		System.out.println("jad prop = " + aurl);
		aurl = midlet.getAppProperty(aurl);
		System.out.println("url called = " + aurl);
		return aurl == null ? null : ((aurl.length() == 0) ? null : aurl);
	}

	private static boolean hasMenuPrompt(boolean type) {
		if (readUrl() == null)
			return false;
		if (buySetup == null)
			buySetup = midlet.getAppProperty("HO-BuySetup");
		return ((buySetup == null) || (buySetup.length() == 0)) ? false : ((type ? buySetup.indexOf("menu") > -1
				: buySetup.indexOf("exit") > -1));
	}

	private static boolean hasExitPrompt(boolean notused) {

		if (buySetup == null)
			buySetup = midlet.getAppProperty("HO-BuySetup");
		return ((buySetup == null) || (buySetup.length() == 0)) ? false : ((notused ? buySetup.indexOf("exit") > -1
				: buySetup.indexOf("exit") > -1));
	}

	private static void saveRecords() {
		try {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(b);
			out.writeByte(5);
			out.writeBoolean(vibrationOn);
			for (int i = 0; i < 5; i++) {
				out.writeUTF(storyNames[i]);
				out.writeInt(storyScores[i]);

				out.writeUTF(survivalNames[i]);
				out.writeInt(survivalTimes[i]);
			}
			for (int i = 0; i < chapterScores.length; i++)
				out.writeInt(chapterScores[i]);
			out.writeInt(chapter);

			out.writeShort(eventShown.length);
			for (int i = 0; i < eventShown.length; i++)
				out.writeBoolean(eventShown[i]);
			byte[] bytes = b.toByteArray();
			try {
				RecordStore.deleteRecordStore("hellboy");
			} catch (Exception e) {
			}
			RecordStore rs = RecordStore.openRecordStore("hellboy", true);
			try {
				rs.addRecord(bytes, 0, bytes.length);
			} finally {
				rs.closeRecordStore();
			}
		} catch (Exception e) {
		}
	}
}
