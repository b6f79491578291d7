package com.hellomoto.fullscreen;

/**
 * Stand-in for a phone vendor's full-screen canvas API that no registry serves. Only what the
 * game needs: the KEYPRESSED/KEYRELEASED hooks, fed with the raw key codes of the plain Canvas
 * key events.
 */
public abstract class FullCn extends javax.microedition.lcdui.Canvas {
	protected FullCn() {
	}

	protected void KEYPRESSED(int keyCode) {
	}

	protected void KEYRELEASED(int keyCode) {
	}

	protected void keyPressed(int k) {
		KEYPRESSED(k);
	}

	protected void keyReleased(int k) {
		KEYRELEASED(k);
	}
}
