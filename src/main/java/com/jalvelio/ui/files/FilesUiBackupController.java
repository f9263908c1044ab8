/*
 * Drives the file-selection browser for a backup: it loads tree entries in the background, applies
 * include, exclude, remove, clear and forget changes, and reacts to events on the shared event
 * bus. A user action reaches a public method, which either calls load or doCommand. load marks
 * entries as loading, asks the service for their children, then loads in turn the node children of
 * entries the view shows expanded. doCommand runs a service call through the async request service
 * and applies the same change to the local UI model only when the call succeeds. setView must run
 * before init, and init must run before any command, because both paths read the view and the
 * container.
 */
package com.jalvelio.ui.files;

import com.jalvelio.common.Pair;
import com.jalvelio.selection.ItemNameFilter;
import com.jalvelio.ui.AsyncRequestService;
import com.jalvelio.ui.InvalidateSelectionEvent;
import com.jalvelio.ui.OptionsChangedEvent;
import com.jalvelio.ui.UiPreconditions;
import com.jalvelio.ui.UiText;
import com.jalvelio.ui.filters.EditFiltersRequestEvent;
import com.jalvelio.ui.model.TreeUiRule;
import com.jalvelio.ui.networks.AddNetworkVolumeEvent;
import com.jalvelio.ui.networks.NetworkVolumeNavigateToSourceEvent;
import com.google.common.collect.Lists;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/**
 * Keeps the view and the container it was initialised with, and sends each change both to the
 * service and to the matching UI model object.
 */
public class FilesUiBackupController extends FilesUiBaseTableController implements FilesUiController {

    /**
     * Kept with its backup-specific type so the backup-only operations (include, forget,
     * loadSelectionModel and the rest) can be called on it; the same object is also handed to the
     * base class.
     */
    private final FilesUiBackupService service;
    private final AsyncRequestService asyncRequestService;
    private final EventBus eventBus;
    private final UiPreconditions uiPreconditions;

    /**
     * Set by setView and used by almost every method to show busy state, navigation, details and
     * dialogs.
     */
    private FilesUiView view;
    /**
     * Stays null until init runs; isInitialised tests this field, so bus events that arrive
     * earlier are ignored.
     */
    private FilesUiContainer container;

    public FilesUiBackupController(final FilesUiBackupService service, final AsyncRequestService asyncRequestService,
            final EventBus eventBus, final UiPreconditions uiPreconditions) {
        super(service, asyncRequestService);
        this.service = service;
        this.asyncRequestService = asyncRequestService;
        this.eventBus = eventBus;
        this.uiPreconditions = uiPreconditions;

        // Registering here means the @Subscribe handlers can fire as soon as the object exists,
        // before a view or container is set, which is why each handler checks isInitialised first.
        eventBus.register(this);
    }

    @Override
    public void setView(final FilesUiView view) {
        // The base class receives the same view, so both levels act on one instance.
        super.setView(view);
        this.view = view;
    }

    @Override
    public void init(final FilesUiContainer container) {
        this.container = container;
        // Navigating to the container first shows it while its children load; the callback then
        // moves to the first child, or stays on the container if it has none. For example, a
        // network with two volumes ends up showing the first volume.
        view.navigateTo(container);
        load(Collections.singletonList(container), () -> {
            List<FilesUiTreeEntry> children = container.getChildren();
            view.navigateTo(children.isEmpty() ? container : children.get(0));
        });
    }

    /**
     * True once init has run, whatever state the loaded children are in.
     */
    private boolean isInitialised() {
        return null != container;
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
        return true;
    }

    @Override
    public boolean isForgetSupported() {
        return true;
    }

    @Override
    public boolean isEditSupported() {
        return true;
    }

