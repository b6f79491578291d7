import com.hellomoto.fullscreen.FullCn;
import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.media.PlayerListener;

/**
 * Shared state and helpers for the game screen. Everything is static and one set of scratch arrays
 * is reused, so these methods expect one caller at a time and must not be called again while a
 * call is in progress.
 */
final class GameCanvas extends FullCn implements Runnable, PlayerListener {

//-----------------------------------------------------------------------------

    static boolean[] flags = new boolean[57];

    /**
     * Scratch boxes are laid out as [left, top, right, bottom]. They are reused on every call, so
     * collides() and its helpers must not nest.
     */
    private static int[] intersectBbox = new int[5];
    private static int[] targetFixed = new int[5];
    private static int[] lineOfSightWork = new int[5];
    private static int[] sweepPoint = new int[3];
    private static int[] slotZs = new int[3];
    private static int[] segmentDelta = new int[3];

    static int currentState;
    static int previousState;
    static short[] mapsScores;
    static Thread gameThread;
    static Object lock = new Object();
    static int currentLevel = -1;
    static int[] levelData;
    static int nextLevel = -1;
    static Sprite[] sprites;

    private static short mapWidth;
    private static short mapHeight;
    static int areaLine;
    static int arrRouteSegmentLens;
    private static byte[] _tileData;
    static int worldWidth;
    static int worldHeight;
    private static byte upTileFlag;

    private static short mapTile;
    private static short backgroundStepX;
    private static short backgroundStepY;
    private static int cacheWidth;
    private static int cacheHeight;
    private static short[] sceneObjects;
    private static int[] layerOffsets;

    private static int _cellCount;
    private static boolean[] cells;
    private static int cellWidth;
    private static int cellHeight;
    private static int[] temp9;
    private static int[] tipes;
    private static short[][][] index;
    private static int[] objectBounds = new int[5];
    private static int[] temp10 = new int[4];

    static int[][] charsData;
    static GameUnit[] charsPos;
    static int[][][] charsPose;
    static GameUnit player;
    private static GameUnit leadPlayer;
    static int[][] enemyTypes;
    static int[][] emitterTypes;

    static int activity;
    private static int activityPhase;
    private static int activityObject;
    private static int activityTime;
    private static int activityDuration;
    private static GameUnit[] followers = new GameUnit[3];
    static int[] targetPosition = new int[2];
    private static int followerIndex = 0;
    private static boolean activityFlag;

    private static int[] menuItems = {26, 44, 27, 38, 28};
    private static boolean menuShown;
    private static int menuSelection;

    private static boolean effectActive;
    static boolean effectVisible;
    private static int effectTime;
    private static int effectDuration;
    private static int effectStep;

    static int count;
    static int initialVelocity;
    private static int charX;
    private static int charY;
    private static int countPath;
    static int valueOrBias;
    static int gravity;
    private static int cameraMaxY;
    private static GameUnit leadPlayerPath;
    private static int starX;
    private static int starY;
    private static int semiWidth;
    static int semiHeight;
    private static int shakeTime;
    private static int shakeAmount;
    private static boolean menuLocked;

