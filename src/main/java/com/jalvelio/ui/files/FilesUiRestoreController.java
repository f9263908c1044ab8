/*
 * Drives a restore-mode file browser: it loads tree entries such as computers, networks and nodes,
 * and applies rule changes (include, exclude, remove, clear) to them and to table entries. Loading
 * runs service.load asynchronously. The results are written into the model on the callback, and
 * nodes under entries the view shows expanded are loaded in turn. Every rule change goes through
 * doCommand, which does nothing when the container is read-only. Otherwise it marks the view busy,
 * runs the service call in the background and updates the model only when the request reports
 * success. setView(FilesUiView) must be called before init, and init before anything that reads
 * the container.
 */
package com.jalvelio.ui.files;

import com.jalvelio.common.Pair;
import com.jalvelio.dto.tasks.BackupInfo;
import com.jalvelio.dto.web.BackupInfoExtended;
import com.jalvelio.selection.ItemNameFilter;
import com.jalvelio.ui.AsyncRequestService;
import com.jalvelio.ui.UiPreconditions;
import com.jalvelio.ui.UiText;
import com.jalvelio.ui.filters.EditFiltersRequestEvent;
import com.jalvelio.ui.model.TreeUiRule;
import com.google.common.collect.Lists;
import com.google.common.eventbus.EventBus;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.stream.Collectors;

public class FilesUiRestoreController implements FilesUiTableController, FilesUiController {

    private final UiPreconditions uiPreconditions;
    private final AsyncRequestService asyncRequestService;
    private final EventBus eventBus;
    private final FilesUiRestoreService service;
    /**
     * Set by setView(FilesUiView). It is used by init, by load and by every command, so it must be
     * present before them.
     */
    private FilesUiView view;
    /**
     * Set only by init. isReadOnly reads it, so every command and context-menu call depends on
     * init having run first.
     */
    private FilesUiContainer container;

    public FilesUiRestoreController(UiPreconditions uiPreconditions, AsyncRequestService asyncRequestService,
                                    EventBus eventBus, FilesUiRestoreService service) {
        this.uiPreconditions = uiPreconditions;
        this.asyncRequestService = asyncRequestService;
        this.eventBus = eventBus;
        this.service = service;
    }

    /**
     * Only the FilesUiView overload is supported. Passing a table view always throws.
     */
    @Override
    public void setView(FilesUiTableView view) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setView(FilesUiView view) {
        this.view = view;
    }

    @Override
    public void init(FilesUiContainer container) {
        // Must be called on the UI thread. The view is navigated once right away and again from
        // the loaded callback, after the container's children have been filled in.
        uiPreconditions.checkUiThread();
        this.container = container;
        view.navigateTo(container);
        load(Collections.singletonList(container), () -> view.navigateTo(container));
    }

    private boolean isReadOnly() {
        return container.isReadOnly();
    }

    @Override
    public boolean isFiltersSupported() {
        return true;
    }

    @Override
    public boolean isFilterManagementSupported() {
        return false;
    }

    @Override
    public boolean isForgetSupported() {
        return false;
    }

    @Override
    public boolean isEditSupported() {
        return false;
    }

    @Override
    public boolean mayForget(List<FilesUiTableEntry> entries) {
        return false;
    }

    /**
     * Dispatches to the typed refresh overloads through the visitor. isRefreshSupported returns
     * false here, so this method returns before the visitor is used.
     */
    @Override
    public void refresh(FilesUiTreeEntry entry) {
        if (!isRefreshSupported()) {
            return;
        }
        entry.accept(new FilesUiTreeEntryVisitor() {
            @Override
            public void visit(FilesUiComputer computer) {
                refresh(computer);
            }

            @Override
            public void visit(FilesUiNetwork network) {
                refresh(network);
            }

            @Override
            public void visit(FilesUiNode node) {
                refresh(node);
            }
        });
    }

    @Override
    public boolean isRefreshSupported() {
        return false;
    }

    @Override
    public boolean isIncludeSupported(FilesUiComputer computer) {
        return false;
    }

    @Override
    public boolean isIncludeSupported(FilesUiNetwork network) {
        return false;
    }

    /**
     * The typed refresh overloads do not check isRefreshSupported. They reload the entry directly.
     */
    @Override
    public void refresh(FilesUiComputer computer) {
        load(Collections.singletonList(computer));
    }

    @Override
    public void include(FilesUiComputer computer) {
        doCommand(() -> service.include(computer), computer::include);
    }

    @Override
    public void remove(FilesUiComputer computer) {
        doCommand(() -> service.remove(computer), computer::remove);
    }

