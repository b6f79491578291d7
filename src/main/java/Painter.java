import javax.microedition.lcdui.Graphics;

/**
 * A thin wrapper around the Graphics of the current paint. The canvas sets graphics at the start
 * of paint and clears it at the end.
 */
final class Painter {
	/**
	 * This is null outside paint, so the methods here only work while a paint is under way.
	 */
	Graphics graphics;
	final int width;
	final int height;

	Painter(int w, int h) {
		width = w;
		height = h;
	}

	void setColor(int rgb) {
		graphics.setColor(rgb);
	}

	void fillRect(int x, int y, int w, int h) {
		graphics.fillRect(x, y, w, h);
	}

	void drawRect(int x, int y, int w, int h) {
		graphics.drawRect(x, y, w, h);
	}

	void drawLine(int x1, int y1, int x2, int y2) {
		graphics.drawLine(x1, y1, x2, y2);
	}

	void setClip(int x, int y, int w, int h) {
		graphics.setClip(x, y, w, h);
	}

	// Replaces the clip like setClip, not intersects: callers use it to widen the clip back.
	void clipRect(int x, int y, int w, int h) {
		graphics.setClip(x, y, w, h);
	}

	/**
	 * Translations add up on the Graphics across calls within one paint.
	 */
	void translate(int dx, int dy) {
		graphics.translate(dx, dy);
	}
}
