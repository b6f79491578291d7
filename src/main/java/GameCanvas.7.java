import com.hellomoto.fullscreen.FullCn;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.media.PlayerListener;

/**
 * Game canvas and main loop state. Nearly all state is static, so the whole game shares one set of
 * fields.
 */
final class GameCanvas extends FullCn implements Runnable, PlayerListener {
    private static boolean fullMode = false;

    private static long demoDeadline = 0L;

    private static long deadline = 0L;

    private static String moreGamesLabel = "MORE GAMES";

    private static GameCanvas instance;

    private static Painter currentScreen;

    static boolean[] flags = new boolean[57];

    private static int[] keyQueue = new int[8];

    private static int[] slotYs = new int[3];

    static int frameCount = 0;

    static int cosValue = 0;

    private static int imageBytesLoaded;

    private static String[] strings;

    static short[] animDelays;

    static Thread gameThread;

    static Object lock = new Object();

    static int currentScreen2 = -1;

    static int counters[];

    private static int chapter;

    private static int[] sfxTimers = new int[16];

    private static int[] extras = new int[32];

    static int currentState = -1;

    private static String hint;

    private static String labelB;

    private static int blinkPhase;

    private static boolean[] keyDownTable = new boolean[127];

    private static int[][] animFrames2;

    private static int[][] activeBullets;

    static Effect2[] effectTypes;

    private static Effect[] effectSlots;

    private static short mapWidth;

    private static short mapHeight;

    static int cameraX;

    static int cameraY;

    private static byte[] tileData;

    static int scrollX;

    static int scrollY;

    private static short backgroundTile;

    private static short backgroundStepX;

    private static short backgroundStepY;

    private static int bossTimer;

    private static int shakeAmount;

    private static int cacheWidth;

    private static int cacheHeight;

    private static short[] enemyTypes;

    private static int[] enemyX;

    private static int[] enemyY;

    private static int enemyCount;

    private static boolean[] enemyAlive;

    private static int[] bufferA;

    private static int[] bufferB;

    private static short[][][] groups;

    static int[][] buffer2;

    static GameUnit[] actorSlots;

    static int[][][] actorPoses;

    static GameUnit player;

    private static GameUnit bossActor;

    static int[][] cellTable;

    static int[][] cellMap;

    static int activity;

    private static int ammoCount;

    private static int activeActor;

    private static int elapsedMs;

    private static int bonusTimer;

    private static GameUnit[] followers = new GameUnit[3];

    static int[] velocity = new int[2];

    private static int jumpCount = 0;

    static boolean paused3 = false;

    private static boolean attackQueued;

    private static boolean crouching;

    private static boolean invincible;

    private static boolean dead;

    static boolean fading;

    private static int fadeLevel;

    private static int fadeSpeed;

    private static int coins;

    static int camTileX;

    static int camTileY;

    private static int camX;

    private static int camY;

    private static int camSpeed;

    static int bestScore = 0;

    private static int lastHitId;

    static int highScore;

    private static int comboTimer;

    private static int chargeLevel;

    private static int focusY;

    private static int camMarginX;

    static int centerY;

    private static int goalX;

    private static int goalY;

    private static int[] missionIds;

    private static int[] missionNameIndices;

    private static int[] missionDescIndices;

    private static int[][] missionSpawns;

    private static int[][] missionObjects;

    private static int[][] missionEvents;

    private static int loadProgress;

    private static boolean debugMode = true;

    private static Vector eventQueue = new Vector();

    private static Object[] currentMessage;

    private static Vector messageExtra;

    private static int eventCount;

    private static int eventIndex;

    private static boolean[] eventFlags;

    private static int[][][] eventGrid;

    private static boolean[] eventEnabled;

    private static boolean[] eventDone;

    private static boolean eventActive;

    private static int eventTimer;

    static boolean levelIsLast;

    private static boolean hasSavedState;

    private static int fadeTimer;

    private static int fadeTarget;