    @Override
    public void clear(FilesUiComputer computer) {
        doCommand(() -> service.clear(computer), computer::clear);
    }

    /**
     * Only FilesUiNode children are loaded, all in one batched service request. Other child types
     * are skipped.
     */
    @Override
    public void expand(FilesUiComputer computer) {
        load(computer.getChildren().stream()
                .filter(FilesUiNode.class::isInstance)
                .map(FilesUiNode.class::cast)
                .collect(Collectors.toList()));
    }

    /**
     * Unloads the same node children that expand loads, so their loaded state is dropped.
     */
    @Override
    public void collapse(FilesUiComputer computer) {
        computer.getChildren().stream()
                .filter(FilesUiNode.class::isInstance)
                .map(FilesUiNode.class::cast)
                .forEach(this::unload);
    }

    private void load(FilesUiNode node) {
        load(Collections.singletonList(node));
    }

    private void load(List<? extends FilesUiTreeEntry> entries) {
        load(entries, () -> {});
    }

    /**
     * An empty list returns at once and does not touch the busy flag. Each entry is marked loading
     * before the background call. On success each entry receives its children. Then the non-LINK
     * node children of entries the view shows expanded are loaded by a recursive call, so the load
     * keeps going down while levels are expanded. It stops when a round collects nothing. On
     * failure every requested entry is unloaded.
     */
    private void load(List<? extends FilesUiTreeEntry> entries, Runnable loaded) {
        if (entries.isEmpty()) {
            return;
        }
        view.setBusy(true);
        entries.forEach(FilesUiTreeEntry::loading);
        asyncRequestService.doRequestForObject(
                () -> service.load(container, entries.stream()),
                results -> {
                    // Collects the children to load next. Example: an expanded computer with a
                    // directory node A and a LINK node B adds only A. If A turns out to be
                    // expanded too, A's own node children follow in the next round.
                    List<FilesUiTreeEntry> visible = Lists.newArrayList();
                    for (Pair<FilesUiTreeEntry, List<FilesUiTableEntry>> result : results) {
                        FilesUiTreeEntry entry = result.getLeft();
                        List<FilesUiTableEntry> children = result.getRight();
                        entry.loaded(children);
                        if (view.isEntryExpanded(entry)) {
                            for (FilesUiTableEntry child : children) {
                                child.accept(new FilesUiTableEntryVisitor() {
                                    @Override
                                    public void visit(FilesUiItem item) {
                                    }

                                    @Override
                                    public void visit(FilesUiNode node) {
                                        if (node.getType() == FilesUiNode.Type.LINK) {
                                            return;
                                        }
                                        visible.add(node);
                                    }
                                });
                            }
                        }
                    }
                    // The caller's callback runs and busy is cleared before the next round starts.
                    // That round sets busy again if it has anything to load.
                    loaded.run();
                    view.setBusy(false);
                    load(visible);
                },
                t -> {
                    entries.forEach(FilesUiTreeEntry::unload);
                    view.setBusy(false);
                }
        );
    }

    private void unload(FilesUiTreeEntry node) {
        node.unload();
    }

    @Override
    public boolean isNetworkVolumeManagementSupported() {
        return false;
    }

    /**
     * No volume is created. The view only moves to the network's first tree child. get(0) throws
     * IndexOutOfBoundsException if the network has no tree children.
     */
    @Override
    public void addNetworkVolume(FilesUiNetwork network) {
        view.navigateTo(network.getTreeChildren().get(0));
    }

    /**
     * Intentionally a no-op in restore mode.
     */
    @Override
    public void editNetworkVolume(FilesUiNode node) {
    }

    @Override
    public void clear(FilesUiNetwork network) {
        doCommand(() -> service.clear(network), network::clear);
    }

    @Override
    public void refresh(FilesUiNetwork network) {
        load(Collections.singletonList(network));
    }

    @Override
    public void expand(FilesUiNetwork network) {
        load(network.getChildren().stream()
                .filter(FilesUiNode.class::isInstance)
                .map(FilesUiNode.class::cast)
                .collect(Collectors.toList()));
    }

    @Override
    public void collapse(FilesUiNetwork network) {
        network.getChildren().stream()
                .filter(FilesUiNode.class::isInstance)
                .map(FilesUiNode.class::cast)
                .forEach(this::unload);
    }

    @Override
    public void refresh(FilesUiNode node) {
        load(node);
    }

    @Override
    public void include(FilesUiNode node) {
        doCommand(() -> service.include(node), node::include);
    }

    @Override
    public void include(FilesUiNode node, ItemNameFilter filter) {
        doCommand(() -> service.include(node, filter), () -> node.include(filter));
    }

