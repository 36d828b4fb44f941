/*
 * Maps a service result string to an index in a fixed table of error names, matched without regard
 * to case. An unmatched string such as "Busy" keeps the default code 6, which lies outside the
 * six-entry table, so toString falls back to the plain Throwable form. A match such as
 * "InvalidParams" gives code 2, and toString prints the class name followed by that name.
 */
package unnamed;

public final class CallHandlingException extends Exception
{

    CallHandlingException(String s, String errStr)
    {
        super((String)null);
        int i = 6;
        for(int idx = 0; idx < errorNames.length; idx++)
            if(errorNames[idx].equalsIgnoreCase(s))
                i = idx;

        errorCode = i;
    }

    public final String toString()
    {
        String s = null;
        if(errorCode >= 0 && errorCode < errorNames.length)
            s = errorNames[errorCode];
        if(s == null)
        {
            return super.toString();
        } else
        {
            String s2 = getClass().getName();
            return (new StringBuffer()).append(s2).append(": ").append(s).toString();
        }
    }

    private static final String errorNames[] = {
        "Fail", "MaxClientsExceeded", "InvalidParams", "NotSupported", "CallTypeMismatch", "CallNonexistent"
    };
    private final int errorCode;

}
