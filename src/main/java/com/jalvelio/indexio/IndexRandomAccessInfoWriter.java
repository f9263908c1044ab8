/*
 * Serializes random access info in one fixed order: version, index id and footer position, then
 * each extra map key with its name, deduplicated flag, value count and values. The constructor is
 * private, so instances come only from latestVersion, which fixes the version at 1.
 */
package com.jalvelio.indexio;

import com.google.common.base.Preconditions;

import java.io.Closeable;
import java.io.IOException;

/**
 * Writes the random access info of an index: version, index id, footer position and the extra
 * map keys with their deduplicated values.
 */
public final class IndexRandomAccessInfoWriter implements Closeable {
    private static final int LATEST_VERSION = 1;

    private final int version;
    private final IndexDataOutputChannel output;

    private IndexRandomAccessInfoWriter(int version, IndexDataOutputChannel output) {
        this.version = version;
        this.output = Preconditions.checkNotNull(output, "output");
    }

    public static IndexRandomAccessInfoWriter latestVersion(IndexDataOutputChannel output) {
        return new IndexRandomAccessInfoWriter(LATEST_VERSION, output);
    }

    public void write(IndexRandomAccessInfo info) throws IOException {
        output.writeInt32(version);
        output.writeUuid(info.getIndexId());
        output.writeInt64(info.getFooterPosition());
        ExtraMapCache cache = info.getExtraCache();
        output.writeInt16(cache.keyCount());
        // Keys are indexed by short, matching the 16-bit key count written just before.
        for (short i = 0; i < cache.keyCount(); i++) {
            ExtraMapCache.KeyCache key = cache.get(i);
            output.writeString(key.getKey());
            output.writeBoolean(key.isDeduplicated());
            output.writeInt32(key.valueCount());
            for (int v = 0; v < key.valueCount(); v++) {
                // Values are written in index order, so the v-th array written under a key is its
                // value v, each preceded by its own length encoding.
                output.writeLargeByteArray(key.get(v));
            }
        }
    }

    @Override
    public void close() throws IOException {
        output.close();
    }
}
