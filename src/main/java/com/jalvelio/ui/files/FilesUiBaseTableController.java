/*
 * Runs the table's include, exclude, remove, clear and toggle actions off the calling thread
 * through the async request service. Each action wraps a service method and a matching visitor in
 * a MultiSelectCommand, runs its apply step as the async command and its completed step only when
 * the request reports success. The view is marked busy before submission and freed afterwards, so
 * setView must be called before any action on a non-empty list.
 */
package com.jalvelio.ui.files;

import com.jalvelio.ui.AsyncRequestService;
import com.jalvelio.ui.model.TreeUiRule;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

abstract class FilesUiBaseTableController implements FilesUiTableController {
    private final FilesUiTableService service;
    private final AsyncRequestService asyncRequestService;
    /**
     * Not final and set only through setView; doCommand dereferences it, so it must be set before
     * the first non-empty action.
     */
    private FilesUiTableView view;

    public FilesUiBaseTableController(FilesUiTableService service, AsyncRequestService asyncRequestService) {
        this.asyncRequestService = asyncRequestService;
        this.service = service;
    }

    @Override
    public void setView(FilesUiTableView view) {
        this.view = view;
    }

    @Override
    public void include(List<FilesUiTableEntry> entries) {
        // Empty input returns before the view or async service is touched, so no busy state and no
        // request occur.
        if (entries.isEmpty()) {
            return;
        }

        // The same list is handed to apply and later to completed, so whatever apply records there
        // is what completed sees.
        List<FilesUiTableEntry> succeeded = Lists.newArrayList();

        MultiSelectCommand command = new MultiSelectCommand(service::include, new IncludeTableEntryVisitor());

        // apply runs as the async command; completed runs only after the request reports success.
        doCommand(() -> command.apply(entries, succeeded), () -> command.completed(succeeded));
    }

    @Override
    public void exclude(List<FilesUiTableEntry> entries) {
        if (entries.isEmpty()) {
            return;
        }

        List<FilesUiTableEntry> succeeded = Lists.newArrayList();

        MultiSelectCommand command = new MultiSelectCommand(service::exclude, new ExcludeTableEntryVisitor());

        doCommand(() -> command.apply(entries, succeeded), () -> command.completed(succeeded));
    }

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
    public void clear(List<FilesUiTableEntry> entries) {
        if (entries.isEmpty()) {
            return;
        }

        List<FilesUiTableEntry> succeeded = Lists.newArrayList();

        MultiSelectCommand command = new MultiSelectCommand(service::clear, new ClearTableEntryVisitor());

        doCommand(() -> command.apply(entries, succeeded), () -> command.completed(succeeded));
    }

    @Override
    public void toggle(List<FilesUiTableEntry> entries, ToggleMode mode) {
        if (entries.isEmpty()) {
            return;
        }

        // Shared between the async apply step and the completion step, as in the other actions.
        List<FilesUiTableEntry> succeeded = Lists.newArrayList();

        // Apply command based first selected entry.
        MultiSelectCommand command = determineToggleCommand(entries.get(0), mode);

        // The command chosen from the first entry is applied to every entry, e.g. in INCLUDE mode
        // a first entry already INCLUDED makes the whole selection removed, even entries in state
        // NONE.
        doCommand(() -> command.apply(entries, succeeded), () -> command.completed(succeeded));
    }

    /**
     * Maps the entry's current rule state and the toggle mode to a command: INCLUDE mode includes
     * NONE or EXCLUDED and removes INCLUDED; EXCLUDE mode excludes NONE or INCLUDED and removes
     * EXCLUDED; ALL cycles NONE to include, INCLUDED to exclude and EXCLUDED to remove. If no case
     * matches, the holder stays empty and null is returned.
     */
    private MultiSelectCommand determineToggleCommand(FilesUiTableEntry entry, ToggleMode mode) {
        // Holder because the anonymous class cannot assign a local variable.
        AtomicReference<MultiSelectCommand> command = new AtomicReference<>();

        // Double dispatch picks the item or node branch by the entry's runtime type; both branches
        // apply the same mapping.
        entry.accept(new FilesUiTableEntryVisitor() {
            @Override public void visit(FilesUiItem item) {
                TreeUiRule.State itemState = item.getRule().getState();
                switch (mode) {
                    case INCLUDE:
                        switch (itemState) {
                            case NONE: case EXCLUDED:
                                command.set(new MultiSelectCommand(service::include, new IncludeTableEntryVisitor()));
                                break;
                            case INCLUDED:
                                command.set(new MultiSelectCommand(service::remove, new RemoveTableEntryVisitor()));
                                break;
                        }
                        break;
                    case EXCLUDE:
                        switch (itemState) {
                            case NONE: case INCLUDED:
                                command.set(new MultiSelectCommand(service::exclude, new ExcludeTableEntryVisitor()));
                                break;
                            case EXCLUDED:
                                command.set(new MultiSelectCommand(service::remove, new RemoveTableEntryVisitor()));
                                break;
                        }
                        break;
                    // In ALL mode repeated toggles step an entry through none, included, excluded
                    // and back to none.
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
                        }
                        break;
                }
            }

            // Mirrors the item branch exactly, using the node's own rule state.
            @Override public void visit(FilesUiNode node) {
                TreeUiRule.State nodeState = node.getRule().getState();
                switch (mode) {
                    case INCLUDE:
                        switch (nodeState) {
                            case NONE: case EXCLUDED:
                                command.set(new MultiSelectCommand(service::include, new IncludeTableEntryVisitor()));
                                break;
                            case INCLUDED:
                                command.set(new MultiSelectCommand(service::remove, new RemoveTableEntryVisitor()));
                                break;
                        }
                        break;
                    case EXCLUDE:
                        switch (nodeState) {
                            case NONE: case INCLUDED:
                                command.set(new MultiSelectCommand(service::exclude, new ExcludeTableEntryVisitor()));
                                break;
                            case EXCLUDED:
                                command.set(new MultiSelectCommand(service::remove, new RemoveTableEntryVisitor()));
                                break;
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
                        }
                        break;
                }
            }
        });

        return command.get();
    }

    private void doCommand(Runnable command, Runnable successCallback) {
        // Busy is set before submission so the view reflects the pending request; it is cleared
        // only in the completion callback.
        view.setBusy(true);
        asyncRequestService.doCommand(command, onSuccess(successCallback));
    }

    private Consumer<Boolean> onSuccess(Runnable successCallback) {
        return success -> {
            // On failure the completion step is skipped, so recorded successes are not passed on.
            if (success) {
                successCallback.run();
            }
            // Cleared after the success callback, so the view stays busy while completed runs, and
            // cleared on failure too.
            view.setBusy(false);
        };
    }
}
