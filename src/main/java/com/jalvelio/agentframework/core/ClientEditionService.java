/*
 * Checks at run time that the service jar's manifest declares the ESE edition, and throws
 * IllegalClientTypeException otherwise. getEdition repeats that check on every call before
 * returning ESE.
 */
package com.jalvelio.agentframework.core;

import com.jalvelio.shared.app.AppLayout;

import java.io.IOException;
import java.util.jar.Attributes;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientEditionService {

    private static final Logger LOGGER = LoggerFactory.getLogger(ClientEditionService.class);
    public static final ClientEditionService INSTANCE = new ClientEditionService();

    public static void checkClientEdition() {
        try {
            AppJarManifest manifest = AppJarManifest.load(AppLayout.getServiceJarPath());
            Attributes attrs = manifest.getAttributes(AppJarManifest.VERSION_ENTRIES);
            String edition = attrs.getValue(AppJarManifest.CLIENT_TYPE_ATTR);
            // Compares against the enum name, case-sensitively, so a missing attribute (null) or a
            // value such as "SE" both fail.
            if (!ClientEdition.ESE.name().equals(edition)) {
                throw new IllegalClientTypeException("Unknown client type: " + edition);
            }
        } catch (IOException ex) {
            LOGGER.error("Unable to load manifest.", ex);
            throw new IllegalClientTypeException("Unable to load manifest.", ex);
        }
    }

    /**
     * The service runs only as ESE: checkClientEdition throws for any other manifest edition.
     */
    public ClientEdition getEdition() {
        checkClientEdition();
        return ClientEdition.ESE;
    }
}
