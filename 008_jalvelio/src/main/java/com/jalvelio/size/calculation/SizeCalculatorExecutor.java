package com.jalvelio.size.calculation;

public class SizeCalculatorExecutor {
}
