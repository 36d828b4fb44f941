/*
 * Gathers device details to send as key/value pairs: the platform suffix, the product code, two
 * fields from remotely loaded product data, a language mapped from the locale, the network codes
 * for the current access mode and a version label. toPairs flattens them in a fixed order and
 * leaves out any whose value is null.
 */
package unnamed;

import java.io.InputStream;
import java.util.Vector;

public class DeviceInfo {

    private String model;

    private String type;

    private String swVersion;

    private String productCode = System.getProperty("com.nokia.mid.productcode");

    public DeviceInfo() {
        swVersion = MiscUtils.getPlatformSuffix();

        ProductInfo2 remoteData = MiscUtils.loadRemoteData();

        // Without remote data, type and model stay null and toPairs omits them; type takes the
        // product's model and model takes its manufacturer.
        if (remoteData != null) {
            type = remoteData.model;
            model = remoteData.manufacturer;
        }
    }

    // Maps a locale to a language through the bundled "locale:language" table.
    private static String lookupLanguage(String param0) {
        if (MiscUtils.isBlank(param0)) {
            return null;
        }
        InputStream in = DeviceInfo.class.getResourceAsStream("locale_lang_mapping.txt");

        if (in == null) {
            return null;
        }

        try {
            final LineReader r = new LineReader(in, "UTF-8", 1024);
            String ln;

            while ((ln = r.readLine()) != null) {
                ln = ln.trim();

                if (ln.length() == 0 || ln.startsWith("#")) {
                    continue;
                }
                // A line with no colon makes substring throw, and the catch below then ends the
                // lookup with null.
                final int colon = ln.indexOf(':');
                final String num = ln.substring(0, colon).trim();
                String lang = ln.substring(colon + 1).trim();

                // The first matching entry wins, compared case-insensitively, and its language is
                // interned.
                if (RecordReader.stringsEqualIgnoreCase(param0, num)) {
                    r.close();
                    return lang.intern();
                }
            }

            r.close();
        } catch (Exception e) {
        } finally {
            FileUtil.closeQuietly(in);
        }

        return null;
    }

    /**
     * Returns keys at even indices, each followed by its value, e.g. {"type", t, "model", m, ...}.
     * The version entry is never null, so the array has at least two elements.
     */
    public final String[] toPairs() {
        Vector v = new Vector();
        addIfPresent("onspversion", "ONSP " + AppLauncher.getInstance().getConfigEntry(), v);
        addIfPresent("type", type, v);
        addIfPresent("model", model, v);
        addIfPresent("swversion", swVersion, v);
        addIfPresent("productcode", productCode, v);
        addIfPresent("language", lookupLanguage(System.getProperty("microedition.locale")), v);

        addIfPresent("mcc", MiscUtils.getMccProperty(ConnectionManager.getInstance().getAccessMode()), v);
        addIfPresent("mnc", MiscUtils.getMncProperty(ConnectionManager.getInstance().getAccessMode()), v);

        String[] arr = new String[v.size()];
        v.copyInto(arr);
        return arr;
    }

    /**
     * True when the device has a physical keypad, that is, unless com.nokia.keyboard.type is
     * "None".
     */
    public static boolean isKeypadDevice() {
        return !MiscUtils.hasNoKeyboard();
    }

    private static void addIfPresent(String param0,
            String param1,
            Vector param2) {
        if (param1 == null) {
            return;
        }
        param2.addElement(param0);
        param2.addElement(param1);
    }

}
