/**
 * The sound thread: plays each sound requested through GameCanvas.requestSound, outside the lock.
 */
final class PlaybackLoop implements Runnable {
	public void run() {
		try {
			while (true) {
				int i;
				synchronized (GameCanvas.lock) {
					while (GameCanvas.currentScreen2 == -1) {
						GameCanvas.lock.wait();
					}
					i = GameCanvas.currentScreen2;
					GameCanvas.currentScreen2 = -1;
				}
				GameCanvas.playSound(i);
			}
		} catch (InterruptedException e) {
		}
	}
}
