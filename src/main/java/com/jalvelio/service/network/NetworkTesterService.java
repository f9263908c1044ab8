/*
 * Checks that a network folder can be reached and, when asked, written. On Windows with
 * credentials it logs on, connects the share, runs the check and always disconnects and reverts
 * afterwards. A failed connect is reverted at once and reported as bad credentials or a network
 * failure depending on the error code. Elsewhere, or without credentials, only the file-system
 * check runs against the path as the host sees it.
 */
package com.jalvelio.service.network;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.dto.credentials.CredentialsModel;
import com.jalvelio.errors.win32.Win32Errors;
import com.jalvelio.network.win32.Win32NetworkService;
import org.springframework.lang.Nullable;
import com.jalvelio.service.authentication.InvalidCredentialsException;
import com.sun.jna.Platform;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Checks that a network folder can be reached, with the given credentials where there are any.
 * On Windows the share is connected with the credentials for the test and disconnected after it.
 */
@Component
public class NetworkTesterService {
    /**
     * These two Win32 error codes are reported as bad credentials; any other non-zero code is a
     * network failure.
     */
    private static final int ERROR_ACCESS_DENIED = 5;
    private static final int ERROR_LOGON_FAILURE = 1326;

    private final Win32NetworkService win32NetworkService;
    private final StringResource strRes;

    @Autowired
    public NetworkTesterService(@Nullable Win32NetworkService win32NetworkService, StringResource strRes) {
        this.win32NetworkService = win32NetworkService;
        this.strRes = strRes;
    }

    /**
     * @param writeAccess whether the folder must also be writable
     */
    public void testNetworkConnection(String networkPath, Optional<CredentialsModel> credentials, IssueHandler issueHandler,
                                      boolean writeAccess) throws InvalidCredentialsException, NetworkFailureException {
        // Also records whether the finally block must disconnect and revert.
        boolean connected = Platform.isWindows() && credentials.isPresent();
        if (connected) {
            CredentialsModel credentialsModel = credentials.get();
            win32NetworkService.login();
            int errorCode = win32NetworkService.connectToNetwork(networkPath, credentialsModel.getUsername(), credentialsModel.getPassword());
            if (errorCode != 0) {
                // The share did not connect, so only the login is undone here, before the try that
                // would otherwise disconnect.
                win32NetworkService.revert();
                String message = Win32Errors.interpretIoError(strRes, errorCode);
                if (errorCode == ERROR_LOGON_FAILURE || errorCode == ERROR_ACCESS_DENIED) {
                    throw new InvalidCredentialsException(message);
                }
                throw new NetworkFailureException(message);
            }
        }
        try {
            Path path = Paths.get(networkPath);
            // Example: a reachable folder that is read-only fails only when writeAccess is true.
            if (!Files.isDirectory(path) || (writeAccess && !Files.isWritable(path))) {
                throw new NetworkFailureException(strRes.format("add.network.volume.inaccessible.0", networkPath));
            }
        } finally {
            // Runs whether the check passed or threw, so a successful connect is always undone.
            if (connected) {
                win32NetworkService.disconnectToNetwork(networkPath);
                win32NetworkService.revert();
            }
        }
    }
}
