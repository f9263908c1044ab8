package com.jalvelio.vss;

import com.jalvelio.vss.model.VssTreeModel;

import java.io.IOException;
import java.util.List;
import java.util.Optional;

/**
 * Reads the VSS documents a backup stored with its data: the backup components document, the
 * writer metadata documents and the writer tree built from them.
 */
public interface VssMetaInputStorageService {

    Optional<String> loadBackupComponentsDocument(VssMetaInput location) throws IOException;

    List<String> loadWriterMetadataDocuments(VssMetaInput location) throws IOException;

    VssTreeModel getVssTreeModel(VssMetaInput input) throws IOException;
}
