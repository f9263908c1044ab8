package com.jalvelio.restore;

public class RestoreItemDataLookup {
}
