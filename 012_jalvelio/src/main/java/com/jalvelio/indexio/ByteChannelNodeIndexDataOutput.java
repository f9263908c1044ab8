package com.jalvelio.indexio;

public class ByteChannelNodeIndexDataOutput {
}
