package com.jalvelio.size.calculation;

public class SizeCalculatorFactory {
}
