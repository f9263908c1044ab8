/*
 * Removes old JRE installations from the installation directory while keeping the one the running
 * JVM comes from. run checks that the container folder exists and lists its subdirectories. It
 * deletes each subdirectory that does not hold java.home, then removes three fixed folders. Any
 * exception is logged and not rethrown, so a failed run leaves no error for the caller.
 */
package com.jalvelio.agentservice.cleanup;

import com.jalvelio.cleanup.services.JreCleanupService;
import com.jalvelio.shared.startup.AppLocations;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class JreCleanupTask
		implements JreCleanupService {
	private static final Logger LOGGER = LoggerFactory.getLogger(JreCleanupTask.class);

	static final String JRE_FOLDER_NAME = "a5jre";

	private final FileServices fileServices;
	private final File installationPath;

	@Autowired
	public JreCleanupTask(FileServices fileServices, AppLocations appLocations) {
		this.fileServices = fileServices;
		// Throws NullPointerException at construction when the install directory is unknown.
		this.installationPath =
				Preconditions.checkNotNull(appLocations.getInstallDir(), "installationPath");
	}

	/**
	 * Returns null when the java.home system property is unset, which makes run abort.
	 */
	private File findCurrentJrePath() {
		String str = System.getProperty("java.home");
		if (str == null) {
			return null;
		}

		return new File(str);
	}

	@Override
	public void run() {
		LOGGER.info("JRE cleanup starting.");

		try {
			File jreContainer = new File(installationPath, JRE_FOLDER_NAME);
			if (!fileServices.exists(jreContainer)) {
				LOGGER.warn(
						"JRE container folder does not exist. (path="
								+ jreContainer.getAbsolutePath() + ")");
				return;
			}

			File[] directories = fileServices.listDirectories(jreContainer);
			if (directories == null || directories.length == 0) {
				LOGGER.warn(
						"JRE container folder is empty. (path="
								+ jreContainer.getAbsolutePath() + ")");
				return;
			}

			File currentJre = findCurrentJrePath();
			if (currentJre == null) {
				LOGGER.warn("Current JRE not found, cleanup aborted.");
				return;
			}

			LOGGER.info("Current JRE path is: " + currentJre.getAbsolutePath());

			// Canonical paths are compared so links and relative segments cannot hide a match. A
			// directory is kept if it equals java.home or contains it: jre8 with java.home
			// jre8/jre gives a prefix match on "jre8" plus the separator. Appending the separator
			// stops "jre8" from matching "jre8u2".
			String currentJrePath = currentJre.getCanonicalPath();
			for (File jre : directories) {
				String jrePath = jre.getCanonicalPath();
				if (!currentJrePath.equals(jrePath)
						&& !currentJrePath.startsWith(jrePath + File.separator)) {
					deleteJre(jre);
				}
			}

			// These three folders are removed whenever they are directories, with no comparison
			// against the running JRE.
			deleteJre(new File(installationPath, "java"));
			deleteJre(new File(installationPath, "java64"));
			deleteJre(new File(installationPath, "jre"));
		} catch (Exception ex) {
			LOGGER.error("JRE cleanup failed.", ex);
		} finally {
			LOGGER.info("JRE cleanup finished.");
		}
	}


	/**
	 * Skips anything that is not a directory. A failed deletion is only logged, so the remaining
	 * JREs are still processed.
	 */
	private void deleteJre(File jre) {
		if (!fileServices.isDirectory(jre)) {
			return;
		}

		String jrePath = jre.getAbsolutePath();

		LOGGER.info("Removing old JRE: " + jrePath);

		try {
			fileServices.deleteDirectory(jre);
		} catch (IOException ex) {
			LOGGER.warn("Failed to remove old JRE: " + jrePath, ex);
		}
	}

}
