package com.jalvelio.payload;

public class ThumbprintResult {
}
