package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.microedition.midlet.MIDlet;

import org.microemu.app.Headless;
import org.microemu.cldc.file.FileSystem;

/**
 * Test fixture: the phone. {@link #boot()} starts MicroEmulator in this JVM once, the way the start
 * does (Headless, memory record stores, system class loader), with a MIDlet that has the app
 * properties of the run's JAD (stubs/loco.jad), and gives JSR-75 a file root in a temporary
 * folder holding C:/predefjava/predefcollections/. After it, Connector.open("file:///C:/..."),
 * Connector.open("localmsg://..."), record stores, Display and getAppProperty work in every test.
 */
public final class Phone {

	/** The JAD of the run, whose app properties the tests' MIDlet gets. */
	private static final String JAD = "stubs/loco.jad";

	/** The JSR-75 file root: file:///C:/a/b is the file root/C:/a/b. */
	public static File root;

	private static MIDlet midlet;

	private Phone() {
	}

	/**
	 * Boots the phone on the first call; returns the running MIDlet, which has the app properties
	 * of the run's JAD.
	 */
	public static synchronized MIDlet boot() {
		if (midlet == null) {
			try {
				root = Files.createTempDirectory("phone").toFile();
				new File(root, "C:/predefjava/predefcollections").mkdirs();
				StringBuffer properties = new StringBuffer();
				List lines = Files.readAllLines(new File(JAD).toPath(), Charset.forName("UTF-8"));
				for (int i = 0; i < lines.size(); i++)
					if (!((String) lines.get(i)).startsWith("MIDlet-1:"))
						properties.append(lines.get(i)).append('\n');
				properties.append("MIDlet-1: Phone,,").append(Host.class.getName()).append('\n');
				File jad = new File(root, "phone.jad");
				OutputStream out = new FileOutputStream(jad);
				out.write(properties.toString().getBytes("UTF-8"));
				out.close();
				Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", Host.class.getName(),
						"--propertiesjad", jad.getPath() });
				Map params = new HashMap();
				params.put("fsRoot", root.getPath() + "/");
				new FileSystem().registerImplementation(params);
			} catch (IOException e) {
				throw new IllegalStateException(e.toString());
			}
		}
		return midlet;
	}

	/** The MIDlet the phone runs for the tests; it does nothing itself. */
	public static final class Host extends MIDlet {

		public Host() {
			midlet = this;
		}

		protected void startApp() {
		}

		protected void pauseApp() {
		}

		protected void destroyApp(boolean unconditional) {
		}
	}
}
