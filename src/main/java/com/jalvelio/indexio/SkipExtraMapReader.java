/*
 * Skips each extra map in the input and returns an empty map, so entries are read without their
 * extra data; it keeps no key cache, so getCache throws.
 */
package com.jalvelio.indexio;

import com.jalvelio.common.extra.ExtraMap;

import java.io.IOException;

public class SkipExtraMapReader extends AbstractExtraMapReader {

  @Override
  public ExtraMap readExtraMap(IndexDataInput input) throws IOException {
    input.skipExtraMap();
    return ExtraMap.empty();
  }

  @Override
  public ExtraMapCache getCache() {
    throw new UnsupportedOperationException();
  }
}
