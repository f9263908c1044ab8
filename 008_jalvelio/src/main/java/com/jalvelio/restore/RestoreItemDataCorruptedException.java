package com.jalvelio.restore;

public class RestoreItemDataCorruptedException extends Exception {
}
