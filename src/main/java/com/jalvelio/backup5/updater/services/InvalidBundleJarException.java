/*
 * Unchecked wrapper that names the bundle jar's absolute path and keeps the cause.
 */
package com.jalvelio.backup5.updater.services;

import java.io.File;

class InvalidBundleJarException extends RuntimeException
{
    InvalidBundleJarException(final File jarFile, final Throwable cause)
    {
        super("Invalid bundle jar: " + jarFile.getAbsolutePath(), cause);
    }
}
