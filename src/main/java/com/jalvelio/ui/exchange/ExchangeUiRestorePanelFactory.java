/*
 * Creates Exchange restore panels for a given owner frame, from collaborators that Spring injects
 * once into this component. The panel constructor is package-private, so code outside this package
 * gets panels only through create(). Everything a panel needs except the owner frame is held here.
 */
package com.jalvelio.ui.exchange;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.AsyncRequestService;
import com.jalvelio.ui.UiPreconditions;
import com.jalvelio.ui.images.UiImages;
import com.jalvelio.ui.model.UiStyles;
import com.jalvelio.ui.restore.RestoreModel;
import com.google.common.eventbus.EventBus;

import javax.swing.JFrame;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ExchangeUiRestorePanelFactory {

    private final StringResource strRes;
    private final UiImages uiImages;
    private final UiStyles styles;
    private final UiPreconditions uiPreconditions;
    /**
     * This same controller instance goes into every panel created, so panels from one factory
     * share its model state.
     */
    private final ExchangeUiRestoreController exchangeUiRestoreController;
    private final RestoreModel restoreModel;
    private final AsyncRequestService asyncRequestService;
    private final EventBus eventBus;

    @Autowired
    public ExchangeUiRestorePanelFactory(StringResource strRes,
                                         UiImages uiImages,
                                         UiStyles styles,
                                         UiPreconditions uiPreconditions,
                                         ExchangeUiRestoreController exchangeUiRestoreController,
                                         RestoreModel restoreModel,
                                         AsyncRequestService asyncRequestService,
                                         EventBus eventBus) {
        this.strRes = strRes;
        this.uiImages = uiImages;
        this.styles = styles;
        this.uiPreconditions = uiPreconditions;
        this.exchangeUiRestoreController = exchangeUiRestoreController;
        this.restoreModel = restoreModel;
        this.asyncRequestService = asyncRequestService;
        this.eventBus = eventBus;
    }

    /**
     * Each call builds a new panel, and with it a new view; nothing is cached, so callers must
     * keep the panel they get.
     */
    public ExchangeUiRestorePanel create(JFrame owner) {
        return new ExchangeUiRestorePanel(
                owner,
                strRes,
                uiImages,
                styles,
                uiPreconditions,
                exchangeUiRestoreController,
                restoreModel,
                asyncRequestService,
                eventBus);
    }
}
