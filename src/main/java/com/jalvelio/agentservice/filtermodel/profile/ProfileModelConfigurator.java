/*
 * Writes one ProfileFilterRegister into the Profile layer of a layered selection model. Exclusions
 * go first, in a fixed order: global time, item-name and node-name filters, then node and item
 * exclusions. Inclusions follow only when the flag passed at construction is true.
 */
package com.jalvelio.agentservice.filtermodel.profile;

import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.selection.Authority;
import com.jalvelio.selection.LayeredSelectionModelEditor;
import com.jalvelio.selection.StandardSelectionEditor;
import com.jalvelio.selection.configure.SelectionModelConfigurator;
import com.google.common.base.Preconditions;

/**
 * Applies one profile's filters to the Profile layer: its global filters and exclusions always,
 * its inclusions only when asked to.
 */
public class ProfileModelConfigurator implements SelectionModelConfigurator {
    private final ProfileFilterRegister register;
    private final boolean applyInclusions;

    public ProfileModelConfigurator(ProfileFilterRegister register, boolean applyInclusions) {
        // A null register fails at construction rather than at the first configure call.
        this.register = Preconditions.checkNotNull(register, "register");
        this.applyInclusions = applyInclusions;
    }

    @Override
    public void configure(LayeredSelectionModelEditor editor, IssueHandler handler) {
        StandardSelectionEditor layer = editor.getLayerEditor(Authority.Profile);
        register.getGlobalItemTimeFilters().forEach(layer::excludeGlobal);
        register.getGlobalItemNameFilters().forEach(layer::excludeGlobal);
        register.getGlobalNodeNameFilters().forEach(layer::excludeGlobal);
        register.getNodeExclusions().forEach(layer::excludeNode);
        register.getItemExclusions().forEach(layer::excludeItem);
        // When inclusions are off, the layer gets exclusions only.
        if (!applyInclusions) {
            return;
        }
        register.getNodeInclusions().forEach(layer::includeNode);
        register.getItemInclusions().forEach(layer::includeItem);
        // Each node path is included once per filter in its list, so a path with an empty list is
        // not included at all.
        register.getNodeItemNameFilterInclusions()
                .forEach((path, filters) -> filters.forEach(filter -> layer.includeNode(path, filter)));
    }
}
