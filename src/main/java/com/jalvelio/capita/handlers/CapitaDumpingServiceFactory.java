/*
 * Factory that holds the services shared by every dump run and, on each create call, combines them
 * with that run's module, token, tool, backup date and result collections into a new
 * CapitaDumpingService.
 */
package com.jalvelio.capita.handlers;

import com.jalvelio.backup.BackupDate;
import com.jalvelio.capita.services.CapitaDumpingService;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePath;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.common.dump.DumpEntry;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.dto.capita.CapitaModule;

import java.nio.file.Path;
import java.util.Optional;
import java.util.Set;

public class CapitaDumpingServiceFactory {

    private final StringResource strRes;
    private final FileService fileService;
    private final TreePathFactory treePathFactory;
    private final CapitaDatabaseDumpExecutor executor;

    public CapitaDumpingServiceFactory(StringResource strRes, FileService fileService, TreePathFactory treePathFactory, CapitaDatabaseDumpExecutor executor) {
        this.strRes = strRes;
        this.fileService = fileService;
        this.treePathFactory = treePathFactory;
        this.executor = executor;
    }

    /**
     * The caller's success, failure and location sets are passed to the service constructor as the
     * same set objects.
     */
    public CapitaDumpingService create(CapitaModule capitaModule, CancellationToken cancellationToken, Optional<Path> tool, BackupDate currentBackupDate, Set<DumpEntry> successfulDumpFilePaths, Set<DumpEntry> failedDumpFilePaths, Set<TreePath> dumpLocations, IssueHandler issueHandler) {
        return new CapitaDumpingService(capitaModule, cancellationToken, tool, currentBackupDate, successfulDumpFilePaths, failedDumpFilePaths, dumpLocations, strRes, fileService, treePathFactory, executor, issueHandler);
    }
}
