package com.jalvelio.dto.host;

public class HostStateTransferModel {
}
