package com.jalvelio.backup;

public class PreviousBackupMountService {
}
