package com.jalvelio.backup;

public class OnlineBackupLocationFactory {
}
