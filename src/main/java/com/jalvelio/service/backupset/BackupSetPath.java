/*
 * Supplies the path of a backup set through a single getter.
 */
package com.jalvelio.service.backupset;

import java.nio.file.Path;

public interface BackupSetPath
{
	Path get();
}
