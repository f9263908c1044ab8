package com.jalvelio.service.locations;

import com.google.common.base.Preconditions;

import java.nio.file.Path;
import java.util.Optional;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * An account's local copies are kept in a folder named by its id inside the local copy folder.
 */
@Component
class LocalCopyAccountLocationImpl implements LocalCopyAccountLocation {
    private final LocalCopyLocation localCopyLocation;

    @Autowired
    LocalCopyAccountLocationImpl(LocalCopyLocation localCopyLocation) {
        this.localCopyLocation = localCopyLocation;
    }

    @Override
    public Optional<Path> resolvePath(UUID accountId) {
        Preconditions.checkNotNull(accountId, "accountId");
        return localCopyLocation.resolvePath().map(path -> path.resolve(accountId.toString()));
    }
}
