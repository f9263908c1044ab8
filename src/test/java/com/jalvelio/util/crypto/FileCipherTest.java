/*
 * Round-trips an empty file through FileCipher with one password: encryption must write back over
 * the given file rather than a new one, and decryption must remove the padding block again.
 */
package com.jalvelio.util.crypto;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileCipherTest {
    @TempDir
    Path dir;

    @Test
    void encryptsAnEmptyFileInPlace() throws Exception {
        File file = Files.createFile(dir.resolve("empty.dat")).toFile();

        File encrypted = new FileCipher("secret", FileCipher.ENCRYPT).doCipher(file);

        // File equality compares paths, so this proves doCipher returned its own input file.
        assertEquals(file, encrypted);
        // Blowfish with PKCS#5 padding turns no data into one padding block.
        assertEquals(8, encrypted.length());
        assertEquals(0, new FileCipher("secret", FileCipher.DECRYPT).doCipher(encrypted).length());
    }
}
