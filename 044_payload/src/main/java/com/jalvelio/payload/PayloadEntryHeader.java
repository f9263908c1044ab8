package com.jalvelio.payload;

public class PayloadEntryHeader {
}
