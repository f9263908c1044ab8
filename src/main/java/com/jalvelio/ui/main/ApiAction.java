/*
 * Menu action that records a SWAGGER telemetry event and then opens the REST endpoint's Swagger UI
 * page in the desktop browser. The URI is the endpoint base URI with "/swagger-ui.html" appended;
 * for example, a base ending in "/api" gives ".../api/swagger-ui.html".
 */
package com.jalvelio.ui.main;

import com.jalvelio.ui.rest.RestEndPoint;
import com.jalvelio.ui.telemetry.EventName;
import com.talrotro.telemetry.TelemetryOperations;

import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ApiAction implements ActionListener {
    private final RestEndPoint restEndPoint;
    private final TelemetryOperations telemetry;

    @Autowired
    public ApiAction(RestEndPoint restEndPoint, TelemetryOperations telemetry) {
        this.restEndPoint = restEndPoint;
        this.telemetry = telemetry;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Tracked before the attempt, so the event is counted even when no browser opens.
        telemetry.trackEvent(EventName.SWAGGER.getName());
        try {
            // Without desktop support nothing opens and nothing is logged.
            if (Desktop.isDesktopSupported()) {
                Desktop.getDesktop().browse(new URI(restEndPoint.getBaseUri() + "/swagger-ui.html"));
            }
        } catch (RuntimeException | URISyntaxException | IOException ex) {
            LoggerFactory.getLogger(getClass()).error("Could not open api link", ex);
        }
    }
}
