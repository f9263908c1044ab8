/*
 * Writes a startup banner to an SLF4J logger at info level. It logs a localized start message,
 * then one line each for the jar, selected system properties, the operating system and the JVM.
 * Every line except the first goes through format, which pads the label so the values line up in
 * one column.
 */
package com.jalvelio.common.app;

import com.jalvelio.common.StringResource;
import com.jalvelio.shared.app.ApplicationInfo;
import com.google.common.base.Joiner;
import com.google.common.base.Strings;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;

import org.slf4j.Logger;

public class ApplicationInfoLogger {

	/**
	 * This is the padded width of the label plus ": ". Longer labels are not cut, so their values
	 * simply start further right.
	 */
	private static final int NAME_COLUMN_WIDTH = 25;

	private final StringResource strRes;
	private final String applicationName;

	public ApplicationInfoLogger(StringResource strRes, String applicationName) {
		this.strRes = strRes;
		this.applicationName = applicationName;
	}

	private String format(String name, String value) {
		// For example, format("os.name", "x") pads "os.name: " (9 characters) with 16 spaces up to
		// 25, then appends "x".
		return Strings.padEnd(name + ": ", NAME_COLUMN_WIDTH, ' ') + value;
	}

	public void log(Logger logger, ApplicationInfo applicationInfo) {
		logger.info(strRes.format("application.started", applicationInfo.getClientEdition(),
				applicationName, applicationInfo.getClientBranch()));

		// The jar file name is the label here, so the long version appears next to the file it was
		// read from.
		logger.info(format(applicationInfo.getJarName(), applicationInfo.getLongClientVersion()));
		// An unset property comes back as null, and the concatenation in format prints it as the
		// text null.
		logger.info(format("user.dir", System.getProperty("user.dir")));
		logger.info(format("user.home", System.getProperty("user.home")));
		logger.info(format("os.name", System.getProperty("os.name")));

		logger.info(format("java.runtime.name", System.getProperty("java.runtime.name")));
		logger.info(format("java.vm.name", System.getProperty("java.vm.name")));
		logger.info(format("java.home", System.getProperty("java.home")));
		logger.info(format("java.ext.dirs", System.getProperty("java.ext.dirs")));
		logger.info(format("java.version", System.getProperty("java.version")));
		logger.info(format("java.vm.info", System.getProperty("java.vm.info")));
		logger.info(format("java.vm.vendor", System.getProperty("java.vm.vendor")));

		final OperatingSystemMXBean osBean =
				ManagementFactory.getOperatingSystemMXBean();
		logger.info(format("Available Processors", Integer.toString(osBean.getAvailableProcessors())));
		logger.info(format("OS Architecture", osBean.getArch()));
		logger.info(format("OS Version", osBean.getVersion()));

		final RuntimeMXBean runtimeBean = ManagementFactory.getRuntimeMXBean();
		logger.info(format("VM Instance Name", runtimeBean.getName()));

		// These are the JVM's input arguments, not the ones passed to main. They are joined with
		// ", " inside brackets, so an empty list logs as [].
		logger.info(format("Command line arguments", "[" + Joiner.on(", ").join(runtimeBean.getInputArguments()) + "]"));
	}
}
