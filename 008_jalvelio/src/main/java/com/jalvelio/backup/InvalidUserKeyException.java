package com.jalvelio.backup;

public class InvalidUserKeyException extends Exception {
}
