/*
 * Raised for bad arguments or non-OK service statuses, carrying either a text or a numeric code.
 */
package unnamed;

public final class ResponseException extends Exception
{

    public ResponseException(String s)
    {
        super(s);
        errorCode = -1;
    }

    /**
     * The message stays null, and getMessage builds one from the code.
     */
    public ResponseException(int i)
    {
        errorCode = -1;
        errorCode = i;
    }

    public final int getErrorCode()
    {
        return errorCode;
    }

    /**
     * A code of 5 gives "Response has error code=5". A negative code, including the -1 set by the
     * text constructor, returns the stored text.
     */
    public final String getMessage()
    {
        if(errorCode < 0)
            return super.getMessage();
        return (new StringBuffer()).append("Response has error code=").append(errorCode).toString();
    }

    private int errorCode;
}
