/*
 * Builds an OFFLINE model container for the SQL feature from an optional VSS tree. The feature is
 * used when it is non-null and either one of its writer class ids is in the tree or it is enabled.
 * Exceptions while building the model propagate to the caller.
 */
package com.jalvelio.agentservice.services.utils;

import com.jalvelio.dto.features.ModelContainer;
import com.jalvelio.dto.sql.SqlTransferModel;
import com.jalvelio.service.sql.SqlFeatureService;
import com.jalvelio.vss.model.VssTreeModel;

import java.util.Collection;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;

public class SqlServiceUtils {

    private final SqlFeatureService sqlFeatureService;
    private final Optional<VssTreeModel> vssTreeModel;

    public SqlServiceUtils(SqlFeatureService sqlFeatureService, Optional<VssTreeModel> vssTreeModel) {
        this.sqlFeatureService = sqlFeatureService;
        this.vssTreeModel = vssTreeModel;
    }

    public Optional<ModelContainer.Builder<SqlTransferModel>> getSqlTransferModel() {
        Predicate<Collection<UUID>> writerCheck = FeatureServiceUtils.isAnyWriterPresentCheck(vssTreeModel);
        // Example: a disabled feature whose writer id is in the tree gets a model, and an enabled
        // feature with no tree gets one built against an empty tree. A disabled feature with no
        // match gives empty.
        return Optional.ofNullable(sqlFeatureService)
                .filter(service -> writerCheck.test(service.getWriterClassIds()) || service.isEnabled())
                .map(this::modelProvider)
                .map(modelProvider -> FeatureServiceUtils.buildVssModel(vssTreeModel, modelProvider));
    }

    /**
     * The tree is applied with updateModel first; the transfer model is then made from the
     * feature's updated model.
     */
    private Function<VssTreeModel, SqlTransferModel> modelProvider(SqlFeatureService featureService) {
        return treeModel -> {
            featureService.updateModel(treeModel);
            return featureService.createTransferModel(featureService.getModel());
        };
    }

}
