/*
 * Product details decoded from a ReadProductInfo reply.
 */
package unnamed;

import com.nokia.mid.s40.codec.DataDecoder;

import java.io.IOException;

public final class ProductInfo2
{

    /**
     * Reads five strings in the service's order and keeps the third as manufacturer and the fourth
     * as model. The others must still be read so the caller can then read the event end.
     */
    ProductInfo2(DataDecoder datadecoder)
        throws IOException
    {
        datadecoder.getString((byte)10);
        datadecoder.getString((byte)10);
        manufacturer = datadecoder.getString((byte)10);
        model = datadecoder.getString((byte)10);
        datadecoder.getString((byte)10);
    }

    public final String manufacturer;
    public final String model;
}
