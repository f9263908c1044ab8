/*
 * Runs the rman binary with a script fed through standard input and sends its output to line
 * consumers. The two public methods either join separate commands into a script or write output to
 * files, optionally copying it to an extra consumer. Both go through the private invokeRmanScript,
 * which builds the executable path and command line from oracleHome. Both then pass its exit code
 * to throwIfRmanFailed.
 */
package com.jalvelio.orarman.interop;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileService;
import com.jalvelio.orarman.RmanDumpFileService;
import com.google.common.base.Preconditions;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.codehaus.plexus.util.cli.CommandLineException;
import org.codehaus.plexus.util.cli.CommandLineUtils;
import org.codehaus.plexus.util.cli.Commandline;
import org.codehaus.plexus.util.cli.StreamConsumer;
import org.codehaus.plexus.util.cli.WriterStreamConsumer;

public class RmanInvoker {
	private static final String RMAN_BINARY_NAME = "rman";
	private final String oracleHome;
	private final StringResource strRes;
	private final FileService fileService;
	private final RmanDumpFileService rmanDumpFileService;

	public RmanInvoker(String oracleHome, StringResource strRes, FileService fileService, RmanDumpFileService rmanDumpFileService) {
		// Null is stored as "", and "" means the bare binary name is run with no ORACLE_HOME set.
		this.oracleHome = oracleHome == null ? "" : oracleHome;
		this.strRes = strRes;
		this.fileService = fileService;
		this.rmanDumpFileService = rmanDumpFileService;
	}

	public void invokeRmanCommands(StreamConsumer stdOutConsumer, StreamConsumer stdErrConsumer, String... rmanCommands)
			throws RmanInvokerException {
		// A null varargs array gives an empty script, so rman still starts with empty input.
		if (rmanCommands == null)
			rmanCommands = new String[0];

		// The commands "BACKUP DATABASE;" and "EXIT;" become two lines joined by the platform
		// separator.
		String rmanScript = Stream.of(rmanCommands).collect(Collectors.joining(System.lineSeparator()));

		throwIfRmanFailed(invokeRmanScript(stdOutConsumer, stdErrConsumer, rmanScript));
	}

	public void invokeRmanScript(Path stdOut, Path stdErr, String script, StreamConsumer additionalConsumer) throws RmanInvokerException {
		Preconditions.checkNotNull(stdOut, "stdOut can't be null");
		Preconditions.checkNotNull(stdErr, "stdErr can't be null");
		Preconditions.checkNotNull(script, "script can't be null");

		// Both writers stay open until rman has exited and are closed by try-with-resources. An
		// IOException from opening, writing or closing them is wrapped in RmanInvokerException.
		try (Writer stdOutWriter = rmanDumpFileService.newBufferedWriter(stdOut, StandardCharsets.UTF_8);
				Writer stdErrWriter = rmanDumpFileService.newBufferedWriter(stdErr, StandardCharsets.UTF_8)) {
			StreamConsumer err = new WriterStreamConsumer(stdErrWriter);
			StreamConsumer out = new WriterStreamConsumer(stdOutWriter);

			// With a tee, each line goes to the file first and then to the extra consumer.
			if (additionalConsumer != null) {
				err = new TeeStreamConsumer(err, additionalConsumer);
				out = new TeeStreamConsumer(out, additionalConsumer);
			}

			throwIfRmanFailed(invokeRmanScript(out, err, script));
		}
		catch (IOException e) {
			throw new RmanInvokerException(e);
		}
	}

	private int invokeRmanScript(StreamConsumer stdOutConsumer, StreamConsumer stdErrConsumer, String rmanScript)
			throws RmanInvokerException {
		// A missing consumer becomes one that drops lines, so the executor always has a target for
		// each stream.
		if (stdOutConsumer == null)
			stdOutConsumer = nullConsumer();
		if (stdErrConsumer == null)
			stdErrConsumer = nullConsumer();

		try {
			String rmanExecutable = getRmanExecPath();
			Commandline cmdLine = setupCommandline(rmanExecutable);

			// The script reaches rman as UTF-8 bytes on its standard input.
			InputStream stdIn = new ByteArrayInputStream(rmanScript.getBytes(StandardCharsets.UTF_8));

			return CommandLineUtils.executeCommandLine(cmdLine, stdIn, stdOutConsumer, stdErrConsumer);
		}
		catch (CommandLineException e) {
			throw new RmanInvokerException(e);
		}
	}

	private static void throwIfRmanFailed(int exitCode) throws RmanNonZeroExitCodeException {
		// Any nonzero code, negative ones included, counts as failure.
		if (exitCode != 0) {
			throw new RmanNonZeroExitCodeException(exitCode);
		}
	}

	private String getRmanExecPath() throws RmanInvokerException {
		if (oracleHome.isEmpty())
			return RMAN_BINARY_NAME;
		Path oracleHomePath = Paths.get(oracleHome);
		// A configured home that is not a directory fails here, before any process starts.
		if (!fileService.isDirectory(oracleHomePath)) {
			throw new OracleHomeNotFoundException(oracleHomePath, strRes);
		}

		// Home /u01/app/oracle gives /u01/app/oracle/bin/rman.
		return oracleHomePath.resolve("bin").resolve(RMAN_BINARY_NAME).toAbsolutePath().toString();
	}

	private StreamConsumer nullConsumer() {
		return line -> {
		};
	}

	private Commandline setupCommandline(String rmanExecutable) {
		Commandline cmdLine = new Commandline(rmanExecutable);
		// ORACLE_HOME is added to the child's environment only when a home was given.
		if (!oracleHome.isEmpty()) {
			cmdLine.addEnvironment("ORACLE_HOME", oracleHome);
		}
		return cmdLine;
	}
}
