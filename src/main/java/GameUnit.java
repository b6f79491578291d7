/**
 * Models every in-game actor in one class: the integer kind chooses the branch taken in reset,
 * update, paint, damage and die, and subtype picks the stats row and variant behaviour. Positions,
 * velocities and speeds are 16:16 fixed point, and velocities and speeds are applied per 1024
 * units of the frame delta td. A moving unit calls savePrevPos, then moveForward, applyPhysics and
 * resolveCollisions (which sweeps from prevPos to pos and slides along probe directions), and
 * finally updateScreenPosition; skipping savePrevPos makes the sweep start from a stale point.
 * Shot charges, rage, the carried actor, boss anchors and scratch vectors are static, so every
 * instance shares them and the scratch arrays hold nothing across calls. stats must be assigned
 * before setSubtype, reset or update run, because each of them reads it.
 */
final class GameUnit {
    /**
     * Passed to spawnBullet and onUnitKilled; kinds 8 and 10 skip any actor with the same ownerId
     * when they test for hits.
     */
    int ownerId;

    /**
     * Selects the branch in reset, update, paint, damage, die, dispose, impactEffect and
     * hasShadow; setKind can change it after construction.
     */
    int kind;
    /**
     * Picks the stats row through setSubtype and the variant within a kind; for kind 1 it also
     * encodes posture (0 standing, 1 crouching, 2 carrying).
     */
    int subtype;

    /**
     * stats[1] plus state indexes GameCanvas.animDelays and animationFrames; paintAnim draws
     * nothing when stats[1] is -1.
     */
    int[] stats; // [1] animation base, [2] max health, [3] half width, [4] half height, [5] mass, [6] friction

    /**
     * Bits as the code uses them: 1 disabled (update and paint skip), 2 dead, 4 and 8 set or
     * cleared by reset, pickUp, launch and die, 0x10 a hold cleared by damage, 0x20 and 0x40 break
     * on landing, 0x80 update outside the view radius, 0x100 clamp x to the bounds, 0x200 ignore
     * damage amount, and the top bit marks this unit during sweep.
     */
    int flags;

    /**
     * pos[1] is the box centre, so the bottom is pos[1] + stats[4]. faceTowards stores angle 0 to
     * face larger x and 205888 to face smaller x.
     */
    int[] pos = new int[3]; // x y angle in 16:16 fixed point

    /**
     * Row of GameCanvas.routes used by startPath and by bosses as spawn and teleport points; -1
     * means no route.
     */
    int pathIndex;
    /**
     * Points followed by followPath; null when not on a path. A point has at least five ints, and
     * kind 5 reads path[1][3] as a progress threshold.
     */
    private int[][] path;
    /**
     * Distance travelled along path in 16:16, advanced by speed * td >> 10 before each lookup.
     */
    private int pathProgress;

    /**
     * Integer pixel x of the box centre, recomputed from pos by updateScreenPosition.
     */
    int screenX;
    /**
     * Integer pixel y of the box bottom, not the centre; reset feeds screenX and screenY back
     * through setTilePosition, so they also act as the respawn point.
     */
    int screenY;
    /**
     * Pixel y at which paintShadow draws the shadow frame, found by updateScreenPosition.
     */
    private int shadowY;
    int extraOffset;

    /**
     * Snapshot from savePrevPos taken before a frame's movement; resolveCollisions sweeps from
     * here to pos.
     */
    private int[] prevPos = new int[3];  // x, y, angle

    /**
     * Chooses behaviour and the animation track stats[1] + state; negative values are used by kind
     * 1.
     */
    private int state;
    /**
     * Accumulates td each update; compared with animDelays to end one-shot animations and with ad
     * hoc limits such as 100 or 1000.
     */
    private int stateTimer;
    /**
     * Jump phase 0..4 for kind 1 in state 2; paint also uses it as the frame index for that state.
     */
    private int subState;

    int health;
    /**
     * Applied by applyPhysics as velocity * td >> 10 per axis; gravity and friction act on it
     * there.
     */
    int[] velocity = new int[2]; // x, y

    /**
     * Scalar speed along the pos[2] heading for moveForward, or along path for followPath.
     */
    int speed;
    /**
     * Reused per kind: a countdown for most units, the emitter row for kind 11, a marker x for
     * kind 7, a frame index for kind 12, and an accumulating sink timer for boss subtype 12.
     */
    int cooldown;
    /**
     * Set only by resolveCollisions when a step was pushed upward, and cleared by each
     * applyPhysics call, so it reflects the latest collision pass.
     */
    boolean onGround;

    /**
     * 320 << 16 is 20971520; updateEnemy compares it with the square distanceTo measure, so the
     * active area is a square.
     */
    private static int viewRadius = Math.max(320, 240) << 16;

    private int[] tuning;

    /**
     * 0 when the last sampled step was free, 1 for a map collision, 2 for an actor hit.
     * resolveCollisions returns whatever the last sweep call left here, which may be a probe
     * sweep.
     */
    private static int stepResult; // set by sweep()

    /**
     * Gates all kind 15 updates; reset of a kind 15 unit clears it and startBossFight sets it.
     */
    static boolean bossFight;

    /**
     * Fixed 16:16 anchor for boss subtype 12, set in reset; new surfacing x is drawn around it.
     */
    private static int bossCenterX;
    /**
     * Water line in 16:16; the boss sinks until its centre is stats[4] below it and rises until it
     * is stats[4] above it.
     */
    private static int bossBaseY;
    /**
     * Lets each rise of boss subtype 12 damage GameCanvas.player at most once; submerge clears it.
     */
    private static boolean bossHitPlayer;

    /**
     * Found by startBossFight through findStartObject(25). It is enabled while the boss sinks and
     * again from submerge until the boss is back at the surface, and placed at the water line.
     */
    private static GameUnit bossController;

    /**
     * Shots left before useCharge refills them from bonusPool; kind 1 starts it at 6 and tests it
     * against 6 to pick the refill animations.
     */
    static int remainingWaves;
    /**
     * Base reload delay: 650 after each shot, plus 800 when a refill happened, and spawnCooldown
     * gets this value minus one.
     */
    static int spawnDelayBase;
    /**
     * Counts down in updates of kinds 1 and 6, clamped at zero; the last-level shot of kind 1
     * needs it at zero and sets it to 600.
     */
    static int spawnCooldown;
    /**
     * Reserve filled by pickup subtype 33 (12 at a time, capped at 96) and drained by useCharge
     * refills.
     */
    static int bonusPool;

    static GameUnit carried; // currently carried actor

    /**
     * Set to 1000 on every hit by addRage; regenerate waits for it to run out before healing.
     */
    private static int regenDelay;
    private static int regenHealth; // 16:16 health accumulated while regenerating
    /**
     * 16:16 meter filled by damage taken; reaching 131072000 (2000 << 16) sets enraged.
     */
    static int rageMeter;
    /**
     * While set, drainRage empties rageMeter, addRage gives damage back, and kind 1 fires bullet
     * type 1 and draws an overlay.
     */
    static boolean enraged;

    /**
     * Time boss subtype 13 has spent idle or walking since its last special move; over 6000
     * triggers the next one.
     */
    private static int specialTimer;
    /**
     * Set once when boss subtype 13 falls to half health; it switches the special from slam to
     * teleport and stops walking.
     */
    private static boolean halfHealth;

    /**
     * Subtypes the summoning boss looks for in startBossFight; index j of spawnedUnits holds the
     * unit found for spawnTypes[j].
     */
    private static int[] spawnTypes = { 7, 7, 10 };

    private static GameUnit[] spawnedUnits = new GameUnit[spawnTypes.length]; // for Shaman Boss
    /**
     * Set by kind 5 when it hits GameCanvas.player; damage on kind 6 kills it in return, and
     * dispose of kinds 1 and 6 clears it.
     */
    private static GameUnit chaser;

    /**
     * Shared scratch vectors used by many methods; a value left in one may be overwritten by the
     * next call that uses it.
     */
    private static int[] tmpVec = new int[3];
    private static int[] tmpVec2 = new int[3];
    private static int[] tmpPos = new int[2];
    private static int[] tmpDir = new int[2];
    private static int[] tmpSegment = new int[2];

    /**
     * x offsets from pos[0] for the six lane probes of kind 13: -46, -27, -10, 8, 25 and 40 units.
     */
    private static int[] laneOffsets = { -3014656, -1769472, -655360, 524288, 1638400, 2621440 };

    /**
     * Slide directions tried after a blocked move: the four axis units first, then the two upward
     * diagonals. 69510 is 1.5 times 46340 (65536 divided by the square root of 2), so the diagonal
     * probes are 1.5 units long.
     */
    private static int[][] probeOffsets = {
            { 65536, 0 },
            { -65536, 0 },
            { 0, 65536 },
            { 0, -65536 },
            { 69510, -69510 },
            { -69510, -69510 },
    };

    /**
     * One entry per laneOffsets value; built in reset for kind 13, refreshed in update state 0 and
     * read by paint.
     */
    private boolean[] laneBlocked;

    /**
     * Only stores kind. setSubtype reads the old stats[4], so the stats field must be assigned
     * before its first call, and reset reads stats too.
     */
    GameUnit(final int kind) {
        this.kind = kind;
    }

    final void restart() {
        reset();
    }

    /**
     * Returns a unit to its spawn state: position comes from the current screenX and screenY,
     * health from stats[2], and flags = 1 leaves it disabled unless kind 17 toggles that bit back
     * off.
     */
    final void reset() {
        onGround = true;
        // Rebuilds pos from the pixel screen position, so callers that move a unit and then reset
        // it must set the tile position first.
        setTilePosition(screenX, screenY);
        savePrevPos();
        flags = 1;
        state = 0;
        stateTimer = 0;
        cooldown = 0;
        subState = 0;
        health = stats[2];
        speed = 0;
        path = null;
        pathProgress = 0;
        switch (kind) {
        // Kind 1 also resets the shared shot and rage statics, which all instances see.
        case 1:
            remainingWaves = 6;
            spawnDelayBase = 650;
            spawnCooldown = 0;
            carried = null;
            rageMeter = 0;
            enraged = false;
            return;

        case 2:
            loadTuning();
            return;

        // Kind 7 starts on its route immediately, though update only moves it once its state
        // becomes 1.
        case 7:
            flags |= 8;
            startPath();
            // polarX gets the x part of the initial path heading at twice the half width.
            // cooldown then holds the x position that far behind this unit, which
            // playerCoversMarker() tests.
            GameCanvas.setSinCos(
                    GameCanvas.routeAngleAt(GameCanvas.routes[pathIndex], 0, 0),
                    stats[3] << 1);
            cooldown = pos[0] - GameCanvas.polarX;
            return;

        case 8:
            flags |= 8;
            return;

        case 10:
            flags |= 8;
            return;

        case 11:
            // cooldown is reused here as the emitters row whose first column matches subtype. If no
            // row matches, cooldown stays 0, so update() uses row 0.
            for (int i = 0; i < GameCanvas.emitters.length; ++i) {
                if (GameCanvas.emitters[i][0] == subtype) {
                    cooldown = i;
                    return;
                }
            }
            return;

        // cooldown stays 0 from above, so paint starts kind 12 at frame 0 and advanceFrame counts
        // up from there.
        case 12:
            flags |= 8;
            return;

        case 13:
            laneBlocked = new boolean[laneOffsets.length];
            // Only subtype 30 of kind 13 gets bit 8.
            if (subtype == 30) {
                flags |= 8;
            }
            return;

        case 15:
            bossFight = false;
            loadTuning();
            switch (subtype) {
            // Only subtype 12 records anchors; bossFight stays false until startBossFight.
            case 12:
                // The screen coordinates become the boss's fixed anchor in 16:16. The centre x is
                // the middle of its random surfacing range and base y is the water line.
                bossCenterX = screenX << 16;
                bossBaseY = screenY << 16;
                return;

            case 13:
                // Shared statics, so only one subtype 13 boss can track its own timer and
                // half-health state.
                specialTimer = 0;
                halfHealth = false;
                break;

            default:
                break;
            }
            return;

        case 17:
            // flags is 1 here, so the toggle clears the disabled bit and kind 17 starts enabled.
            flags ^= 1;
            break;

        default:
            break;
        }
    }

