package com.jalvelio.restore;

public class NoMorePayloadsException extends Exception {
}
