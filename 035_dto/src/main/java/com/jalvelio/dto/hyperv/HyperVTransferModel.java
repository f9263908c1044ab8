package com.jalvelio.dto.hyperv;

public class HyperVTransferModel {
}
