/*
 * Checks the fixed-point helpers with exact values: each input is a multiple of 65536 (1.0) or of
 * QUARTER, and each expected value is worked out by hand.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The 16.16 fixed-point trigonometry and vector helpers that units move with. */
public class FixedMathTest {
    /**
     * A quarter turn in 16.16 radians: 102944 / 65536 is about 1.5708.
     */
    static final int QUARTER = 102944;

    @Test
    public void sineAndCosineFollowTheQuarterTable() {
        assertEquals(65536, GameCanvas.sinFixed(QUARTER));
        assertEquals(-65536, GameCanvas.sinFixed(-QUARTER));
        assertEquals(0, GameCanvas.sinFixed(2 * QUARTER));
        assertEquals(65536, GameCanvas.cosFixed(0));
        assertEquals(32768, GameCanvas.sinFixed(4 * QUARTER / 12), 16); // sin 30 degrees
    }

    @Test
    public void atan2FindsEachAxisAndTheDiagonal() {
        // The first argument is x and the second y; when both are zero there is no angle, and the
        // result is Integer.MIN_VALUE.
        assertEquals(0, GameCanvas.atan2Fixed(65536, 0));
        assertEquals(QUARTER, GameCanvas.atan2Fixed(0, 65536));
        assertEquals(2 * QUARTER, GameCanvas.atan2Fixed(-65536, 0));
        assertEquals(-QUARTER, GameCanvas.atan2Fixed(0, -65536));
        assertEquals(QUARTER / 2, GameCanvas.atan2Fixed(65536, 65536));
        assertEquals(Integer.MIN_VALUE, GameCanvas.atan2Fixed(0, 0));
    }

    @Test
    public void productsAnglesAndVectors() {
        // 1.5 times 2.0 is 3.0, and 3.0 divided by 2.0 is 1.5; the hypotenuse for 3 and 4 comes
        // out as 4.9375, close to 5.
        assertEquals(196608, GameCanvas.mulFixed(98304, 131072));
        assertEquals(98304, GameCanvas.divFixed(196608, 131072));
        assertEquals(323584, GameCanvas.approxHypot(196608, 262144));
        // 10 and -6 lie 16 apart across the wrap of a full turn, and a quarter turn falls in
        // sector 2 of 8.
        assertEquals(16, GameCanvas.angleDiff(10, 4 * QUARTER - 6));
        assertEquals(2, GameCanvas.cycleIndex(QUARTER, 8, false));
        GameCanvas.setSinCos(QUARTER, 2 << 16);
        assertEquals(0, GameCanvas.polarX);
        assertEquals(2 << 16, GameCanvas.polarY);
        int[] v = new int[2];
        GameCanvas.lerpVector2(v, new int[] {0, 100}, new int[] {100, 200}, 0, 10, 5);
        assertEquals(50, v[0]);
        assertEquals(150, v[1]);
    }
}
