package com.jalvelio.payload;

public class ReferenceResult {
}
