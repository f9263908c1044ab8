package com.jalvelio.indexio;

public class IndexFooter {
}
