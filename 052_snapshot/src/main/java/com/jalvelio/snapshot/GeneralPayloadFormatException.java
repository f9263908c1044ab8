package com.jalvelio.snapshot;

public class GeneralPayloadFormatException extends Exception {
}
