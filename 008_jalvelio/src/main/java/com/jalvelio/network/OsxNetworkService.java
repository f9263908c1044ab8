package com.jalvelio.network;

public class OsxNetworkService {
}
