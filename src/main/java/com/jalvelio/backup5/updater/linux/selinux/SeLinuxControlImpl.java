/*
 * Restores SELinux security contexts by writing the requested paths into a temporary file, one
 * absolute path per line, and running restorecon with -v -f on that file through the Executor. The
 * discovery object decides whether anything runs at all. Without SELinux the call is a logged
 * no-op. With SELinux present but no restorecon found, it throws an IOException. After a run, the
 * output is logged at info level, or at error level on a non-zero exit, and the temporary file is
 * deleted whatever the outcome.
 */
package com.jalvelio.backup5.updater.linux.selinux;

import com.jalvelio.backup5.updater.util.ExecResult;
import com.jalvelio.backup5.updater.util.Executor;
import com.jalvelio.backup5.updater.util.FileSystemOps;
import com.jalvelio.backup5.updater.util.Logger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Optional;

/**
 * Default implementation of {@link SeLinuxControl}.
 * It uses {@code restorecon}.
 */
public class SeLinuxControlImpl implements SeLinuxControl {

    private final SeLinuxDiscovery _discovery;
    private final Executor _executor;
    private final FileSystemOps _fsOps;
    private final Logger _logger;

    public SeLinuxControlImpl(SeLinuxDiscovery discovery, Executor executor, FileSystemOps fsOps, Logger logger) {
        _discovery = discovery;
        _executor = executor;
        _fsOps = fsOps;
        _logger = logger;
    }

    @Override
    public void restoreSecurityContexts(List<Path> entries) throws IOException, InterruptedException {
        // Presence is checked before looking up restorecon, so a system without a selinuxfs mount
        // never fails because the binary is missing.
        if (!_discovery.isPresent()) {
            _logger.info("SELinux not detected, not restoring security contexts");
            return;
        }
        Optional<Path> restoreCon = _discovery.getRestoreCon();
        if (!restoreCon.isPresent()) {
            throw new IOException("SELinux detected but restorecon not found, unable to restore security contexts");
        }
        restoreSecurityContexts(restoreCon.get(), entries);
    }

    private void restoreSecurityContexts(Path restoreCon, List<Path> items) throws IOException, InterruptedException {
        _logger.info("Restoring SELinux security contexts");
        // The temporary file is created outside the try, so if creation fails there is nothing to
        // clean up. Once it exists, the finally block removes it even when writing or running
        // restorecon throws.
        Path inputFile = _fsOps.createTempFile("restorecon", ".txt");
        try {
            writeInputFile(inputFile, items);
            final ExecResult result;
            try {
                result = execRestoreCon(restoreCon, inputFile);
            }
            catch (IOException ex) {
                // Only an IOException from launching the process is wrapped here; an
                // InterruptedException passes through unchanged.
                throw new IOException("Error invoking restorecon to restore SELinux security contexts", ex);
            }
            // Output is logged before the exit code is checked, so restorecon's messages reach the
            // log even when the restore then fails.
            logOutput(result);
            if (result.getReturnCode() != 0) {
                throw new IOException("Error restoring SELinux security contexts. restorecon exited with " +
                                      result.getReturnCode());
            }
            _logger.info("Successfully restored SELinux security contexts");
        } finally {
            deleteQuietly(inputFile);
        }
    }

    private void writeInputFile(Path inputFile, List<Path> items) throws IOException {
        // The file is opened with WRITE but not CREATE, so this relies on the temporary file
        // already existing.
        try (BufferedWriter writer = _fsOps.newBufferedWriter(inputFile, StandardOpenOption.WRITE)) {
            for (Path item : items) {
                writer.write(item.toAbsolutePath().toString());
                writer.newLine();
            }
        }
        catch (IOException ex) {
            throw new IOException("Error preparing restorecon input file to restore SELinux security contexts", ex);
        }
    }

    private ExecResult execRestoreCon(Path restoreCon, Path inputFile) throws IOException, InterruptedException {
        String[] cmd = {
                restoreCon.toString(),
                "-v",
                "-f",
                inputFile.toString()
        };
        return _executor.exec(_logger, cmd);
    }

    private void logOutput(ExecResult result) throws IOException {
        String outputLine;
        // The exit code sets the level for every line, so an exit code of 1 sends all output lines
        // to error.
        boolean failed = result.getReturnCode() != 0;
        BufferedReader r = new BufferedReader(new StringReader(result.getOutput()));
        while ((outputLine = r.readLine()) != null) {
            if (failed) {
                _logger.error(outputLine);
            }
            else {
                _logger.info(outputLine);
            }
        }
    }

    /**
     * Deletion errors are swallowed so that a cleanup failure in the finally block cannot replace
     * the exception from the restore itself.
     */
    private void deleteQuietly(Path inputFile) {
        try {
            _fsOps.deleteIfExists(inputFile);
        }
        catch (IOException ex) {
            // Ignore
        }
    }
}
