/*
 * Stores the settings that AccountService.initialize sends, and copies them to and from a data
 * stream as four nullable strings followed by two booleans.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public final class AccountSettings
    implements Streamable
{

    public AccountSettings()
    {
        // Both UI flags default to true. The strings default to null, and null strings are left
        // out of the initialize request.
        nwConnectionUi = true;
        nokiaAccountUi = true;
    }

    /**
     * Reads the fields in the same order writeFields writes them; changing one order without the
     * other misaligns every later field.
     */
    public final void readFields(DataInput datainput)
        throws IOException
    {
        consumerKey = FileUtil.readNullableString(datainput);
        consumerSecret = FileUtil.readNullableString(datainput);
        serviceId = FileUtil.readNullableString(datainput);
        provisioningId = FileUtil.readNullableString(datainput);
        nwConnectionUi = datainput.readBoolean();
        nokiaAccountUi = datainput.readBoolean();
    }

    public final void writeFields(DataOutput dataoutput)
        throws IOException
    {
        FileUtil.writeNullableString(consumerKey, dataoutput);
        FileUtil.writeNullableString(consumerSecret, dataoutput);
        FileUtil.writeNullableString(serviceId, dataoutput);
        FileUtil.writeNullableString(provisioningId, dataoutput);
        dataoutput.writeBoolean(nwConnectionUi);
        dataoutput.writeBoolean(nokiaAccountUi);
    }

    public String consumerKey;
    public String consumerSecret;
    public String serviceId;
    /**
     * Package-private, unlike the other fields, so only code in this package can set it.
     */
    String provisioningId;
    public boolean nwConnectionUi;
    public boolean nokiaAccountUi;
}
