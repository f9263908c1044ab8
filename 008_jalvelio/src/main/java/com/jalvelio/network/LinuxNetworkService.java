package com.jalvelio.network;

public class LinuxNetworkService {
}
