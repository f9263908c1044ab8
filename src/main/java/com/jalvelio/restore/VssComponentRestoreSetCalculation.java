package com.jalvelio.restore;

import com.jalvelio.common.TreePath;
import com.jalvelio.vss.VssWriterComponentId;
import com.jalvelio.vss.VssWriterMetadataComponent;
import com.jalvelio.vss.model.VssTreeComponentModel;
import com.jalvelio.vss.model.VssTreeModel;
import com.jalvelio.vss.model.VssTreeWriterInstanceModel;
import com.jalvelio.vss.scan.VssWriterComponentInfo;
import com.jalvelio.vss.selection.ComponentPathSupport;
import com.jalvelio.vss.selection.VssComponentRestoreSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

/**
 * Calculates the components needed to perform a Vss component restore. In particular, it
 * finds restorable, selected components that are to be restored and all restorable components
 * visible for them in a backup tree, assuming root components are impacted. Such components are returned
 * as a restore set where for each selected component, an enumeration of additional components
 * for which that component is an ancestor are given.
 */
public class VssComponentRestoreSetCalculation {
    private final ComponentPathSupport componentPathSupport;

    /**
     * Constructs the provider with a support class for components.
     *
     * @param componentPathSupport Support class instance used to calculate paths for components.
     */
    public VssComponentRestoreSetCalculation(ComponentPathSupport componentPathSupport) {
        this.componentPathSupport = componentPathSupport;
    }

    /**
     * Computes a set of impacted (with subcomponents) and selected, restorable components for a restore.
     *
     * @param vssTreeModel         Source tree to search visible components in.
     * @param rootComponents       Set of selected root components.
     * @param restorableComponents Set of restorable root components to search in vssTreeModel for.
     * @return A rich set of selected and impacted components.
     */
    public VssComponentRestoreSet compute(VssTreeModel vssTreeModel, List<VssWriterComponentId> rootComponents, List<VssWriterComponentInfo> restorableComponents) {
        // With no selected roots, or none of them restorable, the result is an empty restore set
        // rather than an error.
        var vssComponentMetadata = getAllComponentsMap(vssTreeModel);
        var selectedRootComponents = getRootComponentsMap(rootComponents);
        var restorableRootComponents = getRestorableRootComponentsMap(restorableComponents);
        return compute(vssComponentMetadata, selectedRootComponents, restorableRootComponents);
    }

    /**
     * Computes selected, restorable components that are to be restored and all restorable components visible for
     * them in a backup tree, assuming root components are impacted. Such components are returned
     * as a restore set where for each selected component, an enumeration of additional components
     * for which that component is an ancestor are given.
     *
     * @param vssComponentMetadata              Dictionary of components of all visible objects.
     * @param selectedRootComponents            Set of selected components to restore.
     * @param restorableRootComponentInfo       Set of restorable root components.
     * @return The restore set of selected, restorable components with their restorable subcomponents.
     */
    private VssComponentRestoreSet compute(Map<TreePath, VssWriterMetadataComponent> vssComponentMetadata, Map<TreePath, VssWriterComponentId> selectedRootComponents, Map<TreePath, VssWriterComponentInfo> restorableRootComponentInfo) {
        // A selected root is kept only when its path also appears among the restorable roots. The
        // value kept is the selected id, not the restorable info.
        var restorableRootComponents = getRestorableRootComponentsMap(selectedRootComponents, restorableRootComponentInfo);
        var restorableSubComponents = getRestorableSubComponentsMap(restorableRootComponents, vssComponentMetadata);

        var resultEntries = Lists.<VssComponentRestoreSet.Entry>newArrayList();
        // Entries follow HashMap iteration order, not the order in which the selected components
        // were passed in.
        for (var selectedRootComponent : restorableRootComponents.entrySet()) {
            // Roots without a key in the subcomponent map get a fresh empty list, so every entry
            // carries a non-null list.
            var calculatedSubComponents = restorableSubComponents.getOrDefault(selectedRootComponent.getKey(), Lists.newArrayList());
            resultEntries.add(new VssComponentRestoreSet.Entry(selectedRootComponent.getValue(), calculatedSubComponents));
        }

        return new VssComponentRestoreSet(resultEntries);
    }

