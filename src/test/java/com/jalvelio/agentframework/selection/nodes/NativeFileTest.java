/*
 * Writes a five-byte file to a temporary directory and checks that NativeFile, built from the path
 * string, reports length 5.
 */
package com.jalvelio.agentframework.selection.nodes;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A file of the backup selection, read from the disk. */
class NativeFileTest {

    @Test
    void lengthIsTheSizeOnDisk(@TempDir Path dir) throws IOException {
        Path file = Files.write(dir.resolve("a.txt"), new byte[] {1, 2, 3, 4, 5});
        assertEquals(5, new NativeFile(file.toString()).length());
    }
}
