package com.jalvelio.indexio;

public class DecoratorAdapterIndexOutput {
}
