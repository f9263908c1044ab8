/*
 * Validates a mutation command and then applies it to a MutableFeatureService in two passes. The
 * first pass turns every entry into an Instruction by parsing the shared action, the entry's path
 * and the entry's type, and it answers 400 at the first entry that fails. Only when all entries
 * parse does the second pass run each instruction through process. That pass records per-entry
 * failures instead of stopping, then answers 200 with the action and the failures. The two final
 * fields are set once in the constructor and shared by every call.
 */
package com.jalvelio.agentservice.web.mutation;

import com.jalvelio.common.feature.MutableFeatureService;
import com.jalvelio.common.TreePath;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.dto.model.MutationCommand;
import com.jalvelio.dto.model.MutationCommandResult;
import com.jalvelio.service.network.NetworkFailureException;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * Mutation API for generic feature service
 */
public class MutationCommandHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(MutationCommandHandler.class);
    private final TreePathFactory treePathFactory;
    private final MutableFeatureService handler;

    public MutationCommandHandler(TreePathFactory treePathFactory, MutableFeatureService handler) {
        this.treePathFactory = treePathFactory;
        this.handler = handler;
    }

    public ResponseEntity<?> processCommand(MutationCommand command) {
        String mutation = null;
        MutationType mutationType;
        try {
            mutation = command.getAction(); // yep, can throw NPE if not set
            // Matching ignores case, so "Remember" gives REMEMBER, while an unknown action such as
            // "delete" throws IllegalArgumentException and is answered with 400.
            mutationType = MutationType.fromString(mutation);
        } catch (IllegalArgumentException ia) {
            String message = "Unknown mutation: '" + mutation + "'";
            LOGGER.error(message, ia);
            return badRequest(message);
        }
        // All instructions are built before any is applied, so a bad path or type in the last
        // entry rejects the whole command with nothing changed.
        List<Instruction> instructions = Lists.newArrayList();
        for (MutationCommand.Entry entry : command.getEntries()) {
            TreePath path;
            String type = null;
            try {
                path = treePathFactory.create(entry.getPath());
            } catch (Exception e) {
                String message = "Invalid path provided: [" + String.join(", ", entry.getPath()) + "]";
                LOGGER.error(message, e);
                return badRequest(message);
            }
            EntryType entryType;
            try {
                // The mutation type is shared by every entry, but the entry type is parsed per
                // entry, so one command can mix node and item entries.
                type = entry.getType();
                entryType = EntryType.fromString(type);
            } catch (IllegalArgumentException ib) {
                String message = "Unknown type: '" + type + "'";
                LOGGER.error(message, ib);
                return badRequest(message);
            }
            instructions.add(new Instruction(entry, mutationType, entryType, path));
        }
        // A failure here does not stop the loop, and instructions already applied stay applied;
        // the caller learns what failed only from this list.
        List<MutationCommandResult.Entry> errors = Lists.newArrayList();
        for (Instruction instruction : instructions) {
            try {
                process(instruction);
            } catch (Exception ex) {
                String message = MessageFormat.format(
                        "Failed to process model command: [{0}; {1}]",
                        mutation,
                        instruction.getPath().getFullPath(", "));
                LOGGER.error(message, ex);
                // The reported text is the exception's own message, or when that is null the
                // formatted one, e.g. "Failed to process model command: [forget; a, b]".
                errors.add(
                        new MutationCommandResult.Entry(
                                instruction.getEntry(),
                                Optional.ofNullable(ex.getMessage()).orElse(message)));
            }
        }
        // The status is OK even when some entries failed; an empty error list means every
        // instruction succeeded.
        return new ResponseEntity<>(new MutationCommandResult(command.getAction(), errors), HttpStatus.OK);
    }

    /**
     * Dispatches on entry type, then mutation type, to one of four handler calls; the default
     * branches throw IllegalStateException, which processCommand catches and records as that
     * entry's error.
     */
    private void process(Instruction instruction) throws IOException, NetworkFailureException {
        final MutationType mutationType = instruction.getMutationType();
        final TreePath path = instruction.getPath();
        final EntryType entryType = instruction.getEntryType();
        switch (entryType) {
            case NODE:
                switch (mutationType) {
                    case REMEMBER:
                        handler.rememberNode(path);
                        break;
                    case FORGET:
                        handler.forgetNode(path);
                        break;
                    default:
                        throw new IllegalStateException("Unsupported mutation: '" + mutationType.getName() + "'");
                }
                break;
            case ITEM:
                switch (mutationType) {
                    case REMEMBER:
                        handler.rememberItem(path);
                        break;
                    case FORGET:
                        handler.forgetItem(path);
                        break;
                    default:
                        throw new IllegalStateException("Unsupported mutation: '" + mutationType.getName() + "'");
                }
                break;
            default:
                throw new IllegalStateException("Unsupported type: '" + entryType.getName() + "'");
        }
    }

    /**
     * The body is the plain message text, not a result object.
     */
    private ResponseEntity<String> badRequest(final String message) {
        return new ResponseEntity<>(message, HttpStatus.BAD_REQUEST);
    }

    /**
     * Keeps the original entry beside its parsed values so that a failure in the second pass can
     * be reported against the entry the client sent.
     */
    private static class Instruction {
        private final MutationCommand.Entry entry;
        private final MutationType mutationType;
        private final EntryType entryType;
        private final TreePath path;

        Instruction(MutationCommand.Entry entry, MutationType mutationType, EntryType entryType, TreePath path) {
            this.entry = entry;
            this.mutationType = mutationType;
            this.entryType = entryType;
            this.path = path;
        }

        MutationCommand.Entry getEntry() { return entry; }
        MutationType getMutationType() { return mutationType; }
        EntryType getEntryType() { return entryType; }
        TreePath getPath() { return path; }
    }
}
