package com.jalvelio.restore.calculator;

public class RestoreCalculatorExecutor {
}
