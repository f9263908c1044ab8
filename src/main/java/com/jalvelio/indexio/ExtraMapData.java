/*
 * Represents one extra map as read from the stream, where each entry pairs a key id with either an
 * inline value or an index into that key's cache. A full value registers itself in a deduplicated
 * cache when it is looked up, so a reference resolves only to a value looked up earlier.
 */
package com.jalvelio.indexio;

import java.util.List;

class ExtraMapData {
	private final List<Entry> entries;

	static class FullValue implements Value {
		private final byte[] data;

		FullValue(byte[] data) {
			this.data = data;
		}

		@Override
		public byte[] lookup(ExtraMapCache.KeyCache cache) {
			if (cache.isDeduplicated()) {
				cache.add(data);
			}

			return data;
		}
	}

	static class RefValue implements Value {
		private final int index;

		RefValue(int index) {
			this.index = index;
		}

		@Override
		public byte[] lookup(ExtraMapCache.KeyCache cache) {
			return cache.get(index);
		}
	}

	static class Entry {
		private final short id;
		private final Value value;

		public Entry(short id, Value value) {
			this.id = id;
			this.value = value;
		}

		short getId() {
			return id;
		}

		public Value getValue() {
			return value;
		}
	}

	public ExtraMapData(List<Entry> entries) {
		this.entries = entries;
	}

	public List<Entry> getEntries() {
		return entries;
	}

	interface Value {
		byte[] lookup(ExtraMapCache.KeyCache cache);
	}
}
