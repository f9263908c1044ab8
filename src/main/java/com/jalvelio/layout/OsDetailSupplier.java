package com.jalvelio.layout;

/**
 * The operating system of this machine, for a new backup's layout.
 */
@FunctionalInterface
public interface OsDetailSupplier {
    Os get();
}
