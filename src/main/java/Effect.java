/**
 * One live effect slot. handler is the definition it runs; null means the slot is free.
 */
final class Effect {
	EffectType handler;
	int x;
	int y;
	int time;

	/**
	 * Frees the slot; x, y and time are left as they are, and start overwrites them.
	 */
	void clear() {
		handler = null;
	}
}
