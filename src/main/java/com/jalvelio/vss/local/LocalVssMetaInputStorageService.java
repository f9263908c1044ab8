/*
 * Builds a VSS tree model from the metadata files held in a VssMetaInput. Every .xml entry other
 * than BackupComponents.xml is read as UTF-8 writer metadata, and BackupComponents.xml, when
 * listed, is read as the backup components document. getVssTreeModel first parses the writer
 * documents into a model, then fetches the writer components named in the components document, and
 * finally attaches those components to the model. Each VssClient is created per call from the
 * factory and closed by try-with-resources, so the service keeps no client state between calls.
 */
package com.jalvelio.vss.local;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.TreePath;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.vss.VssClient;
import com.jalvelio.vss.VssClientFactory;
import com.jalvelio.vss.VssMetaInput;
import com.jalvelio.vss.VssMetaInputStorageService;
import com.jalvelio.vss.VssMetadataIOException;
import com.jalvelio.vss.VssWriterComponents;
import com.jalvelio.vss.model.VssTreeModel;
import com.google.common.base.Charsets;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

public class LocalVssMetaInputStorageService implements VssMetaInputStorageService {
    private final TreePathFactory treePathFactory;
    private final VssClientFactory vssClientFactory;

    public LocalVssMetaInputStorageService(TreePathFactory treePathFactory, VssClientFactory vssClientFactory) {
        this.treePathFactory = treePathFactory;
        this.vssClientFactory = vssClientFactory;
    }

    /**
     * Returns an empty list without creating a client when there is no components document or the
     * model has no writers. Otherwise the restore initialization is limited to the model's writer
     * class ids, so only components of those writers are returned.
     */
    private List<VssWriterComponents> getBackupComponentsList(Set<UUID> writerClassIds, Optional<String> backupComponentsDocument) throws IOException {
        if (!backupComponentsDocument.isPresent() || writerClassIds.isEmpty()) {
            return Collections.emptyList();
        }

        List<VssWriterComponents> writers = Lists.newArrayList();
        try (VssClient vssClient = vssClientFactory.create()) {
            // A new CancellationToken is created here, so this call is not tied to any
            // cancellation the caller might hold.
            vssClient.initializeForRestore(new CancellationToken(), backupComponentsDocument.get(), writerClassIds.toArray(new UUID[writerClassIds.size()]));
            // The components are gathered into a local list before the try block closes the
            // client.
            writers.addAll(vssClient.getWriterComponentsList());
        }
        return writers;
    }

    /**
     * readMeta's checked IOException is wrapped in the unchecked VssMetadataIOException, which
     * carries the failing path. The message joins that path with the platform separator.
     */
    private String readAllText(VssMetaInput metaInput, TreePath path) {
        try {
            byte[] content = metaInput.readMeta(path);
            return new String(content, Charsets.UTF_8);
        }
        catch (IOException e) {
            throw new VssMetadataIOException("Unable to read file " + path.getFullPath(Joiner.on(File.separatorChar)), e, path);
        }

    }

    @Override
    public Optional<String> loadBackupComponentsDocument(VssMetaInput metaInput) throws IOException {
        Set<TreePath> entries = metaInput.listMeta();
        // Presence is tested with Set.contains on a TreePath built from the bare file name, so
        // only an entry equal to that path under TreePath equality counts.
        TreePath backupComponentsPath = treePathFactory.create("BackupComponents.xml");
        if (!entries.contains(backupComponentsPath)) {
            return Optional.empty();
        }
        return Optional.of(readAllText(metaInput, backupComponentsPath));
    }

    @Override
    public List<String> loadWriterMetadataDocuments(VssMetaInput metaInput) throws IOException {
        List<String> documents = Lists.newArrayList();

        for (TreePath path : metaInput.listMeta()) {
            String name = path.getName();
            // Both the extension check and the exclusion ignore case, so "Writer.XML" is read and
            // "backupcomponents.xml" is skipped. Locale.ENGLISH keeps the lower-casing independent
            // of the default locale.
            if (name.toLowerCase(Locale.ENGLISH).endsWith(".xml") && !name.equalsIgnoreCase("BackupComponents.xml")) {
                documents.add(readAllText(metaInput, path));
            }
        }
        return documents;
    }

    private VssTreeModel parseWriterModel(List<String> writerMetadataDocuments) {
        // With no documents no client is created, and the resulting empty model has no class ids,
        // so getBackupComponentsList also returns an empty list.
        if (writerMetadataDocuments.isEmpty()) {
            return VssTreeModel.empty();
        }

        try (VssClient vssClient = vssClientFactory.create()) {
            return vssClient.loadWriterModel(writerMetadataDocuments);
        }
    }

    @Override
    public VssTreeModel getVssTreeModel(VssMetaInput input) throws IOException {

        // The order matters: the writer class ids come from the parsed model and are needed to
        // scope the restore initialization for the components document.
        List<String> writerMetadataDocuments = loadWriterMetadataDocuments(input);
        VssTreeModel vssTreeModel = parseWriterModel(writerMetadataDocuments);
        List<VssWriterComponents> backupComponentsList = getBackupComponentsList(vssTreeModel.getWriterClassIds(), loadBackupComponentsDocument(input));

        return vssTreeModel.associateBackupComponents(backupComponentsList);

    }
}
