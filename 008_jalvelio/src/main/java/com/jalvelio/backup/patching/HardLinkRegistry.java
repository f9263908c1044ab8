package com.jalvelio.backup.patching;

public class HardLinkRegistry {
}
