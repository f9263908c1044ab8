/*
 * Translates the user's generic VSS selection into edits on two layered selection editors. For
 * each restore-selectable component of every writer instance, it includes the component's path on
 * the PrimaryFeature layer when the generic selection includes it. It excludes that path when the
 * component's own selection state carries an Exclusion rule.
 */
package com.jalvelio.service.generic;

import com.jalvelio.selection.Authority;
import com.jalvelio.selection.InclusionResult;
import com.jalvelio.selection.LayeredSelectionModelEditor;
import com.jalvelio.selection.NodeRuleType;
import com.jalvelio.selection.SelectionNode;
import com.jalvelio.selection.basic.BasicSelectionModel;
import com.jalvelio.vss.model.VssTreeComponentModel;
import com.jalvelio.vss.model.VssTreeWriterInstanceModel;

/**
 * Turns the generic VSS selection into a selection of the writers' components at PrimaryFeature
 * authority. Generic selection paths are the components' own VSS paths.
 */
public class GenericVssSelectionToVssSelection {
    private final GenericVssModel domainModel;
    private final BasicSelectionModel domainSelectionModel;

    public GenericVssSelectionToVssSelection(GenericVssModel domainModel) {
        this.domainModel = domainModel;
        // Cached once, so configure reads the same selection for every component.
        this.domainSelectionModel = domainModel.getSelectionModel();
    }

    /**
     * Both editors get identical edits, so the two models built from them stay in step.
     */
    public void configure(LayeredSelectionModelEditor editor, LayeredSelectionModelEditor disabledUnchangedOptimizationEditor) {
        for (VssTreeWriterInstanceModel instance : domainModel.getTreeModel().getInstances()) {
            for (VssTreeComponentModel component : instance.getAllComponents()) {
                // Components that are not selectable for restore get no rule on either editor, so
                // other layers decide them.
                if (!component.getMetadata().isSelectableForRestore()) {
                    continue;
                }
                SelectionNode node = new SelectionNode(component.getPath());
                // Only an explicit Yes includes the component; any other result falls through to
                // the exclusion check.
                if (domainSelectionModel.isIncluded(node) == InclusionResult.Yes) {
                    editor.getLayerEditor(Authority.PrimaryFeature).includeNode(component.getPath());
                    disabledUnchangedOptimizationEditor.getLayerEditor(Authority.PrimaryFeature).includeNode(component.getPath());
                } else if (domainSelectionModel.getSelectionState(node)
                        .flatMap(state -> state.getRuleType()).filter(NodeRuleType.Exclusion::equals).isPresent()) {
                    // Reached only when the node's own selection state has an Exclusion rule type;
                    // a component that is neither included nor excluded this way gets no edit.
                    editor.getLayerEditor(Authority.PrimaryFeature).excludeNode(component.getPath());
                    disabledUnchangedOptimizationEditor.getLayerEditor(Authority.PrimaryFeature).excludeNode(component.getPath());
                }
            }
        }
    }
}
