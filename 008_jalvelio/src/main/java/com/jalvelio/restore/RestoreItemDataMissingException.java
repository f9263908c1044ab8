package com.jalvelio.restore;

public class RestoreItemDataMissingException extends Exception {
}
