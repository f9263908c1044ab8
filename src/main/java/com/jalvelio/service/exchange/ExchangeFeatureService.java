/*
 * Exposes the Exchange VSS backup selection as a feature by routing tree-node edits through one
 * shared ExchangeModelEditor. Each node edit turns the TreePath into an ExchangePath, applies it
 * to the editor, then rebuilds the whole model, converts it to a transfer model and overwrites the
 * JSON file at modelPath. Support, running state, server lists and writer class ids are delegated
 * to the VSS toolkit, and "enabled" means only that the editor holds a selection. Loading from a
 * backup reads the stored model from backup metadata, computes error states against that backup's
 * VSS tree and returns a transfer model.
 */
package com.jalvelio.service.exchange;

import com.jalvelio.backup.BackupInfo;
import com.jalvelio.common.TreePath;
import com.jalvelio.common.feature.IdentifiableFeature;
import com.jalvelio.common.file.FileService;
import com.jalvelio.dto.exchange.ExchangeTransferModel;
import com.jalvelio.exchange.model.ExchangeModel;
import com.jalvelio.exchange.model.ExchangeModelEditor;
import com.jalvelio.exchange.model.ExchangePath;
import com.jalvelio.exchange.vss.ExchangeErrorStateCalculator;
import com.jalvelio.exchange.vss.ExchangePathSupport;
import com.jalvelio.exchange.vss.ExchangeVssToolkit;
import com.jalvelio.service.MutableFeatureService;
import com.jalvelio.service.SelectableFeatureService;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.vss.model.VssTreeModel;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Exchange Feature Service.
 *
 */
