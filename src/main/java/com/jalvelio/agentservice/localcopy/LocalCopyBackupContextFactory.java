package com.jalvelio.agentservice.localcopy;

import com.jalvelio.backup.BackupMetadataService;
import com.jalvelio.backup.localcopy.LocalCopyBackupFactory;
import com.jalvelio.common.FailureToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileService;
import com.jalvelio.security.SecurityServiceProvider;

import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Factory to create LocalCopyBackupContext instances.
 *
 */
@Component
public class LocalCopyBackupContextFactory {
    private static final Logger LOGGER = LoggerFactory.getLogger(LocalCopyBackupContextFactory.class);

    private final StringResource strRes;
    private final SecurityServiceProvider securityServiceProvider;
    private final FileService fileService;
    private final BackupMetadataService backupMetadataService;

    /**
     * Creates a new instance.
     *
     * @param strRes the string resources
     * @param securityServiceProvider the security service provider
     * @param fileService the file service implementation
     * @param backupMetadataService the BackupMetadataService instance
     */
    @Autowired
    public LocalCopyBackupContextFactory(final StringResource strRes,
                                         final SecurityServiceProvider securityServiceProvider,
                                         final FileService fileService,
                                         final BackupMetadataService backupMetadataService) {
        this.strRes = strRes;
        this.securityServiceProvider = securityServiceProvider;
        this.fileService = fileService;
        this.backupMetadataService = backupMetadataService;
    }

    /**
     * Creates a LocalCopyBackupContext.
     *
     * @param localCopyBackupService an Optional that holds the LocalCopyBackupService
     * @param failureToken the FailureToken instance
     *
     * @return the created LocalCopyBackupFactory instance
     */
    public LocalCopyBackupFactory createBackupContext(final Optional<LocalCopyBackupService> localCopyBackupService, FailureToken failureToken) {
        // With no service, local copy is off. The shared NONE factory is returned rather than
        // null.
        if (!localCopyBackupService.isPresent()) {
            return LocalCopyBackupFactory.NONE;
        }

        // Each call builds a new context, so its cached base info and failure token belong to this
        // backup only.
        final LocalCopyBackupService service = localCopyBackupService.get();
        final Path localCopyPath = service.getLocalCopyPath();
        // MessageFormat substitutes the path for the resource's placeholder. A single quote in
        // that resource text is treated as quoting by MessageFormat, not printed.
        LOGGER.info(MessageFormat.format(strRes.getString("localcopy.backup.0"), localCopyPath));

        // The context gets the caller's failure token, so failures it records are visible to
        // whoever passed the token in.
        return new LocalCopyBackupContext(
            strRes,
            securityServiceProvider,
            fileService,
            service,
            backupMetadataService,
            failureToken
        );
    }
}