    @Override
    public void include(FilesUiNetwork network) {
        doCommand(() -> service.include(network), network::include);
    }

    @Override
    public void remove(FilesUiNetwork network) {
        doCommand(() -> service.remove(network), network::remove);
    }

    @Override
    public void exclude(FilesUiNode node) {
        doCommand(() -> service.exclude(node), node::exclude);
    }

    @Override
    public void exclude(FilesUiNode node, ItemNameFilter filter) {
        doCommand(() -> service.exclude(node, filter), () -> node.exclude(filter));
    }

    @Override
    public void remove(FilesUiNode node) {
        doCommand(() -> service.remove(node), node::remove);
    }

    @Override
    public void remove(FilesUiNode node, ItemNameFilter filter) {
        doCommand(() -> service.remove(node, filter), () -> node.remove(filter));
    }

    @Override
    public void clear(FilesUiNode node) {
        doCommand(() -> service.clear(node), node::clear);
    }

    @Override
    public void forget(FilesUiNode node) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void include(FilesUiItem item) {
        doCommand(() -> service.include(item), item::include);
    }

    @Override
    public void exclude(FilesUiItem item) {
        doCommand(() -> service.exclude(item), item::exclude);
    }

    @Override
    public void remove(FilesUiItem item) {
        doCommand(() -> service.remove(item), item::remove);
    }

    @Override
    public void forget(FilesUiItem item) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void expand(FilesUiNode node) {
        load(node.getTreeChildren());
    }

    @Override
    public void collapse(FilesUiNode node) {
        node.getTreeChildren().forEach(this::unload);
    }

    @Override
    public FilesUiDetail select(FilesUiComputer computer) {
        return computer.getDetail();
    }

    @Override
    public FilesUiDetail select(FilesUiNetwork network) {
        return network.getDetail();
    }

    /**
     * An unloaded node starts an asynchronous load. Its detail is returned at once, so the caller
     * gets the detail as it was before that load finishes.
     */
    @Override
    public FilesUiDetail select(FilesUiNode node) {
        if (node.getLoadState() == LoadState.UNLOADED) {
            load(node);
        }
        return node.getDetail();
    }

    /**
     * Items and LINK nodes are ignored. Only ordinary nodes make the view navigate.
     */
    @Override
    public void navigateTo(FilesUiTableEntry entry) {
        entry.accept(new FilesUiTableEntryVisitor() {
            @Override
            public void visit(FilesUiItem item) {
            }

            @Override
            public void visit(FilesUiNode node) {
                if (node.getType() == FilesUiNode.Type.LINK) {
                    return;
                }
                view.navigateTo(node);
            }
        });
    }

    /**
     * Overruled entries are dropped first. If none remain, nothing is sent. The command fills
     * succeeded in the background, and completed then applies the change only to those entries.
     */
    @Override
    public void include(List<FilesUiTableEntry> entries) {
        List<FilesUiTableEntry> list = modifiableEntries(entries);
        if (list.isEmpty()) {
            return;
        }
        List<FilesUiTableEntry> succeeded = Lists.newArrayList();
        MultiSelectCommand command = new MultiSelectCommand(service::include, new IncludeTableEntryVisitor());
        doCommand(() -> command.apply(list, succeeded), () -> command.completed(succeeded));
    }

    @Override
    public void include(ItemNameFilter filter, List<FilesUiNode> entries) {
        List<FilesUiTableEntry> list = modifiableEntries(entries);
        if (list.isEmpty()) {
            return;
        }
        List<FilesUiTableEntry> succeeded = Lists.newArrayList();
        // The filter is bound into a MultiAction by the private include(ItemNameFilter) adapter
        // below. The matching visitor applies the same filter to the entries that succeeded.
        MultiSelectCommand command = new MultiSelectCommand(include(filter), new IncludeFilterTableEntryVisitor(filter));
        doCommand(() -> command.apply(list, succeeded), () -> command.completed(succeeded));
    }

    @Override
    public void exclude(List<FilesUiTableEntry> entries) {
        List<FilesUiTableEntry> list = modifiableEntries(entries);
        if (list.isEmpty()) {
            return;
        }
        List<FilesUiTableEntry> succeeded = Lists.newArrayList();
        MultiSelectCommand command = new MultiSelectCommand(service::exclude, new ExcludeTableEntryVisitor());
        doCommand(() -> command.apply(list, succeeded), () -> command.completed(succeeded));
    }

