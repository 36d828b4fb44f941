/*
 * Callbacks for one streamed stanza: its start, nested element starts, text, nested ends and its
 * final end.
 */
package unnamed;

public abstract class ElementListener {
    public abstract void onElement(AttributeSource aAttrs);

    public abstract void onStartElement(String sid, AttributeSource attrs);

    public abstract void onCharacters(char[] buf, int offset, int len);

    public abstract void onEndElement();

    public abstract void onStreamEnd();
}
