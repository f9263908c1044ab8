/*
 * Contract that takes a file to delete and a name to rename it to if it is locked, and returns a
 * boolean outcome.
 */
package com.jalvelio.backup5.updater.util;

import java.io.File;

public interface Shredder
{
    boolean deleteOrRenameIfLocked(File deleted, File renamed);
}