    @Override
    public void exclude(ItemNameFilter filter, List<FilesUiNode> entries) {
        List<FilesUiTableEntry> list = modifiableEntries(entries);
        if (list.isEmpty()) {
            return;
        }
        List<FilesUiTableEntry> succeeded = Lists.newArrayList();
        MultiSelectCommand command = new MultiSelectCommand(exclude(filter), new ExcludeFilterTableEntryVisitor(filter));
        doCommand(() -> command.apply(list, succeeded), () -> command.completed(succeeded));
    }

    /**
     * Unlike include, exclude and toggle, remove and clear do not drop overruled entries. Every
     * given entry is sent.
     */
    @Override
    public void remove(List<FilesUiTableEntry> entries) {
        if (entries.isEmpty()) {
            return;
        }
        List<FilesUiTableEntry> succeeded = Lists.newArrayList();
        MultiSelectCommand command = new MultiSelectCommand(service::remove, new RemoveTableEntryVisitor());
        doCommand(() -> command.apply(entries, succeeded), () -> command.completed(succeeded));
    }

    @Override
    public void remove(ItemNameFilter filter, List<FilesUiNode> entries) {
        if (entries.isEmpty()) {
            return;
        }
        List<FilesUiTableEntry> succeeded = Lists.newArrayList();
        MultiSelectCommand command = new MultiSelectCommand(remove(filter), new RemoveFilterTableEntryVisitor(filter));
        doCommand(() -> command.apply(entries, succeeded), () -> command.completed(succeeded));
    }

    /**
     * Adapts the service's filter variants to the three-list (entries, succeeded, failed) shape
     * that MultiSelectCommand is given for the filterless operations.
     */
    private MultiAction include(ItemNameFilter filter) {
        return (entries, succeeded, failed) -> service.include(filter, entries, succeeded, failed);
    }

    private MultiAction exclude(ItemNameFilter filter) {
        return (entries, succeeded, failed) -> service.exclude(filter, entries, succeeded, failed);
    }

    private MultiAction remove(ItemNameFilter filter) {
        return (entries, succeeded, failed) -> service.remove(filter, entries, succeeded, failed);
    }

    @Override
    public void clear(List<FilesUiTableEntry> entries) {
        if (entries.isEmpty()) {
            return;
        }
        List<FilesUiTableEntry> succeeded = Lists.newArrayList();
        MultiSelectCommand command = new MultiSelectCommand(service::clear, new ClearTableEntryVisitor());
        doCommand(() -> command.apply(entries, succeeded), () -> command.completed(succeeded));
    }

    @Override
    public void forget(List<FilesUiTableEntry> entries) {
        throw new UnsupportedOperationException();
    }

    /**
     * The command is chosen from the rule state of the first modifiable entry only, and then
     * applied to all of them. Example: with mode INCLUDE and a first entry that is EXCLUDED, every
     * entry in the list is included, even ones already included.
     */
    @Override
    public void toggle(List<FilesUiTableEntry> entries, ToggleMode mode) {
        List<FilesUiTableEntry> list = modifiableEntries(entries);
        if (list.isEmpty()) {
            return;
        }
        List<FilesUiTableEntry> succeeded = Lists.newArrayList();
        MultiSelectCommand command = determineToggleCommand(list.get(0), mode);
        doCommand(() -> command.apply(list, succeeded), () -> command.completed(succeeded));
    }

    /**
     * Keeps entries whose rule is not overruled. The generic bound lets callers pass node lists
     * and still get a list assignable to table-entry lists.
     */
    private <T extends FilesUiTableEntry> List<T> modifiableEntries(List<? extends T> entries) {
        return entries.stream().filter(entry -> !entry.getRule().isOverruled()).collect(Collectors.toList());
    }

