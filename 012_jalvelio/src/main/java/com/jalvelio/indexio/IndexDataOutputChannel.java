package com.jalvelio.indexio;

public class IndexDataOutputChannel {
}
