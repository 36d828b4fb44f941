/*
 * Decodes one running-application record, a type-14 group of eight fields read in a fixed order.
 * Only the third and fourth fields are kept, as appId and appName. The other fields are read only
 * to move the reader to the group end.
 */
package unnamed;

// Referenced classes of package unnamed:
//            ConvBEBReader, Element

public final class RunningApp
{

    RunningApp(ConvBEBReader dec)
    {
        dec.expectType(14);
        Element eUaid = dec.readNext();
        eUaid.getUnsignedInt();
        Element eName = dec.readNext();
        eName.getText();
        Element eVendor = dec.readNext();
        appId = eVendor.getString();
        Element eUri = dec.readNext();
        appName = eUri.getString();
        dec.readNext().getUnsignedInt();
        dec.readNext().getString();
        dec.readNext().getString();
        dec.readNext().getString();
        dec.expectGroupEnd();
    }

    public final String appId;
    public final String appName;
}
