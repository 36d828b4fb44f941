/*
 * Runs animations on a background thread that the constructor starts. addAnimation starts an
 * animation and wakes the loop. Each pass calls update on every started animation, removes those
 * that return false or were halted, tells their listeners, and then sleeps one frame. With an
 * empty list the thread waits on the lock until an add or stop; stop halts every animation and
 * ends the loop, which then clears the list.
 */
package unnamed;

import java.util.Vector;

public final class AnimationThread implements Runnable {
    /**
     * Frame rate and pixels per second come from system properties through TextUtils.parseIntOr,
     * with 30 and 1200 as the given defaults.
     */
    private static int defaultFps = TextUtils.parseIntOr(
            System.getProperty("com.nokia.mid.ui.frameanimator.fps"), 30);

    public final static int defaultPps = TextUtils.parseIntOr(
            System.getProperty("com.nokia.mid.ui.frameanimator.pps"), 1200);

    private Vector animations;
    private int pixelsPerSecond = 0;
    private final long frameDelayMs;
    private boolean running;

    private final Object lock = new Object();

    private AnimationListener listener;

    public AnimationThread(final AnimationListener changeListener) {
        this(changeListener, defaultFps, defaultPps);
    }

    private AnimationThread(final AnimationListener changeListener, final int fps,
            final int pixelsPerSecond) {
        // At 30 fps this is 33 ms. Rates above 1000 give 0, which makes run yield instead of
        // sleeping.
        this.frameDelayMs = 1000 / fps;
        this.animations = new Vector();
        this.running = true;
        this.pixelsPerSecond = pixelsPerSecond;
        listener = changeListener;

        final Thread thread =
                new Thread(this, (new StringBuffer()).append("Animater.").append(
                        System.currentTimeMillis()).toString());
        thread.start();
    }

    public final int getPixelsPerSecond() {
        return pixelsPerSecond;
    }

    public final void addAnimation(final Animation animation) {
        synchronized (lock) {
            animations.addElement(animation);
            // Starting under the lock sets the start time before the loop can see the entry and
            // call update.
            animation.start();
            lock.notifyAll();
        }
    }

    public final void stop() {
        synchronized (lock) {
            for (int i = 0; i < animations.size(); i++) {
                ((Animation) animations.elementAt(i)).halt();
            }

            running = false;
            lock.notifyAll();
        }
    }

    public final void run() {
        final boolean useSpin = frameDelayMs > 0;

        while (running) {
            if (animations.size() == 0) {
                synchronized (lock) {
                    try {
                        // Rechecked inside the lock so that an add or stop after the unlocked size
                        // check is not missed and the wait cannot block forever.
                        if (running && animations.size() == 0) {
                            lock.wait();
                        }
                    } catch (InterruptedException e) {}
                }
            } else {
                int count = animations.size();
                for (int i = 0; i < count; i++) {
                    boolean remove = false;

                    final Animation entry = (Animation) animations.elementAt(i);
                    if (entry.started) {
                        // An update that returns false ends the animation, and so does a halt from
                        // outside.
                        remove = !entry.update();
                    } else {
                        remove = true;
                    }

                    if (remove) {
                        // The animation's own listener is told first. The thread-level listener
                        // also gets onTransitionEnd, unless it is the same object, so no listener
                        // is told twice.
                        entry.halt();
                        final AnimationListener updateListener = entry.listener;
                        if (updateListener != null) {
                            updateListener.notifyOwner();
                            updateListener.onTransitionEnd(entry);
                        }

                        if (listener != null && listener != updateListener) {
                            listener.onTransitionEnd(entry);
                        }
                        animations.removeElementAt(i);
                        count = animations.size();
                        // Stepping back one index makes the loop revisit the slot that the next
                        // entry shifted into.
                        i--;
                    }

                    final AnimationListener updateListener = entry.listener;
                    if (!remove && updateListener != null) {
                        updateListener.notifyOwner();
                    }
                }

                // After each pass the thread-level listener is told once, whatever changed.
                if (listener != null) {
                    listener.notifyOwner();
                }

                if (useSpin) {
                    try {
                        Thread.sleep(frameDelayMs);
                    } catch (InterruptedException e) {}
                } else {
                    Thread.yield();
                }
            }
        }

        animations.removeAllElements();
    }
}