public class ExchangeFeatureService
        implements IdentifiableFeature, SelectableFeatureService, MutableFeatureService, ExchangeFeature {

    private static final Logger LOGGER = LoggerFactory.getLogger(ExchangeFeatureService.class);

    /**
     * Exchange Model Editor.
     */
    private final ExchangeModelEditor modelEditor;

    /**
     * Exchange path Support.
     */
    private final ExchangePathSupport pathSupport;

    /**
     * Exchange VSS Tool kit.
     */
    private final ExchangeVssToolkit vssToolkit;

    /**
     * Model Path.
     */
    private final Path modelPath;

    /**
     * File service.
     */
    private final FileService fileService;

    /**
     * Object Mapper.
     */
    private final ObjectMapper objectMapper;

    /**
     * Exchange Model IO.
     */
    private final ExchangeModelIO modelIO;

    /**
     * Exchange Meta Lookup.
     */
    private final ExchangeMetaLookup metaLookup;

    /**
     * Exchange Error state calculator.
     */
    private final ExchangeErrorStateCalculator errorStateCalculator;

    /**
     * Exchange feature service constructor.
     *
     * @param modelEditor - model editor.
     * @param pathSupport - path support.
     * @param vssToolkit - vss toolkit.
     * @param modelPath - model path.
     * @param fileService - file service.
     * @param objectMapper - object mapper.
     * @param modelIO - model io.
     * @param metaLookup - meta lookup.
     * @param errorStateCalculator - calculate error states.
     */
    public ExchangeFeatureService(
            final ExchangeModelEditor modelEditor,
            final ExchangePathSupport pathSupport,
            final ExchangeVssToolkit vssToolkit,
            final Path modelPath,
            final FileService fileService,
            final ObjectMapper objectMapper,
            final ExchangeModelIO modelIO,
            final ExchangeMetaLookup metaLookup,
            final ExchangeErrorStateCalculator errorStateCalculator) {
        // modelEditor is the in-memory state every node edit mutates, and modelPath is the file
        // that saveModel overwrites after each of those edits.
        this.modelEditor                                          = modelEditor;
        this.pathSupport                                          = pathSupport;
        this.vssToolkit                                           = vssToolkit;
        this.modelPath                                            = modelPath;
        this.fileService                                          = fileService;
        this.objectMapper                                         = objectMapper;
        this.modelIO                                              = modelIO;
        this.metaLookup                                           = metaLookup;
        this.errorStateCalculator                                 = errorStateCalculator;
    }

    /**
     * Get id.
     */
    public int getId() {
        return 74;
    }

    /**
    * Get Internal Name.
    */
    public String getInternalName() {
        return "MICROSOFT_EXCHANGE_VSS";
    }

    /**
    * Is supported.
    */
    public boolean isSupported() {
        return vssToolkit.isSupported();
    }

    /**
    * Is enabled.
    */
    public boolean isEnabled(SettingStore settings) {
        // The settings argument is ignored, so the result is the same as isEnabled().
        return isEnabled();
    }

    /**
    * Is enabled.
    */
    public boolean isEnabled() {
        return modelEditor.hasSelection();
    }

    /**
    * Is empty; not supported or not enabled.
    */
    public boolean isEmpty(SettingStore settings) {
        // Settings are ignored here too; for example, a supported toolkit with no selection gives
        // !true || !false, which is true, so the feature counts as empty.
        return !isSupported() || !isEnabled();
    }

    /**
    * Is running.
    */
    public boolean isRunning() {
        return vssToolkit.isRunning();
    }

    /**
    * Copy model editor.
    */
    ExchangeModelEditor copyModelEditor() {
        // Hands out modelEditor.copy() rather than the shared editor field itself.
        return modelEditor.copy();
    }

    /**
    * Update model.
    */
    public void updateModel() {
        // Server list comes from the toolkit with no tree model, while the overload below derives
        // it from the given VSS tree.
        modelEditor.update(vssToolkit.getServers());
    }

    /**
    * Update model with tree.
    */
    public void updateModel(VssTreeModel vssTreeModel) {
        modelEditor.update(vssToolkit.getServers(vssTreeModel));
    }

    /**
    * Get model.
    */
    public ExchangeModel getModel() {
        return modelEditor.build();
    }

    /**
    * Includes node.
    */
    @Override
    public void includeNode(TreePath path, OptionalLong filterId) throws IOException {
        // Preconditions.checkState throws IllegalStateException on any filter id before the path
        // is parsed, so a filtered call changes neither the editor nor the file.
        Preconditions.checkState(!filterId.isPresent(), "filters unsupported");
        LOGGER.debug("exchange inclusion: {}", path);
        // Parsing happens before editing, so a path that fails to parse leaves the model
        // untouched.
        ExchangePath domainPath = pathSupport.parseDomainPath(path);
        modelEditor.include(domainPath);
        // The edit is already applied in memory when the write runs, so an IOException from
        // saveModel leaves the editor ahead of the file.
        saveModel();
    }

    /**
    * Removes node.
    */
    @Override
    public void removeNode(TreePath path, OptionalLong filterId) throws IOException {
        Preconditions.checkState(!filterId.isPresent(), "filters unsupported");
        LOGGER.debug("exchange removal: {}", path);
        ExchangePath domainPath = pathSupport.parseDomainPath(path);
        modelEditor.remove(domainPath);
        saveModel();
    }

    /**
    * Excludes node.
    */
    @Override
    public void excludeNode(TreePath path, OptionalLong filterId) throws IOException {
        Preconditions.checkState(!filterId.isPresent(), "filters unsupported");
        LOGGER.debug("exchange exclude: {}", path);
        ExchangePath domainPath = pathSupport.parseDomainPath(path);
        modelEditor.exclude(domainPath);
        saveModel();
    }

    /**
    * Clear Node.
    */
    @Override
    public void clearNode(TreePath path) throws IOException {
        // Unlike include, remove and exclude, clear takes no filter id and so has no filter check.
        LOGGER.debug("exchange clear: {}", path);
        ExchangePath domainPath = pathSupport.parseDomainPath(path);
        modelEditor.clear(domainPath);
        saveModel();
    }

    /**
    * Include Item.
    */
    @Override
    public void includeItem(TreePath treePath) throws IOException {
            // Item-level edits are not supported; this throws for every path, before any parsing
            // or saving.
            throw new UnsupportedOperationException();
    }

    /**
    * Remove Item.
    */
    @Override
    public void removeItem(TreePath treePath) throws IOException {
            throw new UnsupportedOperationException();
    }

    /**
    * Exclude Item.
    */
    @Override
    public void excludeItem(TreePath treePath) throws IOException {
            throw new UnsupportedOperationException();
    }

    /**
    * Forget Node.
    */
    @Override
    public void forgetNode(TreePath path) throws IOException {
        LOGGER.debug("exchange forget: {}", path);
        ExchangePath domainPath = pathSupport.parseDomainPath(path);
        // Forget and clear are both applied to the same domain path before a single save, so the
        // file only ever records their combined result.
        modelEditor.forget(domainPath);
        modelEditor.clear(domainPath);
        saveModel();
    }

    /**
    * Forget Item.
    */
    @Override
    public void forgetItem(TreePath treePath) throws IOException {
            throw new UnsupportedOperationException("forget item unsupported");
    }

    /**
    * Remember Node.
    */
    @Override
    public void rememberNode(TreePath treePath) throws IOException {
            throw new UnsupportedOperationException("remember node unsupported");
    }

    /**
    * Remember Item.
    */
    @Override
    public void rememberItem(TreePath treePath) throws IOException {
            throw new UnsupportedOperationException("remember item unsupported");
    }

    /**
     * Builds a fresh model on each call and passes false as the second save argument, where load
     * passes the backup's isDefaultIncluded value instead.
     */
    @Override
    public ExchangeTransferModel getTransferModel() {
        return modelIO.save(getModel(), false);
    }

    /**
    * Serializes the model to bytes.
    */
    public byte[] getBytes(ExchangeModel exchangeModel) throws IOException {
        // Serializes the model passed in, not the editor's, using the same steps as saveModel but
        // without writing a file.
        ExchangeTransferModel transferModel = modelIO.save(exchangeModel, false);
        return objectMapper.writeValueAsBytes(transferModel);
    }

    /**
    * Save model.
    */
    private void saveModel() throws IOException {
        // The whole model is rebuilt and the file rewritten on every save; nothing is appended or
        // merged with earlier content.
        ExchangeModel exchangeModel = modelEditor.build();
        ExchangeTransferModel transferModel = modelIO.save(exchangeModel, false);
        byte[] bytes = objectMapper.writeValueAsBytes(transferModel);
        fileService.write(modelPath, bytes);
    }

    /**
    * Load model.
    */
    private Optional<ExchangeTransferModel> load(Optional<ExchangeBackupModel> backupInfo,
                        final VssTreeModel backupTreeModel) {
        // When the metadata held no Exchange model, this returns empty without touching modelIO or
        // the error calculator.
        if (!backupInfo.isPresent()) {
            return Optional.empty();
        }

        ExchangeBackupModel model = backupInfo.get();
        ExchangeModel inputModel = modelIO.load(model);

        // Error states are computed against the VSS tree recorded in the backup, not the live one.
        ExchangeModel outputModel = errorStateCalculator.calculate(inputModel, backupTreeModel);
        // Carries over the backup's default-included flag, unlike saves of the current model,
        // which always pass false.
        return Optional.of(modelIO.save(outputModel, model.isDefaultIncluded()));
    }

    /**
    * Loads from backup.
    */
    public Optional<ExchangeTransferModel> loadFromBackup(BackupInfo backupInfo) throws IOException {
        // Looks up the stored model from the backup's meta input and pairs it with that same
        // backup's VSS tree model; an empty lookup yields an empty result.
        return load(metaLookup.findModel(backupInfo.getMetaInput()), backupInfo.getVssTreeModel());
    }

    /**
    * Creates transfer model.
    */
    public ExchangeTransferModel createTransferModel(ExchangeModel model) {
        // Uses a new ExchangeModelIO instance rather than the injected modelIO field, with the
        // same false flag that getTransferModel uses.
        return new ExchangeModelIO().save(model, false);
    }

    public List<UUID> getWriterClassIds() {
        // Writer class ids come straight from the VSS toolkit; this service adds nothing to them.
        return vssToolkit.getWriterClassIds();
    }
}
