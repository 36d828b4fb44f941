/*
 * Rebuilds one iq stanza as an XmlElement tree from listener callbacks and passes the finished
 * tree to an IqDispatcher when the stanza ends. onElement creates the iq root. Each start adds a
 * child under the current top and pushes it, and each end pops back to the parent.
 */
package unnamed;

import java.util.Stack;

/**
 * Builds the xml tree of an iq stanza and hands it over when the stanza ends.
 */
final class ElementTreeBuilder extends ElementListener {

    public ElementTreeBuilder(StreamDispatcher owner) {
    }

    private Stack elementStack = new Stack();
    private XmlElement top;
    private XmlElement root;

    private IqDispatcher recycler = new IqDispatcher();

    public final void onElement(AttributeSource aAttrs) {
        onStartElement("iq", aAttrs);
        root = top;
    }

    public final void onStartElement(String aTag, AttributeSource aAtts) {
        XmlElement e = new XmlElement(aTag, aAtts);
        if (top != null) {
            top.addChild(e);
        }
        top = e;

        elementStack.push(e);
    }

    public final void onCharacters(char[] aBuffer, int aOffset, int aCount) {
        // Text that arrives while no element is open has no parent and is dropped.
        if (top != null) {
            top.appendText(aBuffer, aOffset, aCount);
        }
    }

    public final void onEndElement() {
        if (elementStack.size() > 0) {
            elementStack.pop();
        }

        if (elementStack.size() > 0) {
            top = (XmlElement) elementStack.peek();
        } else {
            top = null;
        }
    }

    public final void onStreamEnd() {
        // The iq root is still on the stack, because the iq's own end arrives here rather than
        // through onEndElement.
        elementStack.removeAllElements();

        top = null;

        if (root == null) {
            return;
        }

        recycler.handle(root);
        // Cleared after the hand-over so the next stanza starts a new tree.
        root = null;
    }

}