    @Override
    public boolean mayForget(final List<FilesUiTableEntry> entries) {
        // An AtomicBoolean is used because the anonymous visitor cannot assign a local variable;
        // the loop stops at the first entry that may not be forgotten, and an empty list yields
        // true.
        AtomicBoolean supported = new AtomicBoolean(true);
        for (FilesUiTableEntry entry : entries) {
            entry.accept(new FilesUiTableEntryVisitor() {
                @Override
                public void visit(final FilesUiItem item) {
                    supported.set(mayForget(item));
                }

                @Override
                public void visit(final FilesUiNode node) {
                    supported.set(mayForget(node));
                }
            });
            if (!supported.get()) {
                break;
            }
        }
        return supported.get();
    }

    private boolean mayForget(final FilesUiNode node) {
        // A network volume may always be forgotten while network volume management is supported;
        // any other node only when it is offline and its rule is not included by the profile.
        if (isNetworkVolumeManagementSupported() && node.getType() == FilesUiNode.Type.NETWORK) {
            return true;
        }
        Optional<FilesUiNode.Error> error = node.getError();
        return error.isPresent() && error.get() == FilesUiNode.Error.OFFLINE && !node.getRule().isIncludedByProfile();
    }

    /**
     * Items follow the offline-and-not-in-profile rule only, with no network exemption.
     */
    private boolean mayForget(final FilesUiItem item) {
        Optional<FilesUiItem.Error> error = item.getError();
        return error.isPresent() && error.get() == FilesUiItem.Error.OFFLINE && !item.getRule().isIncludedByProfile();
    }

    @Override
    public void refresh(final FilesUiTreeEntry entry) {
        // In this class isRefreshSupported returns true, so this guard only matters in an
        // override.
        if (!isRefreshSupported()) {
            return;
        }
        // Picks the typed refresh overload for the kind of tree entry.
        entry.accept(new FilesUiTreeEntryVisitor() {
            @Override
            public void visit(final FilesUiComputer computer) {
                refresh(computer);
            }

            @Override
            public void visit(final FilesUiNetwork network) {
                refresh(network);
            }

            @Override
            public void visit(final FilesUiNode node) {
                refresh(node);
            }
        });
    }

    @Override
    public boolean isRefreshSupported() {
        return true;
    }

    @Override
    public boolean isIncludeSupported(final FilesUiComputer computer) {
        return false;
    }

    @Override
    public boolean isIncludeSupported(final FilesUiNetwork network) {
        return false;
    }

    @Override
    public void refresh(final FilesUiComputer computer) {
        // Reloads the computer's own children, and through load's recursion any expanded node
        // below it.
        load(Collections.singletonList(computer));
    }

    @Override
    public void include(final FilesUiComputer computer) {
        // The service call runs asynchronously, and computer::include runs only if it reports
        // success, so the UI model never shows a change the service rejected.
        doCommand(() -> service.include(computer), computer::include);
    }

    @Override
    public void remove(final FilesUiComputer computer) {
        doCommand(() -> service.remove(computer), computer::remove);
    }

    @Override
    public void clear(final FilesUiComputer computer) {
        doCommand(() -> service.clear(computer), computer::clear);
    }

    @Override
    public void expand(final FilesUiComputer computer) {
        // Only node children are loaded, so that nodes one level below the expanded computer have
        // content when they are shown; items are skipped.
        load(computer.getChildren().stream().filter(FilesUiNode.class::isInstance).map(FilesUiNode.class::cast)
                .collect(Collectors.toList()));
    }

    @Override
    public void collapse(final FilesUiComputer computer) {
        // Unloads the same node children that expand loaded, so expanding again fetches them anew.
        computer.getChildren().stream().filter(FilesUiNode.class::isInstance).map(FilesUiNode.class::cast)
                .forEach(this::unload);
    }

    /**
     * Single-node shortcut used by refresh, select and handleAddNetworkPath.
     */
    private void load(final FilesUiNode node) {
        load(Collections.singletonList(node));
    }

