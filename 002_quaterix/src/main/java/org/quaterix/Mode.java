/*
 * Tracks an on/off state that can also lapse after a timeout in seconds. A timeout of -1 means the
 * mode never expires. enable and disable return true only when the state actually flips.
 * isNotExpired combines the flag with the timer, which is restarted on every enable call.
 */
package org.quaterix;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents an enable/disable state of a mode that has an optional timeout.
 * This class is intended to use in multithreaded environment.
 */
public class Mode {
    private static final Logger log = LoggerFactory.getLogger(Mode.class);
    private final AtomicBoolean enabled = new AtomicBoolean();
    private final AtomicLong time = new AtomicLong();
    private final String modeName;

    private final long timeoutSec;
    private final long timeoutNano;

    public Mode(String modeName) {
        this(modeName, -1);
    }

    public Mode(String modeName, long timeoutSec) {
        this.modeName = modeName;
        this.timeoutSec = timeoutSec;
        this.timeoutNano = TimeUnit.SECONDS.toNanos(timeoutSec);
        if (timeoutSec != -1) {
            // The timer starts one full timeout in the past, so a new mode counts as expired until
            // it is enabled.
            time.set(System.nanoTime() - timeoutNano);
        }
    }

    public boolean enable() {
        return changeState(true);
    }

    public boolean disable() {
        return changeState(false);
    }

    public boolean isEnabled() {
        return enabled.get();
    }

    public boolean isExpired() {
        // Compares the elapsed nanoTime against the timeout. With 30 s, enabling at t=0 makes the
        // mode expire at t=30.
        return timeoutSec != -1 && System.nanoTime() - time.get() >= timeoutNano;
    }

    public boolean isNotExpired() {
        return isEnabled() && (timeoutSec == -1 || !isExpired());
    }

    private boolean changeState(boolean newState) {
        // compareAndSet succeeds only on a real change, so enabling an already enabled mode
        // returns false.
        boolean result = enabled.compareAndSet(!newState, newState);
        if (result) {
            log.debug("{} mode is {}", modeName, newState ? "activated" : "deactivated");
        }
        // The timer restarts even when the state did not change. Enabling again at t=20 returns
        // false but moves expiry to t=50.
        if (newState && timeoutSec != -1) {
            resetTimer();
        }
        return result;
    }

    private void resetTimer() {
        time.set(System.nanoTime());
    }

    public String getModeName() {
        return modeName;
    }

    @Override
    public String toString() {
        return modeName + " is " + (enabled.get() ? "enabled" : "disabled");
    }
}
