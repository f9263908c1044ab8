package com.jalvelio.restore;

public class RestoreItemDataReadException extends Exception {
}
