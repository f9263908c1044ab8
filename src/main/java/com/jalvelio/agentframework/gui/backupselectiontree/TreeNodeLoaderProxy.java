/*
 * Wraps a selection tree so that it is only built the first time one of its methods is called, and
 * then forwards calls to that one instance. The instance comes from a Factory: the ClassFactory
 * and ConstructorFactory variants build it by reflection, or callers can supply their own Factory.
 * Every forwarding method reaches the tree through getDelegate, which builds it on demand and then
 * keeps it. A few methods catch failures from the tree and return a logged fallback instead of
 * letting the error reach the caller.
 */
package com.jalvelio.agentframework.gui.backupselectiontree;

import com.jalvelio.agentframework.backupsets.BackupSetId;
import com.jalvelio.agentframework.backupsets.BackupSetList;
import com.jalvelio.agentframework.schedule.Schedule;
import com.jalvelio.agentframework.selection.BackupSetI;
import com.jalvelio.agentframework.selection.BackupTreeNode;
import com.jalvelio.agentframework.selection.BackupTreeNodeSet;
import com.jalvelio.agentframework.selection.MetaDataType;
import com.jalvelio.agentframework.selection.SelectionFlagSet;
import com.jalvelio.agentframework.selection.SelectionRule;
import com.jalvelio.agentframework.selection.SelectionRuleSet;
import com.jalvelio.agentframework.selection.SelectionTreeI;
import com.jalvelio.util.file.FileSet;
import com.google.common.base.Optional;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Date;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Proxy for a SelectionTreeI whose delegate is created lazily on first use.
 */
public class TreeNodeLoaderProxy implements SelectionTreeI {

    /**
     * Factory for lazy creation of SelectionTreeI without checked exceptions
     */
    public interface Factory {

        /**
         * Implementations report creation failures as unchecked exceptions, so getDelegate and
         * every forwarding method can call this without adding a checked exception to their
         * signatures.
         */
        SelectionTreeI createSelectionTree() throws RuntimeException;
    }

    /**
     * Factory which creates by class without parameters
     */
    public static class ClassFactory implements Factory {

        /**
         * Must name a class with a no-argument constructor that is accessible here, or creation
         * fails with an IllegalStateException.
         */
        private final Class<? extends SelectionTreeI> clazz;

        public ClassFactory(Class<? extends SelectionTreeI> clazz) {
            this.clazz = clazz;
        }

        @Override
        public SelectionTreeI createSelectionTree() {
            try {
                // Only InstantiationException and IllegalAccessException are wrapped below,
                // because these are the checked exceptions Class.newInstance declares.
                return clazz.newInstance();
            } catch (InstantiationException ex) {
                IllegalStateException exception = new IllegalStateException("Construction of class failed", ex);
                // Copies the reflection failure's stack trace onto the wrapper, so the reported
                // trace shows where instantiation failed rather than only this catch block.
                exception.setStackTrace(ex.getStackTrace());
                throw exception;
            } catch (IllegalAccessException ex) {
                IllegalStateException exception = new IllegalStateException("Access to constructor denied", ex);
                exception.setStackTrace(ex.getStackTrace());
                throw exception;
            }
        }
    }

    /**
     * Factory which creates by constructor with parameters
     */
    public static class ConstructorFactory implements Factory {

        /**
         * Used together with arguments. The argument count and types must fit this constructor's
         * parameters, or newInstance throws IllegalArgumentException, which is not caught and
         * reaches the caller unwrapped.
         */
        private final Constructor<? extends SelectionTreeI> constructor;
        private final Object[] arguments;

        public ConstructorFactory(Constructor<? extends SelectionTreeI> constructor, Object... arguments) {
            this.constructor = constructor;
            // Keeps the varargs array itself, with no copy. If a caller passes an explicit array
            // and changes it before the first call, the tree is built from the changed values.
            this.arguments = arguments;
        }

