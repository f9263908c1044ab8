package com.jalvelio.ui.restore.setup;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.AsyncRequestService;
import com.jalvelio.ui.filechooser.FileChooserFactory;
import com.google.common.eventbus.EventBus;

import java.awt.Frame;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Default implementation of restore set-up dialog controller factory. Used to decouple restore presentation controller from
 * model and UI frameworks.
 */
@Component
class RestoreSetupControllerFactoryImpl implements RestoreSetupControllerFactory
{
    /**
     * These dependencies are shared between every controller this factory creates. Only the dialog
     * is new for each call.
     */
    private final StringResource strRes;
    private final AsyncRequestService asyncRequestService;
    private final EventBus eventBus;
    private final RestoreSetupModel model;
    private final FileChooserFactory fileChooserFactory;

    /**
     * Constructs restore set-up dialog controller factory with given dependencies.
     * @param strRes string resource service.
     * @param asyncRequestService background request processing service.
     * @param eventBus event bus.
     * @param model restore model.
     * @param fileChooserFactory factory to obtain file chooser instances.
     */
    @Autowired
    public RestoreSetupControllerFactoryImpl(StringResource strRes, AsyncRequestService asyncRequestService,
                                             EventBus eventBus, RestoreSetupModel model, FileChooserFactory fileChooserFactory)
    {
        this.strRes = strRes;
        this.asyncRequestService = asyncRequestService;
        this.eventBus = eventBus;
        this.model = model;
        this.fileChooserFactory = fileChooserFactory;
    }

    /**
     * Creates new instance of restore set-up dialog controller.
     * @param owner Swing frame that will own dialog instance.
     * @return new instance of dialog controller.
     */
    @Override
    public RestoreSetupController create(Frame owner)
    {
        // Generate a new object to initialise Custom View for restore setup
        RestoreSetupDialog view = new RestoreSetupDialog(owner, strRes, fileChooserFactory);

        // Generate a new controller object by passing values created above to the constructor
        RestoreSetupController controller = new RestoreSetupController(view, model, eventBus, asyncRequestService);

        // Associate the incoming controller that should handle user interactions with the view
        view.setController(controller);
        // The controller is attached to the view before it is returned. The dialog's key and close
        // handlers use the controller, so they must not run before this point.
        return controller;
    }
}
