/*
 * Reads extra-map key definitions and extra maps from an index input, and exposes an
 * ExtraMapCache.
 */
package com.jalvelio.indexio;

import com.jalvelio.common.extra.ExtraMap;
import com.google.common.collect.ImmutableList;

import java.io.IOException;

interface ExtraMapReader {
	ImmutableList<ExtraKeyInfo> readExtraMapKeys(IndexDataInput input) throws IOException;

	ExtraMap readExtraMap(IndexDataInput input) throws IOException;

	ExtraMapCache getCache();
}
