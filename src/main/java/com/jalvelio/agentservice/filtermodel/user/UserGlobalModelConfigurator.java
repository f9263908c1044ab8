/*
 * Adds every filter of one prebuilt UserGlobalFilterRegister as a global exclusion on the User
 * layer of a layered selection model, whichever layer editor the caller's editor returns for that
 * authority.
 */
package com.jalvelio.agentservice.filtermodel.user;

import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.selection.Authority;
import com.jalvelio.selection.LayeredSelectionModelEditor;
import com.jalvelio.selection.StandardSelectionEditor;
import com.jalvelio.selection.configure.SelectionModelConfigurator;
import com.google.common.base.Preconditions;

/**
 * Applies the user's global exclusions (file names, files before a date, folder names) to the User
 * layer.
 */
public class UserGlobalModelConfigurator implements SelectionModelConfigurator {
    private final UserGlobalFilterRegister register;

    public UserGlobalModelConfigurator(UserGlobalFilterRegister register) {
        // A null register fails at construction rather than inside configure.
        this.register = Preconditions.checkNotNull(register, "register");
    }

    @Override
    public void configure(LayeredSelectionModelEditor editor, IssueHandler handler) {
        StandardSelectionEditor layer = editor.getLayerEditor(Authority.User);
        // An absent filter adds nothing, so a register with no filters leaves the layer unchanged.
        register.getItemNameFilter().ifPresent(layer::excludeGlobal);
        register.getItemTimeFilter().ifPresent(layer::excludeGlobal);
        register.getNodeNameFilters().forEach(layer::excludeGlobal);
    }
}
