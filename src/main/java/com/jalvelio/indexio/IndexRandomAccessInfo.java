/*
 * Holds what a random reader needs to reopen an index without a full scan: the index id, the
 * footer's byte position and the extra-map key cache. The constructor rejects a null id, a null
 * cache and a non-positive position. verify compares the stored id with an index's id and throws
 * on mismatch.
 */
package com.jalvelio.indexio;

import com.google.common.base.Preconditions;

import lombok.Getter;

import java.io.IOException;
import java.util.UUID;

/**
 * <p>Random access information required to use {@link IndexRandomReader}.</p>
 */
public class IndexRandomAccessInfo {
    
    @Getter
    private final UUID indexId;
    
    private final long footerPosition;
    
    @Getter
    private final ExtraMapCache extraCache;
    
    IndexRandomAccessInfo(UUID indexId, long footerPosition, ExtraMapCache extraCache) {
        Preconditions.checkNotNull(indexId, "indexId");
        Preconditions.checkArgument(footerPosition > 0, "must be positive");
        Preconditions.checkNotNull(extraCache, "extraCache");
        
        this.indexId = indexId;
        this.footerPosition = footerPosition;
        this.extraCache = extraCache;
    }
    
    long getFooterPosition() {
        return footerPosition;
    }
    
    void verify(UUID indexId) throws IOException {
        if (!this.indexId.equals(indexId)) {
            throw new InvalidRandomAccessInfoException("index meta mismatch: index-id=" + indexId + " info-id=" + this.indexId);
        }
    }
    
    /**
     * Equality covers all three fields, so two infos for the same index and footer still differ
     * when their caches are not equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        IndexRandomAccessInfo that = (IndexRandomAccessInfo) o;

        if (footerPosition != that.footerPosition) return false;
        if (!extraCache.equals(that.extraCache)) return false;
        if (!indexId.equals(that.indexId)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = indexId.hashCode();
        // Folds the high 32 bits of the long into the low ones, so both halves of the footer
        // position affect the hash.
        result = 31 * result + (int) (footerPosition ^ (footerPosition >>> 32));
        result = 31 * result + extraCache.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "IndexRandomAccessInfo{" +
            "indexId=" + indexId +
            ", footerPosition=" + footerPosition +
            ", extraCache=" + extraCache +
            '}';
    }
}
