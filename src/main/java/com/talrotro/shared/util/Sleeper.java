/*
 * Sleeps the calling thread for the whole duration despite interrupts. It fixes a deadline with
 * System.nanoTime, sleeps in a loop until that deadline, and puts the interrupt flag back once the
 * time is up.
 */
package com.talrotro.shared.util;

import java.time.Duration;

public final class Sleeper {

    private Sleeper() {
    }

    /**
     * Sleeps for the whole duration even when interrupted, and then restores the interrupt flag.
     */
    public static void sleepUninterruptibly(Duration duration) {
        boolean interrupted = false;
        long end = System.nanoTime() + duration.toNanos();
        try {
            // Each pass sleeps only what is left before the deadline, so a wake-up caused by an
            // interrupt sleeps again for the remainder. A zero or negative duration never enters
            // the loop.
            for (long remaining = duration.toNanos(); remaining > 0; remaining = end - System.nanoTime()) {
                try {
                    // The nanoseconds are split for the two-argument sleep: 1_500_000 remaining
                    // gives 1 ms plus 500000 ns.
                    Thread.sleep(remaining / 1_000_000L, (int) (remaining % 1_000_000L));
                } catch (InterruptedException ex) {
                    interrupted = true;
                }
            }
        } finally {
            if (interrupted) {
                // This runs in finally, so a caller checking the flag still sees an interrupt that
                // arrived during the sleep.
                Thread.currentThread().interrupt();
            }
        }
    }
}
