/*
 * Base for timed animations driven by AnimationThread. start records the wall-clock start time and
 * sets the started flag the thread checks, and halt clears it. Subclasses implement update and use
 * isRunning and getProgress to compute each frame from elapsed time. The class also carries static
 * big-endian int and long byte-array helpers.
 */
package unnamed;

public abstract class Animation {
    private ListItem layoutBox;
    long durationMs;
    private long startTime;
    boolean started;
    public AnimationListener listener;
    private Easing easing;
    public Object tag;

    private boolean cancelled = false;

    protected Animation(Object layoutBox, long durationMs, Easing easing) {
        this.durationMs = durationMs;
        this.easing = easing;
        this.layoutBox = null;
    }

    protected final boolean isRunning() {
        // A duration of -1 keeps the animation running until halt is called; any other duration
        // ends it once the elapsed time reaches durationMs.
        return started && (durationMs == -1 || getElapsedTime() < durationMs);
    }

    protected final float getProgress(final boolean progress) {
        // Progress is elapsed time over duration, capped at 1 and passed through the easing when
        // one is set; for example 250 ms into a 1000 ms animation gives 0.25.
        float value = (float) (getElapsedTime()) / (float) durationMs;

        if (durationMs < 0) {
            value = -value;
        }

        if (value > 1.0F) {
            value = 1.0F;
        }

        if (easing == null) {
            return value;
        }
        
        float res = easing.apply(value);
        return res; 
    }

    public void start() {
        startTime = System.currentTimeMillis();
        started = true;
    }

    public void halt() {
        started = false;
    }

    public abstract boolean update();

    protected final long getElapsedTime() {
        return System.currentTimeMillis() - startTime;
    }

    public Animation() {
        cancelled = false;
    }

    /**
     * The first byte keeps its sign because it fills the top eight bits.
     */
    public static int readInt(final byte[] data, int offset) {
        int val = data[offset++] << 24;
        val |= (data[offset++] & 0xFF) << 16;
        val |= (data[offset++] & 0xFF) << 8;
        val |= (data[offset] & 0xFF);
        return val;
    }

    public static void writeInt(final int value, final byte[] data, int offset) {
        data[offset++] = (byte) (value >> 24);
        data[offset++] = (byte) (value >>> 16);
        data[offset++] = (byte) (value >>> 8);
        data[offset] = (byte) (value);
    }

    public static void writeLong(final long value, final byte[] data, int offset) {
        // The high half is written first, so the eight bytes from offset hold the value
        // big-endian.
        final int upper = (int) (value >>> 32);
        final int lower = (int) (value);
        writeInt(upper, data, offset);
        writeInt(lower, data, offset + 4);
    }
}
