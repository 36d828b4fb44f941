package unnamed;

/**
 * Synchronized doubly linked list of non-null values, tracked by head, tail and size. add appends
 * at the tail, while contains and remove search from the head using equals. unlink, which
 * NodeIterator.remove also calls, repairs the neighbours and both ends.
 */
public final class NodeList {
    Node head;
    Node tail;
    private int size;
    private NodeIterator cachedIterator = null;

    public NodeList() {
        this.clear();
    }

    public final synchronized int size() {
        return this.size;
    }

    public final synchronized void clear() {
        this.head = null;
        this.tail = null;
        this.size = 0;
        this.cachedIterator = null;
    }

    public final synchronized boolean contains(Object value) {
        return this.findNode(value) != null;
    }

    public final synchronized void remove(Object value) {
        Node node;
        if ((node = this.findNode(value)) != null) {
            this.unlink(node);
        }
    }

    /**
     * Rejecting null values means a null returned by NodeIterator can only signal the end of the
     * list.
     */
    public final synchronized void add(Object value) {
        if (value == null) {
            throw new NullPointerException();
        } else {
            if (this.tail != null) {
                Node oldTail = this.tail;
                Object item = value;

                Node previous = oldTail;
                this.tail = new Node(previous, item, (Node)null, (byte)0);
            } else {
                this.tail = new Node((Node)null, value, (Node)null);
            }

            ++this.size;
            if (this.head == null) {
                this.head = this.tail;
            }

        }
    }

    /**
     * isStale always returns false, so each call creates a new NodeIterator positioned before the
     * head.
     */
    public final synchronized NodeIterator iterator() {
        if (this.cachedIterator != null && this.cachedIterator.isStale()) {
            this.cachedIterator.reset();
        } else {
            this.cachedIterator = new NodeIterator(this);
        }

        return this.cachedIterator;
    }

    /**
     * Returns the first node whose value equals the argument, or null once the walk passes the
     * last node; a null argument goes to equals and finds no match.
     */
    private Node findNode(Object value) {
        Node node;
        for(node = this.head; node != null; node = node.next) {
            if (node.value.equals(value)) {
                return node;
            }
        }

        return node;
    }

    /**
     * The unlinked node keeps its own prev and next fields, which NodeIterator relies on to keep
     * walking after remove.
     */
    final synchronized void unlink(Node node) {
        Node previous = node.prev;
        Node next = node.next;
        if (previous != null) {
            previous.next = next;
        }

        if (next != null) {
            next.prev = previous;
        }

        if (node == this.head) {
            this.head = next;
        }

        if (node == this.tail) {
            this.tail = previous;
        }

        --this.size;
    }
}