        @Override
        public SelectionTreeI createSelectionTree() {
            try {
                // The array fills the parameters in order. For example, a constructor taking
                // (String, int) with arguments ("x", 5) is invoked as new T("x", 5).
                return constructor.newInstance(arguments);
            } catch (InstantiationException ex) {
                IllegalStateException exception = new IllegalStateException("Construction of class failed", ex);
                exception.setStackTrace(ex.getStackTrace());
                throw exception;
            } catch (IllegalAccessException ex) {
                IllegalStateException exception = new IllegalStateException("Access to constructor denied", ex);
                exception.setStackTrace(ex.getStackTrace());
                throw exception;
            } catch (InvocationTargetException ex) {
                // InvocationTargetException means the constructor itself threw. That exception is
                // kept as the wrapper's cause, and its trace is copied onto the wrapper.
                RuntimeException exception = new RuntimeException("Illegal state - could not instantiate selection tree", ex);
                exception.setStackTrace(ex.getStackTrace());
                throw exception;
            }
        }
    }

    /**
     * Used by getDelegate, which calls it only while no delegate has been stored yet.
     */
    private final Factory factory;
    /**
     * Stays null until the first forwarded call succeeds in building the tree. After that it holds
     * the one instance that serves every later call.
     */
    private SelectionTreeI delegate;

    public TreeNodeLoaderProxy(Class<? extends SelectionTreeI> loaderClass) {
        // Convenience constructor. Building the ClassFactory does no reflection yet, so a bad
        // class shows up only on the first forwarded call.
        this(new ClassFactory(loaderClass));
    }

    public TreeNodeLoaderProxy(Constructor<? extends SelectionTreeI> constructor, Object... arguments) {
        // Same deferral as the class variant: the constructor is not invoked until some method
        // needs the delegate.
        this(new ConstructorFactory(constructor, arguments));
    }

    /**
     * Creates a TreeNodeLoaderProxy whose delegate is created by the given factory
     * on first use.
     *
     * @param factory Factory creating the selection tree to use for proxying.
     */
    public TreeNodeLoaderProxy(Factory factory) {
        // Only the factory is stored here, so creating a proxy is cheap and cannot fail because of
        // the tree's own construction.
        this.factory = factory;
    }

    private SelectionTreeI getDelegate() throws RuntimeException {
        if (this.delegate == null) {
            // If the factory throws, nothing is assigned and delegate stays null. The next
            // forwarded call therefore tries to build the tree again instead of reusing a failed
            // state.
            this.delegate = factory.createSelectionTree();
        }
        return this.delegate;
    }

    @Override
    public boolean hasMultipleBackupSets() {
        // Like every plain forwarding method, this one can trigger construction, so it may throw
        // the factory's RuntimeException even though the signature declares nothing.
        return getDelegate().hasMultipleBackupSets();
    }

    @Override
    public BackupSetList listBackupSets() {
        return getDelegate().listBackupSets();
    }

    @Override
    public int loadBackupSets() throws IOException {
        // An IOException comes from the delegate itself and passes through unchanged, as do
        // checked exceptions in the other forwarding methods.
        return getDelegate().loadBackupSets();
    }

    @Override
    public void resetGlobalFilters() {
        getDelegate().resetGlobalFilters();
    }

    @Override
    public BackupSetId createBackupSet(String name, UUID guid, Schedule schedule) throws RuntimeException, Exception {
        return getDelegate().createBackupSet(name, guid, schedule);
    }

    @Override
    public void deleteBackupSet(BackupSetId backupSet) throws Exception {
        getDelegate().deleteBackupSet(backupSet);
    }

    @Override
    public BackupSetI getBackupSetI(BackupSetId set) throws Exception {
        return getDelegate().getBackupSetI(set);
    }

    @Override
    public BackupSetI getActiveBackupSet() throws Exception {
        return getDelegate().getActiveBackupSet();
    }

    @Override
    public void renameBackupSet(BackupSetId backupSet, String newName) throws Exception {
        getDelegate().renameBackupSet(backupSet, newName);
    }

    @Override
    public BackupSetId getActiveBackupSetID() {
        return getDelegate().getActiveBackupSetID();
    }

    @Override
    public void setActiveBackupSet(BackupSetId backupSet) throws Exception {
        getDelegate().setActiveBackupSet(backupSet);
    }

