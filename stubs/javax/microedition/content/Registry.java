/*
 * Stand-in for JSR-211's javax.microedition.content.Registry (Content Handler API). The content
 * handlers are those the installed suites declare in their JADs (see the stand-in
 * com.nokia.mid.impl.jms.core.MIDletRegistry): "MicroEdition-Handler-n: class, types, ..." (types
 * separated by spaces) with the ID in "MicroEdition-Handler-n-ID". invoke starts the handler's
 * MIDlet through the stand-in Launcher and prints the invocation's arguments and URL (the stand-in
 * has no ContentHandlerServer to hand them to the MIDlet).
 */
package javax.microedition.content;

import java.io.IOException;
import java.util.Vector;

import com.nokia.mid.impl.jms.core.Launcher;
import com.nokia.mid.impl.jms.core.MIDletRegistry;
import com.nokia.mid.impl.jms.core.MIDletSuite;

public class Registry {

	private Registry() {
	}

	/** The registry for the application of class className. */
	public static Registry getRegistry(String className) {
		return new Registry();
	}

	/** The handlers registered for type; none gives an empty array. */
	public ContentHandler[] forType(String type) {
		Vector found = handlers(type, null);
		ContentHandler[] result = new ContentHandler[found.size()];
		found.copyInto(result);
		return result;
	}

	/**
	 * Starts the MIDlet of the handler with the invocation's ID (or else the first for its type).
	 * Returns false: the caller need not exit first.
	 */
	public boolean invoke(Invocation invocation) throws IOException {
		Vector found = handlers(invocation.type, invocation.id);
		if (found.isEmpty())
			throw new IOException("No content handler for " + (invocation.id != null ? invocation.id : invocation.type));
		Handler handler = (Handler) found.elementAt(0);
		StringBuffer line = new StringBuffer("[content] invoke ").append(handler.id);
		for (int i = 0; i < invocation.args.length; i++)
			line.append(' ').append(invocation.args[i]);
		System.out.println(invocation.url == null ? line.toString() : line.append(" url=").append(invocation.url).toString());
		Launcher.getLauncher().launchMIDlet(handler.suite.getMIDletId(), handler.midletNo, null, null);
		return false;
	}

	/** The handlers of installed suites with that type (if not null) and ID (if not null). */
	private static Vector handlers(String type, String id) {
		Vector found = new Vector();
		MIDletSuite[] suites = MIDletRegistry.getMIDletRegistry().getMIDletSuites();
		for (int s = 0; s < suites.length; s++) {
			for (int n = 1;; n++) {
				String declaration = suites[s].getJADProperty("MicroEdition-Handler-" + n);
				if (declaration == null)
					break;
				String[] fields = split(declaration, ',');
				String handlerId = suites[s].getJADProperty("MicroEdition-Handler-" + n + "-ID");
				if (handlerId == null)
					handlerId = suites[s].getJADProperty("MIDlet-Vendor") + "-" + suites[s].getJADProperty("MIDlet-Name") + "-"
							+ fields[0];
				boolean typeMatches = type == null;
				String[] types = fields.length > 1 ? split(fields[1], ' ') : new String[0];
				for (int t = 0; t < types.length; t++)
					typeMatches |= types[t].equals(type);
				if (typeMatches && (id == null || id.equals(handlerId)))
					found.addElement(new Handler(handlerId, suites[s], midletNumber(suites[s], fields[0])));
			}
		}
		return found;
	}

	/** The number n of the suite's "MIDlet-n" whose class is className (1 if none is). */
	private static int midletNumber(MIDletSuite suite, String className) {
		for (int n = 1; suite.getJADProperty("MIDlet-" + n) != null; n++) {
			String[] fields = split(suite.getJADProperty("MIDlet-" + n), ',');
			if (fields[fields.length - 1].equals(className))
				return n;
		}
		return 1;
	}

	/** The trimmed, non-empty parts of text between separators. */
	private static String[] split(String text, char separator) {
		Vector parts = new Vector();
		int start = 0;
		while (start <= text.length()) {
			int end = text.indexOf(separator, start);
			if (end == -1)
				end = text.length();
			String part = text.substring(start, end).trim();
			if (part.length() > 0)
				parts.addElement(part);
			start = end + 1;
		}
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	private static final class Handler implements ContentHandler {
		final String id;
		final MIDletSuite suite;
		final int midletNo;

		Handler(String id, MIDletSuite suite, int midletNo) {
			this.id = id;
			this.suite = suite;
			this.midletNo = midletNo;
		}

		public String getID() {
			return id;
		}
	}
}
