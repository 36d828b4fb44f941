package unnamed;

// Referenced classes of package unnamed:
//            ConvBEBReader, Element

public final class ApplicationData
{

    /**
     * Reads named fields in any order until the group ends, matching names without case. Absent
     * fields stay null, a repeated name overwrites the earlier value, and other fields are skipped.
     */
    ApplicationData(ConvBEBReader dec, boolean uaid)
        throws ProtocolException
    {
        String path = null;
        String name = null;
        String vendor = null;
        String displayName = null;
        while(!dec.isEndOfGroup())
        {
            Element el = dec.peek();
            String s = el.name;
            if("name".equalsIgnoreCase(s))
                name = dec.readNext().getString();
            else
            if("vendor".equalsIgnoreCase(s))
                vendor = dec.readNext().getString();
            else
            if("source".equalsIgnoreCase(s))
                path = dec.readNext().getText();
            else
            if("display_name".equalsIgnoreCase(s))
                displayName = dec.readNext().getText();
            else
                dec.readNext();
        }

        this.name = name;
        this.vendor = vendor;
        this.displayName = displayName;
        this.path = path;
    }

    public final String toString()
    {
        StringBuffer b = new StringBuffer();
        b.append("ApplicationData[");
        b.append("name=").append(name).append(',');
        b.append("vendor=").append(vendor).append(',');
        b.append("path=").append(path).append(',');
        b.append("displayName=").append(displayName);
        b.append("]");
        return b.toString();
    }

    public final String name;
    public final String vendor;
    private final String path;
    private final String displayName;
}
