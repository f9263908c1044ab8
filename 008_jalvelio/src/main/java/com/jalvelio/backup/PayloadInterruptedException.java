package com.jalvelio.backup;

public class PayloadInterruptedException extends Exception {
}
