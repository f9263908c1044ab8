package com.jalvelio.backup5.updater.activity;

import com.jalvelio.backup5.updater.util.Logger;
import com.jalvelio.backup5.updater.util.Util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.List;

/**
 * Moves all files from the source folder into the config folder. Properties files like 'service.properties'
 * are not overwritten but merged with the existing file, so that new keys are added.
 *
 */
public class MergeConfigFilesActivity extends AbstractUpdaterActivity {
	private final File sourceDir;

	private static final List<String> MERGE_PROP_FILES = Collections.singletonList("service.properties");

	public MergeConfigFilesActivity(Logger logger, File sourceDir) {
		super(logger);

		if (sourceDir == null) {
			throw new IllegalArgumentException("sourceDir may not be null");
		}

		this.sourceDir = sourceDir;
	}

	/**
	 * Rebuilds f's path relative to sourceDir under the config dir, so f must lie inside
	 * sourceDir. Example: sourceDir /tmp/u, file /tmp/u/a/b.conf gives <configDir>/a/b.conf.
	 */
	private File destinationFile(File f) {
		String fullFilePath = f.getAbsolutePath();
		String fullSourcePath = this.sourceDir.getAbsolutePath();
		return new File(this.getLocations().getConfigDir(), fullFilePath.substring(fullSourcePath.length()));
	}

	@Override
	public void perform() {
		this.logger.info("Merging files in [{0}] with files in [{1}]", this.getLocations().getConfigDir(), this.sourceDir);

		final boolean[] moveFailed = {false};
		Util.forEachFileRecursive(this.sourceDir, f -> {
			// Missing subdirectories are created in the config dir before a file is moved there.
			if (f.isDirectory()) {
				// Will remain in sourceDir, will need to delete the whole structure later
				return;
			}

			// Matched by file name at any depth. The source file is deleted whatever the merge
			// did, and the delete result is ignored.
			if (MERGE_PROP_FILES.contains(f.getName())) {
				this.logger.info("merge {0}", f.getName());
				File toPropFile = destinationFile(f);
				Util.mergeProperties(f, toPropFile, this.logger);
				f.delete();
			} else {
				File toFile = destinationFile(f);

				try {
					Files.createDirectories(toFile.toPath().getParent());
					Files.move(f.toPath(), toFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
				} catch (IOException e) {
					moveFailed[0] = true;
					this.logger.error("Could not move " + f.getName(), e);
				}
			}
		});

		// Removes sourceDir completely, unless a move failed; then it is kept.
		if (moveFailed[0]) {
			this.logger.info("Keeping [{0}] because not all files could be moved", this.sourceDir);
		} else {
			Util.deleteDir(this.sourceDir);
		}
	}
}
