package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The empty screen shown behind a note while the MIDlet comes forward; the display activation
 * replaces it with the main screen.
 */
public final class MainScreen extends Canvas {

	protected final void paint(Graphics g) {
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, getWidth(), getHeight());
	}
}
