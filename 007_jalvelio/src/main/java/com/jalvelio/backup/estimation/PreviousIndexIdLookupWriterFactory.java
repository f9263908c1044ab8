package com.jalvelio.backup.estimation;

public class PreviousIndexIdLookupWriterFactory {
}
