/*
 * Holds a name and vendor pair that identifies an application. create rejects either string if it
 * is longer than 100 characters, a null argument fails on length(), and source and uaid stay null
 * for every key built here.
 */
package unnamed;

public final class AppKey
{

    public static AppKey create(String name, String vendor)
    {
        if(name.length() > 100)
            throw new IllegalArgumentException("Name string too long");
        if(vendor.length() > 100)
            throw new IllegalArgumentException("Vendor string too long");
        else
            return new AppKey(null, name, vendor, null);
    }

    private AppKey(Long uaid, String name, String vendor, String path)
    {
        this.name = name;
        this.vendor = vendor;
        source = null;
    }

    final String name;
    final String vendor;
    final String source;
    final Long uaid = null;
}
