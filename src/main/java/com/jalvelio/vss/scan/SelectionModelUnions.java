/*
 * Reports overlaps between two selection models. It walks the ShadowCopyFeature layer of a source
 * model and, for each inclusion found there, asks the target model whether the same path is also
 * selected. Each overlap becomes a warning Issue, keyed by itemUnionKey for items and nodeUnionKey
 * for nodes, which is handed to the caller's IssueHandler and logged through the shared
 * StringResource. A node rule is checked as a whole. A node with only inclusion filters is checked
 * as a whole when the target answers Yes, and item by item against the target's inclusion roots
 * under that node when it answers Maybe.
 */
package com.jalvelio.vss.scan;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePath;
import com.jalvelio.common.issue.Issue;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.selection.Authority;
import com.jalvelio.selection.Filter;
import com.jalvelio.selection.InclusionEntry;
import com.jalvelio.selection.InclusionEntryVisitor;
import com.jalvelio.selection.InclusionItem;
import com.jalvelio.selection.InclusionNode;
import com.jalvelio.selection.InclusionResult;
import com.jalvelio.selection.ItemNameFilter;
import com.jalvelio.selection.ItemRuleType;
import com.jalvelio.selection.NodeRuleType;
import com.jalvelio.selection.SelectionItem;
import com.jalvelio.selection.SelectionModel;
import com.jalvelio.selection.SelectionNode;
import com.jalvelio.selection.StandardSelectionVisitor;
import com.jalvelio.selection.basic.BasicSelectionModel;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;

import java.io.File;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SelectionModelUnions {

    private static final Logger LOGGER = LoggerFactory.getLogger(SelectionModelUnions.class);

    private final StringResource strRes;

    public SelectionModelUnions(StringResource strRes) {
        this.strRes = strRes;
    }

    /**
     * Only the source's ShadowCopyFeature layer is traversed; other layers of the source are not
     * compared. Results arrive only through issueHandler and the log.
     */
    public void reportUnions(
            BasicSelectionModel sourceSelectionModel,
            SelectionModel targetSelectionModel,
            String itemUnionKey,
            String nodeUnionKey,
            IssueHandler issueHandler) {

        sourceSelectionModel.getLayer(Authority.ShadowCopyFeature)
            .traverse(new StandardSelectionVisitor() {

                // Global exclusion filters play no part in the comparison.
                @Override
                public void visitGlobal(Filter exclusionFilter) {
                }

                @Override
                public void visit(TreePath path, Optional<ItemRuleType> ruleType) {
                    // Absent rules and both exclusion kinds are skipped, so only item paths the
                    // source includes are compared.
                    if (!ruleType.isPresent() || ruleType.get().equals(ItemRuleType.Exclusion) || ruleType.get().equals(ItemRuleType.FilterExclusion)) return;

                    // Maybe counts as an overlap as well as Yes, so an undecided inclusion in the
                    // target still warns; any other result falls to default and is silent.
                    switch (targetSelectionModel.isIncluded(new SelectionItem(path, Long.MAX_VALUE))) {
                        case Yes:
                        case Maybe: {
                            logWarning(issueHandler, itemUnionKey, path);
                            break;
                        }
                        default:
                            break;
                    }
                }

                @Override
                public void visit(
                        TreePath path,
                        Optional<NodeRuleType> ruleType,
                        Iterable<ItemNameFilter> exclusionFilters,
                        Iterable<ItemNameFilter> inclusionFilters) {

                    SelectionNode node = new SelectionNode(path);
                    // A node with a non-exclusion rule is compared as a whole and the method
                    // returns, so its filters are never examined. A node with no rule or an
                    // exclusion rule goes on to the filter check.
                    if (ruleType.isPresent() && !ruleType.get().equals(NodeRuleType.Exclusion)) {
                        switch (targetSelectionModel.isIncluded(node)) {
                            case Yes:
                            case Maybe: {
                                logWarning(issueHandler, nodeUnionKey, path);
                                break;
                            }
                            default:
                                break;
                        }

                        return;
                    }

                    // A node without inclusion filters that reaches this point is not compared at
                    // all.
                    if (!Iterables.isEmpty(inclusionFilters)) {
                        InclusionResult inclusionResult = targetSelectionModel.isIncluded(node);
                        // Yes means the target takes the whole node, so one node-level warning
                        // stands for all of its filters.
                        if (InclusionResult.Yes == inclusionResult) {
                            logWarning(issueHandler, nodeUnionKey, path);
                        } else if (InclusionResult.Maybe == inclusionResult) {
                            // On Maybe, the target's inclusion roots beneath this path are listed,
                            // and each item root's name is matched against the source's filters,
                            // giving item-level warnings on the joined path.
                            SelectionModel relativeSelectionModel = targetSelectionModel.getRelativeSelectionModel(path);
                            Iterable<InclusionEntry> inclusionEntries = relativeSelectionModel.listInclusionRoots();

                            for (InclusionEntry inclusionEntry : inclusionEntries) {
                                inclusionEntry.accept(new InclusionEntryVisitor() {

                                    @Override
                                    public void visit(InclusionItem item) {
                                        TreePath itemPath = item.getPath();
                                        String name = itemPath.getName();
                                        for (ItemNameFilter inclusionFilter : inclusionFilters) {
                                            // A recursive filter throws IllegalStateException and
                                            // aborts the whole traversal. This runs only when an
                                            // item root is reached, so recursive filters under a
                                            // Yes result are never checked.
                                            Preconditions.checkState(!inclusionFilter.isRecursive(), "Feature selection checks do not support recursive filters");
                                            if (inclusionFilter.getPattern().isMatch(name)) {
                                                logWarning(issueHandler, itemUnionKey, path.append(itemPath));
                                                // Stops at the first matching filter, so each item
                                                // root gives at most one warning.
                                                break;
                                            }
                                        }
                                    }

                                    // Node roots in the target are not matched against the
                                    // filters.
                                    @Override
                                    public void visit(InclusionNode node) {
                                    }
                                });
                            }
                        }
                    }
                }

                // No per-node state is kept, so leaving a node needs no action.
                @Override
                public void leaveNode() {
                }
            });
    }

    /**
     * The key parameter carries either the item key or the node key, depending on the caller. The
     * path is rendered with the platform's file separator character.
     */
    private void logWarning(IssueHandler issueHandler, String nodeUnionKey, TreePath path) {
        Issue issue = Issue.warning(nodeUnionKey, path.getFullPath(Joiner.on(File.separatorChar)));
        issueHandler.handle(issue);
        // The issue is both passed to the handler and written to the log, formatted through
        // strRes.
        LOGGER.warn(issue.format(strRes));
    }
}
