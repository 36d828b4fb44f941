/*
 * Loads a binary table of constants from a resource and serves ints, strings and fonts by typed
 * handle. The stream starts with a section count, and each section has a type byte and an entry
 * count and is decoded by the matching reader. Int, string and font sections are kept; boolean and
 * matrix sections are decoded only to move past their bytes. Each getter takes a handle whose top
 * byte must equal the section type and whose low 24 bits index the stored array.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;

public class ResourceTable {
    private final int[] intValues;
    private final String[] stringValues;
    private final Font[] fonts;

    /**
     * Parallel to fontStyles: a code found at index i here maps to fontStyles[i].
     */
    private static final byte[] typeCodes = {
        11, 12, 13,
        1, 2, 4, 8, -21, -22, -23
    };

    private static final int[] fontStyles =
    {
        0x0, 0x20, 0x40,
        0x0, 0x1, 0x2, 0x4, 0x8, 0x0, 0x10
    };

    /**
     * The resource is looked up through the class ResourceTable, which is loaded on first use and
     * then cached. Names without a leading '/' resolve relative to that class's package.
     */
    public ResourceTable(final String filename) throws IOException {
        // The lookup class is loaded once and cached in resourceClass. The reading constructor
        // closes the wrapped stream.
        this(new DataInputStream(resourceClass == null ?
                (resourceClass = loadClass("unnamed.ResourceTable"))
                    .getResourceAsStream(filename) :
                        resourceClass.getResourceAsStream(filename)));
    }
    
    
    private ResourceTable(final DataInputStream dis) throws IOException {
        try {
            int[] ints = null;
            String[] strings = null;
            Font[] fonts = null;

            // The first byte is the section count. Because readByte is signed, a count of zero or
            // below reads no sections, and every getter then fails with NullPointerException.
            for(int count = dis.readByte(); count > 0; count--) {
                // Type is in upper bytes
                int inputType = dis.readByte() & 0xFF;
                // With the type in the top byte it compares directly with a handle's type bits;
                // type 3 becomes 0x03000000.
                inputType <<= 24;

                // Entry count in lower bytes
                final int inputEntryCount = dis.readShort() & 0xFF;

                // A later section of a kept type replaces the earlier array. An unknown type stops
                // the load with IllegalArgumentException.
                switch(inputType) {
                // Integer values
                case 0x01000000:
                    ints = readInts(dis, inputEntryCount);
                    break;

                // String values
                case 0x03000000:
                    strings = readStrings(dis, inputEntryCount);
                    break;

                // Font styling information
                case 0x04000000:
                    fonts = readFonts(dis, inputEntryCount);
                    break;

                // Read but not stored
                case 0x02000000:
                    readBooleans(dis, inputEntryCount);
                    break;

                case 0x05000000:
                    readIntMatrix(dis, inputEntryCount);
                    break;

                case 0x06000000:
                    readBooleanMatrix(dis, inputEntryCount);
                    break;

                case 0x07000000:
                    readStringMatrix(dis, inputEntryCount);
                    break;

                default:
                    throw new IllegalArgumentException("Invalid input type, unsupported type: " + inputType);
                }
            }

            // Set the members to their final values
            this.intValues    = ints;
            this.stringValues = strings;
            this.fonts        = fonts;
        } finally {
            // Runs whether the load succeeds or throws.
            ResourceReader.closeQuietly((InputStream) dis);
        }
    }

    public final int getInt(final int offset) {
        return intValues[checkType(offset, 0x01000000)];
    }

    public final String getString(final int offset) {
        return stringValues[checkType(offset, 0x03000000)];
    }

    public final Font getFont(final int offset) {
        return fonts[checkType(offset, 0x04000000)];
    }

    /**
     * A handle of 0x03000002 passes for strings and gives index 2. A type mismatch throws
     * IllegalArgumentException.
     */
    private static final int checkType(final int offset, final int expected) {
        final int type = offset & 0xFF000000;
        if(type != expected) {
                throw new IllegalArgumentException("Unexpected type: " + type + " != " + expected);
        }

        return offset & 0x00FFFFFF;
    }

    private static boolean[] readBooleans(final DataInputStream dis, final int entryCount)
    throws IOException {
        final boolean[] booleans = new boolean[entryCount];

        for(int i = 0; i < booleans.length; i++) {
            booleans[i] = dis.readBoolean();
        }

        return booleans;
    }

    private static boolean[][] readBooleanMatrix(final DataInputStream dis, final int subEntryCount)
    throws IOException {
        // Row lengths here count booleans. The total size is read only to move past it.
        final int totalSize = dis.readInt();
        final boolean[][] matrix = new boolean[subEntryCount][];
        for(int i = 0; i < matrix.length; i++) {
            matrix[i] = new boolean[dis.readShort() & 0xFFFF];
        }

        for(int y = 0; y < subEntryCount; y++) {
            for(int x = 0; x < matrix[y].length; x++) {
                matrix[y][x] = dis.readBoolean();
            }
        }

        return matrix;
    }


    private static int[] readInts(final DataInputStream dis, final int entryCount)
    throws IOException {
        final int[] ints = new int[entryCount];

        for(int i = 0; i < ints.length; i++) {
            ints[i] = dis.readInt();
        }

        return ints;
    }

    private static int[][] readIntMatrix(final DataInputStream dis, final int subEntryCount)
    throws IOException {
        final int totalSize = dis.readInt();
        final int[][] matrix = new int[subEntryCount][];
        for(int i = 0; i < matrix.length; i++) {
            // Row lengths are in bytes, so a 12-byte row holds 3 ints.
            matrix[i] = new int[(dis.readShort() & 0xFFFF) / 4];
        }

        for(int y = 0; y < subEntryCount; y++) {
            for(int x = 0; x < matrix[y].length; x++) {
                matrix[y][x] = dis.readInt();
            }
        }

        return matrix;
    }

    private static String[] readStrings(final DataInputStream dis, final int entryCount)
    throws IOException {
        // Layout: a total size that is read and not used, then one 16-bit length per string, then
        // each string's UTF-8 bytes in order.
        final int totalSize = dis.readInt();
        final int[] sizes = new int[entryCount];
        for(int i = 0; i < sizes.length; i++) {
            sizes[i] = dis.readShort() & 0xFFFF;
        }

        final String[] strings = new String[entryCount];
        byte[] buffer = new byte[0x100];
    
        for(int i = 0; i < strings.length; i++) {
            int next = 0; 
            if((next = sizes[i]) > buffer.length) {
                // The buffer grows to the next multiple of 256 above the length (300 gives 512)
                // and is reused for later strings.
                buffer = new byte[next + (0x100 - (next % 0x100))];
            }

            // A length of zero stores null and reads no bytes.
            if(next == 0) {
                strings[i] = null;
            } else {
                // One read may return fewer bytes than asked for. Any short read, including end of
                // stream, fails the whole load.
                if(dis.read(buffer, 0, next) != next) {
                    throw new IOException("Could not read entire string");
                }
                strings[i] = new String(buffer, 0, next, "UTF-8");
            }
        }

        return strings;
    }

    private static String[][] readStringMatrix(final DataInputStream dis, final int subEntryCount)
    throws IOException {
        final int totalSize = dis.readInt();
        final String[][] matrix = new String[subEntryCount][];
        for(int i = 0; i < matrix.length; i++) {
            // Unlike readStrings, each string's 16-bit length comes just before its bytes.
            matrix[i] = new String[dis.readShort() & 0xFFFF];
        }

        final int defaultBufferSize = 0x100;
        byte[] buffer = new byte[defaultBufferSize];

        for(int y = 0; y < subEntryCount; y++) {
            for(int x = 0; x < matrix[y].length; x++) {
                int next;
                if((next = dis.readShort() & 0xFFFF) > buffer.length) {
                    buffer = new byte[next + (defaultBufferSize - (next % defaultBufferSize))];
                }
                
                if(next == 0) {
                    matrix[y][x] = null;
                } else {
                    if(dis.read(buffer, 0, next) != next) {
                        throw new IOException("Could not read entire string");
                    }
                    matrix[y][x] = new String(buffer, 0, next, "UTF-8");
                }
            }
        }

        return matrix;
    }

    private static Font[] readFonts(final DataInputStream dis, final int entryCount)
    throws IOException {
        final Font[] fonts = new Font[entryCount];
        for(int i = 0; i < entryCount; i++) {
            // Each font entry is three bytes: face code, style flags and size.
            final int face = fontStyleFromCode(dis.readByte());
            final byte inputStyle = dis.readByte();
            int style = 0;
            
            // Flag bits 0x2, 0x4 and 0x8 become style values 1, 2 and 4, and other bits are
            // ignored; flags 0x6 give style 3.
            if ((inputStyle & 0x2) > 0) {
                style = 1;
            }
            if ((inputStyle & 0x4) > 0) {
                style |= 2;
            }
            if ((inputStyle & 0x8) > 0) {
                style |= 4;
            }
            
            final byte baseSize = dis.readByte();
            // A negative size byte is a code mapped through fontStyleFromCode and passed to
            // Font.getFont. A non-negative one goes to GraphicsUtils.createFont, which uses it
            // directly or rounds it into one of three sizes, depending on a system property.
            if(baseSize < 0) {
                fonts[i] = Font.getFont(face, style, fontStyleFromCode(baseSize));
            } else {
                fonts[i] = GraphicsUtils.createFont(face, style, baseSize);
            }
        }

        return fonts;
    }

    private static int fontStyleFromCode(final byte code) {
        for(int i = 0; i < typeCodes.length; i++) {
            if(typeCodes[i] == code) {
                return fontStyles[i];
            }
        }

        // Codes not in typeCodes map to 0.
        return 0;
    }

    private static Class resourceClass; 
    private static Class loadClass(final String path) {
        try {
            return Class.forName(path);
        } catch (ClassNotFoundException e) {
            // Rethrown as NoClassDefFoundError, an Error the constructor need not declare.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
