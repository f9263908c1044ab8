package com.jalvelio;

public class IntSuppliers {
}
