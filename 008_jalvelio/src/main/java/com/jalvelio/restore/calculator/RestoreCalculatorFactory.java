package com.jalvelio.restore.calculator;

public class RestoreCalculatorFactory {
}
