/*
 * Builds a temp tree holding one subfolder with one file and walks it with
 * FileUtils.eachFilePreOrder, checking that the root, then the subfolder, then its file each reach
 * the callback exactly once and in that order.
 */
package com.jalvelio.util.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileUtilsTest {
    @TempDir
    Path root;

    @Test
    void preOrderWalkHandsEachSubdirectoryOverOnce() throws Exception {
        Files.createFile(Files.createDirectory(root.resolve("sub")).resolve("a.txt"));
        List<File> seen = new ArrayList<>();

        assertTrue(FileUtils.eachFilePreOrder(root.toFile(), seen::add, true, null));

        // Comparing whole lists catches a repeated subfolder as well as a wrong order.
        assertEquals(List.of(root.toFile(), root.resolve("sub").toFile(), root.resolve("sub/a.txt").toFile()), seen);
    }
}
