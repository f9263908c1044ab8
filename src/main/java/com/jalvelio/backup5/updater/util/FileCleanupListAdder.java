/*
 * Callback that receives a path to clean up; usable as a lambda.
 */
package com.jalvelio.backup5.updater.util;

import java.io.File;

@FunctionalInterface
public interface FileCleanupListAdder
{
    void add(File path);
}
