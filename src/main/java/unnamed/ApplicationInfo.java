package unnamed;

/**
 * Identifies the application whose menu badge NotificationService sets or removes. The menu token
 * may be null, and is then not sent.
 */
public final class ApplicationInfo
{

    public ApplicationInfo(String name, String vendor, String menuToken)
    {
        this.name = name;
        this.vendor = vendor;
        this.menuToken = menuToken;
    }

    final String name;
    final String vendor;
    final String menuToken;
}
