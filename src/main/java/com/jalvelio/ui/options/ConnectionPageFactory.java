/*
 * Builds the connection page: one proxy model is fetched from the service per opening and shared
 * by the view controller, the validator and the save step. The view edits that model, validate
 * checks it through the proxy validator, and save sends it back only when it reports changes.
 */
package com.jalvelio.ui.options;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.proxy.UiProxyModelContext;
import com.jalvelio.ui.proxy.UiProxyModelRestEndPoint;
import com.jalvelio.ui.proxy.UiProxyModelValidator;
import com.jalvelio.ui.proxy.UiProxyView;
import com.jalvelio.ui.proxy.UiProxyViewController;
import com.jalvelio.ui.validation.ValidationException;

import javax.swing.JComponent;

import org.springframework.stereotype.Component;

/**
 * The connection page: the proxy view over the service's proxy settings, read when the dialog
 * opens and written back on OK when changed.
 */
@Component
class ConnectionPageFactory implements OptionsPage.Factory {
    private final StringResource strRes;
    private final UiProxyModelRestEndPoint proxyEndPoint;
    private final UiProxyModelValidator proxyValidator;

    ConnectionPageFactory(StringResource strRes, UiProxyModelRestEndPoint proxyEndPoint, UiProxyModelValidator proxyValidator) {
        this.strRes = strRes;
        this.proxyEndPoint = proxyEndPoint;
        this.proxyValidator = proxyValidator;
    }

    @Override
    public OptionPageId getId() {
        return OptionPageId.CONNECTION_PAGE;
    }

    @Override
    public OptionsPage create(OptionsPageContext context) {
        UiProxyModelContext.ProxyModel proxyModel = proxyEndPoint.get();
        // The supplier hands out the same model instance each time, so the edits made in the view
        // are what validate and save later see.
        UiProxyViewController controller = new UiProxyViewController(strRes, () -> proxyModel);
        UiProxyView view = new UiProxyView(controller, strRes);
        // Fills the view from the model before the dialog shows it.
        controller.load();
        return new OptionsPage() {
            @Override
            public JComponent getUI() {
                return view;
            }

            @Override
            public void validate() throws ValidationException {
                proxyValidator.validate(proxyModel);
            }

            @Override
            public void save() {
                // Skipping an unchanged model avoids a needless write to the service on every OK.
                if (proxyModel.isModified()) {
                    proxyEndPoint.put(proxyModel);
                }
            }
        };
    }
}