    /**
     * Tests whether the box centred on (x, y), with half-extents w and h, overlaps a solid tile.
     * Cells outside the map count as solid. When the call returns, upTileFlag holds the code of
     * the last cell examined.
     */
    static boolean collides(int x, int y, int w, int h) {
        upTileFlag = 0;

        // With no tile map loaded, nothing is solid.
        if (_tileData == null) return false;

        // AABB bbox
        intersectBbox[ 0 ] = x - w;
        intersectBbox[ 2 ] = x + w;
        intersectBbox[ 1 ] = y - h;
        intersectBbox[ 3 ] = y + h;

        // Uses floor division so that negative coordinates fall in cell -1 rather than cell 0.
        // isBlocked() then reports those cells as solid.
        int rangeStartX = floorDiv( intersectBbox[ 0 ] , areaLine );
        int rangeEndX = floorDiv( intersectBbox[ 2 ] , areaLine );

        int rangeStartY = floorDiv( intersectBbox[ 1 ] , arrRouteSegmentLens );
        int rangeEndY = floorDiv( intersectBbox[ 3 ] , arrRouteSegmentLens );

        for ( int cellX = rangeStartX; cellX <= rangeEndX; cellX++ )
        {
            for ( int cellY = rangeStartY; cellY <= rangeEndY; cellY++ )
            {
                if ( !isBlocked( cellX, cellY ) )
                    continue;

                targetFixed[ 0 ] = cellX * areaLine;
                targetFixed[ 2 ] = targetFixed[ 0 ] + areaLine;
                targetFixed[ 1 ] = cellY * arrRouteSegmentLens;
                targetFixed[ 3 ] = targetFixed[ 1 ] + arrRouteSegmentLens;

                // Overlap of the bbox with the cell
                int left = Math.max( intersectBbox[ 0 ], targetFixed[ 0 ] );
                int top = Math.max( intersectBbox[ 1 ], targetFixed[ 1 ] );
                int right = Math.min( intersectBbox[ 2 ], targetFixed[ 2 ] );
                int bottom = Math.min( intersectBbox[ 3 ], targetFixed[ 3 ] );
                lineOfSightWork[ 0 ] = left;
                lineOfSightWork[ 1 ] = top;
                lineOfSightWork[ 2 ] = right;
                lineOfSightWork[ 3 ] = bottom;

                // The test is strict, so a box that only touches a cell's edge does not collide
                // with it.
                if ( left < right && top < bottom )
                {
                    boolean blocked = true;

                    // Each branch keeps the solid half of the cell on the side where the two named
                    // neighbours are solid. If no such pair of neighbours is solid, the slope does
                    // not block at all. The neighbour checks overwrite upTileFlag, which is why
                    // this test comes after reading it.
                    if ( upTileFlag == 3 ) // Diagonal tile, its orientation follows the solid neighbours
                    {
                        if ( isBlocked( cellX - 1, cellY ) && isBlocked( cellX, cellY - 1 ) )
                            blocked = lineOfSightWork[ 1 ] < ( targetFixed[ 3 ] - lineOfSightWork[ 0 ] ) + targetFixed[ 0 ];
                        else if ( isBlocked( cellX + 1, cellY ) && isBlocked( cellX, cellY - 1 ) )
                            blocked = lineOfSightWork[ 1 ] - targetFixed[ 1 ] < lineOfSightWork[ 2 ] - targetFixed[ 0 ];
                        else if ( isBlocked( cellX + 1, cellY ) && isBlocked( cellX, cellY + 1 ) )
                            blocked = lineOfSightWork[ 3 ] > ( targetFixed[ 3 ] - lineOfSightWork[ 2 ] ) + targetFixed[ 0 ];
                        else if ( isBlocked( cellX - 1, cellY ) && isBlocked( cellX, cellY + 1 ) )
                            blocked = lineOfSightWork[ 3 ] - targetFixed[ 1 ] > lineOfSightWork[ 0 ] - targetFixed[ 0 ];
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
     * code 2. Callers read the code from upTileFlag after the call.
     */
    static boolean isBlocked(int cellX, int cellY)
    {
        if ( cellX < 0 || cellY < 0 || cellX >= mapWidth || cellY >= mapHeight )
        {
            upTileFlag = 2;
            return true;
        }

        // The map is stored row by row, width mapWidth. For example, on a 10-wide map, cell (3, 2)
        // is at index 23.
        upTileFlag = _tileData[cellY * mapWidth + cellX];
        switch ( upTileFlag )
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
     * one step past p0. Returns true at the first sample that lands on a solid cell inside the
     * map, and copies that point into out when out is given. Cells off the map have code 2 and are
     * passed over.
     */
    static boolean sweepHit(int[] p0, int[] p1, int[] out) {
        int d = approxHypot( p0[0] - p1[0], p0[1] - p1[1] );
        int minTileSize = Math.min( areaLine, arrRouteSegmentLens );
        // Ceiling division. For example, d = 100 with 40-unit tiles gives 3 samples. When p0
        // equals p1, d is 0 and nothing is sampled.
        int steps = ( d + minTileSize - 1 ) / minTileSize;

        for ( int i = 1; i <= steps; i++ )
        {
            lerpVector3( sweepPoint, p0, p1, 0, steps, i );
            if (isBlocked( floorDiv( sweepPoint[0] , areaLine ), floorDiv( sweepPoint[1] , arrRouteSegmentLens ) ) && 2 != upTileFlag ) {
                if ( null != out )
                    copyVector3( out, sweepPoint );
                return true;
            }
        }
        return false;
    }


    /**
     * sceneObjects holds three shorts per object, and the object's bounds are derived from that
     * triple.
     */
    private static void loadObjectBounds( int objIndex, int[] bbox )
    {
        int i = objIndex * 3;
        // fills bbox[0..3]
        computeFrameRect( sceneObjects[i + 0], sceneObjects[i + 1], sceneObjects[i + 2], bbox, 0 );
    }

    /**
     * Draws one layer inside the current clip. Layer 0 also gets the tiled background. Objects are
     * drawn only if the cell index puts them in a visible cell, and they are drawn in their stored
     * order.
     */
    private static void drawLayer( Painter g, int layer ) {
        int left = g.graphics.getClipX();
        int top = g.graphics.getClipY();
        int right = left + g.graphics.getClipWidth();
        int bottom = top + g.graphics.getClipHeight();

        // Draw background layer first
        if (0 == layer && -1 != mapTile) {
            // The background scrolls at a quarter of the clip offset and repeats every background
            // step.
            int dx = (left >> 2) % backgroundStepX;
            int dy = (top >> 2) % backgroundStepY;
            int startX = left - dx;
            int startY = top - dy;
            int endX = startX + cacheWidth;
            int endY = startY + cacheHeight;
            for (int x = startX; x < endX; x += backgroundStepX) {
                for (int y = startY; y < endY; y += backgroundStepY) {
                    testSpriteHit(g, mapTile, x, y);
                }
            }
        }

        // Hide all objects
        int j = 0;
        // Clears the flags eight at a time. The loop after it clears the last few. When _cellCount
        // is 8 or less, only the second loop runs.
        while (j < _cellCount - 8) {
            cells[j++] = false;
            cells[j++] = false;
            cells[j++] = false;
            cells[j++] = false;
            cells[j++] = false;
            cells[j++] = false;
            cells[j++] = false;
            cells[j++] = false;
        }
        for (; j < _cellCount; j++) {
            cells[j] = false;
        }

        // Calc. tile ranges
        int rangeStartX = floorDiv(left - temp9[layer << 2], cellWidth);
        // The end of each range is exclusive: one cell past the cell that holds the last visible
        // pixel.
        int rangeEndX = floorDiv(right - 1 - temp9[layer << 2], cellWidth) + 1;
        int rangeStartY = floorDiv(top - temp9[(layer << 2) + 1], cellHeight);
        int rangeEndY = floorDiv(bottom - 1 - temp9[(layer << 2) + 1], cellHeight) + 1;
        int cellsX = tipes[layer << 1];
        int cellsY = tipes[(layer << 1) + 1];
        // Clamp to available cells
        if (rangeStartX < 0) rangeStartX = 0;
        // Clamping keeps the range inside the grid that buildCellIndex made for this layer.
        if (rangeEndX >= cellsX) rangeEndX = cellsX;
        if (rangeStartY < 0) rangeStartY = 0;
        if (rangeEndY >= cellsY) rangeEndY = cellsY;

        // Enable objects of visible cells only
        for (int x = rangeStartX; x < rangeEndX; x++) {
            for (int y = rangeStartY; y < rangeEndY; y++) {
                // One object can sit in several cells, so it may be flagged more than once. The
                // flag array makes sure it is drawn only once.
                short[] ci = index[layer][x + y * cellsX];
                for (int k = 0; k < ci.length; k++) {
                    cells[ci[k]] = true;
                }
            }
        }
        // DrawField objects of layer
        int first = layerOffsets[layer];
        int last = layerOffsets[layer + 1];
        for (int i = first; i < last; i++) {
            if (cells[i]) {
                int o = i * 3;
                testSpriteHit(g, sceneObjects[o], sceneObjects[o + 1], sceneObjects[o + 2]);
            }
        }
    }

    /**
     * Builds an 80-by-80 grid for each of the 3 layers and lists which objects overlap each cell.
     * Each layer's bounds go into temp9 and its cell counts into tipes. This must be run again
     * whenever sceneObjects or layerOffsets change.
     */
    private static void buildCellIndex(int mission, int rangeMin, int rangeMax) {
        // Grid size
        cellWidth = 80;
        cellHeight = 80;

        // Prepare
        temp9 = new int[12];
        tipes = new int[6];
        index = new short[ 3 ][][];
        for (int layer = 0; layer < 3; layer++) {
            // Objects of this layer
            int start = layerOffsets[layer];
            int end = layerOffsets[layer + 1];

            // Detect bbox
            temp10[0] = 0;
            temp10[1] = 0;
            temp10[2] = 0;
            temp10[3] = 0;

            // ... of all objects
            for (int j = start; j < end; j++) {
                loadObjectBounds(j, objectBounds);
                // A box that is still all zeros counts as "nothing yet", so a layer whose real
                // bounds start and end at 0 is handled as empty.
                if (0 == temp10[0] && 0 == temp10[2]) {
                    temp10[0] = objectBounds[0];
                    temp10[2] = objectBounds[2];
                } else {
                    temp10[0] = Math.min(temp10[0], objectBounds[0]);
                    temp10[2] = Math.max(temp10[2], objectBounds[2]);
                }
                if (0 == temp10[1] && 0 == temp10[3]) {
                    temp10[1] = objectBounds[1];
                    temp10[3] = objectBounds[3];
                } else {
                    temp10[1] = Math.min(temp10[1], objectBounds[1]);
                    temp10[3] = Math.max(temp10[3], objectBounds[3]);
                }
            }

            temp9[layer << 2] = temp10[0];
            temp9[(layer << 2) + 1] = temp10[1];
            temp9[(layer << 2) + 2] = temp10[2];
            temp9[(layer << 2) + 3] = temp10[3];
            int originX = temp10[0];
            int originY = temp10[1];
            int spanX = temp10[2] - originX;
            int spanY = temp10[3] - originY;
            // Ceiling division. For example, a span of 170 gives 3 cells across. An empty layer
            // gets 0 cells.
            int px = (spanX + cellWidth - 1) / cellWidth;
            int py = (spanY + cellHeight - 1) / cellHeight;
            tipes[layer << 1] = px;
            tipes[(layer << 1) + 1] = py;
            short[] c = new short[px * py];

            // Calc. # objects per cell
            for (int j = start; j < end; j++) {
                loadObjectBounds(j, objectBounds);
                objectBounds[0] -= originX;
                objectBounds[1] -= originY;
                objectBounds[2] -= originX;
                objectBounds[3] -= originY;
                // Object bounds are taken as right- and bottom-exclusive, hence the -1 when
                // finding the last cell.
                for (int x = objectBounds[0] / cellWidth; x <= (objectBounds[2] - 1) / cellWidth; x++) {
                    for (int y = objectBounds[1] / cellHeight; y <= (objectBounds[3] - 1) / cellHeight; y++) {
                        c[x + y * px]++;
                    }
                }
            }

            // Create array and assign objects accordingly
            index[layer] = new short[px * py][];
            for (int x = 0; x < px; x++) {
                for (int y = 0; y < py; y++) {
                    index[layer][x + y * px] = new short[c[x + y * px]];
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
                        short[] ci = index[layer][x + y * px];
                        // Counts down from the totals of the first pass, so each cell is filled
                        // from the front.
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
     * Each point is read as two shorts shifted into 16.16 fixed point, plus a byte in slot 4. Slot
     * 3 is then filled with the running length.
     */
    private static int[][] _loadSegments(DataInputStream in) throws IOException {
        int[][] segments = new int[in.readByte()][5];
        for (int i = 0; i < segments.length; i++) {
            segments[i][0] = in.readShort() << 16;
            segments[i][1] = in.readShort() << 16;
            segments[i][4] = in.readUnsignedByte();
        }
        _computeSegmentLengths(segments);
        return segments;
    }

    /**
     * Slot 3 holds the distance along the route from its first point. The first point keeps 0 as
     * allocated.
     */
    static void _computeSegmentLengths(int[][] segments) {
        int len = 0;
        for (int i = 1; i < segments.length; i++) {
            subVector2(segmentDelta, segments[i], segments[i - 1]);
            len += lengthVector2(segmentDelta);
            segments[i][3] = len;
        }
    }

    /**
     * Writes the point at distance d along the route into out. If d is beyond the end, out is left
     * as it was.
     */
    static void followRoute(int[] out, int[][] segments, int d) {
        for (int i = 1; i < segments.length; i++) {
            if (d <= segments[i][3]) {
                lerpVector2(out, segments[i - 1], segments[i], segments[i - 1][3], segments[i][3], d);
                return;
            }
        }
    }

    /**
     * Returns the angle of the segment that contains distance d, wrapped into [0, 411776). If d is
     * past the end, it returns Integer.MIN_VALUE as a "no segment" value. dt is not used.
     */
    static int routeDistanceAt(int[][] segments, int d, int dt) {
        for (int i = 1; i < segments.length; i++) {
            if (d <= segments[i][3]) {
                subVector2(slotZs, segments[i], segments[i - 1]);
                int angle = atan2Fixed(slotZs[0], slotZs[1]);
                angle = floorMod(angle, 411776);
                return angle;
            }
        }
        return 0x80000000;
    }

    private static void _loadTriggers(DataInputStream in) throws IOException {
        charsData = new int[in.readShort()][7];
        for (int i = 0; i < charsData.length; i++) {
            charsData[i][0] = in.readInt();
            charsData[i][1] = in.readInt();
            charsData[i][2] = in.readUnsignedShort();
            charsData[i][3] = in.readInt();
            charsData[i][4] = in.readInt();
            charsData[i][5] = in.readInt();
            charsData[i][6] = in.readInt();
        }
    }

    private static void _loadObjects(DataInputStream in) throws IOException {
        // The object count is one unsigned byte, so there are at most 255 objects. Every type
        // index read below must be a row that _loadTriggers has already loaded.
        charsPos = new GameUnit[in.readUnsignedByte()];
        for (int i = 0; i < charsPos.length; i++) {
            int typeIdx = in.readUnsignedByte();
            GameUnit unit = new GameUnit(charsData[typeIdx][0]);
            charsPos[i] = unit;
            unit.ownerId = i;
            unit.subtype = typeIdx;
            unit.stats = charsData[typeIdx];
            unit.screenX = in.readShort();
            unit.screenY = in.readShort();
            unit.extraOffset = in.readShort();
            unit.pathIndex = in.readByte();
        }
        new StringBuffer().append("Objects loaded: ").append(charsPos.length).toString();

        // Load route data
        charsPose = new int[in.readShort()][][];
        for (int i = 0; i < charsPose.length; i++) {
            charsPose[i] = _loadSegments(in);
        }
        new StringBuffer().append("Routes loaded: ").append(charsPose.length).toString();

        // Reset all objects
        for (int i = 0; i < charsPos.length; i++) {
            charsPos[i].restart();
        }
        // Object 0 is always the player.
        player = charsPos[0];
        leadPlayer = findObjectByType(15);
        player.setActive(true);
    }

    private static GameUnit findObjectByType(int type) {
        for (int i = 0; i < charsPos.length; i++) {
            GameUnit unit = charsPos[i];
            if (unit.type == type && !unit.isRemoved()) {
                return unit;
            }
        }
        return null;
    }

    /**
     * The id argument is ignored: this always returns the first object of subtype 25.
     */
    static GameUnit findStartObject(int id) {
        return findObjectBySubtype(25, 0);
    }

    private static GameUnit findObjectBySubtype(int subtype, int start) {
        for (int i = start; i < charsPos.length; i++) {
            if (charsPos[i].subtype == subtype) {
                return charsPos[i];
            }
        }
        return null;
    }

    private static int countObjectsBySubtype(int subtype) {
        int total = 0;
        for (int i = 0; i < charsPos.length; i++) {
            if (charsPos[i].subtype == subtype) {
                total++;
            }
        }
        return total;
    }

    private static void loadEnemies(DataInputStream in) throws IOException {
        short total = in.readShort();
        enemyTypes = new int[total][7];
        for (int i = 0; i < total; i++) {
            for (int j = 0; j < 7; j++) {
                enemyTypes[i][j] = in.readInt();
            }
        }
        new StringBuffer().append("Enemies loaded: ").append(total).toString();
    }

    private static void loadEmitters(DataInputStream in) throws IOException {
        short total = in.readShort();
        emitterTypes = new int[total][3];
        for (int i = 0; i < total; i++) {
            for (int j = 0; j < 3; j++) {
                emitterTypes[i][j] = in.readInt();
            }
        }
        new StringBuffer().append("Emitters loaded: ").append(total).toString();
    }

    /**
     * Puts the player beside the activity object, on the side chosen by its subtype 19 or 20. This
     * mirrors the offsets that startActivity case 1 applies.
     */
    static void exitActivityObject() {
        player.setState(0);
        player.visible = true;
        GameUnit target = charsPos[activityObject];
        int y = target.position[1] - player.stats[4];
        int x = target.position[0];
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
        // Phase 0 means nothing is running yet, so there is nothing to interrupt.
        if (0 == activityPhase) {
            return;
        }
        activityPhase = 2;
    }

    static void finishActivity() {
        // In phase 3 the activity is kept open after the object fires. Every other phase ends it.
        if (activityPhase == 3) {
            player.setState(20);
            charsPos[activityObject].activate();
            setShake(500, 20);
            spawnEffect(40, charsPos[activityObject].position, null);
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
                    if (player.isMounted()) {
                        player.dismount();
                    }
                    if (player.hasTarget()) {
                        player.clearTarget(true);
                    }
                    int x = charsPos[activityObject].position[0];
                    int y = charsPos[activityObject].position[1];
                    player.animFrame = 0;
                    player.moveTo(x >> 16, y >> 16);
                    player.setType(6);
                    player.setSubtype(6);
                    player.setState(0);
                    targetPosition[0] = x;
                    // Raises the target point by 80 units, since 5242880 is 80 << 16.
                    targetPosition[1] = y - 5242880;
                    activityDuration = 4000;
                    // Pick the three followers of the same group
                    int group = charsPos[activityObject].extraOffset;
                    int from = 0;
                    // Needs three subtype-4 objects that share this object's group. If fewer than
                    // three exist, findObjectBySubtype returns null and the loop throws.
                    for (int i = 0; i < 3; i++) {
                        do {
                            followers[i] = findObjectBySubtype(4, from);
                            from = followers[i].ownerId + 1;
                        } while (followers[i].extraOffset != group);
                    }
                    followerIndex = 0;
                    snapCamera(x >> 16, (y >> 16) - 80, 320);
                    return;
                }
            case 1:
                {
                    GameUnit target = charsPos[activityObject];
                    int y = target.position[1] + player.stats[4];
                    int x = target.position[0];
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
                    player.animFrame = 0;
                    player.velocity[0] = 0;
                    player.velocity[1] = 0;
                    player.position[0] = x;
                    player.position[1] = y;
                    player.resetMotion();
                    player.updateBounds();
                    player.setState(17);
                    return;
                }
            case 2:
                charsPos[activityObject].trigger();
                setActivity(-1);
                return;
            case 3:
                player.interact(charsPos[activityObject]);
                setActivity(-1);
                return;
            case 4:
                {
                    if (player.isMounted()) {
                        player.dismount();
                    }
                    player.setState(19);
                    setShake(200, 10);
                    spawnEffect(39, charsPos[activityObject].position, null);
                    playSound(6);
                    // Unlike the other cases, this keeps the activity running so that later steps
                    // can finish it.
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Undoes whatever the current activity set up before switching to the new one. -1 means no
     * activity.
     */
    static void setActivity(int value) {
        if (activity != -1) {
            switch (activity) {
                case 0:
                    player.setType(1);
                    player.setSubtype(0);
                    player.setState(0);
                    focusOnPlayer(false);
                    // Reset state of followers
                    for (int i = 0; i < followers.length; i++) {
                        followers[i] = null;
                    }
                    break;
                case 4:
                    activityFlag = false;
                    break;
                default:
                    break;
            }
        }

        activity = value;
        activityPhase = 0;
        activityObject = -1;
        activityTime = 0;
        new StringBuffer().append("Activity_SetCurrent: ").append(value).toString();
    }

    private static boolean showMenu(boolean show) {
        // While the menu is locked, it can still be hidden but not shown.
        if (show && menuLocked) {
            return false;
        }
        menuShown = show;
        menuSelection = -1;
        if (menuShown) {
            setMenuItems(menuItems);
            pauseGame();
        } else {
            setMenuItems((int[]) null);
            resumeGame();
            playSound(4);
        }
        return true;
    }

    // Draws the foreground frame over the background, cut to value / max of its width
    private static void drawGauge(Painter g, int background, int foreground, int x, int y, int value, int max) {
        short width = frameWidth(foreground);
        short height = frameHeight(foreground);
        int left = x - width / 2;
        int top = y - height / 2;
        testSpriteHit(g, background, x, y);
        // Integer math. For example, width 40 with value 3 of max 4 clips the foreground to 30.
        // max must not be 0.
        g.setClip(left, top, width * value / max, height);
        testSpriteHit(g, foreground, x, y);
        // Puts the clip back to the full 320 by 240 screen.
        g.setClip(0, 0, 320, 240);
    }

    private static void resetCamera() {
        effectActive = true;
        effectVisible = true;
        effectTime = 0;
        effectDuration = 60;
        effectStep = 40;
    }

    /**
     * A duration of 0 jumps straight to the target and then uses 320 for later moves. The duration
     * is kept in 16.16 fixed point.
     */
    private static void followObject(int object, int duration) {
        leadPlayerPath = charsPos[object];
        if (0 == duration) {
            clampCamera();
            charX = starX;
            charY = starY;
            count = charX >> 16;
            initialVelocity = charY >> 16;
            duration = 320;
        }
        countPath = duration << 16;
    }

    static void snapCamera(int x, int y, int duration) {
        leadPlayerPath = null;
        starX = x << 16;
        starY = y << 16;
        if (0 == duration) {
            charX = starX;
            charY = starY;
            count = x;
            initialVelocity = y;
            duration = 320;
        }
        countPath = duration << 16;
    }

    private static void focusOnPlayer(boolean snap) {
        followObject(player.ownerId, snap ? 0 : 320);
    }

    static void setShake(int time, int amount) {
        shakeTime = time;
        shakeAmount = amount;
    }

    private static void clampCamera() {
        if (null == leadPlayerPath) return;
        starX = leadPlayerPath.position[0];
        starY = leadPlayerPath.position[1];
        // Adjust target point which to move to for smooth scrolling
        if (leadPlayerPath == player) {
            starY += leadPlayerPath.stats[4];
            // Look ahead in the direction the player faces
            boolean facingLeft = player.position[2] > 102944 && player.position[2] < 308832;
            if (facingLeft) {
                // Looks 80 units ahead, since 5242880 is 80 << 16. When not mounted, the view is
                // raised by 60 units (3932160).
                starX -= 5242880;
            } else {
                starX += 5242880;
            }
            if (!player.isMounted()) {
                starY -= 3932160;
            }
        }
        // Prevent from scrolling out of map
        int limitX = semiWidth << 16;
        int limitY = semiHeight << 16;
        // Keeps half a screen between the camera centre and the edges of the map.
        starX = Math.max( valueOrBias + limitX, Math.min( gravity - limitX, starX ) );
        starY = Math.max( limitY + 0, Math.min( cameraMaxY - limitY, starY ) );
    }
}
