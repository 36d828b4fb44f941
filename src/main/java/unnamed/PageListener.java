/*
 * Callback that receives each wrapped line with its zero-based index, plus a flush call.
 */
package unnamed;

public interface PageListener
{
	public void flush();
	public void onPage(int index, String text);
}
