/*
 * Keeps one ResourceTable built from a path. loadClass builds it eagerly and lets IOException
 * propagate. getInstance rebuilds it lazily from the stored path and returns null if nothing was
 * ever loaded or the rebuild fails.
 */
package unnamed;

import java.io.IOException;

public final class ThemeResources
	extends ResourceTable {
	private static String path;
	public static final void loadClass(String path) throws IOException {
		instance = new ThemeResources(path);
		ThemeResources.path = path;
	}
	private static ThemeResources instance;
	public static final ThemeResources getInstance() {
		if (instance == null && path != null) {
			try {
				instance = new ThemeResources(path);
			} catch (IOException ioe) {
			}
		}
		return instance;
	}
	private ThemeResources(String resource) throws IOException {
		super(resource);
	}
}
