/*
 * Decodes tree paths and extra maps on top of the primitive readers inherited from
 * AbstractDataInput. An extra map is read in two passes: first all raw entries, then each one is
 * resolved against the ExtraMapCache, where inline values may be added to deduplicated caches and
 * references are looked up by index.
 */
package com.jalvelio.indexio;

import com.jalvelio.common.TreePath;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.common.channel.AbstractDataInput;
import com.jalvelio.common.extra.ExtraData;
import com.jalvelio.common.extra.ExtraMap;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.util.List;

abstract class AbstractIndexDataInput extends AbstractDataInput implements IndexDataInput {
	@Override
	public TreePath readTreePath(TreePathFactory treePathFactory) throws IOException {
		Preconditions.checkNotNull(treePathFactory, "treePathFactory");

		return treePathFactory.create(readStringArray());
	}

	/**
	 * A leading tag byte picks the encoding: inline byte array, large byte array, or a cache index
	 * stored as unsigned 16-bit or 32-bit. Any other tag throws InvalidExtraMapValueTypeException.
	 */
	private ExtraMapData.Value readExtraData() throws IOException {
		byte type = readInt8();
		switch (type) {
			case ExtraMapCache.KeyCache.FULL: {
				byte[] data = readByteArray();

				return new ExtraMapData.FullValue(data);
			}
			case ExtraMapCache.KeyCache.REF16: {
				int index = readUnsignedInt16();

				return new ExtraMapData.RefValue(index);
			}
			case ExtraMapCache.KeyCache.REF32: {
				int index = readInt32();

				return new ExtraMapData.RefValue(index);
			}
			case ExtraMapCache.KeyCache.LRG_ARRAY: {
				byte[] data = readLargeByteArray();

				return new ExtraMapData.FullValue(data);
			}
			default: {
				throw new InvalidExtraMapValueTypeException(type);
			}
		}
	}

	@Override
	@SuppressFBWarnings(value = "DLS_DEAD_LOCAL_STORE", justification = "size field read required and left as documentation")
	public ExtraMap readExtraMap(ExtraMapCache cache) throws IOException {
		@SuppressWarnings("UnusedAssignment")
		int size = readInt32(); // not used, but helpful for debugging / readability

		int entryCount = readInt16();
		List<ExtraMapData.Entry> entries = Lists.newArrayListWithExpectedSize(entryCount);
		for (int i = 0; i < entryCount; ++i) {
			short id = readInt16();
			ExtraMapData.Entry entry = new ExtraMapData.Entry(id, readExtraData());
			entries.add(entry);
		}

		ImmutableMap.Builder<String, ExtraData> map = ImmutableMap.builder();
		// Entries are resolved in stream order, so a reference can point at a value that an
		// earlier entry of this same map has just added to the cache.
		for (ExtraMapData.Entry entry : entries) {
			ExtraMapCache.KeyCache key = cache.get(entry.getId());
			byte[] value = entry.getValue().lookup(key);

			// Two entries with the same key make the ImmutableMap build throw
			// IllegalArgumentException.
			map.put(key.getKey(), ExtraData.of(value));
		}

		return ExtraMap.of(map.build());
	}

	@Override
	public void skipExtraMap() throws IOException {
		int size = readInt32();
		// Skips the stored size, but never fewer than Short.BYTES, so a size of 0 still skips 2
		// bytes.
		skip(Math.max(Short.BYTES, size));
	}
}
