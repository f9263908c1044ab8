package com.jalvelio;

public class IOExceptionUtils {
}
