package com.jalvelio.ui;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.rest.RestEndPoint;

import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.client.RestTemplate;

/**
 * A menu action that sends one request to the service off the event dispatch thread and shows an
 * error dialog, titled by the name key + ".error", when it fails.
 */
public abstract class ServiceRequestAction extends AbstractAction {
    private static final Logger LOGGER = LoggerFactory.getLogger(ServiceRequestAction.class);

    protected final AsyncRequestService asyncRequestService;
    protected final RestTemplate restTemplate;
    protected final RestEndPoint restEndPoint;
    private final StringResource strRes;
    private final String nameKey;

    protected ServiceRequestAction(String nameKey, StringResource strRes, AsyncRequestService asyncRequestService,
                                   RestTemplate restTemplate, RestEndPoint restEndPoint) {
        super(strRes.getString(nameKey));
        this.nameKey = nameKey;
        this.strRes = strRes;
        this.asyncRequestService = asyncRequestService;
        this.restTemplate = restTemplate;
        this.restEndPoint = restEndPoint;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Window window = e.getSource() instanceof java.awt.Component
                ? UiUtilities.getWindowAncestor((java.awt.Component) e.getSource()) : null;
        perform(window);
    }

    protected abstract void perform(Window window);

    /**
     * Sends a request whose answer is only a location, e.g. of a queued task.
     */
    protected void post(Window window, String path, Object body) {
        asyncRequestService.doCommand(
                () -> restTemplate.postForLocation(restEndPoint.getBaseUri() + path, body),
                () -> LOGGER.info("{} requested", path),
                ex -> showError(window, ex));
    }

    protected void showError(Window window, Throwable ex) {
        LOGGER.error("{} failed", nameKey, ex);
        JOptionPane.showMessageDialog(window, ex.getMessage(), strRes.getString(nameKey + ".error"), JOptionPane.ERROR_MESSAGE);
    }
}
