package com.jalvelio.restore;

public class PayloadRestoreException extends Exception {
}
