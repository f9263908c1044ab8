/*
 * Searches the cause chain of a throwable, starting with the throwable itself, for given exception
 * types.
 */
package com.jalvelio.common;

import java.util.Optional;

public class ExceptionUtils {

    private ExceptionUtils() {
    }

    @SafeVarargs
    public static boolean isCausedBy(final Throwable exception, final Class<? extends Throwable>... causalExceptionClasses) {
        int index = 0;
        // Classes match in order, each on a throwable deeper than the last match. A
        // RuntimeException caused by an IOException matches (RuntimeException, IOException) but
        // not (IOException, RuntimeException). Passing no classes gives true.
        for (Throwable ex = exception; null != ex && index < causalExceptionClasses.length; ex = ex.getCause()) {
            if (causalExceptionClasses[index].isAssignableFrom(ex.getClass())) {
                ++index;
            }
        }

        return index >= causalExceptionClasses.length;
    }

    public static <T> Optional<T> getCausalException(final Throwable exception, final Class<? extends Throwable> causalExceptionClass) {
        for (Throwable t = exception; null != t; t = t.getCause()) {
            if (causalExceptionClass.isInstance(t)) {
                @SuppressWarnings("unchecked")
                T result = (T)t;
                return Optional.of(result);
            }
        }
        return Optional.empty();
    }
}
