package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The task runner that OmbAuthenticator (refresh and sync tasks) and the wake-up queue (flush)
 * schedule on.
 */
public class DelayedTaskRunnerTest {

	/** A due task runs even when a task more than 24.8 days later (a long refresh) is queued. */
	@Test
	public void dueTaskRunsBeforeOneMonthsLater() throws Exception {
		final DelayedTaskRunner runner = new DelayedTaskRunner(5, "TestTaskHandler");
		final boolean[] ran = new boolean[1];
		runner.schedule(new Runnable() {
			public void run() {
			}
		}, 30L * 24 * 3600 * 1000);
		runner.schedule(new Runnable() {
			public void run() {
				synchronized (ran) {
					ran[0] = true;
					ran.notifyAll();
				}
			}
		}, 0L);
		synchronized (ran) {
			if (!ran[0]) ran.wait(3000);
		}
		runner.clearTasks();
		assertTrue(ran[0]);
	}
}
