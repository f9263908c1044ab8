package com.jalvelio.indexio;

public class ExtraKeyInfo {
}
