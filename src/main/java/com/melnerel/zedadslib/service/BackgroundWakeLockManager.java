/*
 * Process-wide holder of one partial wake lock that keeps the CPU running while the background
 * services work. Callers acquire before starting a service, and the service releases when its work
 * ends.
 */
package com.melnerel.zedadslib.service;

import android.content.Context;
import android.os.PowerManager;

class BackgroundWakeLockManager {

    private static BackgroundWakeLockManager instance;

    private final PowerManager.WakeLock wakeLock;

    static BackgroundWakeLockManager getInstance(Context context) {
        if (instance == null) {
            instance = new BackgroundWakeLockManager(context);
        }
        return instance;
    }

    private BackgroundWakeLockManager(Context context) {
        // The application context keeps the singleton from holding on to a shorter-lived context.
        PowerManager powerManager = (PowerManager) context.getApplicationContext()
                .getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                getClass().getSimpleName());
        // With reference counting, two overlapping acquires keep the lock until both releases
        // happen.
        wakeLock.setReferenceCounted(true);
    }

    void acquire() {
        wakeLock.acquire();
    }

    void release() {
        // Skipping release when not held avoids the exception an under-locked release throws.
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }
}