    private void load(final List<? extends FilesUiTreeEntry> entries) {
        // Same as the two-argument load, with nothing run after the first level is applied.
        load(entries, () -> {
            // NOP
        });
    }

    private void load(final List<? extends FilesUiTreeEntry> entries, final Runnable loaded) {
        // An empty list is the base case of the recursion at the end of this method; returning
        // here also leaves the busy flag untouched.
        if (entries.isEmpty()) {
            return;
        }
        // Busy is set before the request and cleared on both the success and the failure path.
        view.setBusy(true);
        // Each requested entry is marked loading before the request, so the failure handler can
        // revert every one of them.
        entries.forEach(FilesUiTreeEntry::loading);
        // The service receives the container and a stream of the entries and returns one pair per
        // entry: the tree entry and its table children.
        asyncRequestService.doRequestForObject(() -> service.load(container, entries.stream()), results -> {
            List<FilesUiTreeEntry> visible = Lists.newArrayList();
            for (Pair<FilesUiTreeEntry, List<FilesUiTableEntry>> result : results) {
                FilesUiTreeEntry entry = result.getLeft();
                List<FilesUiTableEntry> children = result.getRight();
                // Stores the children on the entry before deciding which of them to load next.
                entry.loaded(children);
                // Only children of expanded entries go on to load. For example, loading an
                // expanded A whose children are folders B and C, link L and file f adds B and C to
                // visible, and the next call loads [B, C].
                if (view.isEntryExpanded(entry)) {
                    for (FilesUiTableEntry child : children) {
                        child.accept(new FilesUiTableEntryVisitor() {
                            @Override
                            public void visit(final FilesUiItem item) {
                                // Nop
                            }

                            @Override
                            public void visit(final FilesUiNode node) {
                                // links are not loaded
                                if (node.getType() == FilesUiNode.Type.LINK) {
                                    // Link nodes are skipped, so their targets are never loaded
                                    // through this path.
                                    return;
                                }
                                visible.add(node);
                            }
                        });
                    }
                }
            }
            // The callback runs after every result is applied, so init's navigation sees the
            // children in place; busy is cleared before the recursive call, which sets it again if
            // visible is not empty.
            loaded.run();
            view.setBusy(false);
            load(visible);
        }, t -> {
            // On failure every requested entry goes back to unloaded, so a later select, expand or
            // refresh can try again.
            entries.forEach(FilesUiTreeEntry::unload);
            view.setBusy(false);
        });
    }

    /**
     * Named method so streams can pass it as this::unload for any tree entry type.
     */
    private void unload(FilesUiTreeEntry node) {
        node.unload();
    }

    @Override
    public boolean isNetworkVolumeManagementSupported() {
        return service.isNetworkVolumeManagementSupported();
    }

    @Override
    public void addNetworkVolume(final FilesUiNetwork network) {
        // Only switches the view into the add-volume detail and controls; no service call is made
        // until the volume is added through the event handled below.
        view.setDetail(network, FilesUiDetail.ADD_NETWORK_VOLUME);
        view.setControls(network, FilesUiDetail.ADD_NETWORK_VOLUME);
    }

    @Override
    public void editNetworkVolume(final FilesUiNode node) {
        // Same pattern as addNetworkVolume, with the edit detail for an existing node.
        view.setDetail(node, FilesUiDetail.EDIT_NETWORK_VOLUME);
        view.setControls(node, FilesUiDetail.EDIT_NETWORK_VOLUME);
    }

    @Override
    public void clear(final FilesUiNetwork network) {
        doCommand(() -> service.clear(network), network::clear);
    }

    @Override
    public void refresh(final FilesUiNetwork network) {
        load(Collections.singletonList(network));
    }

    @Override
    public void expand(final FilesUiNetwork network) {
        load(network.getChildren().stream().filter(FilesUiNode.class::isInstance).map(FilesUiNode.class::cast)
                .collect(Collectors.toList()));
    }

