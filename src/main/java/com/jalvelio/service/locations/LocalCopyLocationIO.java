package com.jalvelio.service.locations;

import com.jalvelio.common.NetworkPath;
import com.jalvelio.dto.credentials.CredentialsModel;
import com.jalvelio.dto.localcopy.LocalCopyTransferModel;
import com.jalvelio.service.local.copy.LocalCopyFeatureService;
import com.google.common.base.Strings;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * The local copy folder and its network credentials, as the move of the service's folders reads
 * and changes them; they are kept in the local copy model.
 */
public interface LocalCopyLocationIO {

    Setting getLocationSetting();

    void setLocationSetting(Setting setting) throws IOException;

    /** The folder the local copies are written to for a path of the setting. */
    Path resolvePath(Path path);

    Supplier<Optional<UUID>> getCredentialsUuidSupplier();

    /**
     * The folder and the credentials to reach it.
     */
    interface Setting {
        Path getLocationPath();

        Optional<CredentialsModel> getCredentials();
    }

    /**
     * Reads and writes the local copy model through its feature service.
     */
    @Component
    class Impl implements LocalCopyLocationIO {
        private final LocalCopyFeatureService localCopyFeatureService;

        Impl(@Lazy LocalCopyFeatureService localCopyFeatureService) {
            this.localCopyFeatureService = localCopyFeatureService;
        }

        @Override
        public Setting getLocationSetting() {
            Path path = Paths.get(Strings.nullToEmpty(localCopyFeatureService.getModel().getPath()));
            Optional<CredentialsModel> credentials = localCopyFeatureService.getCredentials();
            return new Setting() {
                @Override
                public Path getLocationPath() {
                    return path;
                }

                @Override
                public Optional<CredentialsModel> getCredentials() {
                    return credentials;
                }
            };
        }

        /** Keeps the rest of the model; credentials are kept only for a network folder. */
        @Override
        public void setLocationSetting(Setting setting) throws IOException {
            LocalCopyTransferModel current = localCopyFeatureService.getTransferModel();
            String path = setting.getLocationPath().toString();
            LocalCopyTransferModel.Builder builder = new LocalCopyTransferModel.Builder()
                    .path(path)
                    .copiesToKeep(current.getCopiesToKeep())
                    .enabled(current.isEnabled())
                    .globalThreshold(current.getGlobalThreshold())
                    .credentialsEnabled(setting.getCredentials().isPresent())
                    .networkPath(NetworkPath.isNetworkPath(path));
            setting.getCredentials().ifPresent(builder::credentials);
            try {
                localCopyFeatureService.setModel(builder.build());
            } catch (IOException e) {
                throw e;
            } catch (Exception e) {
                throw new IOException(e.getMessage(), e);
            }
        }

        @Override
        public Path resolvePath(Path path) {
            return path.toAbsolutePath();
        }

        @Override
        public Supplier<Optional<UUID>> getCredentialsUuidSupplier() {
            return () -> localCopyFeatureService.getModel().getCredentialsId();
        }
    }
}
