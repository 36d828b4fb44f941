/*
 * Exception that carries a short error code string. When it is built from a cause, a
 * ProtocolException maps to "LocalMsg", any other IOException maps to "IO", and anything else maps
 * to "Fail".
 */
package unnamed;

import java.io.IOException;

// Referenced classes of package unnamed:
//            ProtocolException

public final class BadgeException extends Exception
{

    BadgeException(Throwable e)
    {
        this(e instanceof ProtocolException ? "LocalMsg" : e instanceof IOException ? "IO" : "Fail");
    }

    BadgeException(String error)
    {
        this.error = error;
    }

    public final String toString()
    {
        StringBuffer buf = new StringBuffer();
        buf.append("BadgeException[");
        buf.append("error=").append(error);
        buf.append("]");
        return buf.toString();
    }

    private final String error;
}
