package unnamed;

/**
 * A scroll animation of a list: moves a point from a start to an end position along an easing
 * curve, or, with no end, at a constant speed until halted.
 */
public final class ItemView extends Animation {
	private int startX;
	private int startY;
	private int endX;
	private int endY;
	private int pixelsPerSecond = 0;
	private int direction = 0;

	public ItemView(int startX, int startY, int durationMs, int endX, int endY, Easing curve, AnimationThread thread) {
		super(null, durationMs, curve);
		this.startX = startX;
		this.startY = startY;
		this.endX = endX;
		this.endY = endY;
	}

	/**
	 * Runs from position at pixelsPerSecond, towards larger values for direction 1 and smaller
	 * ones for -1.
	 */
	public ItemView(int position, int pixelsPerSecond, int direction) {
		super(null, -1, null);
		this.startX = position;
		this.startY = position;
		this.pixelsPerSecond = pixelsPerSecond;
		this.direction = direction;
	}

	public final int getCurrentX() {
		return position(startX, endX);
	}

	public final int getCurrentY() {
		return position(startY, endY);
	}

	private int position(int start, int end) {
		if (durationMs == -1) {
			return start + (int) (direction * pixelsPerSecond * getElapsedTime() / 1000);
		}
		return start + (int) ((end - start) * getProgress(true));
	}

	public final boolean update() {
		return isRunning();
	}
}
