package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;

/**
 * Notes shown over the MIDlet's screens: a wait note that stays until it is closed or dismissed
 * with its button, and an information note that closes by itself. Listeners hear of a dismissed
 * wait note through onRecordSaved.
 */
public final class RecordStore implements CommandListener {
	private static long lastId = 0;

	private final Display display;
	private final Vector listeners = new Vector(1);
	private final Vector notes = new Vector(1);
	private static Displayable screen;

	private RecordStore(Display display) {
		this.display = display;
	}

	public static RecordStore open() {
		return new RecordStore(Display.getDisplay(AppLauncher.getMidlet(AppLauncher.getInstance())));
	}

	public final void addListener(ResumableScreen listener) {
		listeners.addElement(listener);
	}

	public final void removeListener(ResumableScreen listener) {
		listeners.removeElement(listener);
	}

	/**
	 * Shows a wait note with text, an optional icon and one button, over the screen that is current
	 * once the pending display changes are done.
	 *
	 * @return the note's id.
	 */
	public final synchronized long addRecord(String text, Image icon, String buttonLabel) {
		Alert alert = new Alert(null, text, icon, null);
		alert.setIndicator(new Gauge(null, false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING));
		alert.setTimeout(Alert.FOREVER);
		alert.addCommand(new Command(buttonLabel, Command.BACK, 0));
		alert.setCommandListener(this);
		Note note = new Note(++lastId, alert, display);
		notes.addElement(note);
		display.callSerially(note);
		return note.id;
	}

	/**
	 * The wait is over: closes the wait note and shows the screen that was behind it.
	 */
	public final void waitFor(long id) {
		Note note = remove(id);
		if (note != null) {
			note.close();
		}
	}

	/**
	 * Shows an information note of the given kind (2: information) that closes by itself.
	 */
	public final void send(int kind, String text, String title) {
		Displayable current = display.getCurrent();
		if (current != null && !(current instanceof Alert)) {
			screen = current;
		}
		display.setCurrent(new Alert(title, text, null, AlertType.INFO));
	}

	/**
	 * Stops telling the listeners; notes already shown stay.
	 */
	public final void close() {
		listeners.removeAllElements();
	}

	/**
	 * The button of a wait note.
	 */
	public final void commandAction(Command command, Displayable displayable) {
		Note note = null;
		synchronized (this) {
			for (int i = 0; i < notes.size(); i++) {
				if (((Note) notes.elementAt(i)).alert == displayable) {
					note = (Note) notes.elementAt(i);
				}
			}
		}
		if (note == null) {
			return;
		}
		remove(note.id);
		note.close();
		for (int i = 0; i < listeners.size(); i++) {
			((ResumableScreen) listeners.elementAt(i)).onRecordSaved(note.id);
		}
	}

	private synchronized Note remove(long id) {
		for (int i = 0; i < notes.size(); i++) {
			Note note = (Note) notes.elementAt(i);
			if (note.id == id) {
				notes.removeElementAt(i);
				return note;
			}
		}
		return null;
	}

	/**
	 * A wait note; run on the display's thread, it shows itself over the current screen unless it
	 * was closed before.
	 */
	private static final class Note implements Runnable {
		final long id;
		final Alert alert;
		final Display display;
		boolean closed = false;
		boolean shown = false;
		Displayable behind;

		Note(long id, Alert alert, Display display) {
			this.id = id;
			this.alert = alert;
			this.display = display;
		}

		public final synchronized void run() {
			if (!closed) {
				shown = true;
				behind = display.getCurrent();
				if (behind instanceof Alert) {
					behind = screen;
				} else if (behind != null) {
					screen = behind;
				}
				if (behind != null) {
					display.setCurrent(alert, behind);
				} else {
					display.setCurrent(alert);
				}
			}
		}

		/**
		 * Shows the screen that was behind the note again.
		 */
		final synchronized void close() {
			closed = true;
			if (shown && behind != null) {
				display.setCurrent(behind);
			}
			shown = false;
		}
	}
}
