package unnamed;

/**
 * Builds the "Common" control messages of the local message protocol: the protocol version
 * request and reply, and error replies. They are read back with CacheValue.parseCommonMessage.
 */
final class ProtocolCodec
{

    private ProtocolCodec()
    {
    }

    /**
     * event{name=Common, message{name=ProtocolVersion, versions or version}}: "versions" in a
     * request, "version" in a reply. A null version is sent as "", which means none is supported.
     */
    public static byte[] encodeVersion(String version, boolean request)
    {
        ConvBEBWriter enc = new ConvBEBWriter();
        enc.startStruct("event");
        enc.writeAsciiString("name", "Common");
        enc.startStruct("message");
        enc.writeAsciiString("name", "ProtocolVersion");
        enc.writeString(request ? "versions" : "version", version);
        enc.endStruct();
        enc.endStruct();
        return enc.toByteArray();
    }

    /**
     * event{name=Common, message{name=Error, reason}}.
     */
    public static byte[] encodeError(String reason)
    {
        ConvBEBWriter enc = new ConvBEBWriter();
        enc.startStruct("event");
        enc.writeAsciiString("name", "Common");
        enc.startStruct("message");
        enc.writeAsciiString("name", "Error");
        enc.writeString("reason", reason);
        enc.endStruct();
        enc.endStruct();
        return enc.toByteArray();
    }

    /**
     * A version list is comma separated, each entry "M.m" or "M.[a-b]" for the minor versions a
     * to b. Returns the highest "M.m" that both lists hold, or null when they have none in common.
     * Entries that cannot be read are skipped.
     */
    public static String negotiateVersion(String clientVersions, String serverVersions)
    {
        int bestMajor = -1;
        int bestMinor = -1;
        String[] client = TextUtils2.split(clientVersions, ',');
        String[] server = TextUtils2.split(serverVersions, ',');
        for(int i = 0; i < client.length; i++)
        {
            int[] c = parseRange(client[i]);
            for(int j = 0; c != null && j < server.length; j++)
            {
                int[] s = parseRange(server[j]);
                if(s == null || s[0] != c[0])
                    continue;
                int minor = Math.min(c[2], s[2]);
                if(minor < Math.max(c[1], s[1]))
                    continue;
                if(c[0] > bestMajor || c[0] == bestMajor && minor > bestMinor)
                {
                    bestMajor = c[0];
                    bestMinor = minor;
                }
            }
        }
        return bestMajor < 0 ? null : bestMajor + "." + bestMinor;
    }

    /**
     * {major, lowest minor, highest minor}, or null.
     */
    private static int[] parseRange(String entry)
    {
        try
        {
            entry = entry.trim();
            int dot = entry.indexOf('.');
            int major = Integer.parseInt(entry.substring(0, dot));
            String minor = entry.substring(dot + 1);
            if(minor.startsWith("[") && minor.endsWith("]"))
            {
                int dash = minor.indexOf('-');
                return new int[] {
                    major, Integer.parseInt(minor.substring(1, dash)), Integer.parseInt(minor.substring(dash + 1, minor.length() - 1))
                };
            }
            int m = Integer.parseInt(minor);
            return new int[] {
                major, m, m
            };
        }
        catch(RuntimeException e)
        {
            return null;
        }
    }
}
