package unnamed;

import java.io.InputStream;

/**
 * The texts of the screens and notes, by index: line n of the resource /strings.txt (UTF-8) is
 * text n.
 */
public final class Strings {
	private static final String RESOURCE = "/strings.txt";
	private static String[] texts;

	private Strings() {
	}

	/**
	 * Reads the table again, e.g. after a language change. A missing resource leaves every text
	 * null.
	 */
	public static synchronized void load() {
		InputStream in = Strings.class.getResourceAsStream(RESOURCE);
		String[] lines = new String[0];
		if (in != null) {
			try {
				lines = TextUtils2.split(new String(FileUtil.readAllBytes(in, -1), "UTF-8"), '\n');
			} catch (Exception e) {
			} finally {
				FileUtil.closeQuietly(in);
			}
		}
		texts = lines;
	}

	public static synchronized String getString(int index) {
		if (texts == null) {
			load();
		}
		return index >= 0 && index < texts.length ? texts[index] : null;
	}

	public static String get(int index) {
		return getString(index);
	}
}