    @Override
    public boolean isEmpty(BackupSetId set) {
        try {
            // Construction failures are caught here too, because getDelegate sits inside the try
            // block.
            return getDelegate().isEmpty(set);
        } catch (RuntimeException e) {
            Logger.getLogger(TreeNodeLoaderProxy.class).error("Querying isEmpty on delegate failed.", e);
            // On any unchecked failure the set is reported as not empty, so callers cannot tell
            // this result apart from a real non-empty set.
            return false;
        }
    }

    @Override
    public Schedule getSchedule(BackupSetId backupSet) throws Exception {
        return getDelegate().getSchedule(backupSet);
    }

    @Override
    public void setSchedule(BackupSetId backupSet, Schedule schedule) throws Exception {
        getDelegate().setSchedule(backupSet, schedule);
    }

    @Override
    public BackupTreeNodeSet getBranchesChunk(String session, BackupTreeNode parent, int minChunkSize, int maxChunkSize)
            throws Exception {
        // Arguments pass through untouched. Chunk size limits and session handling are left
        // entirely to the delegate.
        return getDelegate().getBranchesChunk(session, parent, minChunkSize, maxChunkSize);
    }

    @Override
    public SelectionRule createNamedFileFilter(String name, String definition) throws RuntimeException, Exception {
        return getDelegate().createNamedFileFilter(name, definition);
    }

    @Override
    public void renameNamedFileFilter(String oldName, String newName) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public SelectionRule modifyNamedFileFilter(String name, String definition) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void removeNamedFileFilter(String name) throws Exception {
        getDelegate().removeNamedFileFilter(name);
    }

    @Override
    public SelectionRuleSet getNamedFileFilters() throws RuntimeException {
        return getDelegate().getNamedFileFilters();
    }

    @Override
    public SelectionRuleSet getNamedExclusionFileFilters() {
        return getDelegate().getNamedExclusionFileFilters();
    }

    @Override
    public BackupTreeNode getFileNode(File file) throws Exception {
        return getDelegate().getFileNode(file);
    }

    @Override
    public void terminateFileScan(String session, File folder) {
        try {
            // The catch covers both a failure to build the delegate and anything the delegate
            // throws. Stopping a scan never raises an error to the caller, who only gets a log
            // entry.
            getDelegate().terminateFileScan(session, folder);
        } catch (Exception e) {
            Logger.getLogger(TreeNodeLoaderProxy.class).error("Could not terminate file scan", e);
        }
    }

    @Override
    public FileSet getFilesChunk(String session, File folder, boolean includeFolders, boolean includeHidden, int minChunkSize, int maxChunkSize) throws Exception {
        return getDelegate().getFilesChunk(session, folder, includeFolders, includeHidden, minChunkSize, maxChunkSize);
    }

    @Override
    public FileSet getFoldersChunk(String session, File folder, boolean includeHidden, int minChunkSize, int maxChunkSize) throws Exception {
        return getDelegate().getFoldersChunk(session, folder, includeHidden, minChunkSize, maxChunkSize);
    }

    @Override
    public FileSet getFoldersChunk(String session, File folder, boolean includeHidden, int minChunkSize, int maxChunkSize, BackupSetId backupSet) throws Exception {
        return getDelegate().getFoldersChunk(session, folder, includeHidden, minChunkSize, maxChunkSize, backupSet);
    }

    @Override
    public String getNewSession() throws RuntimeException {
        try {
            // If the delegate cannot be built or cannot start a session, the caller still receives
            // a usable string instead of an exception.
            return getDelegate().getNewSession();
        } catch (RuntimeException e) {
            // The caught exception is not passed to the logger, so only this message records the
            // failure.
            Logger.getLogger(TreeNodeLoaderProxy.class).warn("Could not get new session - using random session");
            // Math.random() times 10000 is rounded to an int from 0 to 10000. For example, 0.12345
            // becomes 1234.5, which rounds to 1235 and gives "LoaderProxy#1235".
            return "LoaderProxy#" + (int) Math.round(Math.random() * 10000);
        }
    }

    @Override
    public String getPluginDataChunk(String session, BackupTreeNode plugin, String type) throws Exception {
        return getDelegate().getPluginDataChunk(session, plugin, type);
    }

    @Override
    public String getPluginMetaData(BackupTreeNode parent, MetaDataType preferredType) throws RuntimeException {
        // Declared to throw only RuntimeException, which matches the unchecked failures that
        // getDelegate itself can raise.
        return getDelegate().getPluginMetaData(parent, preferredType);
    }

