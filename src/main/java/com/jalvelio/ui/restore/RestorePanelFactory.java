/*
 * A Spring-managed factory that gathers the restore screen's collaborators once, by constructor
 * injection, and builds RestorePanel instances on request. RestorePanel's constructor is
 * package-private, so code outside this package obtains panels through create.
 */
package com.jalvelio.ui.restore;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.AsyncRequestService;
import com.jalvelio.ui.UiPreconditions;
import com.jalvelio.ui.app.UiAppArguments;
import com.jalvelio.ui.exchange.ExchangeUiRestorePanelFactory;
import com.jalvelio.ui.images.UiImages;
import com.jalvelio.ui.model.UiStyles;
import com.jalvelio.ui.sql.SqlUiRestorePanelFactory;
import com.jalvelio.ui.wizard.setup.SetupWizardAction;
import com.google.common.eventbus.EventBus;

import javax.swing.JFrame;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RestorePanelFactory {

    private final StringResource strRes;
    private final UiStyles uiStyles;
    private final UiImages uiImages;
    private final UiPreconditions uiPreconditions;
    private final AsyncRequestService asyncRequestService;
    private final UiAppArguments arguments;
    private final RestoreModel restoreModel;
    private final RestoreSourcePreparationUiView restoreSourcePreparationUiView;
    private final RestoreSourcePreparationUiController restoreSourcePreparationUiController;
    private final LocalRestorePanelFactory localRestorePanelFactory;
    private final NetworkRestorePanelFactory networkRestorePanelFactory;
    private final SqlUiRestorePanelFactory sqlUiRestorePanelFactory;
    private final ExchangeUiRestorePanelFactory exchangeUiRestorePanelFactory;
    private final ApplicationsRestorePanelFactory applicationsRestorePanelFactory;
    private final SetupWizardAction setupWizardAction;
    private final EventBus eventBus;

    /**
     * Spring injects every dependency through this constructor, and each is held unchanged
     * afterwards. The arguments object is kept whole, so the developer-mode flag is read when
     * create runs rather than here.
     */
    @Autowired
    public RestorePanelFactory(StringResource strRes, UiStyles uiStyles, UiImages uiImages,
                               UiPreconditions uiPreconditions,
                               AsyncRequestService asyncRequestService,
                               UiAppArguments arguments,
                               RestoreModel restoreModel,
                               RestoreSourcePreparationUiView restoreSourcePreparationUiView,
                               RestoreSourcePreparationUiController restoreSourcePreparationUiController,
                               LocalRestorePanelFactory localRestorePanelFactory,
                               NetworkRestorePanelFactory networkRestorePanelFactory,
                               SqlUiRestorePanelFactory sqlUiRestorePanelFactory,
                               ExchangeUiRestorePanelFactory exchangeUiRestorePanelFactory,
                               ApplicationsRestorePanelFactory applicationsRestorePanelFactory,
                               SetupWizardAction setupWizardAction,
                               EventBus eventBus) {

        this.strRes = strRes;
        this.uiStyles = uiStyles;
        this.uiImages = uiImages;
        this.uiPreconditions = uiPreconditions;
        this.asyncRequestService = asyncRequestService;
        this.arguments = arguments;
        this.restoreModel = restoreModel;
        this.restoreSourcePreparationUiView = restoreSourcePreparationUiView;
        this.restoreSourcePreparationUiController = restoreSourcePreparationUiController;
        this.localRestorePanelFactory = localRestorePanelFactory;
        this.networkRestorePanelFactory = networkRestorePanelFactory;
        this.sqlUiRestorePanelFactory = sqlUiRestorePanelFactory;
        this.exchangeUiRestorePanelFactory = exchangeUiRestorePanelFactory;
        this.applicationsRestorePanelFactory = applicationsRestorePanelFactory;
        this.setupWizardAction = setupWizardAction;
        this.eventBus = eventBus;
    }

    /**
     * Each call builds a new RestorePanel for the given owner frame, and that panel creates its
     * own mode panels through the mode factories held here. The model, preparation view,
     * preparation controller, setup wizard action and event bus passed in are the same references
     * for every panel built.
     */
    public RestorePanel create(JFrame owner) {

        // The developer-mode flag decides whether the exchange and applications modes can ever be
        // offered by the new panel.
        return new RestorePanel(uiPreconditions, owner, setupWizardAction, restoreModel, strRes, uiStyles, uiImages,
                asyncRequestService, arguments.isDeveloperMode(),
                restoreSourcePreparationUiView, restoreSourcePreparationUiController,
                localRestorePanelFactory, networkRestorePanelFactory,
                sqlUiRestorePanelFactory, exchangeUiRestorePanelFactory, applicationsRestorePanelFactory,
                eventBus);

    }

}
