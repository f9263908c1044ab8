package com.jalvelio.dto.stubs;

public class StubTransferModel {
}
