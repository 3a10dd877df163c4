/*
 * Reposts one Runnable on the main looper after each run, and a shared running flag decides
 * whether the next run happens. The repeat itself only runs on the main thread.
 */
package com.mivorio.dev453956.app849486;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task again and again, one interval apart, on the main thread. Callers start it by
 * posting repeatRunnable on handler after interval and setting running; they stop it by removing
 * repeatRunnable from handler and clearing running. The running flag keeps the repeat from being
 * posted twice.
 */
public class RepeatingRunner {

    /**
     * True while the repeat is posted. Set and cleared by the callers.
     */
    public boolean running;

    /**
     * Delay between two runs, in milliseconds.
     */
    public long interval = 500;

    /**
     * Main-thread handler the repeat is posted on.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Runs the wrapped task and, while running is set, posts itself again after interval.
     */
    public final Runnable repeatRunnable;

    public RepeatingRunner(final Runnable task) {
        repeatRunnable = new Runnable() {
            @Override
            public void run() {
                // A run that was already queued when running was cleared does nothing.
                if (!running) {
                    return;
                }
                task.run();
                // Checked again after the task, so a task that clears running stops the repeat
                // from inside without a further post.
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
