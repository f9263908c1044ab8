package com.jalvelio.disk.win32;

/**
 * Creates the stub of an item from the stub information found on it.
 */
interface InstantDataStubFactory {
    InstantDataStub create(InstantDataStubInfo stubInfo, long size, long lastModified);
}
