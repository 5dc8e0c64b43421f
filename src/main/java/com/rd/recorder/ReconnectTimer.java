/*
 * Keeps reconnect timing in static state on the main looper. reset marks the start of the timeout
 * window. Each start cancels a pending attempt, then either queues one reconnect after 2 seconds
 * or, once more than timeoutMs has passed since reset, posts the timeout notice instead.
 */
package com.rd.recorder;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * 直播断开后的重连计时：每次 start 在间隔后重连一次，超过超时时间后结束直播
 */
final class ReconnectTimer {
    private static final int RETRY_DELAY_MS = 2000;

    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static int timeoutMs = 30 * 1000;
    /**
     * Set when the class loads, so without a reset the window counts from the first use of the
     * class.
     */
    private static long resetTime = SystemClock.elapsedRealtime();

    private static final Runnable reconnectTask = new Runnable() {
        @Override
        public void run() {
            RecorderManager.reconnectLive();
        }
    };

    private ReconnectTimer() {
    }

    /**
     * @return -1 when reconnecting is off (a timeout of 0 or less), otherwise 0
     */
    static int start() {
        if (timeoutMs <= 0) {
            return -1;
        }
        // Cancelling first keeps repeated start calls down to at most one pending reconnect.
        handler.removeCallbacks(reconnectTask);
        // For example, with a 30000 ms timeout, a start 31000 ms after reset posts the timeout
        // instead of a retry.
        if (SystemClock.elapsedRealtime() - resetTime > timeoutMs) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    RecorderManager.onReconnectTimeout();
                }
            });
        } else {
            handler.postDelayed(reconnectTask, RETRY_DELAY_MS);
        }
        return 0;
    }

    static void reset() {
        resetTime = SystemClock.elapsedRealtime();
    }

    static void setTimeoutMs(int value) {
        timeoutMs = value;
    }

    static int getTimeoutMs() {
        return timeoutMs;
    }
}
