package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A screen holding one full-screen ItemContainer. Keys go to the container's focusable children;
 * pointer actions are turned into the events set by setFlags (256 press, 512 release of the
 * highlight, 1 tap, 4 drag, 8 drop, 16 flick) and go to the child under the pointer.
 */
public class BaseScreen extends Canvas implements AnimationListener, Callback {
	/** Movement in pixels before a press becomes a drag. */
	private static final int DRAG_THRESHOLD = 8;
	/** Release speed in pixels per second from which a drag ends in a flick. */
	private static final int FLICK_SPEED = 300;

	private final ItemContainer container;
	private int flags = 0;
	private boolean dragging = false;
	private int pressX;
	private int pressY;
	private int lastX;
	private int lastY;
	private long lastTime;
	private int speedX;
	private int speedY;

	public BaseScreen(boolean fullScreen) {
		setFullScreenMode(fullScreen);
		container = new ItemContainer();
		container.resize(getWidth(), getHeight());
		container.setVisible(true);
	}

	public final ItemContainer getContainer() {
		return container;
	}

	/**
	 * The pointer events to generate, as a mask of their types.
	 */
	public final void setFlags(int mask) {
		flags = mask;
	}

	/**
	 * Turns on the default gestures: tap, drag, drop and flick.
	 */
	public final void initLayout() {
		setFlags(1 | 4 | 8 | 16);
	}

	public void release() {
		onEvent();
	}

	public void dispose() {
		onEvent();
	}

	public void disposeScreen() {
		onEvent();
	}

	public void onEvent() {
		container.onEvent();
	}

	public final void notifyOwner() {
		repaint();
	}

	public final void onTransitionEnd(Animation animation) {
		repaint();
	}

	protected void paint(Graphics g) {
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, getWidth(), getHeight());
		container.paint(g);
	}

	protected void sizeChanged(int w, int h) {
		container.resize(w, h);
	}

	protected void keyPressed(int keyCode) {
		key(keyCode, 1);
	}

	protected void keyRepeated(int keyCode) {
		key(keyCode, 2);
	}

	protected void keyReleased(int keyCode) {
		key(keyCode, 3);
	}

	private void key(int keyCode, int type) {
		container.handlePointer(keyCode, getGameAction(keyCode), type);
		repaint();
	}

	protected void pointerPressed(int x, int y) {
		dragging = false;
		pressX = lastX = x;
		pressY = lastY = y;
		lastTime = System.currentTimeMillis();
		speedX = speedY = 0;
		send(256, x, y, 0, 0);
	}

	protected void pointerDragged(int x, int y) {
		if (!dragging) {
			if (Math.abs(x - pressX) < DRAG_THRESHOLD && Math.abs(y - pressY) < DRAG_THRESHOLD) {
				return;
			}
			dragging = true;
			send(512, pressX, pressY, 0, 0);
		}
		long now = System.currentTimeMillis();
		int dt = (int) Math.max(1, now - lastTime);
		speedX = (x - lastX) * 1000 / dt;
		speedY = (y - lastY) * 1000 / dt;
		send(4, x, y, x - lastX, y - lastY);
		lastX = x;
		lastY = y;
		lastTime = now;
	}

	protected void pointerReleased(int x, int y) {
		if (!dragging) {
			send(512, x, y, 0, 0);
			send(1, x, y, 0, 0);
			return;
		}
		dragging = false;
		if (System.currentTimeMillis() - lastTime > 100) {
			speedX = speedY = 0;
		}
		if ((flags & 16) != 0 && Math.max(Math.abs(speedX), Math.abs(speedY)) >= FLICK_SPEED) {
			send(16, x, y, speedX, speedY);
		} else {
			send(8, x, y, 0, 0);
		}
	}

	private void send(int type, int x, int y, int dx, int dy) {
		if ((flags & type) == 0) {
			return;
		}
		container.handleKey(x, y, new KeyEvent(type, x, y, dx, dy));
		repaint();
	}
}
