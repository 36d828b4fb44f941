package unnamed;

import java.util.Vector;

/**
 * This class implements a simple non-time critical task scheduler. A single
 * thread runs the queued tasks one after another, in the order of their
 * scheduled run time. This, in effect, serializes the tasks.
 */
public final class DelayedTaskRunner implements Runnable {
    /**
     * ScheduledTask entries kept sorted by runAt, earliest at index 0. Guarded by this.
     */
    private final Vector  tasks;
    /**
     * Volatile because run() reads it in its outer loop outside the lock.
     */
    private volatile boolean     running;
    private Thread        thread;
    private final String  name;
    /**
     * Suffix for worker thread names, for example "TaskThread#0", then "TaskThread#1" once the
     * first worker has exited and a later schedule starts another.
     */
    private int threadCounter = 0;

    private Runnable currentTask;
    private final int priority;

    /**
     * @param priority
     *            the priority of the worker thread
     * @param name
     *            the name prefix of the single thread used
     */
    public DelayedTaskRunner(final int priority,
            final String name) {
        this.name = (name == null) ? "TaskThread" : name;
        this.priority = priority;
        tasks = new Vector();
        running = false;
        thread = null;
    }

    /**
     * Returns the number of tasks waiting to be run.
     * 
     * @return the number of tasks waiting to be run
     */
    private synchronized int taskCount() {
        return tasks.size();
    }
    public synchronized Runnable getCurrentTask() {
        return currentTask;
    }
    /**
     * Schedule the runnable object to be run after the specified interval.
     * 
     * @param runnable
     *            the runnable object to queue
     * @param delay
     *            the delay before the task will be run, counting from time of
     *            scheduling.
     */
    public synchronized void schedule(Runnable runnable, final long delay) {
        // runAt is absolute wall-clock time. A zero or negative delay makes the task due at once.
        ScheduledTask st = new ScheduledTask(runnable, System.currentTimeMillis()
                + delay);
        tasks.addElement(st);

        // Re-sorting after each add keeps the earliest task first, which run() and the peek
        // methods rely on.
        MiscUtils.sortVector(tasks, new TaskTimeComparator());
        // Starts a worker only when none is running. Otherwise it wakes the waiting worker so the
        // worker rechecks whether the new task is due sooner.
        if (!running) {
            running = true;
            thread = new Thread(this, name + "#" + threadCounter++);
            thread.setPriority(priority);
            thread.start();
        } else {
            notifyAll();
        }
    }

    /**
     * Removes all task from the queue.
     */
    public synchronized void clearTasks() {
        // A task that is already running is unaffected. The worker exits the next time it finds
        // the queue empty.
        tasks.removeAllElements();
    }

    /**
     * Gets the scheduled run time of the next task
     * 
     * @return the time in milliseconds of the next task to be run
     */
    public synchronized long getNextRunTime() {
        if (taskCount() > 0 && tasks.firstElement() instanceof ScheduledTask) {
            ScheduledTask t = (ScheduledTask) tasks.firstElement();
            return t.runAt;
        }
        // Returns -1 when no task is queued.
        return -1;
    }

    /**
     * Gets the next task to be run.
     * 
     * @return the next task to be run
     */
    public synchronized Runnable peekNextTask() {
        if (taskCount() > 0 && tasks.firstElement() instanceof ScheduledTask) {
            ScheduledTask t = (ScheduledTask) tasks.firstElement();
            return t.runnable;
        }
        return null;
    }

    /**
     * Removes a task from the schedule
     * 
     * @param runnable
     *            the runnable to be removed
     * 
     * @return true - indicating the runnable was removed false - the runnable
     *         was not found
     */
    public synchronized boolean cancel(final Runnable runnable) {
        // Removes only the first entry whose runnable equals the argument. A task already taken
        // for running cannot be cancelled.
        for (int i = 0; i < tasks.size(); i++) {
            final ScheduledTask t = (ScheduledTask) tasks.elementAt(i);
            if (runnable.equals(t.runnable)) {
                tasks.removeElementAt(i);
                return true;
            }
        }
        return false;
    }

    /**
     * This implements the task loop. It manages waiting until the next task is
     * ready for running and then runs the task.
     * 
     * @see Runnable#run()
     */
    public final void run() {
        ScheduledTask task = null;
        while (running) {
            synchronized (this) {
                // loop waiting until there are no more tasks to run...
                while (running) {

                    // An empty queue ends the worker. Running and thread are reset under the lock,
                    // so the next schedule starts a fresh thread.
                    if (tasks.size() == 0) {
                        running = false;
                        task = null;
                        thread = null;
                        break;
                    } else {
                        // peek at first task
                        task = (ScheduledTask) tasks.elementAt(0);
                        // if it isn't time to run the task
                        final long when = task.runAt
                                - System.currentTimeMillis();

                        if (when > 0) {
                            // wait until task's delay expires
                            try {
                                // wait releases the lock, so schedule can add a task and notify.
                                // The loop then re-reads the head, which may be earlier.
                                this.wait(when);
                            } catch (final InterruptedException ie) {
                            }
                            // try loop to check for new earlier tasks etc.
                        } else {
                            // remove peeked task from task list
                            tasks.removeElementAt(0);
                            // mark running task
                            currentTask = task.runnable;
                            break;
                        }
                    }
                }
            }

            // run the task without synchronization - so we can add more
            // jobs if we want to...
            if (task != null) {
                // Throwables from a task are swallowed, so one failing task does not stop later
                // ones.
                try {
                    task.runnable.run();
                } catch (final Throwable t) {
                } finally {
                    // make sure the task variable is null so it and the enclosed
                    // runnable get GCed as soon as appropriate
                    task = null;
                    synchronized (this) {
                        currentTask = null;
                    }
                }
            }
        }
    }
}
