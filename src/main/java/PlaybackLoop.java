/**
 * The sound thread: plays each sound requested through GameCanvas.requestSound, outside the lock.
 */
final class PlaybackLoop implements Runnable {
	public void run() {
		// An interrupt while waiting ends the thread.
		try {
			while (true) {
				int i;
				synchronized (GameCanvas.soundLock) {
					// The loop guards against spurious wakeups; -1 means no request is pending.
					while (GameCanvas.requestedSound == -1) {
						GameCanvas.soundLock.wait();
					}
					i = GameCanvas.requestedSound;
					GameCanvas.requestedSound = -1;
				}
				GameCanvas.playSound(i);
			}
		} catch (InterruptedException e) {
		}
	}
}
