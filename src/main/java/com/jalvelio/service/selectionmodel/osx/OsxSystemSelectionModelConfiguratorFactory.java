/*
 * Supplies the macOS system configurators: the base exclusions and then the Time Machine
 * exclusions, built from settings given once at construction. Each call to createConfigurators
 * makes new instances that share those settings and the TreePathFactory.
 */
package com.jalvelio.service.selectionmodel.osx;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.scan.Volume;
import com.jalvelio.selection.configure.SelectionModelConfigurator;
import com.jalvelio.service.selectionmodel.SystemSelectionModelConfiguratorFactory;
import com.jalvelio.service.selectionmodel.WindowsSystemModel;

import java.util.List;
import java.util.Optional;

/**
 * The macOS system exclusions, then the user's Time Machine exclusions. The volumes, the Windows
 * model and the string resource are not needed.
 */
public class OsxSystemSelectionModelConfiguratorFactory implements SystemSelectionModelConfiguratorFactory {
    private final TreePathFactory treePathFactory;
    private final BaseSystemExclusions.Settings baseSystemExclusionsSettings;
    private final BaseSystemExclusions.UserEnumerator userEnumerator;
    private final TimeMachineUserExclusions.Settings timeMachineUserExclusionsSettings;

    /**
     * strRes is accepted to fit the factory's construction but is not stored.
     */
    public OsxSystemSelectionModelConfiguratorFactory(TreePathFactory treePathFactory, StringResource strRes,
            BaseSystemExclusions.Settings baseSystemExclusionsSettings, BaseSystemExclusions.UserEnumerator userEnumerator,
            TimeMachineUserExclusions.Settings timeMachineUserExclusionsSettings) {
        this.treePathFactory = treePathFactory;
        this.baseSystemExclusionsSettings = baseSystemExclusionsSettings;
        this.userEnumerator = userEnumerator;
        this.timeMachineUserExclusionsSettings = timeMachineUserExclusionsSettings;
    }

    @Override
    public Iterable<SelectionModelConfigurator> createConfigurators(Iterable<Volume> volumes,
            Optional<WindowsSystemModel> windowsSystemModel) {
        // The list is immutable and its order fixed, so the base exclusions are configured before
        // the Time Machine ones. The volumes and Windows model arguments are ignored.
        return List.of(new BaseSystemExclusions(treePathFactory, baseSystemExclusionsSettings, userEnumerator),
                new TimeMachineUserExclusions(treePathFactory, timeMachineUserExclusionsSettings));
    }
}
