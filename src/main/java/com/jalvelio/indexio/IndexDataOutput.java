package com.jalvelio.indexio;

import com.jalvelio.common.channel.DataOutput;
import com.jalvelio.common.extra.ExtraMap;

import java.io.IOException;

/**
 * The output an index is written to.
 */
public interface IndexDataOutput extends DataOutput {
    void writeExtraMap(ExtraMap extraMap, ExtraMapCache extraMapCache) throws IOException;
}
