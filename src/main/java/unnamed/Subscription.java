/*
 * Records one subscription to a channel: the subscriber jid, application and module ids, a state
 * limited to 0, 1 or 2, and an optional channel path. Value equality covers all five fields.
 */
package unnamed;

/**
 * Keeps information about subscriptions.
 *
 */
public final class Subscription {
    /** jid */
    public Jid subscriber;
    /** application id */
    public String app;
    /** module id */
    public String mod;
    /** state */
    public short state;
    /** id of channel */
    public ResourcePath channel;

    /**
     * Creates new subscription
     * @param subscriber subscriber
     * @param app application id
     * @param mod module id
     * @param state state, one of 0, 1 or 2
     * @param channel channel path
     */
    public Subscription(Jid subscriber,String app, String mod, short state, ResourcePath channel) {
        this.subscriber = subscriber;
        this.app = app;
        this.mod = mod;
        this.channel = channel;
        // Any state outside 0 to 2 throws IllegalArgumentException; the other fields are assigned
        // first, but the object is not returned.
        switch(state) {
            case 0:
            case 1:
            case 2:
                this.state = state;
                break;
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * Prints fields in the order state, app, channel, mod, subscriber, which differs from the
     * constructor's order.
     */
    public String toString() {
        final StringBuffer sb = new StringBuffer();
        sb.append("Subscription[");
        sb.append("state=").append(state).append(',');
        sb.append("app=").append(app).append(',');
        sb.append("channel=").append(channel).append(',');
        sb.append("mod=").append(mod).append(',');
        sb.append("subscriber=").append(subscriber);
        sb.append("]");
        return sb.toString();
    }

    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }

        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }

        Subscription that = (Subscription) o;

        if ((this.state != that.state) ||
            !RecordReader.objectsEqual(this.subscriber, that.subscriber) ||
            !RecordReader.objectsEqual(this.mod, that.mod) ||
            !RecordReader.objectsEqual(this.app, that.app) ||
            !RecordReader.objectsEqual(this.channel, that.channel)) {
            return false;
        }

        return true;
    }

    /**
     * subscriber, app and mod must be non-null here or a NullPointerException follows, though
     * equals accepts them as null; only channel is checked for null. The state short is added
     * directly, so state 2 adds 2.
     */
    public int hashCode() {
        int result = subscriber.hashCode();
        result = (31 * result) + this.app.hashCode();
        result = (31 * result) + this.mod.hashCode();
        result = (31 * result) + this.state;
        result = (31 * result) + (this.channel == null ? 0 : this.channel.hashCode());
        return result;
    }
}