    private static int fadeStart;

    private static int[] fadeSteps = new int[5];

    private static int lastFade;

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

            // The stored count is in pairs and is doubled to give the int count. The loader later
            // reads the events as (a, b) pairs.
            int eventLen = stream.readShort() << 1;

            missionEvents[mi] = new int[eventLen];

            for (int ei = 0; ei < eventLen; ++ei) {
                missionEvents[mi][ei] = stream.readInt();
            }
        }

        // Builds a log string and throws it away. This has no effect.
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

        // Callers index arrays with the result directly, so an unknown level id ends in an
        // ArrayIndexOutOfBoundsException.
        return -1;
    }

    private static boolean isRunning() {
        if (debugMode) return false;
        return true;
    }

    private static void setProgress(int progress) {
        // Progress never goes back within one load. loadMission resets loadProgress to 0 before
        // its first call.
        if (progress < loadProgress) return;

        loadProgress = progress;
        repaintNow();
    }

    private static void clearPending() {
        if (null != currentMessage)
            dismissMessage(currentMessage);

        currentMessage = null;
        messageExtra = null;
        eventCount = 0;
        eventIndex = 0;
        eventQueue.removeAllElements();
    }

    private static void queueMessage(int index, String key, String text, int extra) {
        // Slot 3 is left null. Slot 0 is the key, and a non-null key makes the message wait with
        // no timeout; see hasPendingMessage.
        Object[] entry = new Object[4];
        entry[0] = key;
        entry[2] = text;
        entry[1] = new Integer(extra);
        // The index lets a caller put a message in front of the queue as well as at the end.
        eventQueue.insertElementAt(entry, index);
    }

    private static boolean hasPendingMessage() {
        if (null == currentMessage) return false;
        if (null != currentMessage[0]) return true;
        return false;
    }

    /**
     * Undoes the mode that updateGame turned on when this message started. The two must stay in
     * step, or crouching or invincible stays set.
     */
    private static void dismissMessage(Object[] message) {
        String type = (String)message[2];

        if (type.equals(strings[108])) {
            crouching = false;
        } else if (type.equals(strings[109])) {
            invincible = false;
        }
    }

    private static void loadLayers(DataInputStream stream) throws IOException {
        eventFlags = new boolean[stream.readShort()];
        eventGrid = new int[eventFlags.length][][];
        eventEnabled = new boolean[eventFlags.length];
        eventDone = new boolean[eventFlags.length];

        for (int li = 0; li < eventFlags.length; ++li) {
            eventFlags[li] = stream.readBoolean();
            eventEnabled[li] = stream.readBoolean();
            // Each cell is {int, int, short}. The short is widened into the third int slot.
            eventGrid[li] = new int[stream.readShort()][3];

            for (int ci = 0; ci < eventGrid[li].length; ++ci) {
                eventGrid[li][ci][0] = stream.readInt();
                eventGrid[li][ci][1] = stream.readInt();
                eventGrid[li][ci][2] = stream.readShort();
            }
        }
    }

    private static void loadMission() {
        eventActive = false;
        // The assignment stores the chapter in eventTimer. Every mission lookup below uses that
        // value, and unloadMission does too, so eventTimer must not change while the mission is
        // loaded.
        String name = getMissionName(eventTimer = chapter);
        String description = strings[missionDescIndices[findMissionIndex(eventTimer)]];
        loadProgress = 0;
        debugMode = false;
        hint = name;
        labelB = description;
        showLabel();
        setProgress(0);
        activity = -1;
        ammoCount = 0;

        for (int bi = 0; bi < 8; ++bi) {
            activeBullets[bi][6] = -1;
        }

        for (int si = 0; si < 64; ++si) {
            effectSlots[si].clear();
        }

        fading = false;
        blinkPhase = -1;

        // Marks every map cell as not visited yet. updateGame fires handleKey2 once per cell and
        // then clears its entry.
        for (int ki = 0; ki < keyDownTable.length; ++ki) {
            keyDownTable[ki] = true;
        }

        prepareLevel();
        setProgress(100);
        Thread.yield();

        try {
            int[] spawns = missionSpawns[findMissionIndex(eventTimer)];
            int[] objects = getMissionObjects(eventTimer);
            int[] events = missionEvents[findMissionIndex(eventTimer)];

            DataInputStream stream = openResource("/Levels.bin", eventTimer);

            enemyY = spawns;
            for (int i = 0; i < enemyY.length; ++i) retainImage(enemyY[i]);

            loadPendingImages();
            backgroundTile = stream.readShort();

            new StringBuffer().append("Background tile ID: ").append(backgroundTile).toString();

            enemyX = new int[4];

            // running totals of the three group sizes
            for (int i = 0; i < 3; ++i) {
                // Each entry is the running total of the earlier groups. Sizes 4, 2 and 5 give
                // enemyX = {0, 4, 6, 11} and enemyCount = 11. So group g covers indices enemyX[g]
                // up to enemyX[g+1].
                enemyX[i + 1] = enemyCount = enemyX[i] + stream.readShort();
            }

            // Each enemy takes three shorts, so the array length is enemyCount * 3.
            enemyTypes = new short[enemyCount * 3];

            for (int i = 0; i < enemyTypes.length; ++i) {
                enemyTypes[i] = stream.readShort();
            }

            // The map cell size is read as a whole number and shifted into the same 1/16 units.
            // log2Ceil below turns it into a shift, so positions can be mapped to cells by
            // shifting instead of dividing.
            cameraX = stream.readInt() << 4;
            cameraY = stream.readInt() << 4;
            scrollX = log2Ceil(cameraX);
            scrollY = log2Ceil(cameraY);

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
            enemyAlive = new boolean[enemyCount];

            if (backgroundTile != -1) {
                backgroundStepX = frameWidth(backgroundTile);
                backgroundStepY = frameHeight(backgroundTile);
                // Counts the tiles needed to cover a 320x240 view, plus two extra to cover
                // scrolling overlap. With a 32-pixel tile this gives 320/32+2 = 12 columns and
                // 240/32+2 = 9 rows.
                bossTimer = 320 / backgroundStepX + 2;
                shakeAmount = 240 / backgroundStepY + 2;
                cacheWidth = bossTimer * backgroundStepX;
                cacheHeight = shakeAmount * backgroundStepY;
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
            // The object data for a level sits 14 records after its layout record in the same
            // resource.
            DataInputStream stream2 = openResource("/Levels.bin", eventTimer + 12 + 2);
            readObjects(stream2);
            stream2.close();
        } catch (Exception ex) {
        }

        setProgress(700);
        Thread.yield();
        resetCounters();
        // Chapter 11 is treated as the final level.
        levelIsLast = eventTimer == 11;
        GameUnit.bonusPool = 36;

        // A saved checkpoint overrides the default position, counters and bonus pool set just
        // above.
        if (hasSavedState) {
            player.setPosition(fadeTimer, fadeTarget);
            System.arraycopy(fadeSteps, 0, counters, 0, 5);
            GameUnit.bonusPool = fadeStart;
            GameUnit.remainingWaves = lastFade;
        }

        bestScore = 0;
        lastHitId = 0;
        // World size in position units: map tiles times cell size.
        highScore = mapWidth * cameraX;
        comboTimer = mapHeight * cameraY;
        camMarginX = 160;
        centerY = 115;
        goalX = 0;
        focusPlayer(true);
        setProgress(800);
        Thread.yield();
        setupChapter();
        setProgress(900);
        Thread.yield();
        setProgress(1000);
    }

    private static void unloadMission() {
        attackQueued = false;
        clearPending();
        setActivity(-1);

        for (int i = 0; i < actorSlots.length; ++i) actorSlots[i].releaseRefs();

        actorPoses = null;
        player = null;
        bossActor = null;
        actorSlots = null;

        for (int i = 0; i < enemyY.length; ++i) releaseImage(enemyY[i]);

        enemyY = null;
        enemyTypes = null;
        tileData = null;
        enemyX = null;
        enemyAlive = null;
        bufferA = null;
        bufferB = null;
        groups = null;
        clearPaletteImages();

        // Uses eventTimer, so it must run before another mission is loaded.
        for (int i = 0; i < getMissionObjects(eventTimer).length; ++i) releaseImage(getMissionObjects(eventTimer)[i]);
    }

    private static void updateGame(int dt) {
        // An inactive player with flag bit 2 set ends combat, and nothing else updates this frame.
        if (!player.isActive() && 0 != (player.flags & 2)) {
            setCombatMode(false);
            return;
        }

        // Events
        boolean busy;
        if (!attackQueued) {
            int step = dt;
            if (0 == eventCount) {
                if (null != currentMessage) dismissMessage(currentMessage);

                currentMessage = null;
                messageExtra = null;
                eventIndex = 0;

                if (!eventQueue.isEmpty()) {
                    currentMessage = (Object[])eventQueue.firstElement();
                    eventQueue.removeElementAt(0);
                    // A keyed message blocks until dismissed. An unkeyed one shows for 2000 ms.
                    eventCount = hasPendingMessage() ? Integer.MAX_VALUE : 2000;

                    String type = (String)currentMessage[2];

                    if (type.equals(strings[108])) {
                        crouching = true;
                    } else if (type.equals(strings[109])) {
                        invincible = true;
                    }
                }
            }

            // MAX_VALUE is the "wait for dismissal" marker and is never counted down.
            if (eventCount == Integer.MAX_VALUE) {
                busy = true;
            } else {
                // Clamped at zero so the next frame takes the next message.
                eventCount = Math.max(0, eventCount - step);
                busy = false;
            }

            if (!busy) {
                int stepDt = dt;

                if (ammoCount > 0)
                    elapsedMs += stepDt;

                switch (activity) {
                    case 0:
                        int moveDt = stepDt;

                        switch (ammoCount) {
                            case 1:
                                // spawn bonus items at random intervals
                                int spawnDt = moveDt;

                                if (0 == bonusTimer) {
                                    // Random delay between 3000 and 4999 ms.
                                    bonusTimer = 4000 + randomInt(2000) - 1000;
                                } else {
                                    bonusTimer = Math.max(0, bonusTimer - spawnDt);
                                }

                                // Bonuses keep spawning until the active actor's extraOffset count
                                // is reached. After that the activity ends, unless paused3 held it
                                // open for this frame.
                                if (jumpCount < actorSlots[activeActor].extraOffset) {
                                    if (0 == bonusTimer) {
                                        GameUnit follower = followers[randomInt(3)];
                                        GameUnit found = findObjectByType(5);

                                        if (null != found) {
                                            GameUnit newBonus = found;

                                            newBonus.resetAfterHit();
                                            newBonus.setPath(actorPoses[follower.pathIndex]);
                                            jumpCount++;
                                        }
                                    }
                                } else if (!paused3) {
                                    setActivity(-1);
                                }

                                paused3 = false;

                                // Speed in 16.16 fixed point per ms. 9830400 >> 10 is 9600 per ms,
                                // so 100 ms moves 960000 units, about 14.6 pixels.
                                int moveAmount = moveDt * 9830400 >> 10;
                                int nx = velocity[0];
                                int ny = velocity[1];
                                if (flags[3])
                                    nx -= moveAmount;

                                if (flags[1])
                                    nx += moveAmount;

                                if (flags[0])
                                    ny -= moveAmount;

                                if (flags[2])
                                    ny += moveAmount;

                                int ty = ny >> 16;
                                int tx = nx >> 16;
                                int minX = camTileX - camMarginX;
                                int minY = camTileY - centerY;
                                // only move while the point stays on the visible area
                                boolean ok = (tx >= minX && tx < minX + 320
                                        && ty >= minY && ty < minY + 231);

                                if (ok) {
                                    velocity[0] = nx;
                                    velocity[1] = ny;
                                }
                                break;
                        }

                        busy = false;
                        break;
                    case 1:
                        switch (ammoCount) {
                            case 1:
                                if (flags[2]) {
                                    player.setState(0);
                                    ammoCount = 2;
                                } else if (flags[0]) {
                                    player.setState(18);
                                    player.cooldown = player.timingFor(18);
                                    ammoCount = 3;
                                }
                                break;
                            case 2:
                                GameUnit unit = actorSlots[activeActor];

                                if (!unit.isPlayerTouching())
                                    setActivity(-1);

                                break;
                        }
                        busy = false;
                        break;
                    case 2:
                        if (!actorSlots[activeActor].isPlayerInLane()) {
                            setActivity(-1);
                        }
                        busy = false;
                        break;
                    case 3:
                        if (!actorSlots[activeActor].isPlayerNear()) {
                            setActivity(-1);
                        }
                        busy = false;
                        break;
                    case 4:
                        // While ammoCount is nonzero the attack interaction stays open even out of
                        // range.
                        if (0 == ammoCount && !actorSlots[activeActor].canAttackPlayer()) {
                            setActivity(-1);
                        }
                        busy = false;
                        break;
                    case 5:
                        if (!actorSlots[activeActor].isPlayerInRange()) {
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

        eventActive = busy;

        if (!busy) {
            // tick timers
            int counterStep = dt;
            int timerStep = dt;
            int i;

            for (i = 0; i < 16; ++i) {
                if (sfxTimers[i] <= 0)
                    continue;

                sfxTimers[i] -= timerStep;
                if (sfxTimers[i] > 0)
                    continue;

                int slot = i;

                switch (chapter) {
                    case 2:
                        if (slot == 1) {
                            triggerStage(7);
                            enterLevel(33);
                        }
                        break;
                    case 3:
                        if (slot == 1)
                            setSpriteOffset(0, 464, 718);

                        break;
                    case 4:
                        if (slot == 1)
                            setSpriteOffset(0, 297, 159);

                        break;
                    case 5:
                        if (slot == 1) {
                            setSpriteOffset(0, 900, 989);
                            deactivateSprites();
                            setSpriteActive(15, true);
                            setSpriteActive(14, true);
                            setSpriteActive(41, true);
                        }
                        if (slot == 2) {
                            setSpriteOffset(0, 754, 237);
                        }
                        break;
                }
            }

            // extras holds (elapsed, period) pairs. A period of 0 turns the entry off.
            for (i = 0; i < extras.length; i += 2) {
                if (0 == extras[i + 1]) {
                    continue;
                }

                int period = extras[i + 1];
                int start = extras[i];
                int end = extras[i] + timerStep;
                // First multiple of period after start. For start 250 and period 100 this is 300.
                // Every multiple up to start+dt then fires in order, so a long frame does not skip
                // ticks.
                int tick = start - start % period + period;

                while (true) {
                    if (tick > end)
                        break;

                    handleEvent(i / 2, tick);
                    // handleEvent may clear the period. The loop stops at once so it never divides
                    // by or steps with a zero period.
                    if (0 == extras[i + 1])
                        break;

                    tick += period;
                }
                extras[i] += timerStep;
            }

            counters[0] += counterStep;

            // actors
            int tickDt = dt;

            for (int actorIndex = 0; actorIndex < actorSlots.length; ++actorIndex) {
                actorSlots[actorIndex].tick(tickDt);
            }

            // The player position is shifted into map cell coordinates with the shifts worked out
            // at load time.
            int cellNow = getMapCell(player.pos[0] >> scrollX, player.pos[1] >> scrollY);
            if (blinkPhase != cellNow) {
                blinkPhase = cellNow;

                if (keyDownTable[blinkPhase]) {
                    handleKey2(blinkPhase);
                    keyDownTable[blinkPhase] = false;
                }
            }

            // bullets
            int animDt = dt;
            for (int bulletIndex = 0; bulletIndex < 8; ++bulletIndex) {
                int[] bullet = activeBullets[bulletIndex];

                if (-1 == bullet[6]) continue;

                int bulletDt = animDt;
                boolean finished = false;
                int[] state = bullet;
                int[] frames = animFrames2[state[6]];

                switch (state[6]) {
                    case 13: {
                        // On the first frame only, this stores a random wave phase and the
                        // starting y.
                        if (0 == state[7]) {
                            state[8] = randomInt(411776);
                            state[9] = state[1];
                        }

                        // Velocity is in units per 1024 ms, so the product is widened to long
                        // before the shift to avoid overflow.
                        slotYs[0] = state[0] + (int)((long)state[3] * bulletDt >> 10);
                        slotYs[1] = state[9]
                                    + mulFixed(Math.min(1310720, Math.abs(state[7] * 1310720 / 400)), sinFixed(
                                    mulFixed(3276, state[0]) + state[8]));
                        break;
                    }
                    default: {
                        slotYs[0] = state[0] + (int)((long)state[3] * bulletDt >> 10);
                        slotYs[1] = state[1] + (int)((long)state[4] * bulletDt >> 10);
                    }
                }

                int[] next = slotYs;
                int[] cur = state;
                int ownerSkip = state[5];
                int[] stateA = cur;
                int[] endPos = next;
                int[] stateB = cur;
                int idx = 0;
                int hitIndex;

                // -1: no hit, -2: hit the map, otherwise the index of the actor hit
                while (true) {
                    if (idx >= actorSlots.length) {
                        // The map is checked only after no actor is hit, so actors take priority
                        // over walls.
                        hitIndex = sweepHit(stateB, endPos, stateA) ? -2 : -1;

                        break;
                    }

                    GameUnit unit = actorSlots[idx];

                    // Skips actors with flag bits 0 or 1 set and the firing actor. The first actor
                    // the path crosses wins.
                    if (0 != (unit.flags & 3) || idx == ownerSkip || !unit.intersectsSegment(stateB, endPos, stateA)) {
                        ++idx;

                        continue;
                    }

                    hitIndex = idx;

                    break;
                }
                int hit = hitIndex;

                if (hit != -1) {
                    int effectType = frames[5];

                    if (hit != -2) {
                        GameUnit unit = actorSlots[hit];

                        if (unit.stats[5] > 0) {
                            slotYs[0] = cur[3];
                            slotYs[1] = cur[4];

                            // Knockback: bullet velocity scaled by the weapon's force, then
                            // divided by the target's mass. Targets with a mass of 0 or less are
                            // not pushed.
                            scaleVector2(slotYs, slotYs, frames[2]);
                            divVector2(slotYs, slotYs, unit.stats[5]);
                            unit.velocity[0] += slotYs[0];
                            unit.velocity[1] += slotYs[1];
                        }

                        unit.takeDamage(frames[0]);

                        int effectId;

                        // Effect 5 or none means the target's own hit effect is used when it has
                        // one.
                        if ((effectType == 5 || effectType == -1)
                            && (effectId = unit.getEffectId()) != -1) {
                            effectType = effectId;
                        }
                    }

                    if (effectType != -1) {
                        spawnEffect(effectType, cur, null);
                    }

                    finished = true;
                } else {
                    cur[0] = slotYs[0];
                    cur[1] = slotYs[1];
                    cur[7] += bulletDt;
                    // A bullet that hits nothing moves on and expires once its age reaches the
                    // lifetime in frames[3].
                    finished = cur[7] >= frames[3];
                }

                if (finished) {
                    bullet[6] = -1;
                }
            }

            // effects
            int effectDt = dt;
            for (int slotIndex = 0; slotIndex < 64; ++slotIndex) {
                Effect effect = effectSlots[slotIndex];

                if (null != effect.handler && !effect.handler.update(effect, effectDt)) {
                    int slotCopy2 = slotIndex;

                    if (slotIndex != -1) {
                        effectSlots[slotCopy2].clear();
                    }
                }
            }

            int fadeDt = dt;

            if (fading) {
                if (dead) {
                    if (fadeLevel < coins) {
                        // Steps at least 1 per frame, so a slow speed or small dt still finishes.
                        fadeLevel += Math.max(fadeSpeed * fadeDt / 1000, 1);

                        if (fadeLevel >= coins) {
                            fadeLevel = coins;

                            // A fade-out at speed exactly 100 leads into state 11 when done.
                            if (fadeSpeed == 100) {
                                changeState(11, false, false);
                            }
                        }
                    }
                } else {
                    if (fadeLevel > 0) {
                        fadeLevel -= Math.max(fadeSpeed * fadeDt / 1000, 1);
                    }

                    if (fadeLevel <= 0) {
                        fadeLevel = 0;
                        fading = false;
                    }
                }
            }

            int shakeDt = dt;
            if (goalX > 0) {
                goalX -= shakeDt;
                if (goalX > 0) {
                    // While the shake time lasts, the screen center jitters by up to about goalY/2
                    // either way around 160,115.
                    camMarginX = 160 + randomInt(goalY) - goalY / 2;
                    centerY = 115 + randomInt(goalY) - goalY / 2;
                } else {
                    camMarginX = 160;
                    centerY = 115;
                }
            }

            clampCamera();
            int dx = chargeLevel - camX;
            int dy = focusY - camY;
            // Move toward the target at camSpeed per 1024 ms. Snap to the target when closer than
            // one step, so the camera never overshoots. A distance of 0 also avoids dividing by
            // zero.
            int dist = approxHypot(dx, dy);
            int scaledSpeed = camSpeed * shakeDt >> 10;
            if (dist == 0 || dist < scaledSpeed) {
                camX = chargeLevel;
                camY = focusY;
            } else {
                camX += mulFixed(divFixed(dx, dist), scaledSpeed);
                camY += mulFixed(divFixed(dy, dist), scaledSpeed);
            }

            camTileX = camX >> 16;
            camTileY = camY >> 16;

            // start an interaction with the first actor that allows one
            if (activity == -1) {
                // No new interaction while something is carried, while the player has flag bit 2
                // set, or during a fade.
                if (null != GameUnit.carried || 0 != (player.flags & 2) || fading)
                    return;

                for (int actorIndex3 = 0; actorIndex3 < actorSlots.length; ++actorIndex3) {
                    GameUnit unit = actorSlots[actorIndex3];

                    // Actors with any of the low three flag bits set cannot start an interaction.
                    if (0 != (unit.flags & 7)) continue;

                    switch (unit.kind) {
                        case 7:
                            if (unit.isPlayerInLane()) {
                                setActivity(2);
                                activeActor = unit.ownerId;
                                return;
                            }
                            break;
                        case 9:
                            if (unit.isPlayerTouching()) {
                                int owner = unit.ownerId;

                                setActivity(1);
                                activeActor = owner;
                                ammoCount = 1;
                                updateActivity();
                                return;
                            }
                            break;
                        case 10:
                            if (unit.isPlayerNear()) {
                                setActivity(3);
                                activeActor = unit.ownerId;
                                return;
                            }
                            break;
                        case 12:
                            if (unit.canAttackPlayer()) {
                                setActivity(4);
                                activeActor = unit.ownerId;
                                return;
                            }
                            break;
                        case 17:
                            if (unit.isPlayerInRange()) {
                                setActivity(5);
                                activeActor = unit.ownerId;
                                // No return here, unlike the other cases. Later matching actors
                                // can still take over the activity in the same pass.
                                ammoCount = 1;
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
