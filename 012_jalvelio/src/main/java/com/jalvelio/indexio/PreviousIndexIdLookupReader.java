package com.jalvelio.indexio;

public class PreviousIndexIdLookupReader {
}
