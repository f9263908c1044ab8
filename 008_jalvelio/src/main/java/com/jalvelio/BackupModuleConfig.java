package com.jalvelio;

public class BackupModuleConfig {
}
