import com.hellomoto.fullscreen.FullCn;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

final class GameCanvas extends FullCn implements Runnable, PlayerListener {

    private static boolean fullMode = false;

    private static long demoDeadline = 0L;

    private static MIDlet midlet;
    private static GameCanvas instance;
    private static Display display;

    private static long frameTime;
    private static long elapsedTime;

    private static Painter currentScreen;
    private static boolean paused;
    private static boolean wasPaused;
    private static boolean paused2;

    static boolean[] flags = new boolean[57];

    private static int[] keyQueue = new int[8];

    private static int keyCount = 0;
    private static int frameDelay = 50;

    private static String moreGamesLabel = "MORE GAMES";

    static int frameCount;

    static int cosValue;

    private static String[] strings;

    private static int frameSet;

    private static Object[] tempObjects = new Object[4];

    static short[] animDelays;

    private static boolean musicOn = true;

    static Thread gameThread;
    static Object lock = new Object();

    static int currentScreen2 = -1;

    private static boolean initialized = true;

    private static String[] names;
    private static int[] savedInts;
    private static String[] bonusNames;
    private static int[] bonusScores;
    private static int[] amounts;
    static int[] counters;

    private static int chapter;
    private static int[] effectTimers = new int[16];
    private static int[] extras = new int[32];

    static int currentState = -1;

    private static int nextState = -1;
    private static boolean forceReset;

    private static int animTime;

    private static String hint;
    private static String labelB;

    private static boolean textEditing = false;

    private static StringBuffer input;

    private static char cursorChar;

    private static int inputDelay;
    private static int inputRepeat;
    private static int blinkTimer;

    static int cameraX;
    static int cameraY;
    static int scrollX;
    static int scrollY;

    static int[][] table;

    static Actor[] actorSlots;
    static Actor player;

    static int[][] cellTable;
    static int[][] cellMap;

    static int[] velocity = new int[2];

    static boolean paused3 = false;

    private static boolean dead;

    static boolean fading;

    static int camTileX;
    static int camTileY;

    static int bestScore;
    static int centerY;

    private static int loadProgress;

    private static boolean debugMode = true;

    private static Vector eventQueue = new Vector();
    private static Object[] currentMessage;
    private static int eventCount;
    private static boolean[] eventFlags;
    private static int[][][] eventGrid;
    private static boolean[] eventEnabled;
    private static boolean[] eventDone;
    private static boolean eventActive;
    private static int eventTimer;
    private static boolean fadeIn;
    private static boolean fadeOut;
    private static boolean fadeDone;
    private static int fadeDirection;
    private static short[][] fadeTable;
    private static byte[][][] fadeData;
    private static int fadeIndex;
    private static int fadeCount;
    private static int fadeLimit;
    private static Actor[] fadeActors;
    private static Vector entries;
    private static int fadeQueueSize;
    private static boolean fadeFlag;
    private static int fadeCounterB;
    private static int fadeCounterC;
    private static int fadeCounterD;
    private static int fadeMode = -1;

    /**
     * A timer still counting (above 0) is kept; only an expired or unset slot takes the new
     * duration.
     */
    private static void setTimer(int slot, int duration) {
        if (effectTimers[slot] > 0) {
            (new StringBuffer()).append("Error: Timer ").append(slot).append(" is already set").toString();
        } else {
            effectTimers[slot] = duration;
        }

    }

    /**
     * Slot pair layout: extras[2*thread] is elapsed time and extras[2*thread+1] the duration, so
     * thread t uses indexes 2t and 2t+1 and at most 16 threads fit in 32 entries. A positive
     * duration marks the thread as active.
     */
    private static void scheduleThread(int thread, int duration) {
        // each thread uses two slots: elapsed time and duration
        int index = thread << 1;
        // A thread that is still active is left as it is; its running duration is not overwritten.
        if (extras[index + 1] > 0) {
            (new StringBuffer()).append("Error: Thread ").append(thread).append(" is already active").toString();
            return;
        }

        extras[index] = 0;
        extras[index + 1] = duration;
        // A positive duration runs the first step at once with time 0; a duration of 0 or less
        // only clears the slot.
        if (duration > 0) {
            stepThread(thread, 0);
        }

    }

