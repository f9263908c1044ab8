package com.jalvelio.indexio;

public class IndexRandomAccessInfoWriter {
}
