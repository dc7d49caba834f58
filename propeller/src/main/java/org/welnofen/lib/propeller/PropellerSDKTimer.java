/*
 * Runs a Runnable after a delay counted in grains, once or repeatedly, on the Timer's own thread.
 * start schedules a fresh task that sleeps one grain at a time and checks shared flags between
 * sleeps. pause makes the task block on the timer's monitor, and resume or stop wake it through
 * notifyAll.
 */
package org.welnofen.lib.propeller;

import java.util.Timer;
import java.util.TimerTask;

final class PropellerSDKTimer extends Timer {
    public static final long TIMER_GRAIN_1_SECOND = 1000;

    /**
     * Counts grains, not milliseconds: delay 5 with the 1-second grain fires after about 5 s.
     */
    private long mDelay;
    private long mGrain;
    private boolean mPaused;
    private boolean mRepeatable;
    private boolean mRunning;
    private Runnable mRunnable;
    /**
     * Replaced on each start, so an older task can see that it is stale.
     */
    private PropellerSDKTimerTask mTimerTask;

    public PropellerSDKTimer(final Runnable runnable, final long delay) {
        this(runnable, delay, TIMER_GRAIN_1_SECOND, false);
    }

    public PropellerSDKTimer(final Runnable runnable, final long delay,
                             final long grain, final boolean repeatable) {
        super();

        mDelay = delay < 0 ? 0 : delay;
        mGrain = grain;
        mRepeatable = repeatable;
        mRunnable = runnable;
        mRunning = false;
        mPaused = false;
    }

    /**
     * Fires at once; the waiting is done by the task's own sleep loop.
     */
    public synchronized void start() {
        if (mRunning || mRunnable == null) return;

        mRunning = true;
        mTimerTask = new PropellerSDKTimerTask();

        schedule(mTimerTask, 0);
    }

    public synchronized void stop() {
        if (!mRunning) return;

        mRunning = false;
        mPaused = false;

        notifyAll();
    }

    public synchronized void pause() {
        if (!mRunning || mPaused) return;

        mPaused = true;
    }

    public synchronized void resume() {
        if (!mRunning || !mPaused) return;

        mPaused = false;

        notifyAll();
    }

    public synchronized boolean isRunning() {
        return mRunning;
    }

    // A task left behind by stop and start within one grain is no longer the running one.
    private synchronized boolean isRunning(final TimerTask timerTask) {
        return mRunning && mTimerTask == timerTask;
    }

    public synchronized boolean isPaused() {
        return mPaused;
    }

    private class PropellerSDKTimerTask extends TimerTask {

        @Override
        public void run() {
            // A delay of 0 skips the loop, so the runnable is never called.
            int counter = 0;

            while (counter < mDelay && isRunning(this)) {
                try {
                    Thread.sleep(mGrain);

                } catch (InterruptedException interruptedException) {
                    break;
                }

                if (isPaused()) {
                    // Checked again under the timer's lock, so a resume or stop just before the
                    // wait is not missed.
                    synchronized (PropellerSDKTimer.this) {
                        try {
                            while (mPaused && mTimerTask == this) PropellerSDKTimer.this.wait();

                        } catch (InterruptedException interruptedException) {
                            break;
                        }
                    }
                }

                // The grain slept before a pause still counts once the task resumes.
                ++counter;

                if (counter >= mDelay) {
                    // A repeating timer only ends through stop, which is checked again before each
                    // run.
                    if (mRepeatable && isRunning(this)) {
                        counter = 0;

                        mRunnable.run();

                    } else if (isRunning(this)) {
                        // Stopping first makes isRunning() report false while the runnable runs,
                        // so a start() made from inside the runnable schedules a new task.
                        stop();

                        mRunnable.run();
                    }
                }
            }

        }
    }

}
