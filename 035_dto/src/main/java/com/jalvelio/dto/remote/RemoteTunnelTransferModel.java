package com.jalvelio.dto.remote;

public class RemoteTunnelTransferModel {
}
