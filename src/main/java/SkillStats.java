/**
 * Tracks a skill cooldown and maps skill types to level-scaled values. tick runs each frame and
 * restarts the clock while ready, so after ready is cleared it becomes ready again once more than
 * interval ms have passed since the last ready tick.
 */
public final class SkillStats {
	public int level;
	public int rank;
	public int[] values = new int[3];
	public long interval;
	public long elapsed;
	public boolean ready = true;
	private long startTime;

	public final void tick(long now) {
		if (!ready) {
			elapsed = now - startTime;
			if (elapsed > interval) {
				ready = true;
				return;
			}
		} else {
			startTime = now;
		}
	}

	/**
	 * Unlisted types give 0; e.g. type 9 at level 1 gives 120.
	 */
	public static final int effectValue(int type, int level) {
		switch (type) {
		case 1:
			return 16 + level * 7;

		case 2:
			return 138 + level * 12;

		case 3:
			return 20 + (level << 3);

		case 5:
			return 185 + level * 18;

		case 6:
			return 16 + (level << 2);

		case 7:
			return level + 4;

		case 8:
			return 117 + level * 5;

		case 9:
			return 80 + level * 40;
		}
		return 0;
	}
}
