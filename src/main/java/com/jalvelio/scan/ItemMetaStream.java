/*
 * Item stream that applies metadata to an ExtraMap and returns the resulting MetaResult.
 */
package com.jalvelio.scan;

import com.jalvelio.common.extra.ExtraMap;

import java.io.IOException;

public interface ItemMetaStream extends ItemStream {
    MetaResult applyTo(ExtraMap extraMap) throws IOException;
}
