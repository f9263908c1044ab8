package com.jalvelio.dto.stubs;

public class StubPatchTransferModel {
}
