/*
 * Parses a big-endian binary stream of named, typed elements. Each element is framed as a 4-byte
 * length, a type byte, a NUL-terminated name and its data, and a length of zero marks an end.
 * readElement is the one parser behind readNext, peek and the expect methods, and it fills a
 * single shared Element that each call overwrites. Names of open structs (14), groups (15) and
 * arrays (16) are pushed on groupStack and popped when their end is read. readValue decodes an
 * array's payload after its header. peek sets elementPending so that the next read returns the
 * same element without consuming bytes.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

public final class ConvBEBReader
{
    /**
     * Bytes being parsed; pos and limit select the readable window.
     */
    private final byte data[];
    private int pos;
    /**
     * Index of the last readable byte, inclusive.
     */
    private int limit;
    /**
     * The one Element reused for every read, so values taken from it must be copied before the
     * next read.
     */
    private final Element element;
    private int elementLength;
    /**
     * Payload bytes of the current element after its header. For non-empty arrays the item-type
     * byte has already been subtracted.
     */
    private int dataSize;
    private final Vector groupStack;
    private boolean elementPending;
    /**
     * Set when an empty array is read, so the next read produces its end marker without consuming
     * any bytes.
     */
    private boolean pendingEnd;
    /**
     * Selects UTF-8 instead of US-ASCII for names and 8-bit string payloads.
     */
    public boolean utf8;

    public ConvBEBReader(byte[] data)
    {
        pos = 0;
        limit = -1;
        this.element = new Element(this);
        elementLength = -1;
        dataSize = -1;
        groupStack = new Vector();
        elementPending = false;
        pendingEnd = false;
        utf8 = false;
        this.data = data;
        pos = 0;
        // Because limit is the last index, readByte accepts pos values up to data.length - 1.
        limit = data.length - 1;
    }

    public ConvBEBReader(byte abyte0[], int i, int j)
    {
        pos = 0;
        limit = -1;
        this.element = new Element(this);
        elementLength = -1;
        dataSize = -1;
        groupStack = new Vector();
        elementPending = false;
        pendingEnd = false;
        utf8 = false;
        data = abyte0;
        pos = i;
        // Reads j bytes starting at offset i. For example, i = 4 and j = 10 give limit 13.
        limit = (i + j) - 1;
    }

    public final Element readNext()
    {
        return readElement(this.element);
    }

    public final Element peek()
    {
        Element element = readElement(this.element);
        // The element stays cached, so the following readNext or expect call returns it instead of
        // parsing new bytes.
        elementPending = true;
        return element;        
    }
    public final boolean isEndOfGroup() {
        Element element = peek();
        // -2 is the type readElement assigns to end markers. The marker is only peeked here and is
        // still consumed by the next read.
        return -2 == element.type;
    }

    public final Element expectNamed(String s, int i)
    {
        readElement(this.element);
        // The name is matched ignoring case. A type or name mismatch raises ProtocolException.
        checkNameAndType(this.element, s, i, true);
        return this.element;
    }

    public final void expectType(int i)
    {
        readElement(this.element);
        checkNameAndType(this.element, null, i, false);
    }

    public final void expectGroupEnd()
    {
        readElement(this.element);
        checkNameAndType(this.element, null, -2, false);
    }
    public final Element expectName(String s) {
    	readElement(this.element);
        checkNameAndType(this.element, s, -1, true);
        return this.element;
    }

    /**
     * Decodes the payload of the array element just read, using dataSize bytes and the item type
     * byte0. An array with data has no separate end marker, so this clears pendingEnd and pops the
     * array's name itself. An empty array would otherwise pop it on the next read, so the name is
     * popped once in either case.
     */
    final Object readValue(byte byte0)
        throws IOException, ProtocolException
    {
    	Object obj = null;
        pendingEnd = false;
        popGroup();
        int i = dataSize;
        switch(byte0)
        {
        case 1:
        case 2:
	        // Checked up front because arraycopy reads past limit unchecked. For example, 8 bytes
	        // needed with 5 left throws IOException.
	        if(pos + i > limit + 1)
	            throw new IOException("[ConvBEBReader.checkDataSize] unexpected end of file");
	        byte abyte0[] = new byte[i];
	        System.arraycopy(data, pos, abyte0, 0, i);
	        pos += i;
	        obj = abyte0;
	        break;            
        case 11: 
            obj = readStrings(0, 0, true);
            break;

        case 13: // '\r'
        case 10: // '\n'
        case 12: // '\f'
            obj = readStrings(0, 0, false);
            break;

        case 0: // '\0'
        {
        	boolean[] boolArray = new boolean[i];
	        for(int k = 0; k < boolArray.length; k++) {
	            boolArray[k] = readByte() == 1;
	        }
            obj = boolArray;
            break;
        }

        case 4: // '\004'
        {
            // Each 16-bit item takes 2 bytes, so the count is dataSize / 2 and an odd trailing
            // byte is ignored.
            short[] shortArray = new short[i / 2];
            for(int l1 = 0; l1 < shortArray.length; l1++)
                shortArray[l1] = readShort();
            obj = shortArray;
            break;
        }

        case 3: // '\003'
        {
            char[] charArray = new char[i / 2];
            for(int i1 = 0; i1 < charArray.length; i1++)
                charArray[i1] = (char)readShort();
            obj = charArray;
            break;
        }

        case 5: // '\005'
        {
            int[] ushortArray = new int[i / 2];
            for(int i1 = 0; i1 < ushortArray.length; i1++)
                ushortArray[i1] = (char)readShort();
            obj = ushortArray;
            break;
        }

        case 6: // '\006'
        {
            int[] intArray = new int[i / 4];
            for(int j1 = 0; j1 < intArray.length; j1++)
                intArray[j1] = readInt();
            obj = intArray;
            break;
        }

        case 7: // '\007'
        {
            // Each unsigned 32-bit item takes 4 bytes, and the mask keeps it non-negative. For
            // example, FF FF FF FF becomes 4294967295.
            long[] longArray = new long[i / 4];
            for(int k1 = 0; k1 < longArray.length; k1++)
                longArray[k1] = (long)readInt() & 0xffffffffL;
            obj = longArray;
            break;
        }

        case 8: // '\b'
        {
            float[] floatArray = new float[i / 4];
            for(int l = 0; l < floatArray.length; l++)
                floatArray[l] = Float.intBitsToFloat(readInt());
            obj = floatArray;
            break;
        }

        case 9: // '\t'
        {
            double[] doubleArray = new double[i / 8];
            for(int i2 = 0; i2 < doubleArray.length; i2++)
                doubleArray[i2] = Double.longBitsToDouble(readLong());
            obj = doubleArray;
            break;
        }
            
        // -1 is the item type readElement sets for empty arrays, which therefore decode to null.
        case -1: 
        	obj = null;
        	break;

        case 14: // '\016'
        case 15: // '\017'
        default:
            // Struct and group types cannot be array items.
            throw new ProtocolException("bad array type - should be primitive");
        }
        return ((Object) (obj));
    }

    private Element readElement(Element element)
    {
      try {
        // Returns the element cached by peek without reading.
        if(elementPending)
        {
            elementPending = false;
            return this.element;
        }
        // An empty array was read last, so this read yields its end marker and closes it on the
        // stack.
        if(pendingEnd)
        {
            element.setType((byte)-2);
            pendingEnd = false;
            popGroup();
            return element;
        }
        elementLength = readInt();
        // A zero length word ends the innermost open struct, group or array.
        if(elementLength == 0)
        {
            // The previous element's type is saved before it is overwritten. If it was a struct
            // start, the struct closed with nothing inside, which is rejected after the pop.
            byte byte0 = this.element.type;
            element.setType((byte)-2);
            // The end marker takes the name of the innermost open container. With nothing open,
            // the marker is a protocol error.
            String s = groupStack.size() != 0 ? (String)groupStack.elementAt(groupStack.size() - 1) : null;
            if(s == null)
            {
                throw new ProtocolException("[ConvBEBReader.readElement] bad group end");
            } else
            {
                element.name = s;
                popGroup();
                if(byte0 == 14)
                    throw new ProtocolException("[ConvBEBReader.readElement] empty structs not allowed");
                return element;
            }
        }
        element.setType(readByte());
        element.name = readString();
        // The length covers the type byte, the name and its NUL. For example, length 8 with name
        // "id" gives 8 - 1 - 2 - 1 = 4 payload bytes.
        dataSize = (elementLength - 1) - element.name.length() - 1;
        // Rejects a payload that would run past limit. For example, with 3 bytes left, a dataSize
        // of 4 fails.
        if(dataSize < 0 || dataSize > (limit - pos) + 1)
            throw new IOException("[ConvBEBReader.readElement] bad element length");
        if(element.type == 16 || element.type == 15 || element.type == 14) {
        	// Container starts push their name so a later zero-length marker can carry it.
        	groupStack.addElement(element.name);
        }
        switch(element.type)
        {
        default:
            break;

        case 0: // '\0'
        case 1: // '\001
            // Boolean and signed byte take one byte. Type 2 is masked to 0 through 255.
            element.numericValue = readByte();
            break;

        case 2: // '\002
            element.numericValue = 255 & readByte();
            break;

        case 4: // '\004
            element.numericValue = readShort();
            break;

        case 3: // '\003
        case 5: // '\005
            // Types 3 and 5 are zero-extended through the char cast, while type 4 keeps its sign.
            element.numericValue = (char)readShort();
            break;

        case 6: // '\006
        // Types 6 and 8 both keep the raw 32-bit value, with no float conversion here.
        case 8: // '\b'
            element.numericValue = readInt();
            break;

        case 7: // '\007
            element.numericValue = (long)readInt() & 0xffffffffL;
            break;

        case 9: // '\t'
            element.numericValue = readLong();
            break;

        case 10: // '\n'
        case 12: // '\f'
        case 13: // '\r'
        {
        	 // Reads dataSize - 1 bytes to drop the trailing NUL, then skips the whole payload.
        	 String s1 = new String(data, pos, dataSize - 1, utf8 ? "UTF-8" : "US-ASCII");
             pos += dataSize;
             element.stringValue = s1;
        }
            break;

        case 11: // '\013'
        {
	        // The payload ends in a two-byte zero, which is excluded from the text.
	        String s2 = new String(data, pos, dataSize - 2, "UTF-16");
	        pos += dataSize;
	        element.stringValue = s2;
        }
            break;

        case 16: // '\020'
        {
        	 byte byte1 = -1;
             // A non-empty array begins with one byte giving its item type, which is removed from
             // dataSize. An empty array has no such byte, so pendingEnd makes the next read return
             // its end marker.
             if(dataSize > 0)
             {
                 byte1 = readByte();
                 dataSize--;
             } else
             {
                 pendingEnd = true;
             }
             element.arrayType = byte1;
        }
            break;
        }return element;        
      } catch (Throwable t) {
        // Rethrown unchanged, so checked exceptions escape without a throws clause.
        throw sneakyThrow(t);
      }
    }

    public final long readLongElement(String s)
        throws IOException, ProtocolException
    {
        // Expects the 8-byte array written by ConvBEBWriter.writeLong.
        byte abyte0[] = (byte[])expectName(s).getArray(1);
        // Rebuilds the value big-endian, masking each byte with 255 so sign extension does not
        // spill into higher bits. For example, bytes 00 00 00 00 00 00 01 00 give 256.
        return ((((((long)abyte0[0] & 255L) << 56 | ((long)abyte0[1] & 255L) << 48) | ((long)abyte0[2] & 255L) << 40 | ((long)abyte0[3] & 255L) << 32 | ((long)abyte0[4] & 255L) << 24 | ((long)abyte0[5] & 255L) << 16) | ((long)abyte0[6] & 255L) << 8 | (long)abyte0[7] & 255L));
    }

    private short readShort()
        throws IOException
    {
        short c = (short)(readByte() << 8);
        // The high byte is shifted first. The low byte is masked so that a negative byte does not
        // set the high bits.
        return (short)(c | (short)(255 & readByte()));
    }

    private int readInt()
        throws IOException
    {
        int i = readShort() << 16;
        // The low half is masked to 16 bits. For example, bytes 00 01 FF FE give 0x0001FFFE, not a
        // negative number.
        return i | 65535 & readShort();
    }

    private long readLong()
        throws IOException
    {
        long l = (long)readInt() << 32;
        // The low int is masked for the same reason, keeping its sign out of the upper 32 bits.
        return l | 0xffffffffL & (long)readInt();
    }

    private String readString()
        throws IOException
    {
        int start = pos;
        while (0 != readByte()) {
            // read until NUL
        }
        // The NUL is consumed but left out of the string. A missing terminator makes readByte
        // throw at limit.
        return new String(data, start, (pos - start) - 1, utf8 ? "UTF-8" : "US-ASCII");
    }

    /**
     * Recursively reads NUL-terminated strings packed in an array payload, with j counting bytes
     * consumed and i counting strings read. When j reaches dataSize, the deepest call allocates an
     * array of i slots, and each level fills its own slot while returning. For example, "ab\0cd\0"
     * with dataSize 6 consumes 3 and then 6 bytes and returns {"ab","cd"}. A count beyond dataSize
     * means a string overran the payload.
     */
    private String[] readStrings(int i, int j, boolean isUTF16)
        throws IOException, ProtocolException
    {
        if(j == dataSize)
            return new String[i];
        if(j > dataSize)
            throw new ProtocolException("[ConvBEBReader.readStrings]");
        String s = null;
        int k;
        if (isUTF16) {
	        int start = pos;
	        for (;;) {
	            if (0 != readByte()) {
	                pos++;
	                continue;
	            }
	            if (0 == readByte()) {
	                s = new String(data, start, (pos - start) - 2, "UTF-16");
	                k = j + (2 * s.length() + 2 );
	                break;
	            }
	        }
        } else {
            int start = pos;
            s = readString();
            k = j + (pos - start);
        }
        String ret[] = readStrings(i + 1, k, isUTF16);
        ret[i] = s;
        return ret;
    }

    /**
     * With checkNameFlag false, only the type is compared. Otherwise expectedName must be non-null
     * and match ignoring case. An expectedType of -1 accepts any type.
     */
    private static void checkNameAndType(Element element, String expectedName, int expectedType, boolean checkNameFlag)
    {
      try {
        if(!checkNameFlag)
        {
            if(expectedType == -1 || element.type == expectedType)
                return;
        }
        else
        {
            if(null == expectedName) throw new NullPointerException();
            if((expectedName.equalsIgnoreCase(element.name)) && (expectedType == -1 || element.type == expectedType))
                return;
        }
        throw new ProtocolException((new StringBuffer()).append("[ConvBEBReader.checkNameAndType] '").append(expectedName).append("'[type=").append(expectedType).append("] expected, got '").append(element.name).append("'[type=").append(element.type).append("]").toString());
      } catch (Throwable t) {
        throw sneakyThrow(t);
      }
    }

    private void popGroup()
    {
        // On an empty stack, Vector.removeElementAt(-1) throws ArrayIndexOutOfBoundsException.
        groupStack.removeElementAt(groupStack.size() - 1);
    }

    private byte readByte()
        throws IOException
    {
        // Because limit is inclusive, a read at pos == limit is the last one allowed.
        if (pos <= limit)
            return data[pos++];
        throw new IOException("[ConvBEBReader.read] unexpected end of file");
    }

    // Rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
	
}
