/*
 * Creates LayoutReaders that share one ObjectMapper; with no OS detail supplier, layouts older
 * than version 10 are read with an empty detail.
 */
package com.jalvelio.layout;

import com.fasterxml.jackson.databind.ObjectMapper;

public class LayoutReaderFactory
{
  private final ObjectMapper objectMapper;

  public LayoutReaderFactory(ObjectMapper objectMapper)
  {
    this.objectMapper = objectMapper;
  }

  public LayoutReader createLayoutReader(byte[] data)
  {
    return new LayoutReader(objectMapper, data);
  }
}
