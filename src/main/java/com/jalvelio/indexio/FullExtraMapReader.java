package com.jalvelio.indexio;

import com.jalvelio.common.extra.ExtraMap;
import com.google.common.base.Preconditions;

import java.io.IOException;

/**
 * Decodes every extra map with the cache of the header's keys.
 */
public class FullExtraMapReader extends AbstractExtraMapReader {
    @Override
    public ExtraMap readExtraMap(IndexDataInput input) throws IOException {
        Preconditions.checkState(cache() != null, "extra map keys not read");
        return input.readExtraMap(cache());
    }

    @Override
    public ExtraMapCache getCache() {
        return cache();
    }
}
