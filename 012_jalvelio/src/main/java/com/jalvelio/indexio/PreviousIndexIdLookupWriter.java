package com.jalvelio.indexio;

public class PreviousIndexIdLookupWriter {
}
