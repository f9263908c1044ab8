package com.jalvelio.payload;

public class EntryResult {
}
