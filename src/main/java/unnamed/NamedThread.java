package unnamed;

/**
 * A thread named after the class of the work it runs, so thread names in logs tell the workers
 * apart.
 */
public final class NamedThread extends Thread
{
	public NamedThread(Runnable target)
	{
		super(target, target.getClass().getName());
	}
}