    /**
     * Drops static references that would otherwise keep pointing at units of a finished scene.
     */
    final void dispose() {
        switch (kind) {
        case 1:
        case 6:
            chaser = null;
            carried = null;
            return;

        case 15:
            switch (subtype) {
            case 12:
                // submerge, die and the state 0 and state 3 branches of update all dereference
                // bossController, so a disposed water boss must not run again.
                bossController = null;
                return;

            case 15:
                for (int i = 0; i < spawnedUnits.length; ++i) {
                    spawnedUnits[i] = null;
                }
                return;

            default:
                return;
            }

        default:
            break;
        }
    }

    /**
     * Disabled units do nothing. stateTimer is advanced before dispatch, so every timer test below
     * sees this frame's time.
     */
    final void update(final int td) {
        if (0 != (flags & 1)) {
            return;
        }
        stateTimer += td;

        switch (kind) {
        case 1:
            // Handles the end of one-shot animations: hit, shot and pickup states return to idle,
            // crouch variants return to crouch, and scripted states call back into GameCanvas.
            if (stateTimer >= GameCanvas.animDelays[stats[1] + state]) {
                switch (state) {
                case -2:
                case 4:
                case 6:
                case 10:
                case 12:
                case 14:
                case 21:
                    setState(0);
                    break;

                // State -1 is the throw set when key 4 is pressed while carrying; the carried
                // actor leaves at the end of the animation.
                case -1:
                    throwCarried(false);
                    setState(0);
                    break;

                case 5:
                case 11:
                case 13:
                case 15:
                    speed = 0;
                    setState(3);
                    break;

                case 8:
                    // After a standing shot, remainingWaves equals 6 only when useCharge has just
                    // refilled a full six, so the reload animation 12 plays with its sound.
                    if (remainingWaves == 6) {
                        setState(12);
                        GameCanvas.playSound(8);
                        break;
                    }
                    setState(0);
                    break;

                case 9:
                    if (remainingWaves == 6) {
                        setState(13);
                        GameCanvas.playSound(8);
                        break;
                    }
                    setState(3);
                    break;

                // Crawl state 16 keeps looping while a standing-size box with the same bottom
                // would still hit the map, so the unit cannot stand up inside a low passage; the
                // modulo wraps the timer for the next loop.
                case 16:
                    {
                        final int[] rect = GameCanvas.subtypeStats[0];
                        if ( GameCanvas.collides(pos[0], pos[1] + stats[4] - rect[4], rect[3], rect[4]) ) {
                            stateTimer %= GameCanvas.animDelays[stats[1] + state];
                        } else {
                            speed = 0;
                            setState(3);
                        }
                    }
                    break;

                case 18:
                    GameCanvas.exitActivityObject();
                    break;

                case 19:
                    GameCanvas.finishActivity();
                    break;

                case 20:
                    GameCanvas.cancelActivity();
                    break;

                default:
                    break;
                }
            }

            // Both kinds 1 and 6 count these shared statics down, so a scene running both would
            // drain them twice per frame.
            if ( spawnCooldown > 0 ) {
                spawnCooldown = Math.max(0, spawnCooldown - td);
            }

            if ( enraged ) {
                drainRage(td);
            }

            // Health regenerates in every state except dying state 7.
            if ( 7 != state && health < stats[2] ) {
                regenerate(td);
            }
            // Dying state 7 only runs physics and its timeout; states 17 and 18 freeze all input
            // and movement.
            switch (state) {
            case 7:
                updateDying(td);
                break;

            case 17:
            case 18:
                break;

            default:
                {
                    if (null != path) {
                        // A scripted path overrides input. When it ends this frame, the unit drops
                        // to idle and takes input in the same update.
                        if ( followPath(td) ) {
                            return;
                        }
                        speed = 0;
                        setState(0);
                    }
                    // Key 4 acts only outside the letterbox and while activity is -1 or 5, and
                    // only from idle, walk, jump or crouch.
                    if (   !GameCanvas.letterbox
                            && (   GameCanvas.activity == -1
                                || GameCanvas.activity == 5 )
                            && GameCanvas.keysHeld[4] ) {
                        switch (state) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                            if (null == carried) {
                                GameUnit target = null;
                                // Picks the first enabled, living actor of kind 2 or 15 within 65
                                // units on both axes (4259840 = 65 << 16).
                                for (int i = 0; i < GameCanvas.actorSlots.length; ++i) {
                                    final GameUnit current = GameCanvas.actorSlots[i];
                                    if (   (current.kind == 2 || current.kind == 15)
                                            && 0 == (current.flags & 3)
                                            && distanceTo(current) < 4259840 ) {
                                        target = current;
                                        break;
                                    }
                                }

                                if ( null == target && !enraged ) {
                                    if ( GameCanvas.levelIsLast ) {
                                        speed = 0;
                                        if ( spawnCooldown <= 0 ) {
                                            // An angle strictly between 102944 and 308832 counts
                                            // as facing smaller x, so the muzzle sits 30 units to
                                            // that side; it is raised 16 units when crouching and
                                            // 20 units otherwise.
                                            final int dx = pos[2] > 102944 && pos[2] < 308832 ? -1966080 : 1966080;
                                            final int dy = isCrouching() ? -1048576 : -1310720;
                                            // This shot ignores remainingWaves and is limited only
                                            // by the 600 spawnCooldown.
                                            GameCanvas.spawnBullet(3, pos[0] + dx, pos[1] + dy, pos[2], ownerId);
                                            setState(isCrouching() ? 15 : 14);
                                            spawnCooldown = 600;
                                        }
                                        break;
                                    }
                                    // The regular shot spends a charge and does nothing at zero
                                    // charges; its muzzle is 45 units ahead, 11 units up when
                                    // crouching and 20 units up when standing.
                                    if ( 0 < remainingWaves ) {
                                        useCharge();
                                        final int dx = pos[2] > 102944 && pos[2] < 308832 ? -2949120 : 2949120;
                                        final int dy = isCrouching() ? -720896 : -1310720;
                                        GameCanvas.spawnBullet(2, pos[0] + dx, pos[1] + dy, pos[2], ownerId);
                                        speed = 0;
                                        setState(isCrouching() ? 9 : 8);
                                        GameCanvas.playSound(5);
                                    }
                                    break;
                                }

                                // Enraged with no target nearby only plays the strike animation.
                                if ( null == target ) {
                                    setState(isCrouching() ? 11 : 10);
                                    break;
                                }
                                speed = 0;
                                // A target holding flag 0x10 is knocked 350 units per 1024 td in
                                // the direction it faces and marked 0x20, so updateEnemy breaks it
                                // on its next landing.
                                if ( 0 != (target.flags & 0x10) ) {
                                    target.flags |= 0x20;
                                    target.velocity[0] = ( 0 == target.pos[2] ) ? 22937600 : -22937600;
                                    target.setState(3);
                                    setState(isCrouching() ? 11 : 10);
                                    break;
                                }
                                // Other targets get an aimed bullet, type 1 when enraged and type
                                // 0 otherwise.
                                final int angle = GameCanvas.atan2Fixed(
                                        target.pos[0] - pos[0],
                                        target.pos[1] - pos[1]);
                                GameCanvas.spawnBullet(enraged ? 1 : 0, pos[0], pos[1], angle, ownerId);
                                setState(isCrouching() ? 11 : 10);
                                GameCanvas.setShake(200, 10);
                                GameCanvas.playSound(6);
                                break;
                            }
                            // Carrying: start the throw animation and clear keys so the held press
                            // does not fire again on the next frame.
                            setState(-1);
                            GameCanvas.clearKeys();
                            speed = 0;
                            break;

                        default:
                            break;
                        }
                    }

                    // Snapshot before any movement this frame so resolveCollisions sweeps the
                    // whole step.
                    savePrevPos();
                    if ( !isCarrying() ) {
                        switch (state) {
                        case 0:
                        case 1:
                            if ( onGround ) {
                                // Jumping needs both ground contact and a jump press. Clearing onGround
                                // here stops the ground check below from cancelling the jump.
                                if (jumpPressed()) {
                                    // Launch speed is 270 units upward (17694720 = 270 << 16).
                                    velocity[1] = -17694720;
                                    onGround = false;
                                    setState(2);
                                    subState = 0;
                                    break;
                                }
                                // Key 2 crouches only from idle or walk on the ground, which also
                                // shrinks the box through setSubtype.
                                if ( !GameCanvas.letterbox && GameCanvas.keysHeld[2] ) {
                                    crouch();
                                    speed = 0;
                                }
                            }
                            break;

                        case 2:
                            // Jump phases: 0 take-off for 100, 1 rising until vertical velocity is
                            // no longer negative, 2 apex for 100, 3 falling until landing, 4
                            // landing for 100, then idle.
                            switch (subState) {
                            case 0:
                                if (stateTimer > 100) {
                                    subState = 1;
                                }
                                break;

                            case 1:
                                if (velocity[1] >= 0) {
                                    subState = 2;
                                    stateTimer = 0;
                                }
                                break;

                            case 2:
                                if (stateTimer > 100) {
                                    subState = 3;
                                }
                                break;

                            case 3:
                                if ( onGround ) {
                                    subState = 4;
                                    stateTimer = 0;
                                }
                                break;

                            case 4:
                                if (stateTimer > 100) {
                                    setState(0);
                                    speed = 0;
                                }
                                break;

                            default:
                                break;
                            }
                            break;

                        case 3:
                            // The jump key while crouched stands up instead of jumping; clearKeys
                            // keeps the same press from starting a jump next frame.
                            if (jumpPressed()) {
                                standUp();
                                GameCanvas.clearKeys();
                            }
                            break;

                        default:
                            break;
                        }
                    }

                    // onGround here still holds the previous collision pass. When the tile one
                    // tile below the box bottom is free, the unit leaves crouch or carry and
                    // enters jump phase 2.
                    if ( !onGround ) {
                        switch (state) {
                        case 0:
                        case 1:
                        case 3:
                        case 16:
                            if ( !GameCanvas.isBlocked(pos[0] >> GameCanvas.tileShiftX, (pos[1] + stats[4] + GameCanvas.tileHeight) >> GameCanvas.tileShiftY) ) {
                                if (isCrouching()) {
                                    standUp();
                                }
                                if (isCarrying()) {
                                    throwCarried(true);
                                }
                                setState(2);
                                subState = 2;
                            }
                            break;

                        default:
                            break;
                        }
                    }

                    // desired heading from the left/right keys, or none
                    final int xdir;
                    // Key 1 gives angle 0 and key 3 gives 205888, with key 1 winning when both are
                    // held; Integer.MIN_VALUE means no horizontal input.
                    if ( !GameCanvas.letterbox ) {
                        if ( GameCanvas.keysHeld[1] ) {
                            xdir = 0;
                        } else if ( GameCanvas.keysHeld[3] ) {
                            xdir = 205888;
                        } else {
                            xdir = Integer.MIN_VALUE;
                        }
                    } else {
                        xdir = Integer.MIN_VALUE;
                    }
                    // Walking speed is 100 units (6553600 = 100 << 16) and 50 when carrying.
                    // Releasing the key in the air stops horizontal travel, and moving from crouch
                    // enters crawl state 16.
                    switch (state) {
                    case 0:
                        if (xdir != Integer.MIN_VALUE ) {
                            pos[2] = xdir;
                            speed = isCarrying() ? 3276800 : 6553600;
                            setState(1);
                        }
                        break;

                    case 1:
                        if ( xdir == Integer.MIN_VALUE ) {
                            speed = 0;
                            setState(0);
                            break;
                        }
                        pos[2] = xdir;
                        break;

                    case 2:
                        if ( xdir == Integer.MIN_VALUE ) {
                            speed = 0;
                            break;
                        }
                        pos[2] = xdir;
                        speed = 6553600;
                        break;

                    case 3:
                        if ( xdir != Integer.MIN_VALUE ) {
                            pos[2] = xdir;
                            speed  = 6553600;
                            setState(16);
                        }
                        break;

                    default:
                        break;
                    }
                    // Heading motion, then gravity and friction, then the sweep from prevPos;
                    // reordering these would sweep a path that misses part of the frame's motion.
                    moveForward(td);
                    applyPhysics(td);
                    resolveCollisions();
                    // Flag 0x100 keeps the whole box inside boundLeft..boundRight, which
                    // startBossFight sets to 250 units on either side of the water boss.
                    if ( 0 != (flags & 0x100) ) {
                        pos[0] = Math.max(
                                GameCanvas.boundLeft + stats[3],
                                Math.min(GameCanvas.boundRight - stats[3], pos[0]));
                    }
                    updateScreenPosition();
                    return;
                }
            }
            break;

        case 2:
            updateEnemy(td);
            return;

        case 5:
            // bonusMoving is set on every update of any kind 5 unit.
            GameCanvas.bonusMoving = true;
            followPath(td);
            // States: 0 approaches until progress passes path[1][3], 1 continues to the path end,
            // 2 attacks, 3 (after an early death) continues to path[1][3] and vanishes, and 4
            // waits out the death animation.
            switch (state) {
            case 0:
                if ( pathProgress >= path[1][3] ) {
                    setState(1);
                }
                return;

            case 1:
                if ( null == path ) {
                    setState(2);
                }
                return;

            case 2:
                // cooldown starts at 0 from reset and grows by one animation length after each
                // hit, so with stateTimer never reset in state 2, damage lands once per animation
                // cycle.
                if ( stateTimer > cooldown ) {
                    cooldown += animDuration(2);
                    chaser = this;
                    GameCanvas.player.damage(200);
                }
                return;

            case 3:
                if ( null != path && pathProgress < path[1][3] ) {
                    return;
                }
                break;

            case 4:
                if ( stateTimer >= cooldown ) {
                    break;
                }
                return;

            default:
                return;
            }
            setEnabled(false);
            return;

        case 6:
            if ( spawnCooldown > 0 ) {
                spawnCooldown = Math.max(0, spawnCooldown - td);
            }

            if ( enraged ) {
                drainRage(td);
            }

            if ( health < stats[2] ) {
                regenerate(td);
            }

            switch (state) {
            // Aims at GameCanvas.crosshair each frame and fires bullet type 4 along that heading
            // while key 4 is held and a charge remains.
            case 0:
                GameCanvas.subVector2(tmpVec, GameCanvas.crosshair, pos);
                faceDirection(tmpVec[0], tmpVec[1]);

                if ( GameCanvas.keysHeld[4] && 0 < remainingWaves ) {
                    useCharge();
                    GameCanvas.spawnBullet(4, pos[0], pos[1], pos[2], ownerId);
                    setState(1);
                    cooldown = animDuration(1);
                    GameCanvas.playSound(5);
                }
                break;

            case 1:
            // States 1 (shot) and 2 (hit) both last cooldown, the animation length set when they
            // began.
            case 2:
                if (stateTimer > cooldown) {
                    setState(0);
                }
                break;

            // State 3, set by die, ends the unit and the current activity once its animation has
            // run.
            case 3:
                if (stateTimer > cooldown) {
                    setEnabled(false);
                    GameCanvas.setActivity(-1);
                }
                break;

            default:
                break;
            }
            return;

        case 7:
            switch (state) {
            // While moving, kills every enabled, living actor from slot 1 onward whose square
            // distance is within the two half widths; slot 0 is never tested.
            case 1:
                followPath(td);
                for (int i = 1; i < GameCanvas.actorSlots.length; ++i) {
                    final GameUnit current = GameCanvas.actorSlots[i];
                    if (   current != this
                            && 0 == (current.flags & 3)
                            && distanceTo(current) <= stats[3] + current.stats[3] ) {
                        current.damage(current.health);
                        spawnImpact(current);
                    }
                }
                return;

            case 2:
                // State 2 comes from endPath at the route end; the unit disables itself after that
                // animation.
                if (stateTimer >= GameCanvas.animDelays[stats[1] + state]) {
                    setEnabled(false);
                }
                break;

            default:
                break;
            }
            return;

        case 8:
            switch (state) {
            // die moves kind 8 to state 1 and clears its dead bit; after the state 1 animation it
            // drops bit 8 and starts falling.
            case 1:
                if (stateTimer > GameCanvas.animDelays[stats[1] + state]) {
                    flags &= ~8;
                    setState(2);
                }
                return;

            case 2:
                // free fall
                if (speed < 20971520) {
                    // Falls with 500 units per 1024 td of acceleration (32768000 = 500 << 16),
                    // capped at 320 units; the product is formed in long so it cannot overflow
                    // int.
                    speed = (int) (speed + (32768000L * td >> 10));
                    speed = Math.min(speed, 20971520);
                }
                prevPos[1] = pos[1];
                pos[1] += speed * td >> 10;
                updateScreenPosition();
                // The first enabled actor of another owner whose box overlaps this one is killed
                // outright and the drop explodes; otherwise it explodes on any map contact.
                for (int i = 0; i < GameCanvas.actorSlots.length; ++i) {
                    final GameUnit current = GameCanvas.actorSlots[i];
                    if (   current.ownerId != ownerId
                            && current.isEnabled()
                            && current.overlaps(pos[0], pos[1], stats[3], stats[4]) ) {
                        current.damage(current.health);
                        spawnImpact(current);
                        explode();
                        return;
                    }
                }
                if (GameCanvas.collides(pos[0], pos[1], stats[3], stats[4])) {
                    explode();
                }
                return;

            case 3:
                if (stateTimer >= GameCanvas.animDelays[stats[1] + state]) {
                    setEnabled(false);
                }
                break;

            default:
                break;
            }
            return;

        case 10:
            switch (state) {
            case 1:
                // Moves only by velocity and gravity; no collision sweep runs, so hits are checked
                // by distance and by collides afterwards.
                applyPhysics(td);
                updateScreenPosition();
                for (int i = 1; i < GameCanvas.actorSlots.length; ++i) {
                    final GameUnit current = GameCanvas.actorSlots[i];
                    if (   current.ownerId != ownerId
                            && current.isEnabled()
                            && distanceTo(current) <= stats[3] + current.stats[3] ) {
                        // Momentum transfer scales this unit's velocity by the mass ratio stats[5]
                        // / current.stats[5]; targets with zero mass take damage but are not
                        // pushed.
                        if ( current.stats[5] > 0 ) {
                            GameCanvas.scaleVector2(tmpVec, velocity, stats[5]);
                            GameCanvas.divVector2(tmpVec, tmpVec, current.stats[5]);
                            current.velocity[0] += tmpVec[0];
                            current.velocity[1] += tmpVec[1];
                        }
                        current.damage(2000);
                        spawnImpact(current);
                        die();
                        return;
                    }
                }
                if (GameCanvas.collides(pos[0], pos[1], stats[3], stats[4])) {
                    die();
                    return;
                }
                break;

            case 2:
                if (stateTimer >= GameCanvas.animDelays[stats[1] + state]) {
                    setEnabled(false);
                }
                break;

            default:
                break;
            }
            return;

        case 11:
            // Emits only while within 320 by 240 pixels of the camera centre. stateTimer keeps
            // growing off screen, so the first emission fires as soon as the emitter comes back
            // into view.
            if (   Math.abs(screenX - GameCanvas.cameraCenterX) <= 320
                    && Math.abs(screenY - GameCanvas.cameraCenterY) <= 240 ) {
                final int[] spec = GameCanvas.emitters[cooldown];
                if (stateTimer > spec[2]) {
                    GameCanvas.spawnEffect(spec[1], pos, null);
                    stateTimer = 0;
                }
                return;
            }
            break;

        case 13:
            switch (state) {
            case 0:
                {
                    // Probe row is 25 units above the centre (1638400 = 25 << 16); paint lowers
                    // each covered slot by 2 pixels.
                    final int row = pos[1] - 1638400;
                    for (int i = 0; i < laneBlocked.length; ++i ) {
                        laneBlocked[i] = GameCanvas.player.containsPoint(
                                pos[0] + laneOffsets[i],
                                row);
                    }
                }
                return;

            case 1:
                // State 1 comes from die; the unit is removed after that animation.
                if ( stateTimer >= GameCanvas.animDelays[stats[1] + state] ) {
                    setEnabled(false);
                }
                break;

            default:
                break;
            }
            return;

        case 15:
            // Kind 15 units do nothing until startBossFight sets bossFight.
            if ( bossFight ) {
                final GameUnit player = GameCanvas.player;
                switch ( subtype ) {
                case 12:
                    {
                        // Surfacing boss: ending shot states returns to idle, the end of state 4
                        // starts submerge, and the end of death state 6 removes it.
                        if (stateTimer >= GameCanvas.animDelays[stats[1] + state]) {
                            switch (state) {
                            case 1:
                            case 2:
                                setState(0);
                                break;

                            case 4:
                                submerge();
                                break;

                            case 6:
                                setEnabled(false);
                                return;

                            default:
                                break;
                            }
                        }
                        switch (state) {
                        case 0:
                            {
                                faceTowards(player);

                                // Surfaced time allowed before sinking shrinks with health: 15000
                                // at full health, 8250 at half, 1500 near zero. cooldown
                                // accumulates td at the bottom of this case.
                                final int limit = 1500 + 13500 * health / stats[2];
                                if (cooldown > limit) {
                                    setState(3);
                                    GameCanvas.vibrate(2000);
                                    GameCanvas.setShake(2000, 5);
                                    bossController.setEnabled(true);
                                    GameCanvas.playSound(18);
                                    return;
                                }

                                // Fires every tuning[6] of stateTimer; a close target (horizontal
                                // gap up to tuning[2]) gets bullet tuning[1], a distant one gets
                                // tuning[3]. The shot states return to 0, which restarts the
                                // interval.
                                if ( stateTimer > tuning[6] ) {
                                    final boolean shortRange = Math.abs(pos[0] - player.pos[0]) <= tuning[2];
                                    final int ox = pos[0]
                                            + (   0 == pos[2]
                                            ? tuning[4]
                                            : -tuning[4]);
                                    final int oy = pos[1] + tuning[5];
                                    GameCanvas.spawnBullet(
                                            shortRange ? tuning[1] : tuning[3],
                                            ox,
                                            oy,
                                            GameCanvas.atan2Fixed(player.pos[0] - ox, player.pos[1] - oy),
                                            ownerId);

                                    if (shortRange) {
                                        setState(1);
                                        break;
                                    }
                                    setState(2);
                                    GameCanvas.playSound(12);
                                }
                            }
                            break;

                        case 1:
                        case 2:
                            break;

                        case 3:
                            // sink below the surface
                            pos[1] += tuning[0] * td >> 10;
                            if ( pos[1] >= bossBaseY + stats[4] ) {
                                setState(4);
                                final int range = 14090240 - stats[3];
                                pos[0] = bossCenterX + GameCanvas.randomInt(range << 1) - range;
                                bossController.setEnabled(false);
                            }
                            updateScreenPosition();
                            return;

                        case 5:
                            // Waits the 1200 set by submerge; zeroing stateTimer as the wait ends
                            // restarts the rise animation.
                            if ( cooldown > 0 ) {
                                cooldown -= td;
                                if ( cooldown <= 0 ) {
                                    stateTimer = 0;
                                }
                                return;
                            }
                            // ascend
                            pos[1] -= tuning[0] * td >> 10;
                            // Rising through GameCanvas.player hurts it once per rise.
                            if ( !bossHitPlayer
                                    && player.overlaps(pos[0], pos[1], stats[3], stats[4]) ) {
                                player.damage(200);
                                bossHitPlayer = true;
                            }
                            // Snaps so the bottom rests on the water line, then returns to idle
                            // with the sink timer cleared.
                            if ( pos[1] <= bossBaseY - stats[4] ) {
                                pos[1] = bossBaseY - stats[4];
                                setState(0);
                                bossController.setEnabled(false);
                                cooldown = 0;
                            }
                            updateScreenPosition();
                            return;

                        default:
                            return;
                        }

                        // Reached only from states 0, 1 and 2; the other states return early, so
                        // time under water does not count toward the next sink.
                        cooldown += td;
                    }
                    break;

                case 13:
                    {
                        // Walking boss: shot states 2, 3 and 5 return to idle; slam state 4 ends
                        // by stunning GameCanvas.player when it is grounded or activity is 1;
                        // states 6, 7 and 8 teleport; death state 9 removes it.
                        if ( stateTimer >= GameCanvas.animDelays[stats[1] + state] ) {
                            switch (state) {
                            case 2:
                            case 3:
                            case 5:
                                setState(0);
                                break;

                            case 4:
                                if ( player.onGround || GameCanvas.activity == 1 ) {
                                    player.stun(120);
                                }
                                GameCanvas.setShake(400, 15);
                                setState(5);
                                break;

                            case 6:
                                GameCanvas.spawnEffect(33, pos, null);
                                // Moves the body to minus its half extents, off the map's
                                // top-left, until state 7 places it again.
                                setPosition(-stats[3], -stats[4]); // hide
                                GameCanvas.playSound(20);
                                setState(7);
                                break;

                            case 7:
                                {
                                    // reappear at a random path point and swap it with the first one
                                    final int targetIndex = 1 + GameCanvas.randomInt(GameCanvas.routes[pathIndex].length - 1);
                                    final int[] point = GameCanvas.routes[pathIndex][targetIndex];
                                    setTilePosition(point[0] >> 16, point[1] >> 16);
                                    GameCanvas.routes[pathIndex][targetIndex] = GameCanvas.routes[pathIndex][0];
                                    GameCanvas.routes[pathIndex][0] = point;
                                    GameCanvas.spawnEffect(33, pos, null);
                                    setState(8);
                                }
                                break;

                            case 8:
                                setState(4);
                                break;

                            case 9:
                                setEnabled(false);
                                return;

                            default:
                                break;
                            }
                        }

                        // Special moves trigger only from idle or walk: a slam before half health,
                        // a teleport after.
                        specialTimer += td;
                        if (   state == 0
                                || state == 1 ) {
                            // The health term is multiplied by zero, so the limit works out to
                            // 6000 at any health.
                            final int limit = 6000 + 0 * health / stats[2];
                            if ( specialTimer > limit ) {
                                setState(halfHealth ? 6 : 4);
                                speed = 0;
                                specialTimer = 0;
                            }
                        }

                        faceTowards(player);

                        // Before half health it walks toward GameCanvas.player until within
                        // tuning[2] horizontally; after half health it no longer walks.
                        if ( !halfHealth ) {
                            switch (state) {
                            case 0:
                                if (tuning[2] < Math.abs(player.pos[0] - pos[0])) {
                                    speed = tuning[0];
                                    setState(1);
                                }
                                break;

                            case 1:
                                if (   tuning[2] >= Math.abs(player.pos[0] - pos[0]) ) {
                                    speed = 0;
                                    setState(0);
                                }
                                break;

                            default:
                                break;
                            }
                        }

                        // At each idle expiry a close target (square distance up to tuning[2])
                        // gets tuning[1] and state 2; after half health a distant target gets
                        // tuning[3] and state 3. The timer resets even without a shot.
                        cooldown -= td;
                        if (   cooldown < 0
                                && state == 0 ) {
                            final boolean shortRange = distanceTo(player) <= tuning[2];
                            if ( shortRange || halfHealth ) {
                                final int x = pos[0]
                                        + (   0 == pos[2]
                                        ? tuning[4]
                                        : -tuning[4]);
                                final int y = pos[1] + tuning[5];
                                GameCanvas.spawnBullet(
                                        shortRange ? tuning[1] : tuning[3],
                                        x,
                                        y,
                                        GameCanvas.atan2Fixed(player.pos[0] - x, player.pos[1] - y),
                                        ownerId);

                                setState(shortRange ? 2 : 3);
                            }
                            cooldown = tuning[6];
                        }

                        // Same order as the input-driven unit, so the sweep covers this frame's
                        // heading and physics motion.
                        savePrevPos();
                        moveForward(td);
                        applyPhysics(td);
                        resolveCollisions();
                        updateScreenPosition();
                    }
                    return;

                case 14:
                    {
                        // While cooldown runs, or GameCanvas.player is over 100 units away on
                        // either axis, this boss behaves as a regular enemy through updateEnemy.
                        if (cooldown > 0) {
                            updateEnemy(td);
                            break;
                        }
                        // Nothing runs at all while GameCanvas.player is flagged dead.
                        if ( 0 == (player.flags & 2) ) {
                            final int dist = distanceTo(player);

                            if (dist > 6553600) {
                                updateEnemy(td);
                                break;
                            }

                            // Inside 100 units it charges at tuning[0] in state 5 toward
                            // GameCanvas.player and drops back to idle when the distance grows to
                            // 100 or more.
                            switch (state) {
                            case 0:
                                faceTowards(player);
                                if ( dist < 6553600 ) {
                                    speed = tuning[0];
                                    setState(5);
                                    pos[2] = player.pos[0] - pos[0] > 0 ? 0 : 205888;
                                }
                                break;

                            case 5:
                                if ( dist >= 6553600 ) {
                                    speed = 0;
                                    setState(0);
                                }
                                break;

                            default:
                                updateEnemy(td);
                                return;
                            }

                            moveForward(td);
                            applyPhysics(td);
                            // Any blocked sweep step flips the heading between 0 and 205888, so
                            // the charge bounces off walls and actors.
                            if ( 0 != resolveCollisions() ) {
                                pos[2] = 0 == pos[2] ? 205888 : 0;
                            }
                            updateScreenPosition();
                        }
                    }
                    return;

                case 15:
                    {
                        boolean attack = false;
                        // Summoner: state 1 winds up into state 2, whose end triggers the attack;
                        // the end of state 3, set by die, removes it.
                        if (stateTimer >= GameCanvas.animDelays[stats[1] + state]) {
                            switch (state) {
                            case 1:
                                setState(2);
                                break;

                            case 2:
                                attack = true;
                                setState(0);
                                break;

                            case 3:
                                setEnabled(false);
                                break;

                            default:
                                setState(0);
                                break;
                            }
                        }

                        if ( !attack ) {
                            // A new wind-up starts only when every spawned unit is disabled or
                            // dead.
                            if ( 0 == state ) {
                                boolean anyActive = false;
                                for (int i = 0; i < spawnTypes.length; ++i) {
                                    if ( 0 == (spawnedUnits[i].flags & 3) ) {
                                        anyActive = true;
                                        break;
                                    }
                                }
                                if ( !anyActive ) {
                                    setState(1);
                                }
                            }
                            return;
                        }

                        // push the player away and summon one of the spawn units
                        player.stun(0);
                        GameCanvas.subVector2(tmpVec, player.pos, pos);
                        player.velocity[0] = GameCanvas.sign(tmpVec[0]) * 13107200;
                        if ( player.onGround ) {
                            player.velocity[1] = -13107200;
                        }

                        final GameUnit spawned = spawnedUnits[GameCanvas.randomInt(spawnTypes.length)];
                        // Route points start at index 1, so point 0 is never used as a spawn point
                        // here.
                        final int index = GameCanvas.randomInt(GameCanvas.routes[pathIndex].length - 1) + 1;
                        final int[] point = GameCanvas.routes[pathIndex][index];
                        // The tile position is set before reset because reset rebuilds pos from
                        // the screen coordinates that setTilePosition just wrote.
                        spawned.setTilePosition(point[0] >> 16, point[1] >> 16);
                        spawned.reset();
                        GameCanvas.subVector2(tmpVec, player.pos, spawned.pos);
                        spawned.faceDirection(tmpVec[0], tmpVec[1]);
                        spawned.setEnabled(true);
                        GameCanvas.spawnEffect(33, spawned.pos, null);
                        GameCanvas.playSound(16);
                    }
                    break;

                default:
                    break;
                }
            }
            return;

        case 16:
            if (GameCanvas.player.overlaps(pos[0], pos[1], stats[3], stats[4])) {
                switch (subtype) {
                // Subtype 33 raises counters[1] and the reserve. At zero charges useCharge drops
                // remainingWaves below zero and refills it at once from the new pool.
                case 33:
                    ++GameCanvas.counters[1];
                    bonusPool = Math.min(12 + bonusPool, 96);
                    if (0 >= remainingWaves) {
                        useCharge();
                        GameCanvas.playSound(8);
                    }
                    break;

                case 34:
                    ++GameCanvas.counters[3];
                    break;

                default:
                    break;
                }
                GameCanvas.playSound(21);
                setEnabled(false);
            }
            break;

        default:
            break;
        }
    }

    /**
     * Disabled units draw nothing; each kind picks its frame from its own state, timer or
     * cooldown.
     */
    final void paint(final Painter g) {
        if (0 != (flags & 1)) {
            return;
        }
        switch (kind) {
        case 1:
            {
                if ( null != carried ) {
                    // The carried actor is drawn with its own animation base plus 5 plus this
                    // unit's state, turned by this unit's angle, so it follows the carrier's pose.
                    final int id = carried.stats[1] + 5 + state;
                    final int trackDur = GameCanvas.animDelays[id];
                    final short[][] track = GameCanvas.animationFrames[id];
                    final short[] frames = track[GameCanvas.cycleIndex(pos[2], track.length, false)];
                    GameCanvas.drawFrame(
                            g,
                            frames[stateTimer * frames.length / trackDur % frames.length],
                            screenX,
                            screenY);
                    // While the letterbox is shown, the carry is dropped without a throw.
                    if ( null != carried && GameCanvas.letterbox ) {
                        carried = null;
                        setSubtype(0);
                        setState(0);
                    }
                }
                // The jump draws frame subState of its track instead of a time-based frame.
                if ( 2 == state ) {
                    final short[][] track = GameCanvas.animationFrames[stats[1] + state];
                    GameCanvas.drawFrame(g,
                            track[GameCanvas.cycleIndex(pos[2], track.length, false)][subState],
                            screenX,
                            screenY);
                }
                else {
                    paintAnim(g);
                }
                if ( enraged ) {
                    // The rage overlay uses tracks 26 above the normal ones; a frame of -1 means
                    // nothing is overlaid for that pose.
                    final int id = 26 + stats[1] + state;
                    final short[][] track = GameCanvas.animationFrames[id];
                    final short[] frames = track[GameCanvas.cycleIndex(pos[2], track.length, false)];
                    // Time-based index example: stateTimer 150, 4 frames, duration 400 gives 150 *
                    // 4 / 400 = 1; the modulo wraps the index once the timer passes the duration.
                    final short gfx = frames[2 == state ? subState : stateTimer * frames.length / GameCanvas.animDelays[id] % frames.length];
                    if ( gfx != -1 ) {
                        GameCanvas.drawFrame(g, gfx, screenX, screenY);
                    }
                }
            }
            return;

        case 12:
            // cooldown is the frame index advanced by advanceFrame.
            GameCanvas.drawFrame(g, GameCanvas.animationFrames[stats[1]][0][cooldown], screenX, screenY);
            return;

        case 13:
            paintAnim(g);
            if ( state == 0 ) {
                final short[] slots = GameCanvas.animationFrames[stats[1]][1];
                // paint from the last slot to the first
                for (int i = slots.length - 1; i >= 0; --i) {
                    GameCanvas.drawFrame(g, slots[i], screenX, laneBlocked[i] ? screenY + 2 : screenY);
                }
            }
            return;

        case 14:
            // Kind 14 draws nothing.
            return;

        case 15:
            switch (subtype) {
            case 12:
                {
                    // clip the body at the water line
                    final int x = g.graphics.getClipX();
                    final int y = g.graphics.getClipY();
                    final int w = g.graphics.getClipWidth();
                    final int h = g.graphics.getClipHeight();
                    final int waterY = bossBaseY >> 16;

                    // The clip height becomes the distance from the clip top to the water line, so
                    // only the part above water is drawn; the saved clip is restored right after.
                    g.setClip(x, y, w, waterY - y);
                    paintAnim(g);
                    g.setClip(x, y, w, h);

                    // Frame 683 is drawn at the water line in every state except 4, the wait below
                    // the surface.
                    if (state != 4) {
                        GameCanvas.drawFrame(g, 683, screenX, waterY);
                    }
                }
                return;

            default:
                paintAnim(g);
                return;
            }

        case 17:
            // Frame chosen directly by state, with no timing.
            GameCanvas.drawFrame(g, GameCanvas.animationFrames[stats[1]][0][state], screenX, screenY);
            return;

        default:
            paintAnim(g);
            break;
        }
    }

    /**
     * x and y are pixels of the bottom centre; pos[1] is moved up by the half height. Example: y =
     * 100 with stats[4] = 8 << 16 gives pos[1] = 92 << 16.
     */
    final void setTilePosition(final int x, final int y) {
        pos[0] = x << 16;
        pos[1] = (y << 16) - stats[4];
        updateScreenPosition();
    }

    /**
     * Screen y is the box bottom. Shadowed units also find where their shadow lands.
     */
    final void updateScreenPosition() {
        screenX = pos[0] >> 16;
        screenY = (pos[1] + stats[4]) >> 16;
        if (hasShadow()) {
            // floorY is the world y 240 pixels below cameraCenterY - screenCenterY.
            final int floorY = ((GameCanvas.cameraCenterY - GameCanvas.screenCenterY) + 240) << 16;
            if (   onGround
                    || pos[1] >= floorY ) {
                shadowY = screenY;
                return;
            }
            tmpVec[0] = pos[0];
            tmpVec[1] = floorY;
            // Sweeps the box straight down to floorY; sweep returns the distance left at the first
            // blocked step (0 when free), so subtracting it from floorY and adding the half height
            // gives the ground y.
            shadowY = (tmpVec[1] - sweep(pos, tmpVec, null) + stats[4]) >> 16;
        }
    }

    final void setPosition(final int x, final int y) {
        pos[0] = x;
        pos[1] = y;
        updateScreenPosition();
    }

    final void setAngle(final int a) {
        // wrapAngle keeps every stored angle in one canonical range for the facing tests
        // elsewhere.
        pos[2] = GameCanvas.wrapAngle(a);
    }

    private void faceDirection(final int x, final int y) {
        setAngle(GameCanvas.atan2Fixed(x, y));
    }

    /**
     * Square (Chebyshev) distance, the larger of the two axis gaps; for dx 30 and dy 40 it is 40.
     * Every range compared with it covers a square, not a circle.
     */
    private int distanceTo(final GameUnit other) {
        return Math.max(
                Math.abs(other.pos[0] - pos[0]),
                Math.abs(other.pos[1] - pos[1]));
    }

    private void savePrevPos() {
        prevPos[0] = pos[0];
        prevPos[1] = pos[1];
        prevPos[2] = pos[2];
    }

    private void moveForward(final int td) {
        if (speed != 0) {
            // Example: speed 100 << 16 and td 16 give 6553600 * 16 >> 10 = 102400, about 1.56
            // units this frame, split along pos[2] by cosine and sine.
            final int dist = (speed * td) >> 10;
            pos[0] += GameCanvas.mulFixed(dist, GameCanvas.cosFixed(pos[2]));
            pos[1] += GameCanvas.mulFixed(dist, GameCanvas.sinFixed(pos[2]));
        }
    }

    final void setPath(final int[][] points) {
        path = points;
        // Progress restarts at 0 whenever a path is assigned.
        pathProgress = 0;
    }

    /**
     * Returns false and leaves path untouched when the unit has no route.
     */
    private boolean startPath() {
        if (-1 == pathIndex) {
            return false;
        }
        setPath(GameCanvas.routes[pathIndex]);
        return true;
    }

    /**
     * finished is true only when followPath runs past the route end; an aborted path just clears
     * it. Kind 2 goes idle, and kind 7 dies in state 2 with an effect chosen by subtype.
     */
    final void endPath(final boolean finished) {
        path = null;
        if (finished) {
            switch (kind) {
            case 2:
                speed = 0;
                setState(0);
                break;

            case 7:
                speed = 0;
                setState(2);
                die();
                switch (subtype) {
                case 16:
                    GameCanvas.spawnEffect(60, pos, null);
                    break;

                case 17:
                    GameCanvas.spawnEffect(55, pos, null);
                    break;

                case 18:
                    GameCanvas.spawnEffect(60, pos, null);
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

    /**
     * Returns true while the unit is still on the path. Progress advances before the lookup, so a
     * step that overshoots the end finishes the path in this same call.
     */
    private boolean followPath(final int td) {
        if (null == path) {
            return false;
        }
        pathProgress += (speed * td) >> 10;
        final int angle = GameCanvas.routeAngleAt(path, pathProgress, 0);
        // routeAngleAt returns Integer.MIN_VALUE once progress passes the end of the path.
        if (angle == Integer.MIN_VALUE) {
            endPath(true);
            return false;
        }
        pos[2] = angle;
        // routePointAt writes the point at that progress into pos.
        GameCanvas.routePointAt(pos, path, pathProgress);
        updateScreenPosition();
        return true;
    }

    /**
     * Strict comparisons, so a point exactly on an edge is outside.
     */
    private boolean containsPoint(final int x, final int y) {
        return Math.abs(x - pos[0]) < stats[3]
                && Math.abs(y - pos[1]) < stats[4];
    }

    /**
     * Boxes overlap when both centre gaps are smaller than the summed half extents; touching edges
     * do not count.
     */
    final boolean overlaps(final int x, final int y, final int hw, final int hh) {
        return Math.abs(x - pos[0]) < hw + stats[3]
                && Math.abs(y - pos[1]) < hh + stats[4];
    }

    final boolean intersectsSegment(final int[] p0, final int[] p1, final int[] recv) {
        // A box with a zero extent never intersects.
        if (   0 == stats[3]
                || 0 == stats[4] ) {
            return false;
        }

        // fast early-out rejection using bounding boxes
        final int xmin = Math.max(pos[0] - stats[3], Math.min(p0[0], p1[0]));
        final int ymin = Math.max(pos[1] - stats[4], Math.min(p0[1], p1[1]));
        final int xmax = Math.min(pos[0] + stats[3], Math.max(p0[0], p1[0]));
        final int ymax = Math.min(pos[1] + stats[4], Math.max(p0[1], p1[1]));
        if (   xmin > xmax
                || ymin > ymax ) {
            return false; // bounding boxes not touching
        }
        int t0 = Integer.MIN_VALUE;
        int t1 = Integer.MAX_VALUE;
        // do a raycast in 2D
        GameCanvas.subVector2(tmpSegment, p1, p0);
        final int len = GameCanvas.lengthVector2(tmpSegment);
        // The direction is normalised, so t values are distances along the segment in the same
        // 16:16 units.
        GameCanvas.divVector2(tmpDir, tmpSegment, len);
        for ( int i = 0; i <= 1; ++i ) {
            if ( tmpDir[i] != 0 ) {
                // get the parametric intersection points
                int tm = GameCanvas.divFixed(
                        pos[i] - stats[i + 3] - p0[i],
                        tmpDir[i]);
                int tM = GameCanvas.divFixed(
                        pos[i] + stats[i + 3] - p0[i],
                        tmpDir[i]);
                if ( tm > tM ) {
                    final int swap = tm;
                    tm = tM;
                    tM = swap;
                }
                if ( tm > t0 ) {
                    t0 = tm;
                }
                if ( tM < t1 ) {
                    t1 = tM;
                }
                // An empty interval, or one lying wholly behind p0, means no hit.
                if (   t0 > t1
                        || t1 < 0 ) {
                    return false; // no intersection
                }
            }
            else {
                // the ray is parallel to the slab, check if it crosses the slab
                if (   p0[i] > pos[i] + stats[i + 3]
                        || p0[i] < pos[i] - stats[i + 3] ) {
                    return false; // no intersection
                }
            }
        }

        if (null == recv) {
            return true;
        }

        // recv gets the entry point, or the exit point when p0 starts inside the box and t0 is
        // negative.
        final int t = t0 >= 0 ? t0 : t1;
        GameCanvas.scaleVector2(tmpSegment, tmpDir, t);
        GameCanvas.addVector2(recv, p0, tmpSegment);
        return true;
    }

    /**
     * Duration of a state's animation for this unit's stats row.
     */
    final int animDuration(final int state_) {
        return GameCanvas.animDelays[stats[1] + state_];
    }

    /**
     * Picks the direction track from the angle with cycleIndex and a looping frame from elapsed
     * time; empty tracks or frames draw nothing.
     */
    private void paintAnim(final Painter g) {
        if (-1 == stats[1]) {
            return;
        }

        final int id = stats[1] + state;
        final int trackDur = GameCanvas.animDelays[id];
        final short[][] track = GameCanvas.animationFrames[id];
        if (track.length == 0) {
            return;
        }
        final short[] frame = track[GameCanvas.cycleIndex(pos[2], track.length, false)];
        if ( frame.length == 0 ) {
            return;
        }
        GameCanvas.drawFrame(
                g,
                frame[
                      (stateTimer * frame.length / trackDur)
                              % frame.length],
                screenX,
                screenY);
    }

    /**
     * Touches only the disabled bit; the dead bit is left alone.
     */
    final void setEnabled(final boolean enable_) {
        if (enable_) {
            flags &= ~1;
            return;
        }
        flags |= 1;
    }

    final boolean isEnabled() {
        return 0 == (flags & 1);
    }

    /**
     * False only for a unit that is both disabled and flagged dead.
     */
    final boolean isAlive() {
        return isEnabled() || 0 == (flags & 2);
    }

    final void setKind(final int kind_) {
        kind = kind_;
    }

    /**
     * Changing subtype swaps the box size; moving the centre by the half-height difference keeps
     * the bottom in place. Example: 20 to 12 units moves pos[1] down 8 units.
     */
    final void setSubtype(final int subtype_) {
        // keep the unit's bottom in place
        final int oldHalfHeight = stats[4];

        subtype = subtype_;
        stats = GameCanvas.subtypeStats[subtype];

        pos[1] += oldHalfHeight - stats[4];
        // prevPos follows, so the next sweep does not treat the size change as motion.
        prevPos[1] = pos[1];
    }

    /**
     * Re-entering the current state keeps stateTimer, so looping animations are not restarted;
     * enterMoveState bypasses this method and also leaves the timer alone.
     */
    final void setState(final int state_) {
        if (state_ == state) {
            return;
        }
        state = state_;
        stateTimer = 0;
    }

    /**
     * Effect id spawned where this unit is hit; -1 means none and spawnImpact skips it.
     */
    final int impactEffect() {
        switch (kind) {
        case 1:
        case 6:
            return 20;

        case 2:
        case 15:
            if (subtype == 7) {
                return 25;
            }
            return 20;

        case 5:
            return 25;

        default:
            return -1;
        }
    }

    final void damage(int h) {
        // A unit at zero health ignores further hits, so die runs once per life through this path.
        if (health == 0) {
            return;
        }

        // Flag 0x200 zeroes the amount, but the hit reactions below still run.
        if ( 0 != (flags & 0x200) ) {
            h = 0;
        }
        health -= h;
        switch (kind) {
        case 1:
            // A hit drops any carried actor with a weak throw, cancels scripted activities, plays
            // the hit state and feeds rage.
            if (isCarrying()) {
                throwCarried(true);
            }
            switch (state) {
            case 17:
            case 18:
                GameCanvas.interruptActivity();
                break;

            case 19:
            case 20:
                GameCanvas.clearActivity();
                break;

            default:
                break;
            }
            speed = 0;
            setState(isCrouching() ? 5 : 4);
            GameCanvas.playSound(7);
            GameCanvas.vibrate(500);
            addRage(h);
            break;

        case 2:
            // Leaves its route without the finish behaviour, loses the 0x10 hold and shows hit
            // state 3.
            if (path != null) {
                endPath(false);
            }
            flags &= ~0x10;
            speed = 0;
            setState(3);
            switch (subtype) {
            case 8:
                GameCanvas.playSound(10);
                break;

            default:
                break;
            }
            break;

        case 6:
            addRage(h);
            // The first hit after leaving state 2 kills chaser in return; further hits during
            // state 2 only add rage.
            if (2 != state) {
                cooldown = animDuration(2);
                setState(2);
                GameCanvas.subVector2(tmpVec, chaser.pos, pos);
                faceDirection(tmpVec[0], tmpVec[1]);
                chaser.damage(chaser.health);
            }
            break;

        case 15:
            switch (subtype) {
            case 13:
                // Crossing half health once also stops a walk in progress.
                if (   !halfHealth
                        && health <= stats[2] >> 1 ) {
                    halfHealth = true;
                    if (state == 1) {
                        setState(0);
                        speed = 0;
                    }
                }
                break;

            default:
                break;
            }
            break;

        default:
            break;
        }

        // Health is clamped to zero so the early return at the top catches later hits.
        if (health <= 0) {
            health = 0;
            die();
        }
    }

    /**
     * onUnitKilled runs before anything else, with this unit's ownerId; flag 2 is set for every
     * kind, though kind 8 clears it again.
     */
    private void die() {
        GameCanvas.onUnitKilled(ownerId);
        flags |= 2;

        switch (kind) {
        case 1:
            // Dying state 7 runs physics and then waits 2000 after its animation in updateDying.
            if (isCrouching()) {
                standUp();
            }
            cooldown = 2000;
            setState(7);
            GameCanvas.setActivity(-1);
            return;

        case 2:
            knockOut();
            return;

        case 5:
            // Killed while still approaching, kind 5 retreats along its path at 120 units in state
            // 3; later it drops the path and plays state 4.
            if (0 == state) {
                speed = 7864320;
                setState(3);
                break;
            }
            endPath(false);
            setState(4);
            cooldown = animDuration(4);
            return;

        case 6:
            setState(3);
            cooldown = animDuration(3);
            return;

        case 8:
            // Kind 8 stays counted as alive while it arms and falls.
            flags &= ~2;
            setState(1);
            return;

        case 10:
            setState(2);
            switch (subtype) {
            case 21:
            case 23:
                GameCanvas.spawnEffect(50, pos, null);
                GameCanvas.playSound(13);
                return;

            case 22:
                GameCanvas.spawnEffect(55, pos, null);
                break;

            default:
                break;
            }
            return;

        case 13:
            flags &= ~8;
            setState(1);
            return;

        case 15:
            switch ( subtype ) {
            case 12:
                // The water boss snaps to the surface for its death animation, and the controller
                // is switched off and released.
                setPosition(pos[0], bossBaseY - stats[4]);
                setState(6);
                bossController.setEnabled(false);
                bossController = null;
                return;

            case 13:
                setState(9);
                speed = 0;
                return;

            case 14:
                knockOut();
                GameCanvas.playSound(10);
                return;

            case 15:
                setState(3);
                return;

            default:
                return;
            }

        default:
            break;
        }
    }

    /**
     * Kinds 1, 2, 7, 10 and 18 have shadows, and kind 15 except the water boss.
     */
    private boolean hasShadow() {
        switch (kind) {
        case 1:
        case 2:
        case 7:
        case 10:
        case 18:
            return true;

        case 15:
            if (subtype != 12) {
                return true;
            }
            return false;

        default:
            return false;
        }
    }

    /**
     * Key 0 counts only outside the letterbox and outside activity 5.
     */
    private static boolean jumpPressed() {
        if (!GameCanvas.letterbox && 5 != GameCanvas.activity) {
            return GameCanvas.keysHeld[0];
        }
        return false;
    }

    final void paintShadow(final Painter g) {
        if (0 != (flags & 1)) {
            return;
        }
        if (!hasShadow()) {
            return;
        }
        // Frame 1003 at the shadow line found by updateScreenPosition.
        GameCanvas.drawFrame(g, 1003, screenX, shadowY);
    }

    /**
     * Carrying, crouching and standing are subtypes 2, 1 and 0, each with its own box size.
     */
    final boolean isCarrying() {
        return subtype == 2;
    }

    final boolean isCrouching() {
        return subtype == 1;
    }

    /**
     * Posture change first so the box shrinks with the bottom held; state 3 is crouch idle.
     */
    final void crouch() {
        setSubtype(1);
        setState(3);
    }

    final void standUp() {
        setSubtype(0);
        setState(0);
    }

    /**
     * Builds a two-point path from the current centre to a bottom-centre pixel target and walks it
     * at 100 units in state 1; computeRouteLengths fills the other columns.
     */
    final void moveTo(final int xpos, final int ypos) {
        final int[][] path = new int[2][5];
        path[0][0] = pos[0];
        path[0][1] = pos[1];
        path[1][0] = xpos << 16;
        path[1][1] = (ypos << 16) - stats[4];

        GameCanvas.computeRouteLengths(path);
        speed = 6553600;
        setState(1);
        setPath(path);
    }

    /**
     * Dead units are not stunned. The hit lands first, then the unit stands and enters stun state
     * 6.
     */
    private void stun(final int h) {
        if ( 0 != (flags & 2) ) {
            return;
        }

        damage(h);
        if (isCrouching()) {
            standUp();
        }

        setState(6);
    }

    /**
     * Spends one charge. When it reaches zero or below, it refills with up to 6 from bonusPool
     * (not taken from the pool in currentState 12) and lengthens the delay. Example: 1 charge and
     * a pool of 10 give 6 charges, a pool of 4 and spawnCooldown 1449.
     */
    private static void useCharge() {
        --remainingWaves;
        spawnDelayBase = 650;
        if (0 >= remainingWaves) {
            remainingWaves = Math.min(6, bonusPool);
            if (12 != GameCanvas.currentState) {
                bonusPool -= remainingWaves;
            }
            spawnDelayBase += 800;
        }
        spawnCooldown = spawnDelayBase - 1;
    }

    /**
     * The carried actor is disabled so it is neither updated nor drawn on its own; paint draws it
     * through carried.
     */
    final void pickUp(final GameUnit other) {
        if (isCrouching()) {
            standUp();
        }

        speed = 0;
        setSubtype(2);
        setState(-2);
        carried = other;
        other.flags |= 4;
        other.flags &= ~8;
        carried.setEnabled(false);
    }

    /**
     * carried must be non-null. A throw caused by damage or a fall (weak set) keeps only a
     * third of the horizontal speed.
     */
    final void throwCarried(final boolean weak) {
        // Standing up first makes stats[4] below the standing half height.
        setSubtype(0);
        final boolean reverse = pos[2] > 102944 && pos[2] < 308832;
        // Released 33 units ahead and 46 units above the carrier's bottom, moving 260 units per
        // 1024 td forward and 10 down; a weak throw keeps 17039360 / 3 = 5679786.
        carried.pos[0] = pos[0] + (reverse ? -2162688 : 2162688);
        carried.pos[1] = pos[1] + stats[4] - 3014656;
        carried.updateScreenPosition();
        carried.velocity[0] = reverse ? -17039360 : 17039360;
        carried.velocity[1] = 655360;
        if ( weak ) {
            carried.velocity[0] /= 3;
        }

        // The thrown actor is re-enabled in state 1; this unit's own state is left to the caller.
        carried.setEnabled(true);
        carried.setState(1);

        carried = null;
    }

    private void addRage(final int h) {
        // Every hit, even a zero one, delays regeneration by 1000.
        regenDelay = 1000;
        if ( enraged ) {
            // While enraged the hit is given back, so damage costs no health.
            health += h;
            return;
        }
        // h << 16 per hit; 2000 total damage fills the meter, which is then held just under the
        // limit so drainRage starts from full.
        if ( (rageMeter += h << 16) >= 131072000 ) {
            rageMeter = 131071999;
            enraged = true;
            if (isCrouching()) {
                standUp();
            }
            setState(21);
            GameCanvas.vibrate(500);
            GameCanvas.playSound(1);
        }
    }

    /**
     * Waits regenDelay; the frame it runs out seeds the shared 16:16 accumulator from current
     * health, then heals 25 per 1024 td (1638400 = 25 << 16), capped at stats[2].
     */
    private void regenerate(final int td) {
        if ( regenDelay > 0 ) {
            if ( (regenDelay -= td) > 0 ) {
                return;
            }
            regenHealth = health << 16;
        }
        regenHealth += td * 1638400 >> 10;
        health = regenHealth >> 16;
        if ( health > stats[2] ) {
            health = stats[2];
        }
    }

    /**
     * Drains 100 per 1024 td, so a full meter lasts 2000 / 100 * 1024 = 20480 of td; emptying it
     * ends the rage.
     */
    private static void drainRage(final int td) {
        if ( (rageMeter -= td * 6553600 >> 10) < 0 ) {
            rageMeter = 0;
            enraged = false;
        }
    }

    private void applyPhysics(final int td) {
        // A zero delta returns early so paused frames skip the fixed downward nudge below.
        if ( 0 == td ) {
            return;
        }
        // friction
        if ( onGround ) {
            GameCanvas.scaleVector2(tmpVec, velocity, -stats[6]);
            GameCanvas.addVector2(velocity, velocity, tmpVec);
            onGround = false;
        }
        else {
            velocity[0] += GameCanvas.mulFixed(velocity[0], -stats[6] >> 3);
        }

        // gravity
        if ( 0 == velocity[1] ) {
            velocity[1] = 1310720;
        }
        else {
            velocity[1] = (int) (velocity[1] + (32768000L * td >> 10));
            if (velocity[1] > 20971520) {
                velocity[1] = 20971520;
            }
        }

        pos[0] += (velocity[0] * td) >> 10;
        pos[1] += (velocity[1] * td) >> 10;
    }

    private void loadTuning() {
        // Tuning rows start at subtype 7. Fields as used: [0] walk speed, [1] near bullet, [2]
        // range, [3] far bullet or -1, [4] and [5] muzzle offsets, [6] reload.
        tuning = GameCanvas.enemyTuning[subtype - 7];
        switch ( subtype ) {
        case 9:
            // Subtype 9 starts on its route at 100 units in state 6 when it has one.
            if ( startPath() ) {
                speed = 6553600;
                setState(6);
            }
            break;

        default:
            break;
        }
    }

    private void updateEnemy(final int td) {
        // Beyond viewRadius on both square axes the enemy is frozen unless flag 0x80 is set.
        if ( distanceTo(GameCanvas.player) > viewRadius && 0 == (flags & 0x80) ) {
            return;
        }

        switch (state) {
        case 1:
        case 2:
        case 3:
            if (stateTimer >= GameCanvas.animDelays[stats[1] + state]) {
                setState(0);
            }
            break;

        case 4:
            updateDying(td);
            return;

        default:
            break;
        }

        final int tileType = GameCanvas.getMapCell(pos[0] >> GameCanvas.tileShiftX, pos[1] >> GameCanvas.tileShiftY);
        // Standing in a tile of type 50 knocks the enemy out at once and stops its horizontal
        // motion.
        if ( 50 == tileType ) {
            knockOut();
            velocity[0] = 0;
            return;
        }

        // On a route it walks until GameCanvas.player is within tuning[2], then aborts the route
        // and shoots.
        if (path != null) {
            // halt pursuit on proximity to player
            followPath(td);
            if (distanceTo(GameCanvas.player) < tuning[2]) {
                speed = 0;
                endPath(false);
                shootAt(GameCanvas.player);
            }
        }
        else {
            savePrevPos();
            // The 0x10 hold ends when GameCanvas.player is within half the range, or when it is in
            // front of the unit and sweepHit reports no hit between them.
            if (0 != (flags & 0x10)) {
                final boolean release;
                if ( distanceTo(GameCanvas.player) >= tuning[2] >> 1 ) {
                    if ( (0 == pos[2]) ^ (pos[0] < GameCanvas.player.pos[0]) ) {
                        release = false;
                    } else if ( GameCanvas.sweepHit(pos, GameCanvas.player.pos, null) ) {
                        release = false;
                    } else {
                        release = true;
                    }
                } else {
                    release = true;
                }
                if ( release ) {
                    flags &= ~0x10;
                }
            }
            else if ( cooldown > 0 ) {
                cooldown -= td;
            }
            else {
                final GameUnit player = GameCanvas.player;
                if ( 0 == (player.flags & 2) ) {
                    // Subtype 7 hops: after 1000 of walking on the ground it jumps at 200 units
                    // upward and walks again on landing.
                    if (subtype == 7) {
                        switch (state) {
                        case 5:
                            if (stateTimer > 1000 && onGround) {
                                velocity[1] = -13107200;
                                onGround = false;
                                setState(6);
                            }
                            break;

                        case 6:
                            if (onGround) {
                                setState(5);
                            }
                            break;

                        default:
                            break;
                        }
                    }

                    final int radius = distanceTo(player);
                    final int range = Math.abs(pos[0] - player.pos[0]);
                    // Only walkers with a positive tuning[0] approach; they stop once the
                    // horizontal gap is within tuning[2].
                    if ( tuning[0] > 0 ) {
                        switch ( state ) {
                        case 0:
                            faceTowards(player);
                            if ( range > tuning[2] ) {
                                speed = tuning[0];
                                setState(5);
                            }
                            break;

                        case 5:
                            faceTowards(player);
                            if ( range <= tuning[2] ) {
                                speed = 0;
                                setState(0);
                            }
                            break;

                        default:
                            break;
                        }
                    }
                    moveForward(td);

                    switch ( state ) {
                    case 0:
                    case 6:
                        // Inside tuning[2] it fires the aimed near bullet. Inside 240 units plus
                        // its half width it fires straight ahead, but only when the muzzle height
                        // is within the full height of GameCanvas.player.
                        if ( radius < tuning[2] ) {
                            shootAt(player);
                            break;
                        }
                        if ( radius < 15728640 + stats[3] ) {
                            if ( tuning[3] != -1 ) {
                                faceTowards(player);

                                // check height tolerance
                                if ( Math.abs(pos[1] + tuning[5] - player.pos[1]) <= (player.stats[4] << 1) ) {
                                    final int dx = 0 == pos[2] ? tuning[4] : -tuning[4]; // bullet offset x
                                    GameCanvas.spawnBullet(
                                            tuning[3],
                                            pos[0] + dx,
                                            pos[1] + tuning[5],
                                            pos[2],
                                            ownerId);

                                    cooldown = tuning[6];
                                    setState(2);
                                    switch (subtype) {
                                    case 8:
                                        GameCanvas.playSound(9);
                                        break;

                                    case 11:
                                        GameCanvas.playSound(12);
                                        break;

                                    case 14:
                                        GameCanvas.playSound(15);
                                        break;

                                    default:
                                        break;
                                    }
                                }
                            }
                        }
                        break;

                    default:
                        break;
                    }
                }
            }

            // Physics and collisions run every frame off route, even during the hold and the
            // cooldown.
            applyPhysics(td);
            resolveCollisions();
        }
        updateScreenPosition();

        // 0x20 marks a knocked enemy; 0x40 records that it has left the ground, so it is not
        // broken on the same grounded frame it was hit, only on the next landing.
        if ( 0 != (flags & 0x20) ) {
            if ( 0 != (flags & 0x40) ) {
                if ( onGround ) {
                    // break at first ground contact
                    damage(health);
                    GameCanvas.spawnEffect(impactEffect(), pos, null);
                    return;
                }
            }
            else if ( !onGround ) {
                flags |= 0x40;
            }
        }
    }

    private void faceTowards(final GameUnit actor) {
        // Equal x faces 205888.
        pos[2] = actor.pos[0] > pos[0] ? 0 : 205888;
    }

    /**
     * Fires tuning[1] aimed at the target's centre from this unit's centre, then waits tuning[6]
     * in state 1.
     */
    private void shootAt(final GameUnit target) {
        faceTowards(target);

        GameCanvas.spawnBullet(
                tuning[1],
                pos[0],
                pos[1],
                GameCanvas.atan2Fixed(target.pos[0] - pos[0], target.pos[1] - pos[1]),
                ownerId);
        cooldown = tuning[6];
        setState(1);
        switch (subtype) {
        case 10:
            GameCanvas.playSound(11);
            break;

        default:
            break;
        }
    }

    /**
     * Physics keeps running while the death animation plays. After it ends the timer is held on
     * the last frame and cooldown counts down; going below zero removes the unit.
     */
    private void updateDying(final int td) {
        savePrevPos();
        applyPhysics(td);
        resolveCollisions();
        updateScreenPosition();
        final int trackDur = GameCanvas.animDelays[stats[1] + state];
        if (stateTimer >= trackDur) {
            // hold the last frame until the cooldown runs out
            stateTimer = trackDur - 1;
            cooldown -= td;
            if (cooldown < 0) {
                setEnabled(false);
            }
        }
    }

    /**
     * State 4 makes updateEnemy hand control to updateDying for 2000 after the animation. Subtypes
     * 8 and 11 are flung 200 units further along their current horizontal direction; zero velocity
     * adds nothing.
     */
    private void knockOut() {
        cooldown = 2000;
        setState(4);

        switch (subtype) {
        case 8:
        case 11:
            velocity[0] += 13107200 * GameCanvas.sign(velocity[0]);
            break;

        default:
            break;
        }

        switch (subtype) {
        case 10:
            GameCanvas.playSound(11);
            break;

        default:
            break;
        }
    }

    /**
     * cooldown holds the x computed in reset; the test uses GameCanvas.player's strict box test at
     * this unit's centre y.
     */
    final boolean playerCoversMarker() {
        return GameCanvas.player.containsPoint(cooldown, pos[1]);
    }

    private void spawnImpact(final GameUnit other) {
        // The effect belongs to the unit that was hit and is placed midway between the two
        // centres.
        final int fxid = other.impactEffect();
        if (-1 == fxid) {
            return;
        }
        // effect midway between both units
        tmpVec[0] = (other.pos[0] + pos[0]) >> 1;
        tmpVec[1] = (other.pos[1] + pos[1]) >> 1;
        tmpVec[2] = 0;
        GameCanvas.spawnEffect(fxid, tmpVec, null);
    }

    /**
     * Sets flight state 1 at 100 units and takes the unit off the ground.
     */
    final void launch() {
        flags |= 4;
        flags &= ~8;
        onGround = false;
        speed = 6553600;
        setState(1);
    }

    final boolean isPlayerAligned() {
        final GameUnit player = GameCanvas.player;
        // Needs horizontal overlap of both half widths and GameCanvas.player's box top within this
        // unit's half width vertically.
        if (Math.abs(player.pos[0] - pos[0]) > player.stats[3] + stats[3]) {
            return false;
        }
        if (Math.abs(player.pos[1] - player.stats[4] - pos[1]) > stats[3]) {
            return false;
        }

        int aoffset = 0;
        switch (subtype) {
        case 19:
            aoffset = 0;
            break;

        case 20:
            aoffset = 205888;
            break;

        default:
            break;
        }

        // Subtype 20 wants GameCanvas.player's angle near 205888; subtype 19 and every other
        // subtype want it near 0, within less than 102944.
        if (GameCanvas.angleDiff(GameCanvas.player.pos[2], aoffset) < 102944) {
            return true;
        }
        return false;
    }

    final boolean isNearPlayer() {
        // Square distance under GameCanvas.player's half width plus one and a half of this unit's.
        if (distanceTo(GameCanvas.player) < GameCanvas.player.stats[3] + stats[3] * 3 / 2) {
            return true;
        }
        return false;
    }

    /**
     * Returns 0 when the move from prevPos is clear. Otherwise it returns stepResult from the last
     * sweep, nonzero when a probe was also blocked.
     */
    final int resolveCollisions() {
        if ( sweep(prevPos, pos, tmpVec) <= 0 ) {
            return 0;
        }
        final int prevY = pos[1];
        // tmpVec holds the last free point of the sweep; tmpVec2 is the part of the move that was
        // blocked.
        GameCanvas.subVector2(tmpVec2, pos, tmpVec);
        GameCanvas.copyVector2(pos, tmpVec);
        int best = Integer.MAX_VALUE;
        // try sliding along each probe direction
        for (int i = 0; i < probeOffsets.length; ++i) {
            // Each probe with a positive projection of the blocked part is tried as a slide of
            // that length; the slide leaving the least distance unused wins, and a fully free
            // slide ends the search.
            final int along = GameCanvas.dotVector2(probeOffsets[i], tmpVec2);
            if ( along > 0 ) {
                GameCanvas.scaleVector2(tmpPos, probeOffsets[i], along);
                GameCanvas.addVector2(tmpDir, tmpVec, tmpPos);
                final int distance = sweep(tmpVec, tmpDir, tmpPos);
                if ( distance < along && distance < best ) {
                    GameCanvas.copyVector2(pos, tmpPos);
                    best = distance;
                    if ( 0 == distance ) {
                        break;
                    }
                }
            }
        }

        // Any vertical correction stops vertical motion; the unit is grounded only when it ended
        // higher than it tried to go.
        if (prevY != pos[1]) {
            velocity[1] = 0;
            onGround = prevY > pos[1];
        }
        return stepResult;
    }

    // returns the distance left before the first blocked step, or 0 if none
    private int sweep(final int[] p0, final int[] p1, final int[] recv) {
        if ( p0[0] == p1[0]
                && p0[1] == p1[1] ) {
            return 0;
        }

        // Samples in quarter-cell steps: maxTries is four times the cells covered, rounded up.
        // Example: dist 40 with cells of 16 gives 12 samples, checked coarsely at 4, 8 and 12.
        final int dist = GameCanvas.approxHypot(p0[0] - p1[0], p0[1] - p1[1]);
        int increment = 4;
        final int cellSize = Math.min(GameCanvas.tileWidth, GameCanvas.tileHeight);
        final int maxTries = (dist + cellSize - 1) / cellSize << 2;
        if ( null != recv ) {
            GameCanvas.copyVector2(recv, p0);
        }
        for (int currentTry = 4; currentTry <= maxTries; currentTry += increment) {
            GameCanvas.lerpVector2(tmpSegment, p0, p1, 0, maxTries, currentTry);
            stepResult = 0;
            if (GameCanvas.collides(tmpSegment[0], tmpSegment[1], stats[3], stats[4])) {
                stepResult = 1;
            }
            if ( 0 == stepResult ) {
                // Setting this unit's top bit for the duration of the actor search marks it as the
                // caller; the mask then clears only that bit.
                flags |= 0x80000000; // exclude self from the search
                final GameUnit unit = GameCanvas.findHitActor(tmpSegment[0], tmpSegment[1], stats[3], stats[4], 8, -2147483645);
                flags &= 0x7FFFFFFF;
                if ( null != unit ) {
                    stepResult = 2;
                }
            }
            if ( 0 != stepResult ) {
                // At fine step size the first blocked sample ends the sweep. Example: blocked at
                // sample 6 of 12 returns 40 - 5 * 40 / 12 = 24, the part after the last free
                // sample.
                if ( increment == 1 ) {
                    return dist - (currentTry - 1) * dist / maxTries;
                }
                // rewind and step more finely
                currentTry -= increment;
                increment  = 1;
            } else if ( null != recv ) {
                GameCanvas.copyVector2(recv, tmpSegment);
            }
        }
        return 0;
    }

    /**
     * Enables the boss and starts its fight; the water boss also fences the arena to 250 units on
     * each side and submerges at once.
     */
    final void startBossFight() {
        setEnabled(true);
        bossFight = true;
        switch (subtype) {
        case 12:
            GameCanvas.boundLeft = pos[0] - 16384000;
            GameCanvas.boundRight = pos[0] + 16384000;
            bossController = GameCanvas.findStartObject(25);
            GameCanvas.playSound(17);
            submerge();
            return;

        case 13:
            GameCanvas.playSound(19);
            return;

        case 14:
            return;

        case 15:
            // Collects disabled, not-dead actors whose subtype is in spawnTypes. A later match
            // overwrites an earlier one, and a unit of subtype 7 fills both slots whose type is 7.
            for ( int i = 0; i < GameCanvas.actorSlots.length; ++i ) {
                final GameUnit unit = GameCanvas.actorSlots[i];
                if (   0 != (unit.flags & 1)
                        && 0 == (unit.flags & 2) ) {
                    for ( int j = 0; j < spawnTypes.length; ++j ) {
                        if ( spawnTypes[j] == unit.subtype ) {
                            spawnedUnits[j] = unit;
                        }
                    }
                }
            }
            for ( int i = 0; i < spawnTypes.length; ++i ) {
                if ( null == spawnedUnits[i] ) {
                    new StringBuffer()
                            .append("! Unable to find spawn unit for Shaman Boss, unit type ")
                            .append(spawnTypes[i])
                            .toString();
                }
            }
            break;

        default:
            break;
        }
    }

    /**
     * Puts the boss under water at its current x for a 1200 wait before rising, re-arms its one
     * hit per rise and moves the controller to the water line above it.
     */
    private void submerge() {
        cooldown = 1200;
        setState(5);
        setPosition(pos[0], bossBaseY + stats[4]);

        bossHitPlayer = false;
        GameCanvas.vibrate(3200);
        GameCanvas.setShake(3200, 5);
        bossController.setEnabled(true);
        bossController.setPosition(pos[0], bossBaseY);
        GameCanvas.playSound(18);
    }

    /**
     * Square distance under the two half widths.
     */
    final boolean isTouchingPlayer() {
        if (distanceTo(GameCanvas.player) < GameCanvas.player.stats[3] + stats[3]) {
            return true;
        }
        return false;
    }

    /**
     * Sets state 1 directly, keeping stateTimer, unlike setState.
     */
    final void enterMoveState() {
        state = 1;
    }

    /**
     * Clears the dead bit, restores full health and sets speed to 40 units (2621440 = 40 << 16),
     * with cooldown one state 2 animation long.
     */
    final void revive() {
        setEnabled(true);
        flags &= ~2;
        speed = 2621440;
        cooldown = animDuration(2);
        health = stats[2];
        setState(0);
    }

    final boolean isPlayerFacing() {
        final GameUnit player = GameCanvas.player;
        // GameCanvas.player must be within the half widths plus 4 units, facing this unit (facing
        // smaller x exactly when it stands at larger x), and idle, walking or crouched.
        if (distanceTo(player) > player.stats[3] + stats[3] + 262144) {
            return false;
        }
        if ( (player.pos[2] > 102944 && player.pos[2] < 308832) ^ (player.pos[0] > pos[0]) ) {
            return false;
        }
        if (   player.state != 0
                && player.state != 1
                && player.state != 3 ) {
            return false;
        }
        return true;
    }

    /**
     * cooldown steps through frame indices; reaching the last index marks the unit dead with flag
     * 2.
     */
    final void advanceFrame() {
        cooldown++;
        if (cooldown < GameCanvas.animationFrames[stats[1]][0].length - 1 ) {
            return;
        }
        flags |= 2;
    }

    /**
     * Marks the unit dead and plays explosion state 3, whose end disables it in update.
     */
    private void explode() {
        flags |= 2;
        setState(3);
        switch (subtype) {
        case 26:
        case 35:
            GameCanvas.playSound(14);
            break;

        default:
            break;
        }
    }
}
