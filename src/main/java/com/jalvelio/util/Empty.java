package com.jalvelio.util;

import java.util.Collections;
import java.util.List;

/**
 * Shared empty values.
 */
public final class Empty {
    private Empty() {
    }

    /** An immutable empty list. */
    public static <T> List<T> getList() {
        return Collections.emptyList();
    }
}
