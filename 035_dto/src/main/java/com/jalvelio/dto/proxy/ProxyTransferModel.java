package com.jalvelio.dto.proxy;

public class ProxyTransferModel {
}
