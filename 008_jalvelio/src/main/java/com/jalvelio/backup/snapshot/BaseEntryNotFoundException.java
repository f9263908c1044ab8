package com.jalvelio.backup.snapshot;

public class BaseEntryNotFoundException extends Exception {
}
