package com.jalvelio.backup;

public interface MountPointBackupMountOutputControlFactory {
}
