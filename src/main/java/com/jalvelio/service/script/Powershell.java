package com.jalvelio.service.script;

import com.jalvelio.common.file.FileService;
import com.jalvelio.common.system.SystemService;
import com.google.common.base.Preconditions;

import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Finds the Windows PowerShell executable under the SystemRoot directory and builds argument
 * arrays that run either an inline command or a script file through it. It also probes the
 * installed major version by running PowerShell. The executable path is computed on first use and
 * cached in an instance field. exists and getVersion catch failures and report false or empty
 * instead of throwing.
 */
@Component
public class Powershell {
    private static final Logger LOGGER = LoggerFactory.getLogger(Powershell.class);

    private final SystemService systemService;
    private final FileService fileService;
    /**
     * Stays null until getPowershellLocation succeeds once, and then holds the full path to the
     * executable.
     */
    private String powershellLocation = null;

    @Autowired
    public Powershell(SystemService systemService, FileService fileService) {
        this.systemService = systemService;
        this.fileService = fileService;
    }

    public boolean exists() {
        try {
            // Any exception, including the one thrown when SystemRoot is unset, is reported as
            // false.
            return fileService.exists(fileService.toPath(getPowershellLocation()));
        } catch (Exception ignored) {
            return false;
        }
    }

    private String getPowershellLocation() {
        if (powershellLocation == null) {
            String windowsRootPath = systemService.getEnvironmentVariable("SystemRoot");
            // The path is cached only after this check passes, so a missing SystemRoot throws
            // NullPointerException again on each call.
            Preconditions.checkNotNull(windowsRootPath, "windowsRootPath");
            // For example, SystemRoot set to C:\Windows gives
            // C:\Windows\system32\WindowsPowerShell\v1.0\powershell.exe.
            powershellLocation = String.format("%s\\%s",
                    windowsRootPath,
                    "system32\\WindowsPowerShell\\v1.0\\powershell.exe");
        }
        return powershellLocation;
    }

    public String[] getPowershellCommand(final String command) {
        return new String[]{ getPowershellLocation(), "-Command", command };
    }

    public String[] getPowershellScriptCommand(final String command) {
        // The path is passed to the & call operator as a single-quoted string, where each quote is
        // written as two quotes, so C:\it's\run.ps1 becomes 'C:\it''s\run.ps1'.
        return new String[]{ getPowershellLocation(), "&", "'" + command.replace("'", "''") + "'" };
    }


    public Optional<Integer> getVersion() {
        LOGGER.debug("Determining powershell version");
        if (!exists()) {
            return Optional.empty();
        }
        try {
            final Process process = new ProcessBuilder(getPowershellCommand("$PSversionTable.PsVersion.Major")).start();
            // Closing stdin makes the child see end of input instead of waiting for input.
            process.getOutputStream().close();
            try (final InputStream inputStream = process.getInputStream()) {
                // Waits at most five seconds. On timeout the process is destroyed and no version
                // is reported.
                if (!process.waitFor(5_000, TimeUnit.MILLISECONDS)) {
                    process.destroy();
                    LOGGER.debug("Determining powershell version timed out");
                    return Optional.empty();
                }
                final int exitValue = process.exitValue();
                if (exitValue != 0) {
                    LOGGER.debug(MessageFormat.format("Determining powershell version failed ({0})", exitValue));
                    return Optional.empty();
                }
                // An exit code of 0 with no output bytes waiting is treated as version 1.
                if (inputStream.available() <= 0) {
                    return Optional.of(1);
                }
                // Only the first character is read and converted as a digit, so output starting
                // with "5" yields 5.
                final int versionChar = inputStream.read();
                return Optional.of(Character.getNumericValue(versionChar));
            }
        } catch (Exception e) {
            LOGGER.debug("Could not determine powershell version", e);
        }
        return Optional.empty();
    }
}
