package unnamed;

/**
 * A pointer event as BaseScreen hands it to the items: its type and its screen position. Types are
 * 256 press, 512 release of the highlight, 1 tap, 4 drag, 8 drop and 16 flick. For a drag the
 * deltas are the movement since the last event, for a flick the speed in pixels per second.
 */
public final class KeyEvent {
	private final int type;
	private final int x;
	private final int y;
	private final int deltaX;
	private final int deltaY;

	public KeyEvent(int type, int x, int y, int deltaX, int deltaY) {
		this.type = type;
		this.x = x;
		this.y = y;
		this.deltaX = deltaX;
		this.deltaY = deltaY;
	}

	public final int getType() {
		return type;
	}

	public final int x() {
		return x;
	}

	public final int y() {
		return y;
	}

	public final int getDeltaX() {
		return deltaX;
	}

	public final int getDeltaY() {
		return deltaY;
	}
}
