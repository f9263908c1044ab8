package com.jalvelio.common;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.concurrent.Callable;

/**
 * Provides methods to run or call specific operations which can throw specific exceptions. Thereby handling InterruptedExceptions
 * and converting IOExceptions to CalculationExecutionException. This means the calculation yields an error instead of standard Exception or Throwable.
 * InterruptedExceptions will be thrown without nesting them into other Exceptions. IOExceptions will be converted and nested into
 * {@link CalculationExecutionException}
 */
public class ScanCalculationSupport {

    @FunctionalInterface
    public interface IOOperation {
        void run() throws IOException;
    }

    /**
     * Narrows Callable's throws clause to IOException so the lambda can also be used as a
     * Callable.
     */
    @FunctionalInterface
    public interface IOCallable<T> extends Callable<T> {
        @Override
        T call() throws IOException;
    }

    private ScanCalculationSupport() {
        // not to be instantiated
    }

    /**
     * InterruptedIOException is an IOException, so it must be caught first. It becomes an
     * InterruptedException with the original as cause. Other IOExceptions are wrapped in
     * CalculationExecutionException; unchecked exceptions pass through unchanged.
     */
    public static void run(IOOperation operation) throws InterruptedException, CalculationExecutionException {
        try {
            operation.run();
        } catch (InterruptedIOException ex) {
            final InterruptedException interruptedException = new InterruptedException();
            interruptedException.initCause(ex);
            throw interruptedException;
        } catch (IOException ex) {
            throw new CalculationExecutionException(ex);
        }
    }

    /**
     * Same exception mapping as run, returning the callable's result.
     */
    public static <T> T call(IOCallable<T> callable) throws InterruptedException, CalculationExecutionException  {
        try {
            return callable.call();
        } catch (InterruptedIOException ex) {
            final InterruptedException interruptedException = new InterruptedException();
            interruptedException.initCause(ex);
            throw interruptedException;
        } catch (IOException ex) {
            throw new CalculationExecutionException(ex);
        }
    }

}
