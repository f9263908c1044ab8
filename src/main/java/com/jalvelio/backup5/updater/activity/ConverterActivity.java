/*
 * Runs the converter bundle as a separate Java process when the update model contains it, and
 * otherwise returns after logging. The Java binary comes from JreFinder and the jar from the
 * model. The arguments point the converter from the install dir to the main files dir and pass the
 * brand short name. A non-zero exit, an I/O error or an interrupt raises ConverterFailedException
 * out of perform. setLocations must have been called first, since getLocations supplies the
 * install dir.
 */
package com.jalvelio.backup5.updater.activity;

import com.jalvelio.backup5.updater.model.BundleId;
import com.jalvelio.backup5.updater.model.UpdatesModel;
import com.jalvelio.backup5.updater.util.BrandNameFinder;
import com.jalvelio.backup5.updater.util.ExecResult;
import com.jalvelio.backup5.updater.util.JreFinder;
import com.jalvelio.backup5.updater.util.Logger;
import com.jalvelio.backup5.updater.util.Util;

import java.io.File;
import java.io.IOException;

/**
 * Invokes the converter when it was included in an update.
 * When the converter is not part of the update, this activity will do nothing.
 */
public class ConverterActivity extends AbstractUpdaterActivity {
	private final JreFinder jreFinder;
	private final File mainFilesDir;
	private final UpdatesModel updatesModel;
	private final BrandNameFinder brandNameFinder;

	public ConverterActivity(Logger logger, JreFinder jreFinder, File mainFilesDir, UpdatesModel updatesModel, BrandNameFinder brandNameFinder) {
		super(logger);
		this.jreFinder = jreFinder;
		this.mainFilesDir = mainFilesDir;
		this.updatesModel = updatesModel;
		this.brandNameFinder = brandNameFinder;
	}

	@Override
	public void perform() {
		if(!this.updatesModel.contains(BundleId.CONVERTER)) {
			this.logger.info("Converter not found, continuing...");
			return;
		}

		this.logger.info("Converter was found, invoking...");

		// JreFinder is given both the main files dir and the install dir to choose the Java
		// executable from.
		String javaPath = this.jreFinder.findJava(this.mainFilesDir, this.getLocations().getInstallDir());
		File converterFile = this.updatesModel.getBundleFile(BundleId.CONVERTER);

		// The Java path is wrapped in double quotes, as is each --key=value argument below.
		final String[] jar = new String[] {
			"\"" + javaPath + "\"",
			"-Dcrypto.policy=unlimited",
			"-jar",
			converterFile.getAbsolutePath()
		};

		final String[] args = new String[] {
			"\"--inputDir=" + this.getLocations().getInstallDir().getAbsolutePath() + "\"",
			"\"--outputDir=" + this.mainFilesDir.getAbsolutePath() + "\"",
			"\"--brandShortName=" + this.brandNameFinder.getBrandName().shortName + "\""
		};

		// Concatenates the two arrays: with 4 jar entries and 3 arguments the command has 7
		// elements, and the arguments start at index 4.
		final String[] processCommand = new String[jar.length + args.length];
		System.arraycopy(jar, 0, processCommand, 0, jar.length);
		System.arraycopy(args, 0, processCommand, jar.length, args.length);

		try {
			ExecResult exec = Util.exec(this.logger, processCommand);
			// The output is logged before the exit code is checked, so a failing run still leaves
			// its output in the log.
			this.logger.info("Converter output: " + exec.getOutput());
			if (exec.getReturnCode() != 0) {
				this.logger.error("Converter failed with code: " + exec.getReturnCode());
				throw new ConverterFailedException();
			}
		} catch (IOException | InterruptedException ex) {
			throw new ConverterFailedException(ex);
		}
	}

	/**
	 * Unchecked, so it passes out of perform, which declares no exceptions; both constructors use
	 * the same message.
	 */
	private static class ConverterFailedException extends RuntimeException {
		ConverterFailedException() {
			super("Converter failed, update aborted");
		}
		ConverterFailedException(Throwable cause) {
			super("Converter failed, update aborted", cause);
		}
	}
}
