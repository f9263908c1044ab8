/*
 * Returns empty metadata for any input without reading it: no backup components document, no
 * writer documents, and an empty tree model. IOException is declared but never thrown here.
 */
package com.jalvelio.vss;

import com.jalvelio.vss.model.VssTreeModel;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

public class DisabledVssMetaInputStorageService implements VssMetaInputStorageService {
    @Override
    public Optional<String> loadBackupComponentsDocument(VssMetaInput location) throws IOException {
        return Optional.empty();
    }

    @Override
    public List<String> loadWriterMetadataDocuments(VssMetaInput path) throws IOException {
        return Collections.emptyList();
    }

    @Override
    public VssTreeModel getVssTreeModel(VssMetaInput input) throws IOException {
        return VssTreeModel.empty();
    }
}
