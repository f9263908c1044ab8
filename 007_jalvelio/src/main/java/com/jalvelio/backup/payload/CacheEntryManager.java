package com.jalvelio.backup.payload;

import com.jalvelio.cache.CacheEntryReader;
import com.jalvelio.cache.CacheEntryWriter;
import com.jalvelio.cache.CacheReader;
import com.jalvelio.cache.CacheWriter;
import com.jalvelio.common.Thumbprint;
import com.jalvelio.common.hash.Hash;
import com.jalvelio.common.hash.HashType;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.OptionalLong;

import javax.annotation.Nullable;

/**
 * Class for managing cache entries. If a requested entry can be found, it will be
 * copied to the new cache. A copied entry will have a new item id.
 *
 * <p>
 * Entries are read from the cache in order of item id; an entry read ahead of
 * the requested id is kept back for a later request.
 */
class CacheEntryManager {
    private final CacheWriter cacheWriter;
    private final CacheReader cacheReader;
    private CacheEntryReader storedCacheEntry;

    CacheEntryManager(@Nullable CacheReader cacheReader, CacheWriter cacheWriter) {
        this.cacheReader = cacheReader;
        this.cacheWriter = cacheWriter;
    }

    /**
     * Find a cache entry matching a given Thumbprint, and return a
     * reader for it. Return null if the cache entry could not be found.
     */
    public CacheEntryReader find(Thumbprint thumbprint, int itemId) {
        // Without a previous cache every lookup misses.
        if (cacheReader == null) {
            return null;
        }
        // NONE and EMBEDDED thumbprints have no cache entry, so they never consume entries from
        // the reader.
        switch (thumbprint.getHash().getType()) {
            case NONE:
            case EMBEDDED:
                return null;
            case MD5:
            case SHA256:
            case COMPOUND: {
                if (storedCacheEntry != null) {
                    // The held entry belongs to a later item; keep it and report a miss, because
                    // the reader only moves forward.
                    if (storedCacheEntry.getItemId() > itemId) {
                        return null;
                    }
                    if (storedCacheEntry.getItemId() == itemId) {
                        // The finally clears the held entry after it has been chosen as the return
                        // value, so it is handed out only once.
                        try {
                            return storedCacheEntry;
                        } finally {
                            storedCacheEntry = null;
                        }
                    }
                    // The held entry is below the requested id; drop it and continue reading.
                    storedCacheEntry = null;
                }

                // skip entries whose item id is below the requested one
                while (true) {
                    CacheEntryReader cacheEntryReader = cacheReader.readEntry();
                    // End of the cache: the request misses.
                    if (cacheEntryReader == null) {
                        return null;
                    }

                    if (cacheEntryReader.getItemId() >= itemId) {
                        if (cacheEntryReader.getItemId() > itemId) {
                            // Read past the requested id: hold this entry for a later request with
                            // that id.
                            storedCacheEntry = cacheEntryReader;
                            return null;
                        } else {
                            storedCacheEntry = null;
                            return cacheEntryReader;
                        }
                    }
                }
            }
            default:
                throw new IllegalStateException("Hash type unknown: " + thumbprint.getHash().getType());
        }
    }

    /**
     * Copies the cache entry of previousItemId into the new cache under currentItemId. Returns
     * empty when no entry is found, otherwise the writer position after the copied footprints.
     */
    public OptionalLong copy(Thumbprint thumbprint, int previousItemId, int currentItemId)
            throws IOException {
        Preconditions.checkNotNull(cacheWriter, "cacheWriter");

        CacheEntryReader cacheEntryReader = find(thumbprint, previousItemId);
        if (cacheEntryReader == null) {
            return OptionalLong.empty();
        }
        // Entries are matched by id, so a different id here means the index and cache are out of
        // step.
        Preconditions.checkState(previousItemId == cacheEntryReader.getItemId(),
                "Index and cache ids don't match: " + previousItemId + " != " + cacheEntryReader.getItemId());

        // One buffer is reused for every footprint of the entry.
        byte[] hashData = new byte[16];
        try (CacheEntryWriter cacheEntryWriter = cacheWriter.createEntryWriter(
                currentItemId, cacheEntryReader.getHashType(), cacheEntryReader.getBlockSize())) {
            while (cacheEntryReader.readFootprint(hashData) != null) {
                cacheEntryWriter.writeFootprint(Hash.md5(hashData));
            }
            // The position is read before the writer is closed by try-with-resources.
            return OptionalLong.of(cacheEntryWriter.getPosition());
        }
    }

    /**
     * Writes an entry for currentItemId that holds only a reference to position, with MD5 type and
     * block size 32768.
     */
    public void writeRefrenceEntry(int currentItemId, long position) throws IOException {
        try (CacheEntryWriter cacheEntryWriter = cacheWriter.createEntryWriter(
                currentItemId, HashType.MD5, 32768)) {
            cacheEntryWriter.seek(cacheEntryWriter.getPosition());
            cacheEntryWriter.writeReference(position);
        }
    }
}
