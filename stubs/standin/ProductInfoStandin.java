/*
 * Stand-in for the phone's product information service, localmsg://nokia.product-info: it
 * answers ReadProductInfo from the device data it holds (the product code is the phone's
 * com.nokia.mid.productcode) and ReadPublicID with an id derived from the phone's IMEI.
 */
package standin;

import com.nokia.mid.s40.codec.DataDecoder;
import com.nokia.mid.s40.codec.DataEncoder;
import com.nokia.mid.s40.io.LocalMessageProtocolConnection;

import java.io.IOException;
import java.security.MessageDigest;

public final class ProductInfoStandin extends Services
{
    /**
     * These are fixed public strings in this stub that other code can replace, whereas a phone's
     * service reports the device's own manufacturer, name, model and type.
     */
    public static String manufacturer = "Stand-in";
    public static String productName = "Series 40 stand-in";
    public static String model = "S40 Phone";
    /** The type (RM) code. */
    public static String type = "RM-000";

    ProductInfoStandin()
    {
        super("nokia.product-info", "1.1");
    }

    protected void answer(LocalMessageProtocolConnection client, String method, DataDecoder in, DataEncoder out)
        throws IOException
    {
        if("ReadProductInfo".equals(method))
        {
            out.put(10, "status", "OK");
            out.put(10, "manufacturer", manufacturer);
            out.put(10, "product_name", productName);
            out.put(10, "model", model);
            out.put(10, "type", type);
            out.put(10, "product_code", System.getProperty("com.nokia.mid.productcode", ""));
        }
        else if("ReadPublicID".equals(method))
        {
            String imei = System.getProperty("com.nokia.mid.imei");
            if(imei == null)
            {
                out.put(10, "status", "NotAvailable");
                return;
            }
            try
            {
                byte[] id = MessageDigest.getInstance("SHA-1").digest(imei.getBytes("UTF-8"));
                out.put(10, "status", "OK");
                out.put(16, "public_id", id);
            }
            catch(java.security.NoSuchAlgorithmException e)
            {
                throw new IOException(e.toString());
            }
        }
        else
        {
            out.put(10, "status", "NotSupported");
        }
    }
}
