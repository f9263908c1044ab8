package com.jalvelio.agentframework.locale;

import com.google.common.base.Preconditions;

import java.util.ResourceBundle;

/**
 * A {@link MessageBundle} over a resource bundle.
 */
public class MessageBundleImpl implements MessageBundle {
    private final ResourceBundle bundle;

    public MessageBundleImpl(ResourceBundle bundle) {
        this.bundle = Preconditions.checkNotNull(bundle, "bundle");
    }

    /**
     * @throws java.util.MissingResourceException when the bundle has no such key
     */
    @Override
    public String getString(String key) {
        return bundle.getString(key);
    }
}
