/*
 * Builds the framed element stream that ConvBEBReader parses, appending each element to an
 * in-memory ByteArrayOutputStream. Every element is a 4-byte big-endian length covering the type
 * byte, the NUL-terminated name and the data, followed by those fields. Structs and groups open
 * with a header and close with a zero length word. openTags records which kind is open, so an end
 * call of the wrong kind throws IllegalStateException. currentType remembers the last header
 * written, which is how endStruct detects a struct with no members. toByteArray returns whatever
 * has been written so far.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class ConvBEBWriter
{
    public ByteArrayOutputStream out;
    /**
     * Stack of open containers: 15 for a group and -1 for a struct.
     */
    private Vector openTags;
    private Vector typeStack;
    /**
     * Type of the last header written: 14 right after startStruct and -2 after endStruct.
     */
    private byte currentType;

    public ConvBEBWriter()
    {
        out = new ByteArrayOutputStream();
        openTags = new Vector();
        typeStack = new Vector();
        currentType = -1;
    }

    public final byte[] toByteArray()
    {
        return out.toByteArray();
    }

    public final void startGroup(String s)
    {
        checkType((byte)15);
        // The length counts the type byte, the name and its NUL, since a group start has no
        // payload. For example, "cfg" gives 5.
        writeIntRaw(1 + s.length() + 1);
        writeByte(15);
        writeCString(s);
        pushType((byte)15);
    }

    public final void endGroup()
    {
        popType((byte)15);
        // The zero length word is what the reader treats as the end of the innermost container.
        writeIntRaw(0);
    }

    public final void startStruct(String s)
    {
        checkType((byte)14);
        // Structs push -1, not 14, so endGroup cannot close a struct and endStruct cannot close a
        // group.
        pushType((byte)-1);
        writeIntRaw(1 + s.length() + 1);
        writeByte(14);
        writeCString(s);
        currentType = 14;
    }

    public final void endStruct()
    {
        popType((byte)-1);
        writeIntRaw(0);
        byte byte0 = currentType;
        currentType = -2;
        // If no header was written since startStruct, currentType is still 14 and the struct is
        // rejected. By then the zero terminator has already been written to out.
        if(byte0 == 14)
            throw new IllegalStateException("[ConvBEBWriter.endStruct] empty structs not allowed");
        else
            return;
    }

    public final void writeBoolean(String s, boolean flag)
    {
        writeHeader((byte)0, s);
        // A boolean is one payload byte, 1 or 0, matching the reader's readByte() == 1 test.
        out.write(flag ? 1 : 0);
    }

    private void writeByte(int i)
    {
        // Type codes and payload bytes must fit in 0 through 255.
        if(i < 0 || i > 255)
        {
            throw new IllegalArgumentException("[ConvBEBWriter.writeByte] byte value out of bounds");
        } else
        {
            out.write((byte)(255 & i));
            return;
        }
    }

    private void writeChar(char c)
    {
        // The high byte comes first, which is the big-endian order readShort expects.
        out.write((byte)(255 & c >> 8));
        out.write((byte)(255 & c));
    }

    public final void writeShort(String s, short word0)
    {
        writeHeader((byte)4, s);
        writeChar((char)word0);
    }

    public final void writeUShort(String s, int i)
    {
        // Rejects values outside the 16-bit unsigned range before anything is written.
        if(i < 0 || i > 65535)
            throw new IllegalArgumentException("[ConvBEBWriter.writeUShort] ushort value out of bounds");
        writeHeader((byte)5, s);
        writeChar((char)i);
    }

    private void writeIntRaw(int i)
    {
        // Big-endian: the top byte is written first.
        out.write(255 & i >> 24);
        out.write(255 & i >> 16);
        out.write(255 & i >> 8);
        out.write(255 & i);
    }

    public final void writeInt(String s, int i)
    {
        writeHeader((byte)6, s);
        writeIntRaw(i);
    }

    public final void writeULong(String s, long l)
    {
        // Values up to 0xffffffff fit in 32 bits. For example, 4294967295 is written as FF FF FF
        // FF.
        if(l < 0L || l > 0xffffffffL)
            throw new IllegalArgumentException("[ConvBEBWriter.writeULong] ulong value out of bounds");
        writeHeader((byte)7, s);
        writeIntRaw((int)l);
    }

    private void writeCString(String s)
    {
        // Only the low 8 bits of each char are written, so there is one byte per char and length()
        // matches the byte count the headers use.
        for(int i = 0; i < s.length(); i++)
            out.write((byte)s.charAt(i));

        out.write(0);
    }

    public final void writeStringArray(String s, String as[])
    {
        if(as == null)
            as = new String[0];
        int i = 0;
        // Null entries are skipped in both the size count and the output, so the two agree. For
        // example, {"ab", null, "c"} gives 3 + 2 = 5 data bytes.
        for(int j = 0; j < as.length; j++)
            if(as[j] != null)
                i += as[j].length() + 1;

        writeArrayHeader(s, (byte)10, i);
        for(int j = 0; j < as.length; j++)
            if(as[j] != null)
                writeCString(as[j]);
    }

    public final void writeString(String s, String s1)
    {
        // A null value is written as an empty string: a payload of 1 byte, just the NUL.
        s1 = s1 == null ? new String() : s1;
        writeHeaderWithLength((byte)10, s, s1.length() + 1);
        writeCString(s1);
    }

    public final void writeUtf8String(String s, String s1)
        throws IOException
    {
        s1 = s1 == null ? new String() : s1;
        // The length comes from the encoded byte count, not the char count, since a single char
        // can take several UTF-8 bytes.
        byte abyte0[] = s1.getBytes("UTF-8");
        writeHeaderWithLength((byte)10, s, abyte0.length + 1);
        out.write(abyte0);
        out.write(0);
    }

    private void writeUtf16Raw(String s)
    {
        for(int i = 0; i < s.length(); i++)
            writeChar(s.charAt(i));

        writeChar('\0');
    }

    public final void writeUtf16String(String s, String s1)
    {
        s1 = s1 == null ? new String() : s1;
        // Two bytes per char plus a two-byte terminator. For example, "hi" gives 6.
        writeHeaderWithLength((byte)11, s, 2 + (s1.length() << 1));
        writeUtf16Raw(s1);
    }

    public final void writeAsciiString(String s, String s1)
    {
        s1 = s1 == null ? new String() : s1;
        writeHeaderWithLength((byte)13, s, s1.length() + 1);
        writeCString(s1);
    }

    public final void writeLong(String s, long l)
    {
        // The value is split big-endian into 8 bytes and written as a byte array of type 1, which
        // readLongElement reassembles.
        byte abyte0[] = new byte[8];
        abyte0[0] = (byte)(int)(255L & l >> 56);
        abyte0[1] = (byte)(int)(255L & l >> 48);
        abyte0[2] = (byte)(int)(255L & l >> 40);
        abyte0[3] = (byte)(int)(255L & l >> 32);
        abyte0[4] = (byte)(int)(255L & l >> 24);
        abyte0[5] = (byte)(int)(255L & l >> 16);
        abyte0[6] = (byte)(int)(255L & l >> 8);
        abyte0[7] = (byte)(int)(255L & l);
        byte abyte1[] = (byte[])abyte0;
        abyte1 = abyte1 == null ? new byte[0] : abyte1;
        writeArrayHeader(s, (byte)1, abyte1.length);
        for(int i = 0; i < abyte1.length; i++)
            out.write(abyte1[i]);
    }

    private final void writeHeader(byte byte0, String s)
    {
        byte byte1;
        switch(byte0)
        {
        // Types without a fixed width get no payload bytes.
        default:
            byte1 = 0;
            break;

        case 0: // '\0'
        case 1: // '\001'
        case 2: // '\002'
            byte1 = 1;
            break;

        case 3: // '\003'
        case 4: // '\004'
        case 5: // '\005'
            byte1 = 2;
            break;

        case 6: // '\006'
        case 7: // '\007'
        case 8: // '\b'
        	byte1 = 4;
            break;

        case 9: // '\t'
            byte1 = 8;
            break;
        }
        // Payload width per type: 1 for boolean and bytes, 2 for 16-bit values, 4 for 32-bit
        // values and 8 for type 9.
        writeHeaderWithLength(byte0, s, byte1);
    }

    private final void writeHeaderWithLength(byte byte0, String s, int i)
    {
        currentType = byte0;
        checkType(byte0);
        // For example, writeInt("id", 5) writes length 1 + 2 + 1 + 4 = 8, then type 6, then
        // "id\0", then 00 00 00 05.
        writeIntRaw(1 + s.length() + 1 + i);
        writeByte(byte0);
        writeCString(s);
    }

    private void writeArrayHeader(String s, byte byte0, int i)
    {
        // A non-empty array adds one byte for the item type, which the reader subtracts from
        // dataSize. An empty array has no type byte and a zero-length payload.
        if(i > 0)
        {
            writeHeaderWithLength((byte)16, s, i + 1);
            writeByte(byte0);
        } else
        {
            writeHeaderWithLength((byte)16, s, i);
        }
    }

    private final void checkType(byte byte0)
    {
        if(peekType() != -1 && byte0 != peekType())
            throw new IllegalStateException();
        else
            return;
    }

    private void pushType(byte byte0)
    {
        openTags.addElement(new Byte(byte0));
    }

    private void popType(byte byte0)
    {
        int i = openTags.size();
        // Throws when nothing is open or when the innermost entry is of another kind.
        if(i == 0 || ((Byte)openTags.elementAt(i - 1)).byteValue() != byte0)
            throw new IllegalStateException();
        openTags.removeElementAt(i - 1);
    }

    private final byte peekType()
    {
        int i = typeStack.size();
        if(i == 0)
            return -1;
        else
            return ((Byte)openTags.elementAt(i - 1)).byteValue();
    }
}
