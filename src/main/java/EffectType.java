import java.io.DataInputStream;
import java.io.IOException;

/**
 * One effect definition: an animation (into GameCanvas.animDelays/animationFrames) played once, in
 * direction 0, at a fixed position.
 */
final class EffectType {
	int anim;

	EffectType() {
	}

	// The record is a single short: the animation id.
	void load(DataInputStream in) throws IOException {
		anim = in.readShort();
	}

	// pos is 16.16 and may be a live array, so it is copied. The caller sets e.handler.
	void start(Effect e, int[] pos, Object target) {
		e.x = pos[0];
		e.y = pos[1];
		e.time = 0;
	}

	boolean update(Effect e, int dtMs) {
		e.time += dtMs;
		// The effect ends once its time reaches the animation's delay. A delay of 0 ends it at the
		// first update.
		return e.time < GameCanvas.animDelays[anim];
	}

	void update(Effect e, Painter g, int layer) {
		short[] frames = GameCanvas.animationFrames[anim][0];
		if (frames.length == 0) {
			return;
		}
		int duration = GameCanvas.animDelays[anim];
		// Frame from elapsed time, wrapped. For example, time 150 of 300 ms with 4 frames gives
		// 150*4/300 % 4 = 2.
		int i = duration > 0 ? e.time * frames.length / duration % frames.length : 0;
		// Positions are 16.16, so the shift gives whole pixels.
		GameCanvas.drawFrame(g, frames[i], e.x >> 16, e.y >> 16);
	}
}
