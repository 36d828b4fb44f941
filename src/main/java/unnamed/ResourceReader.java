/*
 * Reads a three-byte header block into shared counters and loads images, returning null instead of
 * throwing when an image cannot be created.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class ResourceReader {
    /**
     * Stores three bytes, each masked to the range 0 to 255, in OmbPushManager.counters[0] through
     * [2]; a stream holding fewer than three bytes makes readByte throw EOFException.
     */
    public void readColors(DataInputStream stream) throws IOException {
        OmbPushManager.counters[0] = stream.readByte() & 255;
        OmbPushManager.counters[1] = stream.readByte() & 255;
        OmbPushManager.counters[2] = stream.readByte() & 255;
    }

    public ResourceReader(OmbPushManager manager) {
    }

    private ResourceReader() {
    }

    public static Image loadImage(String name) {
        Image image;
        try {
            image = Image.createImage(name);
        } catch (Exception e) {
            image = null;
        }

        return image;
    }

    public static void closeQuietly(InputStream stream) {
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (Exception e) {
            ;
        }

    }
}
