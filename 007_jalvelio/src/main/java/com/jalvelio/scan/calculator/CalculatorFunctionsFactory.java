package com.jalvelio.scan.calculator;

public class CalculatorFunctionsFactory {
}
