/*
 * Builds one Exchange consistency check for each VSS writer component that the tree model marks as
 * explicitly included for backup, keyed by that component's id. For each component,
 * getMailboxDatabasePath reads its "File" child to get the full database file path and
 * getLogPathAndBaseName reads its "Logs" child to get the log folder and log base name. Both go
 * through resolveNodePath, which maps a descriptor's path to a tree node. The results, the
 * component caption and one checker from the injected service per component are then passed into
 * an ExchangeVssComponentCheck.
 */
package com.jalvelio.service.exchange;

import com.jalvelio.common.Pair;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePath;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.vss.VssWriterComponentId;
import com.jalvelio.vss.VssWriterMetadataComponent;
import com.jalvelio.vss.VssWriterMetadataFileDescriptor;
import com.jalvelio.vss.model.VssFileDescriptorPathResolver;
import com.jalvelio.vss.model.VssTreeComponentModel;
import com.jalvelio.vss.model.VssTreeModel;
import com.jalvelio.vss.scan.VssComponentCheck;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.talrotro.exchange.check.ExchangeDatabaseCheckerService;

import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ExchangeMailboxDatabaseCheckFactory {
    private static final Logger LOGGER = LoggerFactory.getLogger(ExchangeMailboxDatabaseCheckFactory.class);
    
    /**
     * These four collaborators are shared by every check this factory builds;
     * databaseCheckerService.createChecker() is called once per component.
     */
    private final ExchangeDatabaseCheckerService databaseCheckerService;
    private final VssFileDescriptorPathResolver fileDescriptorPathResolver;
    private final StringResource strRes;
    private final IssueHandler issueHandler;

    //@formatter:off
    public ExchangeMailboxDatabaseCheckFactory(
            ExchangeDatabaseCheckerService databaseCheckerService, 
            VssFileDescriptorPathResolver fileDescriptorPathResolver,
            StringResource strRes,
            IssueHandler issueHandler) {
                this.databaseCheckerService = databaseCheckerService;
                this.fileDescriptorPathResolver = fileDescriptorPathResolver;
                this.strRes = strRes; 
                this.issueHandler = issueHandler;
    }
    
    /**
     * Returns an immutable map; components that are not explicitly included for backup get no
     * check and are absent from the map.
     */
    public Map<VssWriterComponentId, VssComponentCheck> create(VssTreeModel vssTreeModel) {
        ImmutableMap.Builder<VssWriterComponentId, VssComponentCheck> builder = ImmutableMap.builder();
        
        // ImmutableMap.Builder keeps insertion order, so the map follows the model's iteration
        // order; if the same id appeared twice, build() would throw IllegalArgumentException.
        for (VssWriterComponentId componentId : vssTreeModel.getExplicitlyIncludedComponentsForBackup()) {
            VssTreeComponentModel componentModel = vssTreeModel.getComponentById(componentId);
            builder.put(componentId, createWriterCheckService(componentModel));
        }
        
        return builder.build();
    }
    
    /**
     * Both paths are resolved before the check is built, so a component with a malformed "File" or
     * "Logs" child fails here with IllegalStateException instead of producing a partial check.
     */
    VssComponentCheck createWriterCheckService(VssTreeComponentModel componentModel) {
        TreePath mailboxDatabasePath = getMailboxDatabasePath(componentModel);
        Pair<TreePath, String> logPathAndBaseName = getLogPathAndBaseName(componentModel);
        
        LOGGER.debug("logPath '{}' and base '{}'", logPathAndBaseName.getLeft(), logPathAndBaseName.getRight());
        
        // The caption becomes the database's display name in the check.
        String mailboxDatabaseCaption = componentModel.getMetadata().getCaption().get();
        return createExchangeWriterCheckService(mailboxDatabaseCaption, mailboxDatabasePath, logPathAndBaseName.getLeft(), logPathAndBaseName.getRight());
    }
    
    private Pair<TreePath, String> getLogPathAndBaseName(VssTreeComponentModel componentModel) {
        // The log files are taken from a child component located at this component's path plus
        // "Logs"; if it is missing, checkState throws IllegalStateException.
        Optional<VssTreeComponentModel> logComponent = componentModel.findByPath(componentModel.getPath().append("Logs"));
        Preconditions.checkState(logComponent.isPresent(), "Expected log component to be present");
        
        VssWriterMetadataComponent metadata = logComponent.get().getMetadata();
        // Exactly two file specifications are required even though only the first is read below,
        // so metadata of any other shape is rejected.
        Preconditions.checkState(metadata.getFileCount() == 2, "Expected log component to have 2 file specifications");
        
        VssWriterMetadataFileDescriptor logFile = metadata.getFile(0);
        
        TreePath logPath = resolveNodePath(logFile);
        // The base name is the first three characters of the first file spec, e.g. a spec
        // "abc*.log" gives "abc"; a spec shorter than three characters throws
        // StringIndexOutOfBoundsException.
        String logBaseName = logFile.getFileSpec().substring(0, 3);
        return Pair.of(logPath, logBaseName);
    }
    
    private TreePath getMailboxDatabasePath(VssTreeComponentModel componentModel) {
        // The database file comes from the child at this component's path plus "File", which must
        // hold exactly one file specification.
        Optional<VssTreeComponentModel> fileComponent = componentModel.findByPath(componentModel.getPath().append("File"));
        Preconditions.checkState(fileComponent.isPresent(), "Expected database component to be present");
        
        VssWriterMetadataComponent metadata = fileComponent.get().getMetadata();
        Preconditions.checkState(metadata.getFileCount() == 1, "Expected database component to contain 1 database");
        
        VssWriterMetadataFileDescriptor databaseFile = metadata.getFile(0);
        
        // Unlike the log path, which stays a folder, the database path is the resolved folder with
        // the file spec appended as its last segment.
        return resolveNodePath(databaseFile).append(databaseFile.getFileSpec());
    }
    
    private TreePath resolveNodePath(VssWriterMetadataFileDescriptor fileDescriptor) {
        // Only the descriptor's path is resolved; the file spec and recursive flag are logged but
        // take no part in the result.
        TreePath nodePath = fileDescriptorPathResolver.resolve(fileDescriptor.getPath());
        
        LOGGER.debug("Translating file descriptor; node='{}', fileSpec='{}', recursive='{}'",
                nodePath,
                fileDescriptor.getFileSpec(),
                fileDescriptor.isRecursive());
        
        return nodePath;
    }
    
    private ExchangeVssComponentCheck createExchangeWriterCheckService(String mailboxDatabaseCaption, TreePath databasePath, TreePath logPath, String logBaseName) {
        // databasePath.getName() is the last path segment, which is the file spec appended in
        // getMailboxDatabasePath.
        return new ExchangeVssComponentCheck(
                mailboxDatabaseCaption,
                databasePath.getName(),
                databasePath,
                databaseCheckerService.createChecker(),
                logPath,
                logBaseName,
                strRes,
                issueHandler);
    }
}
