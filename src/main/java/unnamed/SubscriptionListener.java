/*
 * Callback that receives a subscription name and its values when they change.
 */
package unnamed;

public interface SubscriptionListener
{

    public abstract void onSubscriptionChanged(String s, String values[]);
}
