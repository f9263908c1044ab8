package com.jalvelio.service.fsr.common;

import com.jalvelio.service.locations.LockDownLocation;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.Optional;

import org.springframework.stereotype.Component;

/**
 * Builds the editor from the user's FsrModel.json in the configuration directory and the one kept
 * beside the lock-down file, if any. A missing user model means disabled.
 */
@Component
public class FsrModelEditorFactory {
    private final FsrModelIO modelIO;
    private final LockDownLocation lockDownLocation;

    public FsrModelEditorFactory(FsrModelIO modelIO, LockDownLocation lockDownLocation) {
        this.modelIO = modelIO;
        this.lockDownLocation = lockDownLocation;
    }

    public FsrModelEditor create(Path configDirPath) {
        try {
            Path lockDownDir = lockDownLocation.toPath().getParent();
            Optional<FsrModel.UserModel> lockDown = lockDownDir == null ? Optional.empty() : modelIO.loadApplicationModel(lockDownDir);
            return new FsrModelEditor(modelIO.loadApplicationModel(configDirPath).orElse(new FsrModel.UserModel(false)), lockDown);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
