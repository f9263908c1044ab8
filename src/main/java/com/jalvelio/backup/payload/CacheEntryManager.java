package com.jalvelio.backup.payload;

import com.jalvelio.cache.CacheEntryReader;
import com.jalvelio.cache.CacheEntryWriter;
import com.jalvelio.cache.CacheReader;
import com.jalvelio.cache.CacheWriter;
import com.jalvelio.common.Thumbprint;
import com.jalvelio.common.hash.Hash;
import com.google.common.base.Preconditions;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * CacheEntryManager can be used to find previous cache entries which has already been read from the input in
 * a previous backup job.
 * It will remember relevant data in case an entry was already found, but it had a different id
 * (it is a more complex case when a missing file became available).
 * Entries passed over will be searched in a linear manner, but this class will make sure that is acts as if it was
 * a map or only a few entries.
 */
class CacheEntryManager {

	private final CacheWriter cacheWriter;
	private final CacheReader cacheReader;
	/**
	 * An entry read past the requested id is held here, so a later find with a larger id can
	 * return it without rereading the stream.
	 */
	private CacheEntryReader storedCacheEntry;

	/**
	 * @param cacheReader The reader of the previous cache. Could be {@code null}, in which case nothing is found.
	 * @param cacheWriter The writer to save cache entries to. Could be an empty one.
	 */
	CacheEntryManager(
		@Nullable CacheReader cacheReader,
		@Nonnull CacheWriter cacheWriter) {
		Preconditions.checkNotNull(cacheWriter, "cacheWriter");
		this.cacheReader = cacheReader;
		this.cacheWriter = cacheWriter;
	}

	/**
	 * Find a cache entry with the given {@code itemId}. Note the previous cache entries will be discarded in order
	 * to find the requested one and the order of requests must match the order of entries in the cache stream.
	 *
	 * @param itemId Entries will be searched using this id.
	 * @return The {@link CacheEntryReader} or {@code null} if there was not any.
	 * @throws IOException In case the cache is unavailable.
	 */
	public CacheEntryReader find(Thumbprint thumbprint, int itemId) throws IOException {
		if (cacheReader == null) {
			return null;
		}
		// Only MD5, SHA256 and COMPOUND items have cache entries. NONE and EMBEDDED return null
		// without moving the stream.
		switch (thumbprint.getHash().getType()) {
			case NONE:
			case EMBEDDED:
				return null;
			case MD5:
			case SHA256:
			case COMPOUND:
				if (storedCacheEntry != null) {
					// The held entry lies beyond the request, so the requested id is absent. The
					// entry is kept for a later call.
					if (storedCacheEntry.getItemId() > itemId) {
						return null;
					} else if (storedCacheEntry.getItemId() == itemId) {
						// The held entry is handed out once; finally clears it after the return
						// value is taken.
						try {
							return storedCacheEntry;
						} finally {
							storedCacheEntry = null;
						}
					} else {
						// too small!
						storedCacheEntry = null;
					}
				}
				CacheEntryReader cacheEntryReader;
				// Smaller ids are discarded for good, so requests must come in rising id order.
				// With the stream 2, 4, 9: find 4 skips 2 and returns 4. Find 6 reads 9, holds it
				// and returns null. Find 9 returns the held entry.
				do {
					cacheEntryReader = cacheReader.readEntry();
					// The end of the cache stream means nothing further can be found.
					if (cacheEntryReader == null) {
						return null;
					}
				} while (cacheEntryReader.getItemId() < itemId);
				if (cacheEntryReader.getItemId() > itemId) {
					storedCacheEntry = cacheEntryReader;
					return null;
				} else {
					storedCacheEntry = null;
				}
				return cacheEntryReader;
			default:
				throw new IllegalStateException(
					"Hash type unknown: " + thumbprint.getHash().getType());
		}
	}

	/**
	 * Find the cache entry with the given {@code previousItemId} and if there was one, will copy it into the new cache.
	 *
	 * @param thumbprint The compound hash of the file in question.
	 * @param previousItemId The old item id which was used by the previous index.
	 * @param currentItemId The new item id of the unchanged file in the current index.
	 * @throws IOException In case the cache is unavailable.
	 */
	public void copy(Thumbprint thumbprint, int previousItemId, int currentItemId)
		throws IOException {
		final CacheEntryReader cacheEntryReader = find(thumbprint, previousItemId);
		if (cacheEntryReader == null) {
			return;
		}
		Preconditions.checkState(
			previousItemId == cacheEntryReader.getItemId(),
			"Index and cache ids don't match: " + previousItemId + " != " + cacheEntryReader.getItemId());
		// A 16-byte buffer is reused for every footprint read. Each footprint is written out as an
		// MD5 hash.
		byte[] hashData = new byte[16];
		// The entry is stored under the current id. Try-with-resources closes the writer even if
		// copying fails.
		try (CacheEntryWriter cacheEntryWriter =
				cacheWriter.createEntryWriter(
					currentItemId,
					cacheEntryReader.getHashType(),
					cacheEntryReader.getBlockSize())) {
			while (cacheEntryReader.readFootprint(hashData) != null) {
				cacheEntryWriter.writeFootprint(Hash.md5(hashData));
			}
		}
	}
}
