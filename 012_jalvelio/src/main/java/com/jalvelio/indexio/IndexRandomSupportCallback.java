package com.jalvelio.indexio;

public class IndexRandomSupportCallback {
}
