package com.jalvelio.scan.calculator;

public interface CalculatorFunctions {
}
