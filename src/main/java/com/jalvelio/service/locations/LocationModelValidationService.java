/*
 * Validates a location model in a fixed order. A disabled model passes at once. Next,
 * checkPathType rejects a null, empty, relative or unparseable path, and a path whose kind differs
 * from the model's network flag. Only then does the reachability test run. A network path is
 * tested for a connection with the credentials from getCredentials when they are enabled; for a
 * local path the caller's AccessAspect decides. Every failure reaches the caller as
 * InvalidPathException, with the localcopy title and a message formatted with the path.
 */
package com.jalvelio.service.locations;

import com.jalvelio.common.NetworkPath;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.common.file.FileTesterService;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.dto.credentials.CredentialsModel;
import com.jalvelio.dto.snapshot.SnapshotTransferModel;
import com.jalvelio.service.authentication.InvalidCredentialsException;
import com.jalvelio.service.credentials.CredentialsManagerService;
import com.jalvelio.service.credentials.NoCredentialPasswordException;
import com.jalvelio.service.network.NetworkFailureException;
import com.jalvelio.service.network.NetworkTesterService;
import com.google.common.base.Strings;

import java.io.File;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Checks a location chosen by the user before it is saved: the path must be absolute and of the
 * kind chosen (network or local), and reachable, a network one with its credentials and a local one
 * with the given access.
 */
@Component
public class LocationModelValidationService {
    private static final Logger LOGGER = LoggerFactory.getLogger(LocationModelValidationService.class);

    private final StringResource strRes;
    private final TreePathFactory treePathFactory;
    private final NetworkTesterService networkTesterService;
    private final CredentialsManagerService credentialsManagerService;

    @Autowired
    public LocationModelValidationService(StringResource strRes, TreePathFactory treePathFactory,
                                          NetworkTesterService networkTesterService,
                                          CredentialsManagerService credentialsManagerService) {
        this.strRes = strRes;
        this.treePathFactory = treePathFactory;
        this.networkTesterService = networkTesterService;
        this.credentialsManagerService = credentialsManagerService;
    }

    public NetworkTesterService getNetworkTesterService() {
        return networkTesterService;
    }

    /**
     * A disabled location is not checked.
     *
     * @param savedCredentialsId the credentials saved for the location, used when the submitted
     *                           password is blank
     */
    public void validateModel(SnapshotTransferModel model, Optional<UUID> savedCredentialsId,
                              FileTesterService.AccessAspect accessAspect) throws InvalidPathException {
        if (!model.isEnabled()) {
            return;
        }
        String path = model.getPath();
        // Runs before any network or disk access, so a malformed path never reaches the testers.
        checkPathType(model.isNetworkPath(), path);
        try {
            if (model.isNetworkPath()) {
                // When credentials are disabled, the connection is tested with none, even if the
                // model carries some.
                Optional<CredentialsModel> credentials = model.isCredentialsEnabled()
                        ? getCredentials(model.getCredentials(), savedCredentialsId) : Optional.empty();
                // The path is parsed into a tree path and rebuilt with the platform's file
                // separator before the connection test.
                networkTesterService.testNetworkConnection(treePathFactory.parse(path).getFullPath(File.separator),
                        credentials, IssueHandler.empty(), true);
            } else if (!accessAspect.isAccessible(treePathFactory.parse(path))) {
                // A local path is checked only for the access aspect the caller passed.
                throw invalid("localcopy.write.access.denied.location.0", path);
            }
        } catch (NoCredentialPasswordException | InvalidCredentialsException | NetworkFailureException ex) {
            LOGGER.error(ex.getMessage(), ex);
            // Credential and network failures are logged with their cause, then replaced by a
            // generic access-denied message, so the user sees no exception detail.
            throw invalid("localcopy.access.denied.location.0", path);
        }
    }

    private void checkPathType(boolean networkPath, String path) throws InvalidPathException {
        if (Strings.isNullOrEmpty(path)) {
            throw invalid("localcopy.invalid.location.0", String.valueOf(path));
        }
        // For example, a model flagged as network whose path NetworkPath.isNetworkPath rejects
        // gets the network-path message, and the reverse case gets the local-path one.
        if (networkPath != NetworkPath.isNetworkPath(path)) {
            throw invalid(networkPath ? "localcopy.invalid.path.network.0" : "localcopy.invalid.path.local.0", path);
        }
        // Paths.get throws java.nio.file.InvalidPathException for characters the platform rejects;
        // it is caught and mapped to this package's own InvalidPathException.
        try {
            if (!Paths.get(path).isAbsolute()) {
                throw invalid("localcopy.invalid.location.0", path);
            }
        } catch (java.nio.file.InvalidPathException ex) {
            throw invalid("localcopy.invalid.location.0", path);
        }
    }

    /**
     * A blank submitted password stands for the saved one.
     */
    private Optional<CredentialsModel> getCredentials(Optional<CredentialsModel> submitted, Optional<UUID> savedId)
            throws NoCredentialPasswordException {
        // Returns the submission unchanged when there is none or its password is non-empty; only a
        // present model with a null or empty password goes on to the saved credentials.
        if (!submitted.isPresent() || !Strings.isNullOrEmpty(submitted.get().getPassword())) {
            return submitted;
        }
        Optional<CredentialsModel> saved = savedId.flatMap(credentialsManagerService::getCredentialModel);
        if (!saved.isPresent()) {
            throw new NoCredentialPasswordException(strRes.getString("localcopy.could.credentials.not.found"));
        }
        // Combines the submitted username with the saved password, so a changed username keeps the
        // saved password.
        return Optional.of(new CredentialsModel(submitted.get().getUsername(), saved.get().getPassword()));
    }

    private InvalidPathException invalid(String key, String path) {
        return new InvalidPathException(strRes.getString("localcopy.invalid.location.title"),
                MessageFormat.format(strRes.getString(key), path));
    }
}
