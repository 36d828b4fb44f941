package unnamed;

import javax.microedition.midlet.MIDlet;

/**
 * Leaves the MIDlet's screens. The push service has to keep running, so the MIDlet is hidden, not
 * destroyed.
 */
public final class MidletCloser {

	private MidletCloser() {
	}

	public static void close(MIDlet midlet) {
		LaunchController.release(midlet);
	}
}
