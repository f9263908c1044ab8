package com.jalvelio.dto.proxy;

public class HttpProxyTransferModel {
}
