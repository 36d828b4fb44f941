package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Sends the MIDlet to the background and brings it forward again. On Series 40 a null current
 * screen puts the MIDlet in the background, where it keeps running.
 */
public final class LaunchController {

	private LaunchController() {
	}

	public static void launch(Display display) {
		display.setCurrent(null);
	}

	/**
	 * Hides the MIDlet, e.g. after it started another application.
	 */
	public static void release(MIDlet midlet) {
		launch(Display.getDisplay(midlet));
	}

	public static void show(Display display, Displayable next) {
		display.setCurrent(next);
	}

	/**
	 * Brings the MIDlet forward with a note of text and icon, followed by next.
	 */
	public static void show(Display display, Displayable next, String text, Image icon) {
		display.setCurrent(new Alert(null, text, icon, AlertType.INFO), next);
	}
}
