package com.jalvelio.common;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The application's texts from the resource bundle "messages" on the class path, in the default
 * locale. A key the bundle lacks, or all keys where there is no bundle, read as the key itself.
 */
public class PropertiesStringResource implements StringResource {

    private static final Logger LOGGER = LoggerFactory.getLogger(PropertiesStringResource.class);
    private static final String BUNDLE_NAME = "messages";

    private final ResourceBundle bundle;

    public PropertiesStringResource() {
        ResourceBundle loaded = null;
        try {
            loaded = ResourceBundle.getBundle(BUNDLE_NAME);
        } catch (MissingResourceException ex) {
            LOGGER.warn("No resource bundle '{}' on the class path; keys are shown as they are", BUNDLE_NAME);
        }
        this.bundle = loaded;
    }

    @Override
    public String getString(String key) {
        if (bundle != null && bundle.containsKey(key)) {
            return bundle.getString(key);
        }
        return key;
    }
}
