/*
 * Turns the stored web server address into the REST base URI, reading the address only when
 * getBaseUri first needs it and caching the result.
 */
package com.jalvelio.ui;

import com.jalvelio.shared.web.WebServerAddress;
import com.jalvelio.shared.web.WebServerAddressPersistence;
import com.jalvelio.ui.rest.RestEndPoint;

import java.io.IOException;

public class LocalRestEndPoint implements RestEndPoint {

    private final WebServerAddressPersistence persistence;
    private String baseUri;

    public LocalRestEndPoint(WebServerAddressPersistence persistence) {
        this.persistence = persistence;
    }

    /**
     * Throws LocalRestEndPointNotFoundException when no address is stored, and
     * InvalidWebServerAddressException when reading fails.
     */
    private WebServerAddress getAddress() {
        try {
            return persistence.read().orElseThrow(LocalRestEndPointNotFoundException::new);
        } catch (IOException ex) {
            throw new InvalidWebServerAddressException(ex);
        }
    }

    @Override
    public synchronized String getBaseUri() {
        // A failed read throws before baseUri is set, so the next call reads again; synchronized
        // prevents concurrent reads.
        if (baseUri == null) {
            WebServerAddress address = getAddress();
            baseUri = "http://" + address.getHost() + ":" + address.getPort() + "/api/v1";
        }
        return baseUri;
    }

}
