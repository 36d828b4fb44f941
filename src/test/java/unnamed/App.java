package unnamed;

import com.nokia.mid.appl.loco.LoCoMidlet;
import com.nokia.mid.ui.lcdui.LCDUIUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.util.JadProperties;

import standin.AppManagerStandin;
import standin.ProbeServer;
import standin.Services;
import standin.UpdateServer;
import standin.XmppServer;

/**
 * Test fixture: the app. {@link #start()} does what the start does, in the phone of {@link Phone}:
 * the stand-in services and servers up, LoCoMidlet constructed in a MIDlet context of its own and
 * started through MicroEmulator, and waits until AppLauncher has started the services. The
 * screens are then driven through MicroEmulator's display: keys, pointer and commands.
 */
final class App {

	static LoCoMidlet midlet;
	static XmppServer xmpp;
	static UpdateServer update;

	private App() {
	}

	/** Starts the app on the first call (later calls return it); the display is active. */
	static synchronized LoCoMidlet start() {
		if (midlet == null) {
			property("jdk.net.hosts.file", "stubs/hosts");
			property("http.proxyHost", "127.0.0.3");
			property("http.proxyPort", "8080");
			property("com.nokia.mid.imei", "004999010640000");
			property("com.nokia.mid.productcode", "0599999");
			property("microedition.platform", "S40Phone/1.0");
			property("microedition.locale", "en-US");
			property("com.nokia.mid.networkID", "00101");
			Phone.boot();
			try {
				// the example client is installed on the phone, as the start does
				File apps = new File(Phone.root, "C:/predefjava/predefappsgames");
				apps.mkdirs();
				Files.copy(new File("stubs/example.jad").toPath(), new File(apps, "ExampleClient.jad").toPath(),
						StandardCopyOption.REPLACE_EXISTING);
				AppManagerStandin.install("ExampleClient", "standin", "1.0.0");
				Services.startAll();
				xmpp = XmppServer.start(XmppServer.PORT);
				ProbeServer.start("127.0.0.2", 5222);
				update = new UpdateServer("127.0.0.3", 8080);
			} catch (Exception e) {
				throw new IllegalStateException(e.toString());
			}
			midlet = (LoCoMidlet) launch(LoCoMidlet.class.getName());
			for (int i = 0; i < 300 && (AppLauncher.getInstance() == null || AppLauncher.getInstance().isRunning()
					|| OmbServer.getInstance() == null); i++)
				sleep(100);
			if (OmbServer.getInstance() == null)
				throw new IllegalStateException("the services did not start");
		}
		return midlet;
	}

	/**
	 * Constructs the MIDlet class in a MIDlet context of its own and starts it, as the emulator
	 * does; returns it once startApp returned. The phone keeps showing the app (MicroEmulator
	 * paints the MIDlet started last).
	 */
	static Object launch(final String className) {
		final Object[] result = new Object[1];
		Thread thread = new Thread("MIDlet " + className) {
			public void run() {
				try {
					MIDletBridge.setThreadMIDletContext(new MIDletContext());
					result[0] = Class.forName(className).newInstance();
					MIDletBridge.getMIDletAccess((javax.microedition.midlet.MIDlet) result[0]).startApp();
				} catch (Exception e) {
					result[0] = e;
				}
			}
		};
		thread.start();
		try {
			thread.join();
		} catch (InterruptedException e) {
		}
		if (result[0] instanceof Exception)
			throw new IllegalStateException(result[0].toString());
		if (midlet != null)
			MIDletBridge.setCurrentMIDlet(midlet);
		return result[0];
	}

	/** Asks for a connection, as a registered app does, and waits until the session is online. */
	static void connect() {
		ConnectionController.getInstance().addRequest(new ClientInfo("service", "app.test", 1, false));
		for (int i = 0; i < 150 && ConnectionController.getInstance().getState() != 3; i++)
			sleep(100);
	}

	static Display display() {
		return Display.getDisplay(start());
	}

	static DisplayAccess access() {
		return MIDletBridge.getMIDletAccess(start()).getDisplayAccess();
	}

	/** Switches the phone's display on or off and waits until the MIDlet has handled it. */
	static void display(boolean active) {
		LCDUIUtils.setDisplayActive(display(), active);
		sleep(300);
		idle();
	}

	/** Waits until the events queued for the display so far have been handled and painted. */
	static void idle() {
		access().serviceRepaints();
		for (int i = 0; i < 3; i++) {
			final Object done = new Object();
			final boolean[] ran = new boolean[1];
			synchronized (done) {
				display().callSerially(new Runnable() {
					public void run() {
						synchronized (done) {
							ran[0] = true;
							done.notifyAll();
						}
					}
				});
				try {
					if (!ran[0])
						done.wait(5000);
				} catch (InterruptedException e) {
				}
			}
		}
	}

	static Displayable current() {
		idle();
		return display().getCurrent();
	}

	/** Waits up to 10 s for a current screen of the given class. */
	static Displayable waitFor(Class type) {
		for (int i = 0; i < 100; i++) {
			Displayable d = current();
			if (type.isInstance(d))
				return d;
			sleep(100);
		}
		throw new AssertionError("no " + type.getName() + " shown; current: " + display().getCurrent());
	}

	/** Presses and releases the key of a game action (Canvas.UP, ...) on the current screen. */
	static void key(int gameAction) {
		int code = new MainScreen().getKeyCode(gameAction);
		access().keyPressed(code);
		access().keyReleased(code);
		idle();
	}

	static void tap(int x, int y) {
		access().pointerPressed(x, y);
		access().pointerReleased(x, y);
		idle();
	}

	/** The command of the current screen with this label, or null. */
	static Command command(String label) {
		Displayable d = current();
		try {
			Method m = Displayable.class.getDeclaredMethod("getCommands", new Class[0]);
			m.setAccessible(true);
			Vector commands = (Vector) m.invoke(d, new Object[0]);
			for (int i = 0; i < commands.size(); i++)
				if (label.equals(((Command) commands.elementAt(i)).getLabel()))
					return (Command) commands.elementAt(i);
		} catch (Exception e) {
			throw new IllegalStateException(e.toString());
		}
		return null;
	}

	/** Chooses the command of the current screen with this label, as the phone's soft key does. */
	static void choose(String label) {
		final Command c = command(label);
		if (c == null)
			throw new AssertionError("no command " + label + " on " + display().getCurrent());
		final Displayable d = display().getCurrent();
		display().callSerially(new Runnable() {
			public void run() {
				access().commandAction(c, d);
			}
		});
		idle();
	}

	/**
	 * Makes the phone a keypad phone (app property non-touch true) or a touch phone; screens built
	 * afterwards follow it.
	 */
	static void keypad(boolean keypad) {
		try {
			Field field = Common.class.getDeclaredField("jad");
			field.setAccessible(true);
			((JadProperties) field.get(MIDletBridge.getMicroEmulator())).getMainAttributes().putValue("non-touch",
					keypad ? "true" : "false");
		} catch (Exception e) {
			throw new IllegalStateException(e.toString());
		}
	}

	private static void property(String key, String value) {
		if (System.getProperty(key) == null)
			System.setProperty(key, value);
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}
}