    private static void clearThreadSlot(int thread) {
        int index = thread << 1;
        extras[index] = 0;
        extras[index + 1] = 0;
    }

    private static void setSuspended(boolean value) {
        if (value) {
            resetCamera();
        } else {
            dead = false;
        }

    }

    private static void resetCameraSnap() {
        snapCamera(camTileX, camTileY, 0);
    }

    /**
     * An event's messages are queued once, the first time it qualifies; eventDone then blocks a
     * repeat unless eventFlags marks the event as repeatable. Events in eventEnabled are skipped.
     */
    private static void queueEvent(int index) {
        if (eventFlags[index] || !eventDone[index]) {
            if (!eventEnabled[index]) {
                int[][] rows = eventGrid[index];

                for(int r = 0; r < rows.length; ++r) {
                    String title = strings[rows[r][0]];
                    String body = strings[rows[r][1]];
                    int option = rows[r][2];

                    // first free slot in the message queue
                    int slot;
                    // Each message goes into the first entry whose title is null, which is past
                    // the end when every entry is in use.
                    for(slot = 0; slot < eventQueue.size() && null != ((Object[])eventQueue.elementAt(slot))[0]; ++slot) {
                    }

                    queueMessage(slot, title, body, option);
                    // If a message is showing and the last queue entry is still free, eventCount
                    // restarts at 0.
                    if (null != currentMessage && null == ((Object[])eventQueue.lastElement())[0]) {
                        eventCount = 0;
                    }
                }

                eventDone[index] = true;
            }
        }
    }

    GameCanvas(MIDlet midlet) {
        setFullScreenMode(true);
        currentScreen = new Painter(320, 240);
        instance = this;
        GameCanvas.midlet = midlet;
        display = Display.getDisplay(midlet);
        display.setCurrent(this);
    }

