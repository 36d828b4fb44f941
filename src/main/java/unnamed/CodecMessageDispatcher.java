/*
 * Queues raw event messages from a connection's receive thread and passes them, oldest first, to
 * that connection's handleMessage on a thread of their own. The owner creates it, starts its
 * thread and feeds it through enqueue. Clearing running and calling notifyAll on it ends the loop,
 * and enqueue then drops any new data.
 */
package unnamed;

import java.util.Vector;

/**
 * Hands queued event messages to the owning codec connection on its own thread.
 */
final class CodecMessageDispatcher
    implements Runnable
{
    private final CodecServiceConnection owner;
    private Vector queue;
    boolean running = true;

    public CodecMessageDispatcher(CodecServiceConnection owner) {
        super();
        this.owner = owner;
        this.queue = new Vector();
    }

    /**
     * Synchronized so that notifyAll can wake the thread blocked in wait inside run.
     */
    public final synchronized void enqueue(byte[] data) {
        if (this.running) {
            this.queue.addElement(data);
            this.notifyAll();
        }
    }

    public final void run() {
        while (this.running) {
            synchronized (this) {
                if (this.queue.size() == 0) {
                    try {
                        this.wait();
                    } catch (InterruptedException ignore) {
                    }
                }
            }
            while (this.running && this.queue.size() > 0) {
                byte[] data = (byte[])this.queue.elementAt(0);
                this.queue.removeElementAt(0);
                try {
                    // Exceptions from the handler are swallowed, so one bad message does not stop
                    // delivery of the rest.
                    this.owner.handleMessage(data);
                } catch (Exception ignore) {
                }
            }
        }
    }

}
