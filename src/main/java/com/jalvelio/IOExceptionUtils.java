package com.jalvelio;

import com.jalvelio.common.StringResource;

import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.FileSystemException;
import java.nio.file.NoSuchFileException;

/**
 * Describes I/O failures for messages.
 */
public final class IOExceptionUtils {
    private IOExceptionUtils() {
    }

    /** A reason for the failure, in the user's language where it is a known kind. */
    public static String getReason(StringResource strRes, IOException exception) {
        if (exception instanceof AccessDeniedException) {
            return strRes.getString("io.access.denied");
        }
        if (exception instanceof NoSuchFileException) {
            return strRes.getString("io.no.such.file");
        }
        if (exception instanceof FileSystemException && ((FileSystemException) exception).getReason() != null) {
            return ((FileSystemException) exception).getReason();
        }
        return exception.getMessage() != null ? exception.getMessage() : exception.getClass().getSimpleName();
    }
}