    static void loadResources() {
        try {
            // The order of these reads must match the layout of /bin.all exactly; each loader
            // consumes its own section of the shared stream.
            DataInputStream stream = new DataInputStream(instance.getClass().getResourceAsStream("/bin.all"));
            readPalettes(stream);
            loadSprites(stream);
            stream.readShort();
            stream.readInt();
            // Texts are stored as a count followed by length-prefixed ISO-8859-1 byte strings.
            String[] texts = new String[stream.readShort()];

            for(int i = 0; i < texts.length; ++i) {
                byte[] raw = new byte[stream.readShort()];
                stream.readFully(raw);
                texts[i] = new String(raw, "ISO-8859-1");
            }

            strings = texts;
            frameSet = stream.readShort();
            if (fadeMode < 0) {
                fadeMode = 0;

                String property;
                // fadeMode is decided only once, on the first call, because it starts negative; a
                // matching HO-Demo property, compared without regard to case, selects mode 1,
                // which turns fullMode off.
                if (null != (property = ((MIDlet) Hellboy.instance).getAppProperty("HO-Demo"))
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
            tempObjects[0] = version;
            String text = new String(strings[48]);
            String placeholder = "%1";
            int position;
            if ((position = text.indexOf(placeholder)) >= 0) {
                String rest = text.substring(position + placeholder.length());
                String argument = null == tempObjects[0] ? "null" : tempObjects[0].toString();
                text = new StringBuffer().append(text.substring(0, position)).append(argument).append(rest).toString();
            }
            strings[48] = text;

            moreGamesLabel = readLabel();
            // The loading screen is shown and painted before the heavier sections are read, so
            // something appears during the long load.
            changeState(1, true, false);
            repaintNow();

            readFrameTable(stream);
            allocatePaletteImages();

            loadAnimations(stream);
            loadSounds(stream);
            loadBullets(stream);
            loadEffects(stream);
            loadLevels(stream);
            readTriggers(stream);
            readEnemies(stream);
            readEmitters(stream);
            loadMissions(stream);
            loadSpawns(stream);

            stream.close();
            System.gc();

            names = new String[5];
            bonusNames = new String[5];

            // Default names in both tables come from texts 85..89.
            for(int i = 0; i < 5; ++i) {
                names[i] = strings[85 + i];
                bonusNames[i] = strings[85 + i];
            }

            savedInts = new int[]{5, 4, 3, 2, 1};
            bonusScores = new int[]{5000, 4000, 3000, 2000, 1000};
            amounts = new int[12];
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
                    // Only a record whose first byte is format 5 is read; any other version keeps
                    // the defaults set above.
                    if (5 == in.readByte()) {
                        initialized = in.readBoolean();

                        for(int i = 0; i < 5; ++i) {
                            names[i] = in.readUTF();
                            savedInts[i] = in.readInt();
                            bonusNames[i] = in.readUTF();
                            bonusScores[i] = in.readInt();
                        }

                        for(int i = 0; i < amounts.length; ++i) {
                            amounts[i] = in.readInt();
                        }

                        chapter = in.readInt();
                        // The stored count is limited to eventDone.length, so a record longer than
                        // the array cannot overflow it.
                        int count = Math.min(in.readShort(), eventDone.length);

                        for(int i = 0; i < count; ++i) {
                            eventDone[i] = in.readBoolean();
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
            elapsedTime = 0L;
            hint = null;
            inputDelay = 56;
            inputRepeat = 8;
            blinkTimer = 9;
            changeState(8, true, false);
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    static void setPaused(boolean value) {
        // Once shutdown has set paused2, pause requests are ignored. Pausing in states 9 or 12
        // also switches to menu mode.
        if (!paused2) {
            paused = value;
            if (value) {
                switch(currentState) {
                case 9:
                case 12:
                    setMenuMode(true);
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

    /**
     * paused is cleared so the run loop leaves its pause wait, and paused2 then ends the loop.
     */
    static void shutdown() {
        paused = false;
        paused2 = true;
        restoreSettings();
        saveRecords();
    }

    public final void run() {
        while (!paused2) {
            // Acts only on the edge of a pause change, so sounds are stopped or resumed once per
            // transition, not every frame.
            if (paused != wasPaused) {
                if (paused) {
                    stopSounds(false);
                    clearKeys();
                } else {
                    stopSounds(true);
                    frameTime = System.currentTimeMillis();
                }

                wasPaused = paused;
            }

            if (paused) {
                try {
                    Thread.sleep(200L);
                } catch (Exception e) {
                }

                // frameTime is renewed while paused so the first frame after resuming does not see
                // the whole pause as elapsed time.
                frameTime = System.currentTimeMillis();
                continue;
            }

            // wait for the next frame; long frames are capped at 100 ms
            long now;
            int delta;
            do {
                Thread.yield();
            } while ((delta = (int) ((now = System.currentTimeMillis()) - frameTime)) < frameDelay);
            // Capping the step keeps a long stall, such as garbage collection or a system
            // interruption, from moving the game by one huge step.
            if (delta > 100) {
                delta = 100;
            }
            frameTime = now;
            elapsedTime += 1L;
            // State changes requested elsewhere through nextState are applied here at the frame
            // start, before update and key handling, so a frame never runs half in one state and
            // half in another.
            if (currentState != nextState) {
                changeState(nextState, true, forceReset);
            }

            if (!isRunning()) {
                switch (currentState) {
                    case 3:
                        animTime += delta;
                        break;
                    case 4:
                    case 5:
                    case 6:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                        if (musicOn && !isMusicPlaying(0)) {
                            playMusic(0);
                        }
                        break;
                    case 7:
                        // frameTime holds wall-clock milliseconds; cast to int it is the low 32
                        // bits, so this test depends on the clock's low bits, not on time spent in
                        // this state.
                        if ((int) frameTime >= 1000) {
                            appendInputChar();
                        }
                        break;
                    case 9:
                        updateGame(delta);
                        // A demoDeadline of 0 means no deadline, so the demo end is checked only
                        // once a positive deadline has been set.
                        if (fullMode && frameTime > demoDeadline && demoDeadline > 0L) {
                            endDemo();
                        }
                        break;
                    case 11:
                        if (fadeDirection > 0) {
                            fadeDirection -= delta;
                        }
                        break;
                    case 12:
                        // A dead player ends the mode: fadeOut is raised before switching to state
                        // 11 so that screen's key handling takes the fadeOut branch.
                        if (!player.isAlive()) {
                            fadeIn = false;
                            fadeOut = true;
                            changeState(11, false, false);
                        } else {
                            updateGame(delta);
                            if (!eventActive) {
                                fadeIndex += delta;
                                if ((fadeLimit -= delta) <= 0) {
                                    // spawn the next wave at shuffled spawn points
                                    short[] wave = fadeTable[fadeCount];
                                    byte[][] kinds = fadeData[fadeCount];
                                    int spawned = 0;
                                    while (true) {
                                        boolean waveDone;
                                        if (spawned < wave[1]) {
                                            // Partial Fisher-Yates shuffle: the chosen spawn point
                                            // is swapped to the end of the still-unused range, so
                                            // no point is used twice within one wave; a wave
                                            // asking for more actors than fadeActors holds would
                                            // reach random(0) and a negative index.
                                            int pick = random(fadeActors.length - spawned);
                                            Actor spot = fadeActors[pick];
                                            fadeActors[pick] = fadeActors[fadeActors.length - spawned - 1];
                                            fadeActors[fadeActors.length - spawned - 1] = spot;
                                            Actor actor;
                                            // When no actor slot is free the wave stops here
                                            // without advancing fadeCount, so with fadeLimit still
                                            // at or below zero the same wave is tried again next
                                            // frame, restarting its count at 0.
                                            if ((actor = allocateActor(2)) != null) {
                                                // weighted choice of the enemy kind
                                                int total = 0;
                                                for (int kind = 0; kind < kinds.length; kind++) {
                                                    total += kinds[kind][1];
                                                }
                                                int roll = random(total);
                                                int kind = -1;
                                                // roll starts in [0, total) and each pass subtracts
                                                // the current kind's weight, so the loop stops on
                                                // the kind whose cumulative weight first exceeds the
                                                // roll; with weights 3 and 1, total 4, rolls 0..2
                                                // pick kind 0 and roll 3 picks kind 1. A kind with
                                                // weight 0 is never picked, but an all-zero weight
                                                // list makes random(0) the first call.
                                                for (; roll >= 0; roll -= kinds[kind][1]) {
                                                    kind++;
                                                }
                                                actor.setType((short) kinds[kind][0]);
                                                actor.reset();
                                                actor.setPosition(spot.x, spot.y);
                                                actor.setActive(true);
                                                actor.flags |= 0x80;
                                                spawned++;
                                                continue;
                                            }
                                            waveDone = false;
                                        } else {
                                            waveDone = true;
                                        }
                                        if (waveDone) {
                                            fadeCount++;
                                            // The next wave's delay is added rather than assigned,
                                            // so time overshot past zero carries into the next
                                            // wait. fadeTable must hold an entry past the last
                                            // spawning wave, otherwise this index runs off the
                                            // end.
                                            fadeLimit += fadeTable[fadeCount][0];
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                        if (fullMode && frameTime > demoDeadline && demoDeadline > 0L) {
                            endDemo();
                        }
                        break;
                    default:
                        break;
                }
            }

            // Keys collected since the last frame are handled in arrival order, then the queue is
            // emptied at keyCount = 0; up to 8 fit in keyQueue.
            for (int q = 0; q < keyCount; q++) {
                int key = keyQueue[q];
                if (isRunning()) {
                    if (!moveTextCursor(key, false) && (7 == key || 4 == key || 9 == key)) {
                        if (loadProgress >= 1000) {
                            debugMode = true;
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
                                    hint = strings[24];
                                    labelB = strings[59];
                                    inputDelay = 59;
                                    inputRepeat = 8;
                                    blinkTimer = 9;
                                    changeState(8, true, false);
                                    break;
                                case 27:
                                    changeState(6, true, false);
                                    break;
                                case 29:
                                    hint = strings[29];
                                    inputDelay = 50;
                                    inputRepeat = 8;
                                    blinkTimer = 9;
                                    changeState(8, true, false);
                                    break;
                                case 30:
                                    hint = moreGamesLabel;
                                    labelB = strings[65];
                                    inputDelay = 65;
                                    inputRepeat = 8;
                                    blinkTimer = 9;
                                    changeState(8, true, false);
                                    break;
                                case 38:
                                    changeState(17, true, false);
                                    break;
                                case 39:
                                    hint = strings[39];
                                    labelB = strings[48];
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
                                if (textEditing) {
                                    changeState(17, true, false);
                                    textEditing = false;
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
                                    // The first back press only drops the pending cursor
                                    // character; a later press deletes the last committed
                                    // character, and does nothing on empty input.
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
                                // fadeOut picks which table the entry goes to and which score is
                                // used: counters[0] for that mode, otherwise the sum of amounts.
                                insertScore(new String(input), fadeOut ? counters[0] : sumAmounts(), fadeOut);
                                changeState(14, true, false);
                                if (fadeOut) {
                                    toggleMenuMode();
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
                                    handleTextAction(inputRepeat);
                                    break;
                                case 8:
                                    handleTextAction(blinkTimer);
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
                            if (fadeDirection <= 0) {
                                if (fadeFlag) {
                                    switch (key) {
                                        case 4:
                                        case 7:
                                            if (fadeIn) {
                                                // chapter is stepped back before re-entering state
                                                // 9.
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
                                        if (fadeDone) {
                                            changeState(7, true, false);
                                            break;
                                        }
                                        if (fadeOut) {
                                            changeState(12, true, true);
                                            break;
                                        }
                                        // With fadeIn set, an eventTimer of 11 or more returns to
                                        // the menu instead of continuing play.
                                        if (fadeIn && eventTimer >= 11) {
                                            changeState(4, true, false);
                                            break;
                                        }
                                        changeState(9, true, false);
                                        break;
                                    case 8:
                                    case 9:
                                        if (!fadeIn && !fadeDone) {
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
                                    hint = strings[41];
                                    inputDelay = 53;
                                    inputRepeat = 8;
                                    blinkTimer = 9;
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
                                    toggleMenuMode();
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
                                    // The selection cannot go below 0; when it moves above the
                                    // visible window, both window bounds shift up by one so the
                                    // window keeps its size.
                                    if ((fadeCounterB = Math.max(0, --fadeCounterB)) < fadeCounterC) {
                                        fadeCounterC--;
                                        fadeCounterD--;
                                    }
                                    break;
                                case 2:
                                    // The selection stops at the last entry; moving past the
                                    // window's lower bound shifts both bounds down by one. An
                                    // empty entries list gives an upper limit of -1.
                                    if ((fadeCounterB = Math.min(entries.size() - 1, ++fadeCounterB)) > fadeCounterD) {
                                        fadeCounterC++;
                                        fadeCounterD++;
                                    }
                                    break;
                                case 4:
                                case 7:
                                    // The current chapter is kept in fadeQueueSize before chapter
                                    // is replaced by the selected entry, so the earlier value can
                                    // be restored later.
                                    fadeQueueSize = chapter;
                                    fadeFlag = true;
                                    chapter = fadeCounterB;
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
                                    hint = strings[25];
                                    labelB = strings[47];
                                    changeState(5, true, false);
                                    textEditing = true;
                                    break;
                                case 30:
                                    hint = moreGamesLabel;
                                    labelB = strings[64];
                                    changeState(5, true, false);
                                    textEditing = true;
                                    break;
                                case 31:
                                    hint = strings[31];
                                    labelB = strings[61];
                                    changeState(5, true, false);
                                    textEditing = true;
                                    break;
                                case 32:
                                    hint = strings[32];
                                    labelB = strings[60];
                                    changeState(5, true, false);
                                    textEditing = true;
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

        // After the loop ends, settings are restored and records saved before the MIDlet reports
        // itself destroyed.
        restoreSettings();
        saveRecords();
        midlet.notifyDestroyed();
    }
}