    /**
     * For each selected root component visible in a tree, calculate a set of
     * restorable subcomponents for that selected root component.
     *
     * @param restorableRootComponents  Set of impacted, selected root components.
     * @param vssComponentMetadata      Dictionary of all components of all visible objects.
     * @return The set of components for each selected impacted component.
     */
    private Map<TreePath, List<VssWriterComponentId>> getRestorableSubComponentsMap(Map<TreePath, VssWriterComponentId> restorableRootComponents, Map<TreePath, VssWriterMetadataComponent> vssComponentMetadata) {
        Map<TreePath, List<VssWriterComponentId>> result = Maps.newHashMap();
                for (var restorableRootComponent : restorableRootComponents.entrySet()) {
            var rootComponentPath = restorableRootComponent.getKey();
            for (var vssComponentToCheck : vssComponentMetadata.entrySet()) {
                var componentToCheckPath = vssComponentToCheck.getKey();
                // Each root is checked against every visible component, so the cost is roots times
                // components. A component below two nested selected roots, for example a root and
                // its own selected child, is listed under each of them.
                if (!rootComponentPath.isAncestorOf(componentToCheckPath))
                    continue;
                var vssComponentMetadataToCheck = vssComponentMetadata.get(componentToCheckPath);
                // A descendant is attached only when it can be restored but cannot be selected for
                // backup on its own. Descendants that are backup-selectable are never added here,
                // even if they are also restorable.
                if (!vssComponentMetadataToCheck.isSelectableForBackup() && vssComponentMetadataToCheck.isSelectableForRestore()) {
                    List<VssWriterComponentId> resultComponentList;
                    var writerComponent = vssComponentToCheck.getValue();

                    // Lists are created lazily, so a root with no qualifying descendant gets no
                    // key in the result map.
                    if (!result.containsKey(rootComponentPath)) {
                        resultComponentList = Lists.newArrayList();
                        result.put(rootComponentPath, resultComponentList);
                    } else {
                        resultComponentList = result.get(rootComponentPath);
                    }
                    // The id pairs the root's writer id with the descendant's metadata, so every
                    // attached subcomponent is reported under its root's writer id.
                    resultComponentList.add(new VssWriterComponentId(restorableRootComponent.getValue().getWriterId(), writerComponent));
                }
            }
        }
        return result;
    }

    /**
     * Translates a given dictionary of root components to a dictionary of restorable components.
     *
     * @param rootComponents            Input dictionary of root components.
     * @param restorableRootComponents  Input dictionary of restorable components.
     * @return The dictionary of both restorable and selected components.
     */
    private Map<TreePath, VssWriterComponentId> getRestorableRootComponentsMap(Map<TreePath, VssWriterComponentId> rootComponents, Map<TreePath, VssWriterComponentInfo> restorableRootComponents) {
        Map<TreePath, VssWriterComponentId> restorableSelectedRootComponents = Maps.newHashMap();
        for (var rootComponent : rootComponents.entrySet()) {
            // Membership is decided by path alone, and the restorable info values are never read
            // here.
            if (restorableRootComponents.containsKey(rootComponent.getKey()))
                restorableSelectedRootComponents.put(rootComponent.getKey(), rootComponent.getValue());
        }
        return restorableSelectedRootComponents;
    }

    /**
     * Searches a visible backup tree for all components within available writers.
     *
     * @param vssTreeModel  Input tree to search in.
     * @return Returns all components within a given tree.
     */
    private Map<TreePath, VssWriterMetadataComponent> getAllComponentsMap(VssTreeModel vssTreeModel) {
        Map<TreePath, VssWriterMetadataComponent> resultDict = Maps.newHashMap();
        for (var writerInstance : vssTreeModel.getInstances()) {
            var writerId = writerInstance.getMetadata();
            var writerPath = componentPathSupport.getWriterPath(writerId);

            for (var writerComponent : writerInstance.getAllComponents()) {
                var component = writerComponent.getMetadata();
                var componentPath = componentPathSupport.getComponentPath(writerPath, component);
                // Components of all writer instances share one map. If two of them yield the same
                // path, the one visited last replaces the earlier one.
                resultDict.put(componentPath, component);
            }
        }
        return resultDict;
    }

    /**
     * Translates a set of components to a dictionary that can be quickly searched.
     *
     * @param components Set of components to do the translation for.
     * @return The resulting set of componenets that can be searched with a component path key value.
     */
    private Map<TreePath, VssWriterComponentId> getRootComponentsMap(Iterable<VssWriterComponentId> components) {
        Map<TreePath, VssWriterComponentId> componentsDict = Maps.newHashMap();
        for (var component : components)
            componentsDict.put(componentPathSupport.getComponentPath(component), component);
        return componentsDict;
    }

    /**
     * Translates a set of restorable components to a dictionary that can be quickly searched.
     *
     * @param components Set of components to do the translation for.
     * @return The resulting set of componenets that can be searched with a component path key value.
     */
    private Map<TreePath, VssWriterComponentInfo> getRestorableRootComponentsMap(Iterable<VssWriterComponentInfo> components) {
        Map<TreePath, VssWriterComponentInfo> componentsDict = Maps.newHashMap();
        for (var component : components) {
            var writerPath = componentPathSupport.getWriterPath(component.getWriterId());
            // Keys built here must equal the paths getComponentPath(component) gives for the
            // selected roots. Otherwise the path intersection in compute finds no match and the
            // restore set comes out empty.
            var componentPath = ComponentPathSupport.getComponentPath(writerPath, component.getLogicalPath(), component.getComponentName());
            componentsDict.put(componentPath, component);
        }
        return componentsDict;
    }

}