    @Override
    public void collapse(final FilesUiNetwork network) {
        network.getChildren().stream().filter(FilesUiNode.class::isInstance).map(FilesUiNode.class::cast)
                .forEach(this::unload);
    }

    @Override
    public void refresh(final FilesUiNode node) {
        load(node);
    }

    @Override
    public void include(final FilesUiNode node) {
        doCommand(() -> service.include(node), node::include);
    }

    @Override
    public void include(final FilesUiNode node, final ItemNameFilter filter) {
        // The filter is passed both to the service and to the node's local update, so both sides
        // record the same filter.
        doCommand(() -> service.include(node, filter), () -> node.include(filter));
    }

    @Override
    public void include(final FilesUiNetwork network) {
        doCommand(() -> service.include(network), network::include);
    }

    @Override
    public void remove(final FilesUiNetwork network) {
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
    public void remove(final FilesUiNode node) {
        doCommand(() -> service.remove(node), node::remove);
    }

    @Override
    public void remove(final FilesUiNode node, final ItemNameFilter filter) {
        doCommand(() -> service.remove(node, filter), () -> node.remove(filter));
    }

    @Override
    public void clear(final FilesUiNode node) {
        doCommand(() -> service.clear(node), node::clear);
    }

    @Override
    public void forget(final FilesUiNode node) {
        // The view moves to the parent before node.forget runs, so it is no longer showing the
        // node when the node is dropped from the model.
        doCommand(() -> service.forget(node), () -> {
            view.navigateTo(node.getParent());
            node.forget();
        });
    }

    @Override
    public void include(final FilesUiItem item) {
        doCommand(() -> service.include(item), item::include);
    }

    @Override
    public void exclude(final FilesUiItem item) {
        doCommand(() -> service.exclude(item), item::exclude);
    }

    @Override
    public void remove(final FilesUiItem item) {
        doCommand(() -> service.remove(item), item::remove);
    }

    @Override
    public void forget(final FilesUiItem item) {
        doCommand(() -> service.forget(item), item::forget);
    }

    @Override
    public void expand(final FilesUiNode node) {
        // Uses the node's tree children; the computer and network versions instead filter their
        // children for nodes.
        load(node.getTreeChildren());
    }

    @Override
    public void collapse(final FilesUiNode node) {
        node.getTreeChildren().forEach(this::unload);
    }

    @Override
    public FilesUiDetail select(final FilesUiComputer computer) {
        return computer.getDetail();
    }

    @Override
    public FilesUiDetail select(final FilesUiNetwork network) {
        return network.getDetail();
    }

    @Override
    public FilesUiDetail select(final FilesUiNode node) {
        // Selection loads an unloaded node lazily, but returns its detail at once, before the
        // background load has finished.
        if (node.getLoadState() == LoadState.UNLOADED) {
            load(node);
        }
        return node.getDetail();
    }

    @Override
    public void navigateTo(FilesUiTableEntry entry) {
        entry.accept(new FilesUiTableEntryVisitor() {
            @Override
            public void visit(final FilesUiItem item) {
                // Nop
            }

            @Override
            public void visit(final FilesUiNode node) {
                // links are not navigated to
                if (node.getType() == FilesUiNode.Type.LINK) {
                    return;
                }
                view.navigateTo(node);
            }
        });
    }

    @Override
    public void include(final List<FilesUiTableEntry> entries) {
        // Entries whose rule is overruled are dropped first; if every entry is overruled, nothing
        // is sent and busy is never set.
        List<FilesUiTableEntry> list = modifiableEntries(entries);
        if (list.isEmpty()) {
            return;
        }
        List<FilesUiTableEntry> succeeded = Lists.newArrayList();
        // The succeeded list is filled while command.apply runs asynchronously, then read by
        // command.completed in the success callback, so it carries the outcome from the service
        // step to the UI step.
        MultiSelectCommand command = new MultiSelectCommand(service::include, new IncludeTableEntryVisitor());
        doCommand(() -> command.apply(list, succeeded), () -> command.completed(succeeded));
    }

    @Override
    public void include(final ItemNameFilter filter, final List<FilesUiNode> entries) {
        List<FilesUiTableEntry> list = modifiableEntries(entries);
        if (list.isEmpty()) {
            return;
        }
        List<FilesUiTableEntry> succeeded = Lists.newArrayList();
        // include(filter) wraps the filtered service call into the same MultiAction shape that the
        // unfiltered service methods have.
        MultiSelectCommand command = new MultiSelectCommand(include(filter), new IncludeFilterTableEntryVisitor(filter));
        doCommand(() -> command.apply(list, succeeded), () -> command.completed(succeeded));
    }

    @Override
    public void exclude(final List<FilesUiTableEntry> entries) {
        List<FilesUiTableEntry> list = modifiableEntries(entries);
        if (list.isEmpty()) {
            return;
        }
        List<FilesUiTableEntry> succeeded = Lists.newArrayList();
        MultiSelectCommand command = new MultiSelectCommand(service::exclude, new ExcludeTableEntryVisitor());
        doCommand(() -> command.apply(list, succeeded), () -> command.completed(succeeded));
    }

    @Override
    public void exclude(final ItemNameFilter filter, final List<FilesUiNode> entries) {
        List<FilesUiTableEntry> list = modifiableEntries(entries);
        if (list.isEmpty()) {
            return;
        }
        List<FilesUiTableEntry> succeeded = Lists.newArrayList();
        MultiSelectCommand command = new MultiSelectCommand(exclude(filter), new ExcludeFilterTableEntryVisitor(filter));
        doCommand(() -> command.apply(list, succeeded), () -> command.completed(succeeded));
    }

    @Override
    public void remove(final List<FilesUiTableEntry> entries) {
        // Unlike include and exclude, remove does not drop overruled entries; only an empty list
        // is rejected.
        if (entries.isEmpty()) {
            return;
        }
        List<FilesUiTableEntry> succeeded = Lists.newArrayList();
        MultiSelectCommand command = new MultiSelectCommand(service::remove, new RemoveTableEntryVisitor());
        doCommand(() -> command.apply(entries, succeeded), () -> command.completed(succeeded));
    }

    @Override
    public void remove(final ItemNameFilter filter, final List<FilesUiNode> entries) {
        if (entries.isEmpty()) {
            return;
        }
        List<FilesUiTableEntry> succeeded = Lists.newArrayList();
        MultiSelectCommand command = new MultiSelectCommand(remove(filter), new RemoveFilterTableEntryVisitor(filter));
        doCommand(() -> command.apply(entries, succeeded), () -> command.completed(succeeded));
    }

    private MultiAction include(final ItemNameFilter filter) {
        // The MultiAction receives entries plus succeeded and failed lists, and forwards them to
        // the service together with the captured filter.
        return (entries, succeeded, failed) -> service.include(filter, entries, succeeded, failed);
    }

    private MultiAction exclude(final ItemNameFilter filter) {
        return (entries, succeeded, failed) -> service.exclude(filter, entries, succeeded, failed);
    }

    private MultiAction remove(final ItemNameFilter filter) {
        return (entries, succeeded, failed) -> service.remove(filter, entries, succeeded, failed);
    }

    @Override
    public void clear(final List<FilesUiTableEntry> entries) {
        if (entries.isEmpty()) {
            return;
        }
        List<FilesUiTableEntry> succeeded = Lists.newArrayList();
        MultiSelectCommand command = new MultiSelectCommand(service::clear, new ClearTableEntryVisitor());
        doCommand(() -> command.apply(entries, succeeded), () -> command.completed(succeeded));
    }

    @Override
    public void forget(final List<FilesUiTableEntry> entries) {
        // Checked before the confirmation so a read-only container never shows the dialog;
        // doCommand would also refuse the change.
        if (isReadOnly()) {
            return;
        }
        if (entries.isEmpty()) {
            return;
        }
        // With one entry, the dialog also shows its full path joined with "/"; with several
        // entries it shows no detail.
        if (entries.size() == 1) {
            if (!view.confirmAction(getRemoveConfirmationText(entries),
                    Optional.of(entries.get(0).getPath().getFullPath("/")))) {
                return;
            }
        } else {
            if (!view.confirmAction(getRemoveConfirmationText(entries), Optional.empty())) {
                return;
            }
        }
        List<FilesUiTableEntry> succeeded = Lists.newArrayList();
        // The forget visitor is given the view.
        MultiSelectCommand command = new MultiSelectCommand(service::forget, new ForgetTableEntryVisitor(view));
        doCommand(() -> command.apply(entries, succeeded), () -> command.completed(succeeded));
    }

    private UiText getRemoveConfirmationText(final List<FilesUiTableEntry> entries) {
        // The visitor counts the entries by kind; only its network count is used here.
        CountFilesUiTableEntryVisitor visitor = new CountFilesUiTableEntryVisitor();
        for (FilesUiTableEntry entry : entries) {
            entry.accept(visitor);
        }
        UiText confirmationText;
        // One network entry gives the single-volume text and one other entry gives the single-item
        // text. With several, the volumes text needs every entry to be a network; three entries
        // with two networks give the items text.
        if (entries.size() == 1) {
            if (visitor.getNetworkCount() == 1) {
                confirmationText = UiText.resource("ui.confirmation.remove.network.volume");
            } else {
                confirmationText = UiText.resource("ui.confirmation.remove.item");
            }
        } else {
            if (visitor.getNetworkCount() == entries.size()) {
                confirmationText = UiText.resource("ui.confirmation.remove.network.volumes");
            } else {
                confirmationText = UiText.resource("ui.confirmation.remove.items");
            }
        }
        return confirmationText;
    }

    @Override
    public void toggle(final List<FilesUiTableEntry> entries, final FilesUiTableController.ToggleMode mode) {
        // Overruled entries are dropped before the command is chosen, so the first modifiable
        // entry decides it.
        List<FilesUiTableEntry> list = modifiableEntries(entries);
        if (list.isEmpty()) {
            return;
        }
        List<FilesUiTableEntry> succeeded = Lists.newArrayList();
        // One command, chosen from the first entry's state, is applied to all entries. With mode
        // INCLUDE, a first entry that is EXCLUDED makes every entry, including ones already
        // INCLUDED, get include.
        MultiSelectCommand command = determineToggleCommand(list.get(0), mode);
        doCommand(() -> command.apply(list, succeeded), () -> command.completed(succeeded));
    }

    private <T extends FilesUiTableEntry> List<T> modifiableEntries(final List<? extends T> entries) {
        // An entry counts as modifiable when its rule is not overruled; order is kept.
        return entries.stream().filter(entry -> !entry.getRule().isOverruled()).collect(Collectors.toList());
    }

    private MultiSelectCommand determineToggleCommand(final FilesUiTableEntry entry,
            final FilesUiTableController.ToggleMode mode) {
        // An AtomicReference lets the anonymous visitor hand back its choice; the item and node
        // branches map states to commands in the same way.
        AtomicReference<MultiSelectCommand> command = new AtomicReference<>();
        entry.accept(new FilesUiTableEntryVisitor() {
            @Override
            public void visit(final FilesUiItem item) {
                TreeUiRule.State state = item.getRule().getState();
                // INCLUDE turns NONE or EXCLUDED into include and INCLUDED into remove; EXCLUDE
                // turns NONE or INCLUDED into exclude and EXCLUDED into remove.
                switch (mode) {
                    case INCLUDE: {
                        switch (state) {
                            case NONE:
                            case EXCLUDED: {
                                command.set(new MultiSelectCommand(service::include, new IncludeTableEntryVisitor()));
                                break;
                            }
                            case INCLUDED: {
                                command.set(new MultiSelectCommand(service::remove, new RemoveTableEntryVisitor()));
                                break;
                            }
                        }
                        break;
                    }
                    case EXCLUDE: {
                        switch (state) {
                            case NONE:
                            case INCLUDED: {
                                command.set(new MultiSelectCommand(service::exclude, new ExcludeTableEntryVisitor()));
                                break;
                            }
                            case EXCLUDED: {
                                command.set(new MultiSelectCommand(service::remove, new RemoveTableEntryVisitor()));
                                break;
                            }
                        }
                        break;
                    }
                    // ALL cycles the state: NONE gets include, INCLUDED gets exclude, EXCLUDED
                    // gets remove, which leaves the rule back at NONE.
                    case ALL: {
                        switch (state) {
                            case NONE: {
                                command.set(new MultiSelectCommand(service::include, new IncludeTableEntryVisitor()));
                                break;
                            }
                            case EXCLUDED: {
                                command.set(new MultiSelectCommand(service::remove, new RemoveTableEntryVisitor()));
                                break;
                            }
                            case INCLUDED: {
                                command.set(new MultiSelectCommand(service::exclude, new ExcludeTableEntryVisitor()));
                                break;
                            }
                        }
                        break;
                    }
                }
            }

            @Override
            public void visit(final FilesUiNode node) {
                // Same mapping as for items, read from the node's rule.
                TreeUiRule.State state = node.getRule().getState();
                switch (mode) {
                    case INCLUDE: {
                        switch (state) {
                            case NONE:
                            case EXCLUDED: {
                                command.set(new MultiSelectCommand(service::include, new IncludeTableEntryVisitor()));
                                break;
                            }
                            case INCLUDED: {
                                command.set(new MultiSelectCommand(service::remove, new RemoveTableEntryVisitor()));
                                break;
                            }
                        }
                        break;
                    }
                    case EXCLUDE: {
                        switch (state) {
                            case NONE:
                            case INCLUDED: {
                                command.set(new MultiSelectCommand(service::exclude, new ExcludeTableEntryVisitor()));
                                break;
                            }
                            case EXCLUDED: {
                                command.set(new MultiSelectCommand(service::remove, new RemoveTableEntryVisitor()));
                                break;
                            }
                        }
                        break;
                    }
                    case ALL: {
                        switch (state) {
                            case NONE: {
                                command.set(new MultiSelectCommand(service::include, new IncludeTableEntryVisitor()));
                                break;
                            }
                            case EXCLUDED: {
                                command.set(new MultiSelectCommand(service::remove, new RemoveTableEntryVisitor()));
                                break;
                            }
                            case INCLUDED: {
                                command.set(new MultiSelectCommand(service::exclude, new ExcludeTableEntryVisitor()));
                                break;
                            }
                        }
                        break;
                    }
                }
            }
        });
        return command.get();
    }

    private void doCommand(final Runnable command, final Runnable successCallback) {
        // For a read-only container every command is a silent no-op and busy is never set.
        if (isReadOnly()) {
            return;
        }

        view.setBusy(true);
        // The async service reports a boolean outcome, which onSuccess turns into the UI update.
        asyncRequestService.doCommand(command, onSuccess(successCallback));
    }

    private Consumer<Boolean> onSuccess(final Runnable successCallback) {
        // The local model changes only on true, so a failed service call leaves the tree as it
        // was; busy is cleared on both outcomes.
        return success -> {
            if (success) {
                successCallback.run();
            }
            view.setBusy(false);
        };
    }

    @Override
    public void showTableContextMenu(final int x, final int y, final List<FilesUiTableEntry> list) {
        // Read-only containers get no table context menu, since none of its actions could be
        // applied.
        if (isReadOnly()) {
            return;
        }
        view.showTableContextMenu(x, y, list);
    }

    @Override
    public void showTreeContextMenu(final int x, final int y, final FilesUiTreeEntry entry) {
        // Same read-only rule for the tree context menu.
        if (isReadOnly()) {
            return;
        }
        view.showTreeContextMenu(x, y, entry);
    }

    @Subscribe
    public void handleOptionsChanged(final OptionsChangedEvent event) {
        // The handler touches the view and the container, so it first checks that it runs on the
        // UI thread.
        uiPreconditions.checkUiThread();
        if (isInitialised()) {
            // The selection model is reloaded in the background; only on success is the container
            // state reset and the view redrawn.
            doCommand(service::loadSelectionModel, () -> {
                container.resetState();
                view.reload();
            });
        }
    }

    @Subscribe
    public void handleInvalidateSelectionEvent(final InvalidateSelectionEvent event) {
        uiPreconditions.checkUiThread();
        if (isInitialised()) {
            // Same flow as handleOptionsChanged, but resets the state model instead of reloading
            // the selection model.
            doCommand(service::resetStateModel, () -> {
                container.resetState();
                view.reload();
            });
        }
    }

    @Subscribe
    public void handleAddNetworkPath(final AddNetworkVolumeEvent event) {
        uiPreconditions.checkUiThread();
        if (isInitialised()) {
            // Only a network container reacts; for a computer container the event is ignored.
            container.accept(new FilesUiContainerVisitor() {
                @Override
                public void visit(final FilesUiComputer computer) {
                    // Is not used for computer.
                }

                @Override
                public void visit(final FilesUiNetwork network) {
                    // The new volume node is built from the event's path with an empty index, a
                    // null third argument, the network's state and image models and type NETWORK.
                    FilesUiNode node = new FilesUiNode(OptionalInt.empty(), event.getPath(), null,
                            network.getStateModel(), network.getImageModel(), FilesUiNode.Type.NETWORK,
                            Optional.empty());
                    // The node is inserted before load and navigateTo, so both act on an entry
                    // that is already in the tree.
                    network.insert(node);
                    load(node);
                    view.navigateTo(node);
                }
            });
        }
    }

    @Subscribe
    public void handleNetworkVolumeNavigateToSourceEvent(final NetworkVolumeNavigateToSourceEvent event) {
        uiPreconditions.checkUiThread();
        if (!isInitialised()) {
            return;
        }
        container.accept(new FilesUiContainerVisitor() {
            @Override
            public void visit(final FilesUiComputer computer) {
                // Is not used for computer.
            }

            @Override
            public void visit(final FilesUiNetwork network) {
                // Works out which entry to show, and optionally refreshes it, before navigating
                // there.
                FilesUiTreeEntry networkNode = getNetwork(network);
                if (event.refresh()) {
                    refresh(networkNode);
                }
                view.navigateTo(networkNode);
            }

            private FilesUiTreeEntry getNetwork(final FilesUiNetwork network) {
                // With no source in the event, the network itself is shown.
                Optional<Object> sourceNode = event.getSource();
                if (!sourceNode.isPresent()) {
                    return network;
                }
                // The source is cast to FilesUiNode and matched by equal path against the
                // network's children; with no match, the network is used.
                FilesUiNode source = (FilesUiNode)sourceNode.get();
                Optional<FilesUiTreeEntry> networkNode = network.getChildren().stream()
                        .filter(node -> node.getPath().equals(source.getPath())).findAny();
                return networkNode.orElse(network);
            }
        });
    }

    @Override
    public void editFilters() {
        // The view builds the request and it goes out on the event bus, so whichever subscriber
        // handles EditFiltersRequestEvent opens the editor.
        EditFiltersRequestEvent event = view.createEditFiltersRequestEvent();

        eventBus.post(event);
    }

    @Override
    public UiText getToolTipText(FilesUiTableEntry entry) {
        // The tooltip comes from the entry itself, with nothing added by this controller.
        return entry.getToolTipText();
    }

}
