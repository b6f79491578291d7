import javax.microedition.midlet.MIDlet;

/**
 * The start class. The first startApp creates the canvas and runs loading and the game loop on a
 * thread of its own; later calls only resume.
 */
public final class GameMIDlet extends MIDlet {
	private GameCanvas canvas;

	protected void startApp() {
		// startApp runs again after each pause, so the canvas is built only once.
		if (null != canvas) {
			GameCanvas.setPaused(false);
			return;
		}
		canvas = new GameCanvas(this);
		// Loading and the loop run on their own thread so that startApp returns at once.
		new Thread(new Runnable() {
			public void run() {
				GameCanvas.loadResources();
				canvas.runLoop();
			}
		}).start();
	}

	protected void pauseApp() {
		GameCanvas.setPaused(true);
	}

	protected void destroyApp(boolean unconditional) {
		GameCanvas.shutdown();
	}
}
