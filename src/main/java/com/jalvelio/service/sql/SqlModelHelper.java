/*
 * Service-side contract over SqlModelIO for building, copying, serializing, storing and reloading
 * SQL models and editors; SqlModelFunctionsImpl implements it and passes itself to each
 * SqlModelEditor it creates.
 */
package com.jalvelio.service.sql;

import com.jalvelio.selection.basic.BasicSelectionModel;
import com.jalvelio.selection.schema.SelectionModel;
import com.jalvelio.sql.Server;
import com.jalvelio.sql.SqlModel;

import java.io.IOException;
import java.util.List;

public interface SqlModelHelper extends SqlModelIO {
    SqlModel createModel(List<Server> servers, BasicSelectionModel selectionModel);

    List<Server> copy(Iterable<Server> servers);

    void store(SqlModel model) throws IOException;

    byte[] toBytes(SqlModel model) throws IOException;

    SqlModelEditor loadEditorAndRenameHost() throws IOException;

    /**
     * The stored selection decides which databases are kept, and the given selection is attached
     * to the result.
     */
    SqlModel loadAndFilter(SqlBackupModel backupModel, SelectionModel selectionModel);

    SqlModel createEmptyModel();

    SqlModelEditor createEmptyEditor();

}
