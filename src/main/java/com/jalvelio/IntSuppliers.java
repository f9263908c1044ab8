package com.jalvelio;

import java.util.function.IntSupplier;

/**
 * Helpers for int suppliers.
 */
public final class IntSuppliers {
    private IntSuppliers() {
    }

    /** A supplier that asks the given one once, on first use, and then keeps its value. */
    public static IntSupplier memorize(IntSupplier supplier) {
        return new IntSupplier() {
            private boolean known;
            private int value;

            @Override
            public synchronized int getAsInt() {
                if (!known) {
                    value = supplier.getAsInt();
                    known = true;
                }
                return value;
            }
        };
    }
}
