package com.jalvelio.payload;

public interface PayloadReadEntry {
}
