package com.jalvelio.indexio;

public class NodeIndexOutput {
}
