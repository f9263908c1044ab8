package com.jalvelio.common.system;

/**
 * Finds out the operating system's details.
 */
public interface OsInfoSupplier {

    OsInfo getInfo();
}
