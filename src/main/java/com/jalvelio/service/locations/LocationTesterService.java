/*
 * Checks a folder chosen for a service location before it is used, and tells whether submitted
 * credentials match saved ones. Both public methods look up the saved credentials through
 * CredentialsManagerService from the id supplier. Both then pass the submitted credentials through
 * withSavedPassword, which fills a blank password from the saved entry. testAccess sends network
 * paths to NetworkTesterService and local paths to the given access aspect. Every failure it
 * catches becomes an InvalidPathException with localized text built by invalid.
 */
package com.jalvelio.service.locations;

import com.jalvelio.common.NetworkPath;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.common.file.FileTesterService;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.dto.credentials.CredentialsModel;
import com.jalvelio.service.authentication.InvalidCredentialsException;
import com.jalvelio.service.credentials.CredentialsManagerService;
import com.jalvelio.service.credentials.NoCredentialPasswordException;
import com.jalvelio.service.network.NetworkFailureException;
import com.jalvelio.service.network.NetworkTesterService;
import com.google.common.base.Strings;

import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

import org.springframework.stereotype.Component;

/**
 * Tests a folder chosen for one of the service's locations: a network folder by connecting to it,
 * a local one by the access the location needs. A blank submitted password stands for the saved
 * one.
 */
@Component
public class LocationTesterService {
    /**
     * Supplies the localized title and message templates for failures, and the text of a
     * missing-password error.
     */
    private final StringResource strRes;
    private final TreePathFactory treePathFactory;
    private final NetworkTesterService networkTesterService;
    private final CredentialsManagerService credentialsManagerService;

    public LocationTesterService(StringResource strRes, TreePathFactory treePathFactory,
                                 NetworkTesterService networkTesterService,
                                 CredentialsManagerService credentialsManagerService) {
        this.strRes = strRes;
        this.treePathFactory = treePathFactory;
        this.networkTesterService = networkTesterService;
        this.credentialsManagerService = credentialsManagerService;
    }

    /** Whether the submitted credentials are those saved under the id. */
    public boolean credentialsIsSame(CredentialsModel credentials, Supplier<Optional<UUID>> savedId)
            throws NoCredentialPasswordException {
        // An empty id, or an id with no saved entry, leaves saved empty.
        Optional<CredentialsModel> saved = savedId.get().flatMap(credentialsManagerService::getCredentialModel);
        // A blank submitted password with nothing saved throws NoCredentialPasswordException out
        // of this method rather than yielding false.
        CredentialsModel effective = withSavedPassword(credentials, saved);
        // Example: submitted ("bob", "") against saved ("bob", "pw") gives effective ("bob",
        // "pw"), so the result is true; Objects.equals also tolerates null user names.
        return saved.isPresent() && Objects.equals(saved.get().getUsername(), effective.getUsername())
                && Objects.equals(saved.get().getPassword(), effective.getPassword());
    }

    /**
     * @param writeAccess whether a network folder must also be writable
     */
    public void testAccess(Path folder, Supplier<Optional<CredentialsModel>> credentials, Supplier<Optional<UUID>> savedId,
                           FileTesterService.AccessAspect accessAspect, boolean writeAccess) throws InvalidPathException {
        String path = folder.toString();
        try {
            // The path string alone decides between the network test and the local access check.
            if (NetworkPath.isNetworkPath(path)) {
                Optional<CredentialsModel> saved = savedId.get().flatMap(credentialsManagerService::getCredentialModel);
                // Submitted credentials take precedence, with a blank password taken from the
                // saved entry; without submitted ones the saved entry is used as is, and it may be
                // empty.
                Optional<CredentialsModel> effective = credentials.get().isPresent()
                        ? Optional.of(withSavedPassword(credentials.get().get(), saved)) : saved;
                // writeAccess only reaches this branch; a local folder is judged solely by
                // accessAspect.
                networkTesterService.testNetworkConnection(path, effective, IssueHandler.empty(), writeAccess);
            } else if (!accessAspect.isAccessible(treePathFactory.parse(path))) {
                // A local folder the aspect rejects fails with the write-access-denied message,
                // whatever aspect was asked for.
                throw invalid("localcopy.write.access.denied.location.0", path);
            }
        } catch (NoCredentialPasswordException | InvalidCredentialsException | NetworkFailureException e) {
            // A missing saved password, bad credentials and a network failure all end in the same
            // access-denied message for the path.
            throw invalid("localcopy.access.denied.location.0", path);
        }
    }

    private CredentialsModel withSavedPassword(CredentialsModel submitted, Optional<CredentialsModel> saved)
            throws NoCredentialPasswordException {
        // Null and "" both count as blank; a password of spaces is kept as submitted.
        if (!Strings.isNullOrEmpty(submitted.getPassword())) {
            return submitted;
        }
        if (!saved.isPresent()) {
            throw new NoCredentialPasswordException(strRes.getString("localcopy.could.credentials.not.found"));
        }
        // Only the password comes from the saved entry; the submitted user name is kept even if it
        // differs.
        return new CredentialsModel(submitted.getUsername(), saved.get().getPassword());
    }

    private InvalidPathException invalid(String key, String path) {
        // The key's template is a MessageFormat pattern whose {0} is filled with the path.
        return new InvalidPathException(strRes.getString("localcopy.invalid.location.title"),
                MessageFormat.format(strRes.getString(key), path));
    }
}
