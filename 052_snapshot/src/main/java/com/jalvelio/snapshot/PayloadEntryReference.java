package com.jalvelio.snapshot;

public class PayloadEntryReference {
}
