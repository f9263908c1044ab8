/*
 * A backup makes one service per module and passes in the result sets it will read afterwards.
 * dumpDatabases walks the user's servers and takes each server's name and dump path from the user
 * model first and from the discovered base model second. It hands each server that has both values
 * to dumpServer. dumpServer records and creates the dump folder, then asks the executor to dump
 * each selected database and files the result into the success or failure set. Problems go through
 * report, which passes the issue to the issue handler and also logs it.
 */
package com.jalvelio.capita.services;

import com.jalvelio.backup.BackupDate;
import com.jalvelio.capita.handlers.CapitaDatabaseDumpExecutor;
import com.jalvelio.capita.handlers.CapitaUtils;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePath;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.common.dump.DumpEntry;
import com.jalvelio.common.dump.DumpItem;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.issue.Issue;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.dto.capita.CapitaBaseModuleModel;
import com.jalvelio.dto.capita.CapitaBaseServerModel;
import com.jalvelio.dto.capita.CapitaModule;
import com.jalvelio.dto.capita.CapitaUserDatabaseModel;
import com.jalvelio.dto.capita.CapitaUserModuleModel;
import com.jalvelio.dto.capita.CapitaUserServerModel;
import com.jalvelio.dto.credentials.CredentialsModel;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dumps the selected databases of one Capita module with the module's tool. Each server's dumps go
 * to a folder named after the backup date below the server's dump path; the dumps that succeed
 * and fail, and the dump folders, are collected in the sets shared by all modules of the backup.
 */
public class CapitaDumpingService {
    private static final Logger LOGGER = LoggerFactory.getLogger(CapitaDumpingService.class);

    private final CapitaModule capitaModule;
    private final CancellationToken cancellationToken;
    /**
     * Path of the module's dump program; when it is empty, every database of the module is
     * recorded as failed without calling the executor.
     */
    private final Optional<Path> tool;
    private final BackupDate currentBackupDate;
    /**
     * These three sets are filled in place, and this class only adds to them, so the caller sees
     * every entry after the dump.
     */
    private final Set<DumpEntry> successfulDumpFilePaths;
    private final Set<DumpEntry> failedDumpFilePaths;
    private final Set<TreePath> dumpLocations;
    private final StringResource strRes;
    private final FileService fileService;
    private final TreePathFactory treePathFactory;
    private final CapitaDatabaseDumpExecutor executor;
    private final IssueHandler issueHandler;

    public CapitaDumpingService(CapitaModule capitaModule, CancellationToken cancellationToken, Optional<Path> tool,
                                BackupDate currentBackupDate, Set<DumpEntry> successfulDumpFilePaths,
                                Set<DumpEntry> failedDumpFilePaths, Set<TreePath> dumpLocations, StringResource strRes,
                                FileService fileService, TreePathFactory treePathFactory,
                                CapitaDatabaseDumpExecutor executor, IssueHandler issueHandler) {
        this.capitaModule = capitaModule;
        this.cancellationToken = cancellationToken;
        this.tool = tool;
        this.currentBackupDate = currentBackupDate;
        this.successfulDumpFilePaths = successfulDumpFilePaths;
        this.failedDumpFilePaths = failedDumpFilePaths;
        this.dumpLocations = dumpLocations;
        this.strRes = strRes;
        this.fileService = fileService;
        this.treePathFactory = treePathFactory;
        this.executor = executor;
        this.issueHandler = issueHandler;
    }

    /**
     * @return the module's base model, which the dump leaves as discovered
     */
    public CapitaBaseModuleModel dumpDatabases(CapitaBaseModuleModel baseModuleModel, CapitaUserModuleModel userModuleModel) {
        for (CapitaUserServerModel server : userModuleModel.getServers()) {
            // Servers are matched to discovered ones by id; a user server with no discovered match
            // can still be dumped if it carries its own name and dump path.
            Optional<CapitaBaseServerModel> baseServer = CapitaUtils.getBaseServerModel(baseModuleModel.getServers(), server.getId());
            // The user's server name wins, and the base server's name is used only when the user
            // left it empty: user empty and base "SRV1" gives "SRV1".
            Optional<String> serverName = server.getServer().map(Optional::of).orElseGet(() -> baseServer.map(CapitaBaseServerModel::getServer));
            Optional<String> dumpPath = server.getDumpPath().map(Optional::of)
                    .orElseGet(() -> baseServer.map(CapitaBaseServerModel::getDumpPath));
            // A server lacking either value is reported and skipped, while the remaining servers
            // are still dumped.
            if (!serverName.isPresent() || !dumpPath.isPresent()) {
                report(Issue.error("capita.0.server.1.not.configured", capitaModule.getLogMsg(), server.getId().toString()));
                continue;
            }
            // The dump folder is the dump path with the backup date's string appended as one more
            // path element.
            dumpServer(server, serverName.get(), treePathFactory.parse(dumpPath.get()).append(currentBackupDate.asString()));
        }
        // Dumping changes nothing in the base model, so the same instance goes back.
        return baseModuleModel;
    }

    private void dumpServer(CapitaUserServerModel server, String serverName, TreePath dumpLocation) {
        // The folder is recorded before it is created, so it is listed even when creating it
        // fails.
        dumpLocations.add(dumpLocation);
        try {
            // A failure to create the folder is only logged; the dumps still run, and any that
            // fail are reported per database.
            fileService.createDirectories(dumpLocation.toJavaPath());
        } catch (IOException ex) {
            LOGGER.error(strRes.format("capita.0.dump.location.1.not.created", capitaModule.getLogMsg(), dumpLocation), ex);
        }
        // A server with no authentication model or no plain credentials gets empty credentials,
        // which fails every one of its databases.
        Optional<CredentialsModel> credentials = Optional.ofNullable(server.getAuthenticationModel())
                .flatMap(authentication -> authentication.getCredentials());
        for (CapitaUserDatabaseModel database : server.getDatabases()) {
            // If getLogMsg gives "M" and the database is "Db", the file is M_Db.bak inside the
            // dump folder.
            TreePath file = dumpLocation.append(capitaModule.getLogMsg() + "_" + database.getName() + ".bak");
            // The && chain calls the executor only when both a tool and credentials exist; the
            // executor's boolean result then decides success.
            boolean dumped = tool.isPresent() && credentials.isPresent()
                    && executor.dump(capitaModule, cancellationToken, tool.get(), credentials.get().getUsername(),
                                     credentials.get().getPassword(), serverName, database.getName(), file.toJavaPath().toString());
            if (dumped) {
                LOGGER.info(strRes.format("capita.0.database.1.dumped.2", capitaModule.getLogMsg(), database.getName(), file));
                successfulDumpFilePaths.add(new DumpItem(file));
            } else {
                // The issue names the server and database joined by a comma, while the failed set
                // records the file that would have been written.
                report(Issue.error("capita.0.database.1.dump.failed", capitaModule.getLogMsg(), serverName + "," + database.getName()));
                failedDumpFilePaths.add(new DumpItem(file));
            }
        }
    }

    private void report(Issue issue) {
        // The issue goes to the handler first, then its formatted text goes to the log.
        issueHandler.handle(issue);
        LOGGER.error(issue.format(strRes));
    }
}
