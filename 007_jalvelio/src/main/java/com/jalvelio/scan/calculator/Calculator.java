package com.jalvelio.scan.calculator;

public class Calculator {
}
