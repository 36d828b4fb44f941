package unnamed;

import com.nokia.mid.impl.jms.core.MIDletRegistry;
import com.nokia.mid.impl.jms.core.MIDletSuite;

import javax.microedition.midlet.MIDlet;

/**
 * Provides application-related constants, description and utilities.
 */
public final class MidletInfo {

    private final String displayName;

    private MidletInfo(String displayName) {
        this.displayName = displayName;
    }

    /**
     * Describes one MIDlet of an installed suite, as its application descriptor names it.
     * Returns null when the suite is not installed or has no "MIDlet-&lt;midletNo&gt;" attribute.
     */
    public static MidletInfo load(String name, String vendor, int midletNo) {
        try {
            MIDletSuite suite = MIDletRegistry.getMIDletRegistry().findMIDletSuite(vendor, name);
            String value;

            if (suite == null || (value = suite.getJADProperty("MIDlet-" + midletNo)) == null) {
                return null;
            }

            // The attribute reads "name, icon, class"; the name is the first field.
            int comma = value.indexOf(',');

            return new MidletInfo((comma == -1 ? value : value.substring(0, comma)).trim());
        } catch (Exception exception) {
            return null;
        }
    }

    public final String getDisplayName() {
        return this.displayName;
    }

    /**
     * Returns true if the UI layout is right-to-left.
     */
    public static boolean isRtl() {
        // The property is read on every call; an unset property or any value other than "rtl"
        // gives false.
        return "rtl".equals(System.getProperty("com.nokia.mid.ui.layout"));
    }
    
    /**
     * Returns application name and version in string array.
     * @param midlet reference to midlet.
     * @return array [0] - application name, [1] - version.
     */
    public static final String[] getAppNameAndVersion(MIDlet midlet) {
    	// An entry is null when the application descriptor lacks that attribute.
    	return new String[] {
            midlet.getAppProperty("MIDlet-Name"),
            midlet.getAppProperty("MIDlet-Version")};
    }
    
    /**
     * Parses version string to int array.
     * @param version dot separated version string.
     * @return three version numbers; parts that cannot be parsed stay 0.
     */
    public static final int[] parseVersion(String version) {
        // Missing parts stay 0, so "2.1" parses to {2, 1, 0}.
        int[] retVersion = {0, 0, 0};
        
        String[] versionParts = TextUtils2.split(version, '.');
        
        for (int i = 0; i < versionParts.length; i++) {
            try {
                retVersion[i] = Integer.parseInt(versionParts[i]);
            } catch (Exception e) {
                // ignore
            }
        }
        
        return retVersion;
    }
    
    /**
     * Compares versions a, b.
     * @return positive number if a > b,
     * negative number if a < b and 0 if a == b.
     */
    public static final int compareVersions(int[] a, int[] b) {
        // Only arrays of exactly three parts, as parseVersion returns, are accepted.
        if (a == null || b == null || a.length != 3 || b.length != 3) {
            throw new IllegalArgumentException();
        }
        
        int cmp;
        
        for (int i = 0; i < 3; i++) {
            // A part that failed to parse counts as 0, so "1.x" compares equal to "1.0".
            if ((cmp = (a[i] - b[i])) != 0) {
                return cmp;
            }
        }
        
        return 0;
    }
}
