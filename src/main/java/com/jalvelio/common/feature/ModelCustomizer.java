package com.jalvelio.common.feature;

import java.io.IOException;

/**
 * A feature whose settings model the web API reads and replaces.
 */
public interface ModelCustomizer<T> {

    T getTransferModel();

    void setTransferModel(T model) throws IOException;
}
