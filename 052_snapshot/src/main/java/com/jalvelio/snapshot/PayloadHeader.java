package com.jalvelio.snapshot;

public class PayloadHeader {
}
