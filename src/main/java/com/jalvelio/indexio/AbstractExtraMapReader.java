/*
 * Reads the header's list of extra map keys, each a string name and a deduplicated flag, and
 * builds the cache from them. Subclasses reach that cache through cache(), which is null until
 * readExtraMapKeys has run and is replaced on each later call.
 */
package com.jalvelio.indexio;

import com.google.common.collect.ImmutableList;

import java.io.IOException;

/**
 * Reads the extra map keys of the header and keeps the cache they build.
 */
abstract class AbstractExtraMapReader implements ExtraMapReader {
    private ExtraMapCache cache;

    @Override
    public ImmutableList<ExtraKeyInfo> readExtraMapKeys(IndexDataInput input) throws IOException {
        // The count is a signed 16-bit value, so a negative count reads no keys.
        short count = input.readInt16();
        ImmutableList.Builder<ExtraKeyInfo> keys = ImmutableList.builder();
        for (int i = 0; i < count; i++) {
            keys.add(new ExtraKeyInfo(input.readString(), input.readBoolean()));
        }
        ImmutableList<ExtraKeyInfo> result = keys.build();
        cache = ExtraMapCache.builder(result).build();
        return result;
    }

    protected ExtraMapCache cache() {
        return cache;
    }
}
