package com.jalvelio.network;

public class PlatformTunnelConfig {
}
