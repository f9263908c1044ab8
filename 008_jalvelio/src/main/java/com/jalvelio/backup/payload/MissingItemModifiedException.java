package com.jalvelio.backup.payload;

public class MissingItemModifiedException extends Exception {
}
