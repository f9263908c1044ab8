/*
 * Connects the filters editor view to the filters service. The constructor subscribes the
 * controller to the event bus, so an EditFiltersRequestEvent reaches editFilters; setView must be
 * called before the first such event, because every handler except loadModel uses the view. Each
 * service call goes through AsyncRequestService and gets a success handler and a failure handler
 * that update the view. A delete or save sets the view busy before its request and clears it in
 * both handlers. A successful create, update or delete posts InvalidateSelectionEvent.
 */
package com.jalvelio.ui.filters;

import com.jalvelio.dto.filters.FiltersModel;
import com.jalvelio.ui.AsyncRequestService;
import com.jalvelio.ui.InvalidateSelectionEvent;
import com.jalvelio.ui.UiPreconditions;
import com.jalvelio.ui.UiText;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Drives the filters editor: opens it on request, loads the filters from the service, and sends
 * creates, updates and deletes off the UI thread. After a change the selection views reload, since
 * the filters decide what they show.
 */
@Component
public class FiltersUiController {

    private static final Logger LOGGER = LoggerFactory.getLogger(FiltersUiController.class);

    private final FiltersUiService service;
    private final AsyncRequestService asyncRequestService;
    private final UiPreconditions uiPreconditions;
    private final EventBus eventBus;
    /**
     * Null until setView is called.
     */
    private FiltersUiView view;

    @Autowired
    public FiltersUiController(FiltersUiService service, AsyncRequestService asyncRequestService,
            UiPreconditions uiPreconditions, EventBus eventBus) {
        this.service = service;
        this.asyncRequestService = asyncRequestService;
        this.uiPreconditions = uiPreconditions;
        this.eventBus = eventBus;
        // From here on the bus may deliver events to this object, so the view must be set before
        // any edit request is posted.
        eventBus.register(this);
    }

    void setView(FiltersUiView view) {
        this.view = view;
    }

    /**
     * Takes the filters that came with the features model.
     */
    public void loadModel(FiltersModel filtersModel) {
        service.loadModel(filtersModel);
    }

    @Subscribe
    public void editFilters(EditFiltersRequestEvent event) {
        // The view is used directly, so this must run on the UI thread, as checkUiThread requires.
        uiPreconditions.checkUiThread();
        // The dialog is modeless, so show returns at once and the list loads behind it.
        view.show(event);
        // If loading fails the editor stays open and shows the load problem instead of a filter
        // list.
        asyncRequestService.doRequestForObject(service::getModel, view::setModel, ex -> {
            LOGGER.error("Could not load filters", ex);
            view.setProblem(UiText.resource("ui.filters.load.failed"));
        });
    }

    void select(FilterUiModel filter, boolean requestFocus) {
        uiPreconditions.checkUiThread();
        // A null filter means nothing is selected, so the form is emptied and delete is disabled.
        if (filter == null) {
            view.clear(requestFocus);
            view.setDeleteEnabled(false);
        } else {
            view.edit(filter, requestFocus);
            view.setDeleteEnabled(true);
        }
    }

    void delete(FilterUiModel filter) {
        uiPreconditions.checkUiThread();
        // With nothing selected, no request is sent and the busy state is left alone.
        if (filter == null) {
            return;
        }
        view.setBusy(true);
        asyncRequestService.doCommand(() -> service.delete(filter), () -> {
            view.setBusy(false);
            view.delete(filter);
            // After a delete the form is cleared with focus, and the selection views are told to
            // reload without the removed rule.
            view.clear(true);
            eventBus.post(new InvalidateSelectionEvent());
        }, ex -> {
            LOGGER.error("Could not delete filter", ex);
            view.setBusy(false);
            view.setProblem(UiText.resource("ui.filters.delete.failed"));
        });
    }

    void save(FilterUiModel filter, String name, String spec) {
        // Saves without closing, because the after-success action does nothing.
        save(filter, name, spec, () -> { });
    }

    /**
     * Saves pending input, if any, then closes the editor once the save succeeded.
     */
    void ok(FilterUiModel filter, String name, String spec) {
        // Example: OK with both fields empty closes at once with no request; a name with an empty
        // spec goes to save, and the editor closes only if the service accepts it.
        if (name.isEmpty() && spec.isEmpty()) {
            view.exit();
        } else {
            save(filter, name, spec, view::exit);
        }
    }

    void cancel() {
        view.exit();
    }

    private void save(FilterUiModel filter, String name, String spec, Runnable afterSuccess) {
        uiPreconditions.checkUiThread();
        view.setBusy(true);
        // A null filter creates a new rule; otherwise the existing rule is updated by its id.
        asyncRequestService.doRequestForObject(
                () -> filter == null ? service.create(name, spec) : service.update(filter.getId(), name, spec),
                response -> {
                    view.setBusy(false);
                    // A rejected response is not an exception. It carries optional name, spec and
                    // generic errors, each shown in its own place, and afterSuccess is skipped, so
                    // OK leaves the editor open.
                    if (response.isSuccess()) {
                        if (filter == null) {
                            view.created(response.getFilter());
                        } else {
                            view.updated(response.getFilter());
                        }
                        eventBus.post(new InvalidateSelectionEvent());
                        // Runs last, after the view and the selection are updated; for ok this
                        // closes the editor.
                        afterSuccess.run();
                    } else {
                        response.getNameError().ifPresent(view::setNameError);
                        response.getSpecError().ifPresent(view::setSpecError);
                        response.getGenericError().ifPresent(view::setProblem);
                    }
                }, ex -> {
                    // A failed request, as opposed to a rejected one, shows only one generic save
                    // problem.
                    LOGGER.error("Could not save filter", ex);
                    view.setBusy(false);
                    view.setProblem(UiText.resource("ui.filters.save.failed"));
                });
    }
}
