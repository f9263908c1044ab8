package com.jalvelio.cloud;

import java.util.Optional;

/**
 * Gives the string resource key of the analysis issue that reports an exception of a class.
 */
public interface ExceptionClassToAnalysisIssueTranslator {
    Optional<String> translate(Class<? extends Throwable> exceptionClass);

    /**
     * The key for exceptions that have no issue of their own.
     */
    String translateUnhandled();
}
