package com.jalvelio.backup;

public class MountPointBackupOutputControl {
}
