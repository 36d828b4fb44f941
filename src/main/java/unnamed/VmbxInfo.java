package unnamed;

import com.nokia.mid.s40.codec.DataDecoder;

import java.io.IOException;

public final class VmbxInfo
{

    /**
     * Reads a string and an integer, moving the decoder past this body.
     */
    VmbxInfo(DataDecoder dec)
        throws IOException
    {
        dec.getString(10);
        dec.getInteger(7);
    }
}
