/*
 * Orders scheduled tasks earliest due time first, equal times returning zero; non-task arguments
 * fail the cast.
 */
package unnamed;

final class TaskTimeComparator implements ObjectComparator {
    public int compare(final Object op1, final Object op2) {
        final ScheduledTask t1 = (ScheduledTask) op1;
        final ScheduledTask t2 = (ScheduledTask) op2;
        return t1.runAt < t2.runAt ? -1 : (t1.runAt == t2.runAt ? 0 : 1);
    }
}
