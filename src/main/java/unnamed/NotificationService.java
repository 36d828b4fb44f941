package unnamed;

import java.io.IOException;

/**
 * NotificationService is a client service for setting the application's badge
 * text (<code>NotificationService.setMenuBadge()</code>) below the application
 * icon in the menu and for removing it
 * (<code>NotificationService.removeMenuBadge()</code>).
 */

public final class NotificationService
    extends ServiceConnection
{

    /**
     * Creates a service connection to the local message broker and opens it.
     *
     * @return NotificationService reference.
     * @throws IOException  error occurred during service connection open
     */
    public static NotificationService getInstance()
        throws IOException
    {
        NotificationService obj = new NotificationService();
        // Opened here, so the version handshake runs before the instance is returned.
        obj.open();
        return obj;
    }

    /**
     * Use <code>getInstance()</code> to get an opened instance.
     */
    protected NotificationService() {
        // There are no event names, so every incoming message is treated as a reply to a request.
        super("localmsg://nokia.notifications", "1.0", null);
    }

    /**
     * Set application's count (digit string or any string, if desired) below the
     * application icon in the application menu
     *
     * @param applicationName the application's identification, optionally
     *                        containing a menu token
     * @param badgeText       non-empty string value that will be used as the value for
     *                        application's count
     * @throws BadgeException  the error related to setting application's count
     * @throws NullPointerException  if a parameter is null or badgeText is empty.
     */
    public final void setMenuBadge(ApplicationInfo applicationName, String badgeText)
        throws BadgeException
    {
        requireIdentifier(applicationName);
        // Whitespace-only text is rejected like null, with the same exception.
        if (badgeText == null || badgeText.trim().length() == 0) {
            throw new NullPointerException("Undefined badgeText");
        }

        try {
            ConvBEBWriter enc = new ConvBEBWriter();
            short transId = writeRequestHeader(enc, "SetMenuBadge", applicationName);
            enc.writeUtf16String("badge_text", badgeText);
            // Closes the event struct opened by writeRequestHeader().
            enc.endStruct();
            ConvBEBReader dec = sendRequest(enc.toByteArray(), transId);
            checkStatus(dec);
        }
        catch (BadgeException ex) {
            throw ex;
        }
        catch (Throwable ex) {
            // Any other failure, including a request timeout or a closed connection, is wrapped.
            throw new BadgeException(ex);
        }
    }

    /**
     * Remove application's count from the application in the application menu.
     *
     * @param applicationName the application's identification, optionally
     *                        containing a menu token
     *
     * @throws BadgeException  the error related to removing application's count
     * @throws NullPointerException  if the parameter is null.
     */
    public final void removeMenuBadge(ApplicationInfo applicationName)
        throws BadgeException
    {
        requireIdentifier(applicationName);
        try {
            ConvBEBWriter enc = new ConvBEBWriter();
            short transId = writeRequestHeader(enc, "RemoveMenuBadge", applicationName);
            enc.endStruct();
            ConvBEBReader dec = sendRequest(enc.toByteArray(), transId);
            checkStatus(dec);
        }
        catch (BadgeException ex) {
            throw ex;
        }
        catch (Throwable ex) {
            throw new BadgeException(ex);
        }
    }

    private static void requireIdentifier(ApplicationInfo applicationIdentifier) {
        if (applicationIdentifier == null) {
            throw new NullPointerException("Undefined application identifier");
        }
    }

    private short writeRequestHeader(ConvBEBWriter enc, String eventName,
        ApplicationInfo appl)
        throws IOException
    {
        // Fails before anything is encoded when the connection is closed.
        ensureOpen();

        enc.startStruct("event");
        enc.writeAsciiString("name", eventName);
        // the request counter, cut to a short, is the trans_id
        short transId = (short) nextId();
        enc.writeUShort("trans_id", transId);

        ApplicationInfo info = (ApplicationInfo) appl;
        // startGroup() is closed by endGroup() below, and application_id holds Name and Vendor.
        enc.startGroup("appl_identifier");
        enc.startStruct("application_id");
        enc.writeUtf16String("Name", info.name);
        enc.writeUtf16String("Vendor", info.vendor);
        enc.endStruct();
        // menu_token is sent only when it is set.
        if (info.menuToken != null) {
            enc.writeUtf16String("menu_token", info.menuToken);
        }
        enc.endGroup();

        return transId;
    }

    private static void checkStatus(ConvBEBReader dec)
        throws BadgeException
    {
        Element resStatus = dec.expectNamed("status", 10);
        String status = resStatus.getString();
        // A missing status counts as success. Anything other than OK, in any letter case, is
        // thrown with the status as the message.
        if (status != null && !"OK".equalsIgnoreCase(status)) {
            throw new BadgeException(status);
        }
    }

    /**
     * Closes the service connection.
     */
    public final void close() {
        super.close();
    }

}
