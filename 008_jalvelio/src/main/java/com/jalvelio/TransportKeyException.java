package com.jalvelio;

public class TransportKeyException extends Exception {
}
