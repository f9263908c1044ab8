package com.jalvelio.layout;

public class OsDetailSupplier {
}
