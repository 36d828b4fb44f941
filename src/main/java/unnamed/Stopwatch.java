/*
 * Measures milliseconds since the last start call. Before any start, getElapsed returns 0, and
 * each start restarts the count from the current time.
 */
package unnamed;

public final class Stopwatch
{
	private long startTime;
	private long elapsed;
	
	private boolean started;
	
	public final synchronized void start()
	{
		startTime = System.currentTimeMillis();
		started = true;
	}
	
	public final synchronized long getElapsed()
	{
		if( started ) elapsed = System.currentTimeMillis() - startTime;
		return elapsed;
	}
	
	public final String toString() { return String.valueOf(getElapsed()); }
}
