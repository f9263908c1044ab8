/*
 * Holds one KeyCache per extra-map key in a fixed order, and a key's position in that list is the
 * short id used to refer to it. A deduplicated KeyCache keeps values in the order they were added,
 * plus a content-based index, so a value can appear once in full and later be referred to by its
 * index. Key names must be unique, which both the Builder and the constructor enforce.
 */
package com.jalvelio.indexio;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

class ExtraMapCache {
	private final ImmutableList<KeyCache> keys;

	public ExtraMapCache(ImmutableList<KeyCache> keys) {
		Preconditions.checkNotNull(keys, "keys");

		checkUnique(keys);

		this.keys = keys;
	}

	private void checkUnique(ImmutableList<KeyCache> keys) {
		Set<String> uniqueKeys = Sets.newHashSet();
		for (KeyCache entry : keys) {
			String key = entry.getKey();

			if (uniqueKeys.contains(key)) {
				throw new IllegalArgumentException("duplicate key=" + key);
			}

			uniqueKeys.add(key);
		}
	}

	/**
	 * The size is cast to short, so more than Short.MAX_VALUE keys would give a wrapped value.
	 */
	public short keyCount() {
		return (short)keys.size();
	}

	/**
	 * Linear scan returning the key's position, or -1 when the key is absent.
	 */
	public short indexOf(String key) {
		short index = 0;

		for (KeyCache entry : keys) {
			if (key.equals(entry.getKey())) {
				return index;
			}

			index++;
		}

		return -1;
	}

	public KeyCache get(short index) {
		return keys.get(index);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		ExtraMapCache that = (ExtraMapCache)o;

		return Iterables.elementsEqual(keys, that.keys);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(keys);
	}

	public static class KeyCache {
		/**
		 * Tag bytes that precede each stored value: inline array, 16-bit or 32-bit cache index, or
		 * large array.
		 */
		public static final byte FULL = 0;
		public static final byte REF16 = 1;
		public static final byte REF32 = 2;
		public static final byte LRG_ARRAY = 3;

		/**
		 * Once a cache holds this many values, add without skipDedupeLimit stops storing new ones.
		 */
		public static final int DEDUPE_LIMIT = 64 * 1024;

		private final String key;
		private final boolean deduplicated;
		private final List<byte[]> values;
		private final Map<KeyValue, Integer> lookup;
		private final boolean ignoreAdd;

		public KeyCache(String key, boolean deduplicated) {
			// Only a deduplicated cache gets a growable list. Otherwise values is
			// Collections.emptyList, on which add would throw UnsupportedOperationException.
			this(key, deduplicated, deduplicated ? Lists.<byte[]>newArrayList() : Collections.<byte[]>emptyList(), false);
		}

		/**
		 * Starts from a fixed value list and sets ignoreAdd, so later add calls change nothing.
		 */
		public KeyCache(String key, boolean deduplicated, ImmutableList<byte[]> values) {
			this(key, deduplicated, values, true);
		}

		private KeyCache(String key, boolean deduplicated, List<byte[]> values, boolean ignoreAdd) {
			Preconditions.checkNotNull(key, "key");
			Preconditions.checkNotNull(values, "values");

			if (!deduplicated) {
				Preconditions.checkArgument(values.isEmpty(), "values should be empty");
			}

			this.key = key;
			this.deduplicated = deduplicated;
			this.values = values;
			this.ignoreAdd = ignoreAdd;

			// Maps each value's content to its index. If values repeats a content, the later index
			// wins: [A, B, A] gives indexOf(A) = 2.
			lookup = Maps.newHashMapWithExpectedSize(values.size());

			for (int i = 0; i < values.size(); i++) {
				lookup.put(new KeyValue(values.get(i)), i);
			}
		}

		public int valueCount() {
			return values.size();
		}

		public String getKey() {
			return key;
		}

		public boolean isDeduplicated() {
			return deduplicated;
		}

		public int indexOf(byte[] value) {
			Preconditions.checkNotNull(value, "value");

			// Arrays compare by identity, so the value is wrapped in KeyValue to be looked up by
			// content.
			Integer index = lookup.get(new KeyValue(value));

			return index == null ? -1 : index;
		}

		public void add(byte[] value, boolean skipDedupeLimit) {
			if (ignoreAdd) {
				return;
			}

			int size = values.size();

			// Once the list holds DEDUPE_LIMIT values, new ones are dropped without notice unless
			// skipDedupeLimit is set.
			if (size >= DEDUPE_LIMIT && !skipDedupeLimit) {
				return;
			}

			values.add(value);
			// The old size is the new value's index. Re-adding equal content appends a second copy
			// and points the lookup at it.
			lookup.put(new KeyValue(value), size);
		}

		public void add(byte[] value) {
			add(value, true);
		}

		public byte[] get(int index) {
			return values.get(index);
		}

		private static class KeyValue {
			private final byte[] value;

			public KeyValue(byte[] value) {
				this.value = value;
			}

			@Override
			public boolean equals(Object o) {
				if (this == o) {
					return true;
				}
				if (o == null || getClass() != o.getClass()) {
					return false;
				}

				KeyValue key = (KeyValue)o;

				return Arrays.equals(value, key.value);
			}

			@Override
			public int hashCode() {
				return Arrays.hashCode(value);
			}
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			if (o == null || getClass() != o.getClass()) {
				return false;
			}

			KeyCache keyCache = (KeyCache)o;

			if (deduplicated != keyCache.deduplicated) {
				return false;
			}
			if (ignoreAdd != keyCache.ignoreAdd) {
				return false;
			}
			if (!key.equals(keyCache.key)) {
				return false;
			}

			if (values.size() != keyCache.values.size()) {
				return false;
			}

			for (int i = 0; i < values.size(); ++i) {
				byte[] left = values.get(i);
				byte[] right = keyCache.values.get(i);
				if (!Arrays.equals(left, right)) {
					return false;
				}
			}

			return true;
		}

		@Override
		public int hashCode() {
			int result = key.hashCode();
			result = 31 * result + (deduplicated ? 1 : 0);

			for (byte[] value : values) {
				result = 31 * result + Arrays.hashCode(value);
			}

			result = 31 * result + (ignoreAdd ? 1 : 0);

			return result;
		}
	}

	static class Builder {
		private final ImmutableList.Builder<KeyCache> keys = ImmutableList.builder();
		private final Set<String> keySet = Sets.newHashSet();

		public Builder add(ExtraKeyInfo entry) {
			// Each key starts with an empty cache, and duplicate keys are rejected here before
			// build.
			KeyCache element = new KeyCache(entry.getKey(), entry.isDeduplicated());

			if (keySet.contains(entry.getKey())) {
				throw new IllegalArgumentException("duplicate key=" + entry.getKey());
			}

			keySet.add(entry.getKey());

			keys.add(element);

			return this;
		}

		public ExtraMapCache build() {
			return new ExtraMapCache(keys.build());
		}
	}

	public static Builder builder() {
		return new Builder();
	}

	/**
	 * Adds keys in list order, so each key's id is its position in the given list.
	 */
	public static Builder builder(ImmutableList<ExtraKeyInfo> keys) {
		Builder builder = builder();

		for (ExtraKeyInfo entry : keys) {
			builder.add(entry);
		}

		return builder;
	}
}
