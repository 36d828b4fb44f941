/*
 * Decodes one application-details record from a Conv-BEB reader into immutable fields, reading
 * elements strictly in sequence: identifier strings, a nested group of two flags, descriptive
 * strings, size, visibility, a string array and an unsigned id. Each read advances the shared
 * reader, so the order here must match the sender's layout exactly.
 */
package unnamed;

import java.util.Vector;

// Referenced classes of package unnamed:
//            ConvBEBReader, FileUtil, Element

public final class AppDetails
{

    /**
     * The caller must have positioned dec at the first field. On return the reader sits just after
     * the uaid element, and the caller consumes the enclosing group end.
     */
    AppDetails(ConvBEBReader dec)
    {
        uri = dec.readNext().getString();
        displayName = dec.readNext().getText();
        String iconString = dec.readNext().getText();
        // A blank or whitespace-only icon text maps to null instead of a file URL.
        if(iconString == null || iconString.trim().length() <= 0)
            icon = null;
        else
            icon = FileUtil.toFileUrl(iconString);
        // Type 14 opens the nested group holding the two flags, and expectGroupEnd below closes it
        // before the next fields are read.
        dec.expectType(14);
        Element consumeRights = dec.readNext();
        deleteEnabled = consumeRights.getBoolean();
        Element v2Installer = dec.readNext();
        legacy = v2Installer.getBoolean();
        dec.expectGroupEnd();
        name = dec.readNext().getString();
        vendor = dec.readNext().getString();
        version = dec.readNext().getString();
        int sizeKb;
        // Any exception while reading or parsing the size yields -1, so "512" gives 512 and "12a"
        // gives -1.
        try
        {
            Element sizeElem = dec.readNext();
            sizeKb = Integer.parseInt(sizeElem.getString());
        }
        catch(Exception e)
        {
            sizeKb = -1;
        }
        size = sizeKb;
        Element visElem = dec.readNext();
        visibility = visElem.getString();
        // Consumes the string-array group so that the uaid element is the next one read.
        readStringArray(dec);
        Element uaidElem = dec.readNext();
        uaid = uaidElem.getUnsignedInt();
    }

    /**
     * Expects a type-16 group, collects each element's string until the group end, then consumes
     * that end. An empty group yields a zero-length array.
     */
    private static String[] readStringArray(ConvBEBReader dec)
    {
        Vector strings = new Vector();
        for(dec.expectType(16); !dec.isEndOfGroup();)
        {
            Element elem = dec.readNext();
            strings.addElement(elem.getString());
        }

        dec.expectGroupEnd();
        String res[] = new String[strings.size()];
        strings.copyInto(res);
        return res;
    }

    public final String toString()
    {
        StringBuffer b = new StringBuffer();
        b.append("AppDetails[");
        b.append("name").append('=').append(name).append(',');
        b.append("vendor").append('=').append(vendor).append(',');
        b.append("displayName").append('=').append(displayName).append(',');
        b.append("uri").append('=').append(uri).append(',');
        b.append("icon").append('=').append(icon).append(',');
        b.append("version").append('=').append(version).append(',');
        b.append("size").append('=').append(size).append(',');
        b.append("uaid").append('=').append(uaid).append(',');
        b.append("deleteEnabled").append('=').append(deleteEnabled).append(',');
        b.append("legacy").append('=').append(legacy).append(',');
        b.append("visibility").append('=').append(visibility);
        b.append("]");
        return b.toString();
    }

    private final String name;
    private final String vendor;
    private final String displayName;
    private final String uri;
    private final String icon;
    private final String version;
    private final int size;
    private final String visibility;
    private final long uaid;
    private final boolean deleteEnabled;
    private final boolean legacy;
}
