/*
 * Holds one decoded value, made up of a type code, a name and either a number or a string, and
 * gives typed access to it. Strict getters require the exact type code and throw ProtocolException
 * otherwise, while the as* getters accept related types. Array elements keep the reader they came
 * from, and getArray reads their contents from it on demand.
 */
package unnamed;

import java.io.IOException;

public final class Element
{

    public final boolean getBoolean()
    {
        // Only a stored value of exactly 1 is true; 0 and any other number, such as 2, are false.
        checkType((byte)0);
        if(numericValue == 1L)
            return true;
        else
            return false;
    }

    public final short getShort()
    {
        checkType((byte)4);
        // Narrowed through int, so values outside the short range wrap; 70000 gives 4464.
        return (short)(int)numericValue;
    }

    public final int getInt()
    {
        checkType((byte)5);
        return (int)numericValue;
    }

    public final int getInteger()
    {
        checkType((byte)6);
        return (int)numericValue;
    }

    public final long getUnsignedInt()
    {
        checkType((byte)7);
        // Masks to the low 32 bits, so a stored -1 reads as 4294967295.
        return 0xffffffffL & numericValue;
    }

    public final String getString()
    {
        checkType((byte)10);
        return stringValue;
    }

    public final String getText()
    {
        checkType((byte)11);
        return stringValue;
    }

    public final String getAsciiString()
    {
        checkType((byte)13);
        return stringValue;
    }

    /**
     * The as* getters are lenient, for values written by other MIDlets: a string of any string
     * type (10 to 13), or a number of any integer type (1 to 7, with 7 unsigned).
     */
    public final String asString()
    {
        // Any type from 10 to 13 passes. For any other type, checkType(10) always throws and
        // reports 10 as the expected type.
        if(type < 10 || type > 13)
            checkType((byte)10);
        return stringValue;
    }

    public final String asAsciiString()
    {
        return asString();
    }

    public final String asText()
    {
        return asString();
    }

    public final long asLong()
    {
        // Type 7 goes through getUnsignedInt so that it is masked rather than sign-extended.
        if(type == 7)
            return getUnsignedInt();
        if(type < 1 || type > 6)
            checkType((byte)6);
        return numericValue;
    }

    /**
     * Narrows asLong, so an unsigned 4294967295 becomes -1.
     */
    public final int asInt()
    {
        return (int)asLong();
    }

    /**
     * Type 8 carries the 32 mask bits as they are; an integer type gives its value.
     */
    public final int asBitmask()
    {
        return type == 8 ? (int)numericValue : asInt();
    }

    Element()
    {
        // Type and arrayType start at -1, meaning not yet set.
        type = -1;
        arrayType = -1;
        name = null;
        numericValue = 0L;
        stringValue = null;
        source = null;
    }

    Element(ConvBEBReader convbebreader)
    {
        type = -1;
        arrayType = -1;
        name = null;
        numericValue = 0L;
        stringValue = null;
        source = null;
        // Only this constructor sets source, which getArray reads from.
        source = convbebreader;
    }

    /**
     * Resets arrayType, so an element retyped here loses any earlier array type.
     */
    final void setType(byte expectedType)
    {
        type = expectedType;
        arrayType = -1;
    }

    /**
     * Compares the stored type with the expected one, and the message names the element and both
     * type codes. The exception is thrown via rethrow, so this method declares none.
     */
    public final void checkType(byte expectedType)
    {
        try
        {
            if(type != expectedType)
                throw new ProtocolException((new StringBuffer()).append("[Element.checkType] '").append(name).append("'").append("[type=").append(expectedType).append("] expected, ").append("got ").append("[type=").append(type).append("]").toString());
            else
                return;
        }
        catch(Throwable throwable)
        {
            throw rethrow(throwable);
        }
    }

    /**
     * Requires type 16. With i of -1, the stored arrayType is used. With any other i and no stored
     * arrayType, i itself is used without a range check. Otherwise i must be 0 to 13 and equal the
     * stored arrayType.
     */
    public final Object getArray(int i)
        throws IOException, ProtocolException
    {
        if(type != 16)
            throw new ProtocolException("wrong element type - should be array");
        if(i != -1)
        {
            if(arrayType == -1)
                return source.readValue((byte)i);
            if(i < 0 || i > 13)
                throw new IllegalArgumentException("[Element.getArray] bad expectedType parameter");
            if(i != arrayType)
                throw new ProtocolException((new StringBuffer()).append("wrong array type: ").append(i).append(" expected, got ").append(arrayType).toString());
        }
        return source.readValue(arrayType);
    }

    public final boolean equals(Object obj)
    {
        if(obj == this)
            return true;
        if(obj == null || !(obj instanceof Element))
        {
            return false;
        } else
        {
            Element element = (Element)obj;
            // Compares name, type, string and number; arrayType and source take no part in
            // equality.
            return (name == null ? element.name == null : name.equals(element.name)) && type == element.type && (stringValue == null ? element.stringValue == null : stringValue.equals(element.stringValue)) && numericValue == element.numericValue;
        }
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T
    {
        throw (T)throwable;
    }

    public byte type;
    byte arrayType;
    public String name;
    public long numericValue;
    String stringValue;
    private ConvBEBReader source;
}
