package com.jalvelio.dump;

public class NoImplDump {
}