    /**
     * Maps mode and current state to an action, and items and nodes use the same table. INCLUDE:
     * NONE or EXCLUDED leads to include, INCLUDED leads to remove. EXCLUDE: NONE or INCLUDED leads
     * to exclude, EXCLUDED leads to remove. ALL cycles NONE to include, INCLUDED to exclude and
     * EXCLUDED to remove. Any other state or mode leaves the reference unset, and null is
     * returned.
     */
    private MultiSelectCommand determineToggleCommand(FilesUiTableEntry entry, ToggleMode mode) {
        // A holder is needed because the anonymous visitor cannot assign to a local variable of
        // the enclosing method.
        AtomicReference<MultiSelectCommand> command = new AtomicReference<>();
        entry.accept(new FilesUiTableEntryVisitor() {
            @Override
            public void visit(FilesUiItem item) {
                TreeUiRule.State itemState = item.getRule().getState();
                switch (mode) {
                    case INCLUDE:
                        switch (itemState) {
                            case NONE:
                            case EXCLUDED:
                                command.set(new MultiSelectCommand(service::include, new IncludeTableEntryVisitor()));
                                break;
                            case INCLUDED:
                                command.set(new MultiSelectCommand(service::remove, new RemoveTableEntryVisitor()));
                                break;
                            default:
                        }
                        break;
                    case EXCLUDE:
                        switch (itemState) {
                            case NONE:
                            case INCLUDED:
                                command.set(new MultiSelectCommand(service::exclude, new ExcludeTableEntryVisitor()));
                                break;
                            case EXCLUDED:
                                command.set(new MultiSelectCommand(service::remove, new RemoveTableEntryVisitor()));
                                break;
                            default:
                        }
                        break;
                    case ALL:
                        switch (itemState) {
                            case NONE:
                                command.set(new MultiSelectCommand(service::include, new IncludeTableEntryVisitor()));
                                break;
                            case EXCLUDED:
                                command.set(new MultiSelectCommand(service::remove, new RemoveTableEntryVisitor()));
                                break;
                            case INCLUDED:
                                command.set(new MultiSelectCommand(service::exclude, new ExcludeTableEntryVisitor()));
                                break;
                            default:
                        }
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void visit(FilesUiNode node) {
                TreeUiRule.State nodeState = node.getRule().getState();
                switch (mode) {
                    case INCLUDE:
                        switch (nodeState) {
                            case NONE:
                            case EXCLUDED:
                                command.set(new MultiSelectCommand(service::include, new IncludeTableEntryVisitor()));
                                break;
                            case INCLUDED:
                                command.set(new MultiSelectCommand(service::remove, new RemoveTableEntryVisitor()));
                                break;
                            default:
                        }
                        break;
                    case EXCLUDE:
                        switch (nodeState) {
                            case NONE:
                            case INCLUDED:
                                command.set(new MultiSelectCommand(service::exclude, new ExcludeTableEntryVisitor()));
                                break;
                            case EXCLUDED:
                                command.set(new MultiSelectCommand(service::remove, new RemoveTableEntryVisitor()));
                                break;
                            default:
                        }
                        break;
                    case ALL:
                        switch (nodeState) {
                            case NONE:
                                command.set(new MultiSelectCommand(service::include, new IncludeTableEntryVisitor()));
                                break;
                            case EXCLUDED:
                                command.set(new MultiSelectCommand(service::remove, new RemoveTableEntryVisitor()));
                                break;
                            case INCLUDED:
                                command.set(new MultiSelectCommand(service::exclude, new ExcludeTableEntryVisitor()));
                                break;
                            default:
                        }
                        break;
                    default:
                        break;
                }
            }
        });
        return command.get();
    }

    /**
     * In a read-only container the command is skipped silently and the busy flag is never set.
     * Otherwise the busy flag is set before the command is handed to the async service, and
     * onSuccess clears it.
     */
    private void doCommand(Runnable command, Runnable successCallback) {
        if (isReadOnly()) {
            return;
        }
        view.setBusy(true);
        asyncRequestService.doCommand(command, onSuccess(successCallback));
    }

    /**
     * Clears busy whether the request succeeded or not, but runs the model update only when
     * success is true. A failed command therefore leaves the model unchanged.
     */
    private Consumer<Boolean> onSuccess(Runnable successCallback) {
        return success -> {
            if (success) {
                successCallback.run();
            }
            view.setBusy(false);
        };
    }

    /**
     * Context menus are suppressed for read-only containers, so no rule-changing actions are
     * offered there.
     */
    @Override
    public void showTableContextMenu(int x, int y, List<FilesUiTableEntry> list) {
        if (isReadOnly()) {
            return;
        }
        view.showTableContextMenu(x, y, list);
    }

    @Override
    public void showTreeContextMenu(int x, int y, FilesUiTreeEntry entry) {
        if (isReadOnly()) {
            return;
        }
        view.showTreeContextMenu(x, y, entry);
    }

    /**
     * Posts the view's edit-filters request on the event bus for whatever subscriber handles it.
     * Read-only containers post nothing.
     */
    @Override
    public void editFilters() {
        if (isReadOnly()) {
            return;
        }
        EditFiltersRequestEvent event = view.createEditFiltersRequestEvent();
        eventBus.post(event);
    }

    @Override
    public UiText getToolTipText(FilesUiTableEntry entry) {
        return entry.getToolTipText();
    }

    /**
     * Delegates to the service and reads no controller state, so it can be called before init.
     */
    public FilesUiContainer createModel(BackupInfo backupInfo, BackupInfoExtended backupInfoExtended) {
        return service.createModel(backupInfo, backupInfoExtended);
    }
}
