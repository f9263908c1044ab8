package com.jalvelio.backup;

public class PayloadProduceException extends Exception {
}
