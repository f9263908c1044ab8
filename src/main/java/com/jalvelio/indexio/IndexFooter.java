package com.jalvelio.indexio;

import com.jalvelio.common.extra.ExtraMap;
import com.google.common.base.Preconditions;

/**
 * The end of an index: an extra map of values known only once every entry is written.
 */
public final class IndexFooter {
    private final ExtraMap extra;

    public IndexFooter(ExtraMap extra) {
        this.extra = Preconditions.checkNotNull(extra, "extra");
    }

    public ExtraMap getExtra() {
        return extra;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof IndexFooter && extra.equals(((IndexFooter) o).extra);
    }

    @Override
    public int hashCode() {
        return extra.hashCode();
    }
}
