package com.lansanix.tools.screcord.Utils;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Counts the seconds of a recording. start() ticks once a second, on the timer's own thread, to
 * the registered TimerUpdate with the time as "HH:mm:ss"; stop() ends the ticks and keeps the
 * count, so getTime() still gives the last run's seconds until the next start().
 */
public class TimerHelper {
    private static final TimerHelper instance = new TimerHelper();
    private Timer timer;
    private volatile int seconds;
    private volatile TimerUpdate listener;

    public interface TimerUpdate {
        void timeUpdate(String timeString, int timerMs);

        void timeStop(int timerMs);
    }

    public static TimerHelper getInstance() {
        return instance;
    }

    public synchronized void start() {
        // A start while running restarts the count from 0, with no timeStop for the old run.
        if (timer != null) {
            timer.cancel();
        }
        seconds = 0;
        // Daemon thread: a running timer doesn't keep the JVM from exiting.
        timer = new Timer("record_timer", true);
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                int now = ++seconds;
                TimerUpdate update = listener;
                if (update != null) {
                    // The first tick comes after one second, so now is always 1 or more. now =
                    // 3725 gives "01:02:05" and 3725000; hours are not capped at 99.
                    update.timeUpdate(String.format(Locale.US, "%02d:%02d:%02d", now / 3600, now / 60 % 60, now % 60), now * 1000);
                }
            }
        }, 1000, 1000);
    }

    public synchronized void stop() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        // timeStop fires even when no timer was running, with the kept seconds.
        TimerUpdate update = listener;
        if (update != null) {
            update.timeStop(seconds * 1000);
        }
    }

    /** Seconds of the current run, or of the last one once stopped. */
    public int getTime() {
        return seconds;
    }

    public void registerListener(TimerUpdate listener) {
        this.listener = listener;
    }

    public void unregisterListener() {
        listener = null;
    }
}
