/*
 * Reads the last-modified resolution stored under an extra key in an index header. It falls back
 * to 1000 when the reader, header, extras, key entry or its bytes are absent, when reading the
 * header throws an IOException, or when the stored value has an unusable length.
 */
package com.jalvelio.index;

import com.jalvelio.common.extra.ExtraData;
import com.jalvelio.common.extra.ExtraMap;
import com.jalvelio.indexio.IndexHeader;
import com.jalvelio.indexio.IndexSequentialReader;

import java.io.IOException;
import java.math.BigInteger;

public class IndexHeaderUtil {
	private static final int DEFAULT_LAST_MODIFIED_RESOLUTION = 1000;
	private static final String LAST_MODIFIED_RESOLUTION_KEY = "LASTMODIFIED_RESOLUTION";

	private IndexHeaderUtil() {
	}

	public static int getIndexLastModifiedResolution(IndexSequentialReader indexReader) {
		if (indexReader == null) {
			return DEFAULT_LAST_MODIFIED_RESOLUTION;
		}

		try {
			IndexHeader indexHeader = indexReader.header();
			if (indexHeader == null) {
				return DEFAULT_LAST_MODIFIED_RESOLUTION;
			}

			ExtraMap extraMap = indexHeader.getExtra();
			if (extraMap == null) {
				return DEFAULT_LAST_MODIFIED_RESOLUTION;
			}

			ExtraData extraData = extraMap.get(LAST_MODIFIED_RESOLUTION_KEY);
			if (extraData == null) {
				return DEFAULT_LAST_MODIFIED_RESOLUTION;
			}

			byte[] bytes = extraData.getData();
			if (bytes == null) {
				return DEFAULT_LAST_MODIFIED_RESOLUTION;
			}

			// One to four bytes always fit an int, so intValue below cannot drop high bits; an
			// empty or longer value falls back.
			if (bytes.length < 1 || bytes.length > 4) {
				return DEFAULT_LAST_MODIFIED_RESOLUTION;
			}

			// BigInteger reads the bytes as big-endian two's complement: {0x03, 0xE8} gives 1000,
			// and a single 0xFF gives -1.
			BigInteger resolution = new BigInteger(bytes);
			return resolution.intValue();
		} catch (IOException ex) {
			return DEFAULT_LAST_MODIFIED_RESOLUTION;
		}
	}
}
