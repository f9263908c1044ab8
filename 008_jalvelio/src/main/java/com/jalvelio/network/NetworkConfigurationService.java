package com.jalvelio.network;

public class NetworkConfigurationService {
}
