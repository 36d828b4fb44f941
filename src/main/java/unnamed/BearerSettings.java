/*
 * Decodes one bearer-settings record from a DataDecoder, reading its fields in the fixed order the
 * stream carries them and keeping only the list of proxy entries. AccessPoint.decode calls it at
 * the decoder's current position, and it must leave the decoder just past the record's final
 * getEnd(14).
 */
package unnamed;

import com.nokia.mid.s40.codec.DataDecoder;

import java.io.IOException;
import java.util.Vector;

public final class BearerSettings {

    public final void decode(DataDecoder datadecoder) throws IOException {
        datadecoder.getStart(14);
        datadecoder.getString(10);
        datadecoder.getString(10);
        datadecoder.getString(10);
        datadecoder.getString(10);
        datadecoder.getString(10);
        datadecoder.getString(10);
        // These three values are read only to move the stream forward; they live in locals and are
        // dropped when decode returns.
        long l = datadecoder.getInteger(2);
        String s = datadecoder.getString(10);
        boolean flag = datadecoder.getBoolean();
        datadecoder.getStart(16);
        Vector vector = new Vector();
        int i = datadecoder.getType();
        for (; i != 16;)
            try {
                ProxySetting proxy = new ProxySetting();
                DataDecoder _tmp = datadecoder;
                datadecoder.getStart(14);
                // Each proxy record is an integer, a string and an integer. The loop ends when
                // getType returns 16 or a read fails, keeping the entries gathered so far.
                long l1 = datadecoder.getInteger(2);
                String s1 = datadecoder.getString(10);
                long l2 = datadecoder.getInteger(2);
                datadecoder.getEnd(14);
                vector.addElement(proxy);
                i = datadecoder.getType();
            } catch (IOException _ex) {
                break;            
            }
        datadecoder.getEnd(16);
        proxies = new ProxySetting[vector.size()];
        vector.copyInto(proxies);
        datadecoder.getEnd(14);
    }

    private ProxySetting[] proxies;

}
