package com.jalvelio.network;

public class PlatformTunnelManager {
}