    @Override
    public BackupTreeNodeSet getRootNodes(File userDocsFolder) throws RuntimeException {
        return getDelegate().getRootNodes(userDocsFolder);
    }

    @Override
    public BackupTreeNodeSet getComputerNodes(File userDocsFolder) {
        return getDelegate().getComputerNodes(userDocsFolder);
    }

    @Override
    public void saveSelection() throws IOException, RuntimeException {
        // The delegate decides where and how the selection is stored. This proxy keeps no
        // selection state of its own.
        getDelegate().saveSelection();
    }

    @Override
    public void exportBackupSetSelection(String reportFilename) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean hasSelectionChanged() throws RuntimeException {
        return getDelegate().hasSelectionChanged();
    }

    @Override
    @SuppressWarnings("deprecation")
    public SelectionRuleSet getRules(BackupTreeNode node) throws RuntimeException, Exception {
        // Passes the call straight to getRules on the delegate. The suppression annotation only
        // silences the deprecation warning.
        return getDelegate().getRules(node);
    }

    @Override
    public void addRule(BackupTreeNode node, SelectionRule filter) throws RuntimeException, Exception {
        getDelegate().addRule(node, filter);
    }

    @Override
    public void removeRule(BackupTreeNode node, SelectionRule filter) throws RuntimeException, Exception {
        getDelegate().removeRule(node, filter);
    }

    @Override
    public SelectionFlagSet getFileSelection(File file) throws Exception {
        return getDelegate().getFileSelection(file);
    }

    @Override
    public SelectionFlagSet getSelection(BackupTreeNode node) throws RuntimeException, Exception {
        return getDelegate().getSelection(node);
    }

    @Override
    public BackupTreeNodeSet getSelectionBatch(BackupTreeNodeSet nodes) throws RuntimeException, Exception {
        // Returns the delegate's result object as is, with no copy or filtering by the proxy.
        return getDelegate().getSelectionBatch(nodes);
    }

    @Override
    public void dropNodeCache(BackupTreeNode node) {
        // Declares no checked exception, but it still builds the delegate if needed, so a factory
        // failure surfaces here as a RuntimeException.
        getDelegate().dropNodeCache(node);
    }

    @Override
    public SelectionFlagSet setSelection(BackupTreeNode node, SelectionFlagSet selection) throws RuntimeException, Exception {
        return getDelegate().setSelection(node, selection);
    }

    @Override
    public SelectionFlagSet setFileSelection(File file, SelectionFlagSet selection) throws RuntimeException, Exception {
        return getDelegate().setFileSelection(file, selection);
    }

    @Override
    public FileSet setMultiFileSelection(FileSet files, SelectionFlagSet selection) throws Exception {
        // The whole FileSet goes to the delegate in one call, so a batch is handled as a single
        // request.
        return getDelegate().setMultiFileSelection(files, selection);
    }

    @Override
    public SelectionFlagSet deselect(BackupTreeNode node) throws Exception {
        return getDelegate().deselect(node);
    }

    @Override
    public SelectionFlagSet deselectFile(File file) throws Exception {
        return getDelegate().deselectFile(file);
    }

    @Override
    public BackupTreeNode addNetworkFolder(String path) throws Exception {
        return getDelegate().addNetworkFolder(path);
    }

    @Override
    public void removeNetworkFolder(String path) throws Exception {
        getDelegate().removeNetworkFolder(path);
    }

    @Override
    public String sendPluginRequest(BackupTreeNode parent, String request) throws Exception {
        // Like the other forwarders, this one adds no error handling. Both the delegate's checked
        // exceptions and an unchecked factory failure reach the caller.
        return getDelegate().sendPluginRequest(parent, request);
    }

    @Override
    public void exportBackupsetSelection(File file) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public Optional<Date> getLastBackupTime(BackupSetId backupSetId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Map<BackupSetId, Optional<Date>> getBackupSetIdDates() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setLastBackupTime(BackupSetId backupSetId, Date lastBackupTime) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setLastBackupAttempt(BackupSetId id, Date date) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Optional<Date> getLastBackupAttempt(BackupSetId id) {
        throw new UnsupportedOperationException();
    }
}
