package com.jalvelio.vss.scan;

import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.vss.VssWriterComponentId;
import com.jalvelio.vss.model.VssTreeModel;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Creates the content checks of the components of a writer tree, by component.
 */
@FunctionalInterface
public interface VssComponentCheckFactory {

    Map<VssWriterComponentId, VssComponentCheck> create(VssTreeModel vssTreeModel, IssueHandler issueHandler);

    static VssComponentCheckFactory empty() {
        return (vssTreeModel, issueHandler) -> Collections.emptyMap();
    }

    /**
     * Merges the checks of every factory; a later factory's check replaces an earlier one's for the
     * same component.
     */
    static VssComponentCheckFactory fromList(List<VssComponentCheckFactory> factories) {
        return (vssTreeModel, issueHandler) -> {
            Map<VssWriterComponentId, VssComponentCheck> checks = new HashMap<>();
            factories.forEach(factory -> checks.putAll(factory.create(vssTreeModel, issueHandler)));
            return checks;
        };
    }
}
