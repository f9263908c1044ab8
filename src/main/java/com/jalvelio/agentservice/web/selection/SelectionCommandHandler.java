/*
 * Applies a selection command, which is an action name plus entries that each carry a path and a
 * type, to a SelectableFeatureService. Work happens in two passes. The first turns every entry
 * into an Instruction, answering 400 at the first unknown action, bad path or unknown type, so
 * nothing is applied unless the whole command parses. The second runs the instructions in order,
 * dispatching on entry type and selector. It logs and collects per-entry failures instead of
 * stopping, then answers 200 with the action and the failures.
 */
package com.jalvelio.agentservice.web.selection;

import com.jalvelio.common.feature.SelectableFeatureService;
import com.jalvelio.common.TreePath;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.dto.selection.SelectionCommand;
import com.jalvelio.dto.selection.SelectionCommandResult;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.List;
import java.util.Optional;
import java.util.OptionalLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

public class SelectionCommandHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(SelectionCommandHandler.class);

    private final TreePathFactory treePathFactory;
    private final SelectableFeatureService handler;

    public SelectionCommandHandler(TreePathFactory treePathFactory, SelectableFeatureService handler) {
        this.treePathFactory = treePathFactory;
        this.handler = handler;
    }

    public ResponseEntity<?> processCommand(SelectionCommand command) {
        //build instruction list for processing
        String selector = null;
        SelectorType selectorType;
        try {
            selector = command.getAction();
            // Only an unrecognized name reaches this catch. SelectorType.fromString throws
            // NullPointerException, not IllegalArgumentException, for a null name.
            selectorType = SelectorType.fromString(selector);
        } catch (IllegalArgumentException ia) {
            String message = "Unknown selector: '" + selector + "'";
            LOGGER.error(message, ia);
            return badRequest(message);
        }
        // Validation returns at the first bad entry. Because no instruction has run yet, a
        // rejected command changes nothing.
        List<Instruction> instructions = Lists.newArrayList();
        for (SelectionCommand.Entry entry : command.getEntries()) {
            TreePath path;
            String type = null;
            try {
                // Any exception from the path factory counts as a bad path. The 400 message lists
                // the raw path segments joined by ", ".
                path = treePathFactory.create(entry.getPath());
            } catch (Exception e) {
                String message = "Invalid path provided: [" + String.join(", ", entry.getPath()) + "]";
                LOGGER.error(message, e);
                return badRequest(message);
            }
            EntryType entryType;
            try {
                type = entry.getType();
                // An entry with no type or an unknown type is rejected with 400.
                entryType = EntryType.fromString(type);
            } catch (IllegalArgumentException ib) {
                String message = "Unknown type: '" + type + "'";
                LOGGER.error(message, ib);
                return badRequest(message);
            }
            // Every instruction carries the same selector and filter id from the command. Only the
            // path, type and original entry differ between entries.
            instructions.add(new Instruction(entry, selectorType, command.getFilterId(), entryType, path));
        }

        //process the instruction list and collect any errors
        List<SelectionCommandResult.Entry> errors = Lists.newArrayList();
        for (Instruction instruction : instructions) {
            try {
                // A failing instruction does not stop the loop. Instructions applied before or
                // after it stay applied.
                process(instruction);
            } catch (Exception ex) {
                String message = MessageFormat.format("Failed to process selection command: [{0}; {1}]", selector, instruction.getPath().getFullPath(", "));
                LOGGER.error(message, ex);
                // The exception's own message is preferred. If it is null, the formatted text is
                // used, for example "Failed to process selection command: [include; a, b]" for the
                // action "include" and path segments a and b.
                errors.add(new SelectionCommandResult.Entry(instruction.getEntry(), Optional.ofNullable(ex.getMessage()).orElse(message)));
            }
        }

        // The status is 200 even if every instruction failed, so callers must inspect the error
        // list to detect failures.
        return new ResponseEntity<>(new SelectionCommandResult(command.getAction(), errors), HttpStatus.OK);
    }

    /**
     * Node operations except CLEAR pass the command's filter id to the service. Item operations
     * never use the filter id.
     */
    private void process(Instruction instruction) throws IOException {
        EntryType entryType = instruction.getEntryType();
        SelectorType selectorType = instruction.getSelectorType();
        TreePath path = instruction.getPath();
        switch (entryType) {
            case NODE:
                switch (selectorType) {
                    case INCLUDE:
                        handler.includeNode(path, instruction.getFilterId());
                        break;
                    case REMOVE:
                        handler.removeNode(path, instruction.getFilterId());
                        break;
                    case EXCLUDE:
                        handler.excludeNode(path, instruction.getFilterId());
                        break;
                    case CLEAR:
                        handler.clearNode(path);
                        break;
                    default:
                        // All four SelectorType constants are handled above, so this is reached
                        // only if a constant is added to the enum.
                        throw new IllegalStateException("Unsupported selector: '" + selectorType.getName() + "'");
                }
                break;
            case ITEM:
                switch (selectorType) {
                    case INCLUDE:
                        handler.includeItem(path);
                        break;
                    case REMOVE:
                    // On an item, CLEAR has the same effect as REMOVE.
                    case CLEAR:
                        handler.removeItem(path);
                        break;
                    case EXCLUDE:
                        handler.excludeItem(path);
                        break;
                    default:
                        throw new IllegalStateException("Unsupported selector: '" + selectorType.getName() + "'");
                }
                break;
            default:
                throw new IllegalStateException("Unsupported type: '" + entryType.getName() + "'");
        }
    }

    /**
     * The body is the plain message text rather than a SelectionCommandResult.
     */
    private ResponseEntity<String> badRequest(final String message) {
        return new ResponseEntity<>(message, HttpStatus.BAD_REQUEST);
    }

    /**
     * Holds a fully validated entry together with the original request entry, so a failure in the
     * second pass can be reported against the entry exactly as it was sent.
     */
    private static class Instruction {
        private final SelectionCommand.Entry entry;
        private final SelectorType selectorType;
        private final OptionalLong filterId;
        private final EntryType entryType;
        private final TreePath path;

        Instruction(SelectionCommand.Entry entry, SelectorType selectorType, OptionalLong filterId, EntryType entryType, TreePath path) {
            this.entry = entry;
            this.selectorType = selectorType;
            this.filterId = filterId;
            this.entryType = entryType;
            this.path = path;
        }

        SelectionCommand.Entry getEntry() {
            return entry;
        }

        SelectorType getSelectorType() {
            return selectorType;
        }

        OptionalLong getFilterId() {
            return filterId;
        }

        EntryType getEntryType() {
            return entryType;
        }

        TreePath getPath() {
            return path;
        }
    }
}
