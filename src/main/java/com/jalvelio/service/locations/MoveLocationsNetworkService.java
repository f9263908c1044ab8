/*
 * Connects a network folder with its credentials before a move and disconnects it afterwards, for
 * the move converter's NetworkService role. Both operations act only when the host is Windows, the
 * path is a network path and the supplier yields credentials; otherwise they do nothing. The
 * supplier is called again on disconnect, so it must answer as it did on connect for the two calls
 * to pair up.
 */
package com.jalvelio.service.locations;

import com.jalvelio.common.NetworkPath;
import com.jalvelio.dto.credentials.CredentialsModel;
import com.jalvelio.network.win32.Win32NetworkService;
import org.springframework.lang.Nullable;
import com.sun.jna.Platform;

import java.nio.file.Path;
import java.util.Optional;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Connects a network folder with its credentials for the duration of a move. Only Windows logs on
 * to shares; elsewhere a network folder is used as the host has mounted it.
 */
@Component
class MoveLocationsNetworkService implements MoveLocationsModelConverterFactoryImpl.NetworkService {
    private static final Logger LOGGER = LoggerFactory.getLogger(MoveLocationsNetworkService.class);

    private final Win32NetworkService win32NetworkService;

    /**
     * May be null; every use of it below is preceded by the Platform.isWindows check.
     */
    MoveLocationsNetworkService(@Nullable Win32NetworkService win32NetworkService) {
        this.win32NetworkService = win32NetworkService;
    }

    @Override
    public void connectIfIsNetwork(Path path, Supplier<Optional<CredentialsModel>> credentials) {
        Optional<CredentialsModel> model = credentials.get();
        if (Platform.isWindows() && isNetworkPath(path) && model.isPresent()) {
            win32NetworkService.login();
            // A non-zero code is only logged; the method returns normally and the caller goes on
            // with the move.
            int errorCode = win32NetworkService.connectToNetwork(path.toString(), model.get().getUsername(), model.get().getPassword());
            if (errorCode != 0) {
                LOGGER.warn("Could not connect to {}: error {}", path, errorCode);
            }
        }
    }

    @Override
    public void disconnectIfIsNetwork(Path path, Supplier<Optional<CredentialsModel>> credentials) {
        if (Platform.isWindows() && isNetworkPath(path) && credentials.get().isPresent()) {
            // Disconnects the share first, then revert undoes the login made by
            // connectIfIsNetwork.
            win32NetworkService.disconnectToNetwork(path.toString());
            win32NetworkService.revert();
        }
    }

    @Override
    public boolean isNetworkPath(Path path) {
        return NetworkPath.isNetworkPath(path.toString());
    }
}
