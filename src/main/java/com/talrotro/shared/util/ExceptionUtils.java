package com.talrotro.shared.util;

import java.util.Optional;

/**
 * Carries checked exceptions through code that may only throw unchecked ones (streams,
 * spliterators) and finds causes in exception chains.
 */
public final class ExceptionUtils {

    /**
     * The unchecked wrapper {@link #pack} puts around a checked exception.
     */
    private static final class PackedException extends RuntimeException {
        PackedException(Throwable cause) {
            super(cause);
        }
    }

    private ExceptionUtils() {
    }

    /**
     * Returns a runtime exception as it is, and wraps anything else.
     */
    public static RuntimeException pack(Throwable t) {
        return (t instanceof RuntimeException) ? (RuntimeException) t : new PackedException(t);
    }

    /**
     * Takes off the wrappers {@link #pack} put on.
     */
    public static Throwable unpack(Throwable t) {
        Throwable result = t;
        while (result instanceof PackedException && result.getCause() != null) {
            result = result.getCause();
        }
        return result;
    }

    public static <X extends Throwable> void throwIfInstanceOf(Throwable t, Class<X> type) throws X {
        if (type.isInstance(t)) {
            throw type.cast(t);
        }
    }

    /**
     * Throws the packed exception inside {@code t} if it is of the given type.
     */
    public static <X extends Throwable> void throwCauseIfInstanceOf(Throwable t, Class<X> type) throws X {
        throwIfInstanceOf(unpack(t), type);
    }

    @SafeVarargs
    public static boolean isCausedBy(Throwable exception, Class<? extends Throwable>... causalExceptionClasses) {
        return com.jalvelio.common.ExceptionUtils.isCausedBy(exception, causalExceptionClasses);
    }

    public static <T> Optional<T> getCausalException(Throwable exception, Class<? extends Throwable> causalExceptionClass) {
        return com.jalvelio.common.ExceptionUtils.getCausalException(exception, causalExceptionClass);
    }
}
