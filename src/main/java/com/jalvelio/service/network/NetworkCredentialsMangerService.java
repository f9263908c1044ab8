/*
 * Connects to and disconnects from network shares through an optional Win32NetworkService, using
 * credentials stored for each share path. The one-argument connect looks up credentials in
 * NetworkFeatureService and passes them to the overload that takes them. That overload logs in
 * first when asked, connects with the username and password, and turns any nonzero Win32 error
 * code into an IOException whose message comes from the string resources. When the Win32 service
 * is absent, connecting with credentials fails with IOException, while disconnecting does nothing.
 */
package com.jalvelio.service.network;

import com.jalvelio.NetworkCredentialsManager;
import com.jalvelio.common.StringResource;
import com.jalvelio.dto.credentials.CredentialsModel;
import com.jalvelio.errors.win32.Win32Errors;
import com.jalvelio.network.win32.Win32NetworkService;
import org.springframework.lang.Nullable;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Optional;

public class NetworkCredentialsMangerService implements NetworkCredentialsManager {

    private final Win32NetworkService win32NetworkService;
    private final NetworkFeatureService networkFeatureService;
    private final StringResource stringResource;

    public NetworkCredentialsMangerService(@Nullable final Win32NetworkService win32NetworkService,
                                           final NetworkFeatureService networkFeatureService,
                                           final StringResource stringResource) {
        this.win32NetworkService = win32NetworkService;
        this.networkFeatureService = networkFeatureService;
        this.stringResource = stringResource;
    }

    /**
     * An invalid path found during the credential lookup becomes an IllegalStateException that
     * names the path. An IOException from connecting passes through unchanged.
     */
    @Override
    public int connectNetwork(final String networkPath, final boolean login) throws IOException {
        try {
            final Optional<CredentialsModel> credentialsModel =
                    networkFeatureService.getNetworkCredentials(networkPath);

            return connectNetwork(networkPath, credentialsModel, login);
        } catch (InvalidNetworkPathException e) {
            throw new IllegalStateException(MessageFormat.format("''{0}'' is not a valid network path", networkPath));
        }
    }

    @Override
    public int connectNetwork(final String networkPath, final Optional<CredentialsModel> credentialsModel,
                              final boolean login) throws IOException {
        // Without credentials, no Win32 call is made, so this path works even when the Win32
        // service is absent.
        if (credentialsModel.isPresent()) {
            CredentialsModel credentials = credentialsModel.get();
            if (win32NetworkService == null) {
                throw new IOException("Win32 network support is not available");
            }

            if (login) {
                win32NetworkService.login();
            }
            // Any nonzero code, for example a failed logon, is thrown as an IOException, so a
            // normal return from this branch always means code 0.
            int errorCode = win32NetworkService.connectToNetwork(networkPath, credentials.getUsername(), credentials.getPassword());
            if (errorCode != 0) {
                throw new IOException(
                        Win32Errors.interpretIoError(stringResource, errorCode));
            }
            return errorCode;
        }

        // -1 tells the caller that no connection was attempted because no credentials were stored,
        // as opposed to 0 for a successful connection.
        return -1;
    }

    @Override
    public void disConnectNetwork(final String networkPath, final boolean revert) {
        if (win32NetworkService == null) {
            return;
        }
        win32NetworkService.disconnectToNetwork(networkPath);
        // revert runs only after the disconnect, and only when the caller asks for it.
        if (revert) {
            win32NetworkService.revert();
        }
    }
}
