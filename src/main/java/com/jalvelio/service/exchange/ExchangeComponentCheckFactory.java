package com.jalvelio.service.exchange;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.selection.basic.BasicSelectionModel;
import com.jalvelio.vss.VssWriterComponentId;
import com.jalvelio.vss.model.VssFileDescriptorPathResolver;
import com.jalvelio.vss.model.VssTreeModel;
import com.jalvelio.vss.scan.VssComponentCheck;
import com.google.common.collect.Maps;
import com.talrotro.exchange.check.ExchangeDatabaseCheckerService;

import java.util.Map;

/**
 * Exchange component check factory.
 */
public class ExchangeComponentCheckFactory {

    private final ExchangeDatabaseCheckerService databaseCheckerService;
    private final VssFileDescriptorPathResolver fileDescriptorPathResolver;
    private final StringResource strRes;
    private final IssueHandler issueHandler;

    /**
     * Exchange component check Factory constructor.
     *
     * @param databaseCheckerService exchange database checker service
     * @param fileDescriptorPathResolver file descriptor path resolver
     * @param strRes string resource
     * @param issueHandler issue handler
     */
    public ExchangeComponentCheckFactory(
            ExchangeDatabaseCheckerService databaseCheckerService,
            VssFileDescriptorPathResolver fileDescriptorPathResolver,
            StringResource strRes,
            IssueHandler issueHandler) {
        this.databaseCheckerService          = databaseCheckerService;
        this.fileDescriptorPathResolver      = fileDescriptorPathResolver;
        this.strRes                          = strRes;
        this.issueHandler                    = issueHandler;
    }

    /**
     * Creates exchange component check.
     *
     * @param exchangeVssSelectionModel vss selection model for exchange
     * @param vssTreeModel tree model
     * @return exchange component check
     */
    public Map<VssWriterComponentId, VssComponentCheck> create(
            BasicSelectionModel exchangeVssSelectionModel,
            VssTreeModel vssTreeModel) {
        // With nothing selected, the tree is not filtered and an empty map is returned, so no
        // component gets a check.
        if (!exchangeVssSelectionModel.hasInclusionRoots()) {
            return Maps.newHashMap();
        }
        // Restricting the tree to the Exchange selection means checks are built only for selected
        // components.
        VssTreeModel vssTreeModelForExchange =
                vssTreeModel.filterOnBackupSelection(exchangeVssSelectionModel);
        // A new factory is built on every call with the same four collaborators; it keeps no state
        // between calls.
        ExchangeMailboxDatabaseCheckFactory exchangeMailboxDatabaseCheckFactory
            = new ExchangeMailboxDatabaseCheckFactory(
                databaseCheckerService, fileDescriptorPathResolver, strRes, issueHandler
            );
        return exchangeMailboxDatabaseCheckFactory.create(vssTreeModelForExchange);
    }
}
