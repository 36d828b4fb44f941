/*
 * Queues raw event messages from a ServiceConnection's receive thread and hands them, oldest
 * first, to its handleMessage on a thread of their own. The owner creates and starts it and feeds
 * it through enqueue. Clearing running and calling notifyAll ends the loop, and enqueue then drops
 * new data.
 */
package unnamed;

import java.util.Vector;

/**
 * Hands queued event messages to the owning connection on its own thread.
 */
final class MessageDispatcher
    implements Runnable
{
    private final ServiceConnection owner;
    private Vector queue;
    boolean running = true;

    public MessageDispatcher(ServiceConnection owner) {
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
                    // Exceptions are swallowed, so one failing message does not stop the rest.
                    this.owner.handleMessage(data);
                } catch (Exception ignore) {
                }
            }
        }
    }

}
