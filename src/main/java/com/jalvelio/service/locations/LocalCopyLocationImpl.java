/*
 * Turns the path string in the local copy feature's model into an optional folder; a null or empty
 * string means no folder is set.
 */
package com.jalvelio.service.locations;

import com.jalvelio.service.local.copy.LocalCopyFeatureService;
import com.google.common.base.Strings;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Reads the local copy model on every call, so a moved local copy folder applies at once.
 */
@Component
class LocalCopyLocationImpl implements LocalCopyLocation {
    private final LocalCopyFeatureService localCopyFeatureService;

    @Autowired
    LocalCopyLocationImpl(@Lazy LocalCopyFeatureService localCopyFeatureService) {
        this.localCopyFeatureService = localCopyFeatureService;
    }

    @Override
    public Optional<Path> resolvePath() {
        String path = localCopyFeatureService.getModel().getPath();
        // A non-empty path is parsed by Paths.get, which can throw for a string the platform
        // rejects.
        return Strings.isNullOrEmpty(path) ? Optional.empty() : Optional.of(Paths.get(path));
    }
}
