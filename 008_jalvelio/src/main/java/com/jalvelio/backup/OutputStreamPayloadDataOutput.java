package com.jalvelio.backup;

public class OutputStreamPayloadDataOutput {
}
