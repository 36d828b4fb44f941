package unnamed;

/**
 * Cursor over a NodeList that starts before the first node. From that state next() moves to the
 * head and previous() to the tail. Stepping off either end returns null and resets the cursor, so
 * the following call starts over.
 */
public class NodeIterator {
    private NodeList owner;
    private Node current;
    private boolean active = false;

    NodeIterator(NodeList owner) {
        this.owner = owner;
    }

    final synchronized void reset() {
        this.current = null;
        this.active = false;
    }

    final synchronized boolean isStale() {
        return false;
    }

    /**
     * current stays on the unlinked node, whose own links are unchanged, so next() continues from
     * that node's old successor.
     */
    public final synchronized void remove() {
        if (this.current != null) {
            this.owner.unlink(this.current);
        }

    }

    public final synchronized Object next() {
        if (this.current == null) {
            this.current = this.owner.head;
        } else {
            this.current = this.current.next;
        }

        return this.currentValue();
    }

    public final synchronized Object previous() {
        if (this.current == null) {
            this.current = this.owner.tail;
        } else {
            this.current = this.current.prev;
        }

        return this.currentValue();
    }

    private final Object currentValue() {
        return this.current == null ? null : this.current.value;
    }

    public NodeIterator() {
    }
}
