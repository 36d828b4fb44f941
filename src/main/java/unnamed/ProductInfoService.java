/*
 * Reads device identity from the product-info service. Each request writes an event with its name
 * and a short transaction id, sends it, requires an exact OK status, then decodes the reply. No
 * notification names are registered.
 */
package unnamed;

import com.nokia.mid.s40.codec.DataDecoder;
import com.nokia.mid.s40.codec.DataEncoder;

import java.io.IOException;

import javax.microedition.io.Connection;

public final class ProductInfoService extends CodecServiceConnection
    implements Connection
{

    /**
     * Each call opens a new connection.
     */
    public static ProductInfoService getInstance()
        throws IOException
    {
        ProductInfoService productinfoservice = new ProductInfoService();
        productinfoservice.open();
        return productinfoservice;
    }

    protected ProductInfoService()
    {
        super("localmsg://nokia.product-info", "1.1", EVENT_NAMES);
    }

    public final void close()
    {
        super.close();
    }

    /**
     * Same header as AccountService.startEvent: the event name, then a transaction id narrowed to
     * its low 16 bits.
     */
    private short startRequest(DataEncoder dataencoder, String s)
        throws IOException
    {
        ensureOpen();
        dataencoder.putStart((byte)14, "event");
        dataencoder.put((byte)13, "name", s);
        short transId = (short)(int)nextId();
        dataencoder.put((byte)5, "trans_id", transId);
        return transId;
    }

    /**
     * Unlike the other services, the OK comparison is case-sensitive, and a failure gives an
     * IOException with no message.
     */
    private static void checkStatus(DataDecoder datadecoder)
    {
        try
        {
            if(!datadecoder.getString((byte)10).equals("OK"))
                throw new IOException();
            else
                return;
        }
        catch(Throwable throwable)
        {
            throw rethrow(throwable);
        }
    }

    /**
     * Returns the byte array that follows the OK status.
     */
    public final byte[] readPublicId()
        throws IOException
    {
        DataEncoder dataencoder = new DataEncoder("Conv-BEB");
        short transId = startRequest(dataencoder, "ReadPublicID");
        dataencoder.putEnd((byte)14, "event");
        DataDecoder datadecoder = sendRequest(dataencoder.getData(), transId);
        checkStatus(datadecoder);
        byte publicId[] = datadecoder.getByteArray();
        datadecoder.getEnd((byte)14);
        return publicId;
    }

    /**
     * The ProductInfo2 constructor decodes the fields and must consume exactly those fields before
     * the event end is read here.
     */
    public final ProductInfo2 readProductInfo()
        throws IOException
    {
        DataEncoder dataencoder = new DataEncoder("Conv-BEB");
        short transId = startRequest(dataencoder, "ReadProductInfo");
        dataencoder.putEnd((byte)14, "event");
        DataDecoder datadecoder = sendRequest(dataencoder.getData(), transId);
        checkStatus(datadecoder);
        ProductInfo2 productinfo2 = new ProductInfo2(datadecoder);
        datadecoder.getEnd((byte)14);
        return productinfo2;
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T
    {
        throw (T)throwable;
    }

    /**
     * Empty, so no notification names are registered.
     */
    private static final String EVENT_NAMES[] = new String[0];

}
