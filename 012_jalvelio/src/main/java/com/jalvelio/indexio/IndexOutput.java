package com.jalvelio.indexio;

public interface IndexOutput {
}
