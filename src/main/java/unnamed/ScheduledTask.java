/*
 * Pairs a runnable with the absolute time in milliseconds at which it becomes due.
 */
package unnamed;

final class ScheduledTask {
    final Runnable runnable;
    final long     runAt;

    ScheduledTask(final Runnable r, final long when) {
        runnable = r;
        runAt = when;
    }
    public String toString() {
        return "Task[runAt=" + runAt + ", runnable=" + runnable + "]";
    }
}
