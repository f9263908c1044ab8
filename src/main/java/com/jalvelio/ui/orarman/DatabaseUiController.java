/*
 * Drives the shared Oracle RMAN database form. It decides when commit may be enabled, sends the
 * commit to DatabaseUiService off the calling thread, and resets the form once the commit succeeds
 * or is cancelled. Results reach other listeners as a commit or cancel event on the event bus. Add
 * and Edit differ only in the failure text shown when a commit fails for a reason the server gave
 * no detail for.
 */
package com.jalvelio.ui.orarman;

import com.jalvelio.common.TreePath;
import com.jalvelio.dto.orarman.OracleRmanConnectionType;
import com.jalvelio.ui.AsyncRequestService;
import com.jalvelio.ui.UiText;
import com.google.common.base.Strings;
import com.google.common.eventbus.EventBus;

import java.util.Optional;
import java.util.OptionalInt;

import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

interface DatabaseUiController {
    void commit();
    void cancel();
    boolean isCommitEnabled();
    void setView(DatabaseUiView view);

    abstract class Base implements DatabaseUiController {

        private final EventBus eventBus;
        private final AsyncRequestService asyncRequestService;
        private final UiText commitFailureText;
        private final DatabaseUiService service;
        /**
         * Set through setView rather than the constructor, so setView must run before any other
         * method or they fail on a null view.
         */
        private DatabaseUiView view;

        Base(EventBus eventBus, AsyncRequestService asyncRequestService, UiText commitFailureText, DatabaseUiService service) {
            this.eventBus = eventBus;
            this.asyncRequestService = asyncRequestService;
            this.commitFailureText = commitFailureText;
            this.service = service;
        }

        @Override
        public void setView(DatabaseUiView view) {
            this.view = view;
        }

        @Override
        public boolean isCommitEnabled() {
            // Every required text field must be non-empty; an absent password is allowed, but a
            // present one must not be empty.
            if (Strings.isNullOrEmpty(view.getUsername())) return false;
            Optional<String> password = this.view.getPassword();
            if (password.isPresent() && Strings.isNullOrEmpty(password.get())) return false;
            if (Strings.isNullOrEmpty(view.getOracleHome())) return false;
            if (Strings.isNullOrEmpty(view.getOutputPath())) return false;
            if (Strings.isNullOrEmpty(view.getConnectionName())) return false;
            return true;
        }

        @Override
        public void commit() {
            // All form values are read here on the calling thread before the request starts, so
            // the background task works on a snapshot and never touches the view.
            TreePath sourcePath = view.getSourcePath();
            String username = view.getUsername();
            Optional<String> password = view.getPassword();
            OracleRmanConnectionType connectionType = view.getConnectionType();
            String connectionName = view.getConnectionName();
            String oracleHome = view.getOracleHome();
            String outputPath = view.getOutputPath();
            OptionalInt port = this.view.getPort();
            view.setBusy(true);
            // The first lambda does the work, the second handles its result and the third handles
            // a failure.
            asyncRequestService.doRequestForObject(
                    () -> service.commit(sourcePath, username, password, connectionType, connectionName, oracleHome, outputPath, port),
                    event -> {
                        // On success the source entry's detail is cleared and the form is reset
                        // before the event is posted, so listeners receive it with the form
                        // already emptied.
                        view.getSource().setDetail(null);
                        view.setBusy(false);
                        view.reset();
                        eventBus.post(event);
                    },
                    ex -> {
                        LoggerFactory.getLogger(this.getClass()).error("Could not commit database", ex);
                        view.setBusy(false);
                        // Service-level failures carry a message for the user; any other
                        // exception, including an unparsed REST error, falls back to the fixed add
                        // or edit failure text.
                        if (ex instanceof DatabaseUiCommitException) {
                            view.setBadInput(UiText.literal(ex.getMessage()));
                        } else {
                            view.setBadInput(commitFailureText);
                        }
                    }
            );
        }

        @Override
        public void cancel() {
            DatabaseUiCancelEvent event = new DatabaseUiCancelEvent();
            // Does the same clean-up as a successful commit but posts a cancel event and never
            // calls the service.
            view.getSource().setDetail(null);
            view.reset();
            eventBus.post(event);
        }
    }

    @Component
    class Edit extends Base {
        Edit(
                EventBus eventBus,
                AsyncRequestService asyncRequestService,
                DatabaseUiService service)
        {
            // The resource key here is the only thing that differs from Add.
            super(eventBus, asyncRequestService, UiText.resource("ui.orarman.edit.database.failed"), service);
        }
    }

    @Component
    class Add extends Base {
        Add(
                EventBus eventBus,
                AsyncRequestService asyncRequestService,
                DatabaseUiService service)
        {
            super(eventBus, asyncRequestService, UiText.resource("ui.orarman.add.database.failed"), service);
        }
    }
}
