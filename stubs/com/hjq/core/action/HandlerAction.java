// Stand-in for the com.hjq.core library (not served by any registry): only the members this app calls.
package com.hjq.core.action;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/** Posts work on the main thread, tagged with the implementing object so removeCallbacks() drops only its own work. */
public interface HandlerAction {

    Handler HANDLER = new Handler(Looper.getMainLooper());

    default boolean postDelayed(Runnable runnable, long delayMillis) {
        long delay = Math.max(delayMillis, 0);
        return HANDLER.postAtTime(runnable, this, SystemClock.uptimeMillis() + delay);
    }

    default void removeCallbacks() {
        HANDLER.removeCallbacksAndMessages(this);
    }
}
