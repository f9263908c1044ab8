package com.jalvelio.ui.proxy;

import com.jalvelio.ui.proxy.UiProxyModelContext.ProxyModel;
import com.jalvelio.ui.validation.ValidationException;

/**
 * Checks proxy settings before they are used; the exception's message says what is wrong.
 */
public interface UiProxyModelValidator {

    void validate(ProxyModel proxy) throws ValidationException;
}
