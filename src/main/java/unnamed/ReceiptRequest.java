/*
 * Copies the receipt-id and toapp attributes of an element into public fields; a null element
 * throws NullPointerException.
 */
package unnamed;

public final class ReceiptRequest {
    public ReceiptRequest(XmlElement pEl) {
        pEl.getAttribute("xmlns");
        this.receiptId = pEl.getAttribute("receipt-id");
        pEl.getAttribute("from");
        pEl.getAttribute("fromapp");
        this.toApp = pEl.getAttribute("toapp");
        pEl.getAttribute("frommod");
    }
    public String receiptId;
    public String toApp;
}
