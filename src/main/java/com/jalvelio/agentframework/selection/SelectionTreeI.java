/*
 * Declares the operations the user interface calls on the backup selection tree, on top of those
 * inherited from BackupSetManagerI. Nodes, files and plug-in data are fetched in chunks: each
 * chunked call takes a session string, the kind getNewSession returns, with a minimum and a
 * maximum chunk size, and terminateFileScan takes the same session and folder. Named file filters
 * are created, renamed, changed and removed by name, and the named and exclusion filters come back
 * as SelectionRuleSet lists. Selections and rules are read and written per tree node or per file,
 * and saveSelection and hasSelectionChanged deal with the selection as a whole.
 */
package com.jalvelio.agentframework.selection;

import com.jalvelio.agentframework.backupsets.BackupSetId;
import com.jalvelio.util.file.FileSet;

import java.io.File;
import java.io.IOException;

/**
 * The backup selection tree as the user interface sees it: backup sets, tree nodes, files,
 * named filters and selections, fetched in chunks per session.
 */
public interface SelectionTreeI extends BackupSetManagerI {
    void resetGlobalFilters();
    /**
     * Returns the children of the parent node in chunks of between minChunkSize and maxChunkSize
     * entries, for the given session.
     */
    BackupTreeNodeSet getBranchesChunk(String session, BackupTreeNode parent, int minChunkSize, int maxChunkSize) throws Exception;
    SelectionRule createNamedFileFilter(String name, String definition) throws RuntimeException, Exception;
    void renameNamedFileFilter(String oldName, String newName);
    SelectionRule modifyNamedFileFilter(String name, String definition);
    void removeNamedFileFilter(String name) throws Exception;
    SelectionRuleSet getNamedFileFilters() throws RuntimeException;
    SelectionRuleSet getNamedExclusionFileFilters();
    BackupTreeNode getFileNode(File file) throws Exception;
    void terminateFileScan(String session, File folder);
    /**
     * Lists the folder's entries for the session; includeFolders and includeHidden decide whether
     * folders and hidden entries are part of the result.
     */
    FileSet getFilesChunk(String session, File folder, boolean includeFolders, boolean includeHidden, int minChunkSize, int maxChunkSize) throws Exception;
    FileSet getFoldersChunk(String session, File folder, boolean includeHidden, int minChunkSize, int maxChunkSize) throws Exception;
    /**
     * The same as the overload above, with a backup set named by its id.
     */
    FileSet getFoldersChunk(String session, File folder, boolean includeHidden, int minChunkSize, int maxChunkSize, BackupSetId backupSet) throws Exception;
    String getNewSession() throws RuntimeException;
    String getPluginDataChunk(String session, BackupTreeNode plugin, String type) throws Exception;
    String getPluginMetaData(BackupTreeNode parent, MetaDataType preferredType) throws RuntimeException;
    BackupTreeNodeSet getRootNodes(File userDocsFolder) throws RuntimeException;
    BackupTreeNodeSet getComputerNodes(File userDocsFolder);
    void saveSelection() throws IOException, RuntimeException;
    boolean hasSelectionChanged() throws RuntimeException;
    SelectionRuleSet getRules(BackupTreeNode node) throws RuntimeException, Exception;
    void addRule(BackupTreeNode node, SelectionRule filter) throws RuntimeException, Exception;
    void removeRule(BackupTreeNode node, SelectionRule filter) throws RuntimeException, Exception;
    SelectionFlagSet getFileSelection(File file) throws Exception;
    SelectionFlagSet getSelection(BackupTreeNode node) throws RuntimeException, Exception;
    /**
     * Takes a set of nodes and returns a set of nodes, so many selections can be read in one call.
     */
    BackupTreeNodeSet getSelectionBatch(BackupTreeNodeSet nodes) throws RuntimeException, Exception;
    void dropNodeCache(BackupTreeNode node);
    SelectionFlagSet setSelection(BackupTreeNode node, SelectionFlagSet selection) throws RuntimeException, Exception;
    SelectionFlagSet setFileSelection(File file, SelectionFlagSet selection) throws RuntimeException, Exception;
    /**
     * Applies one selection to many files at once and returns a FileSet.
     */
    FileSet setMultiFileSelection(FileSet files, SelectionFlagSet selection) throws Exception;
    SelectionFlagSet deselect(BackupTreeNode node) throws Exception;
    SelectionFlagSet deselectFile(File file) throws Exception;
    BackupTreeNode addNetworkFolder(String path) throws Exception;
    void removeNetworkFolder(String path) throws Exception;
    String sendPluginRequest(BackupTreeNode parent, String request) throws Exception;
}
