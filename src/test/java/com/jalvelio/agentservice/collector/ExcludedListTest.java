/*
 * Points user.dir at a temporary folder before the framework's Files is first set up, then saves
 * an exclusion through the ExcludedList singleton. It checks that the exclusions file exists and
 * that the folder reads back as excluded.
 */
package com.jalvelio.agentservice.collector;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.jalvelio.agentframework.rez.Files;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The exclusions file as folders are set and saved. */
class ExcludedListTest {
    @TempDir
    static Path installDir;
    private static String userDir;

    @BeforeAll
    static void installIntoTempFolder() {
        // Files takes its install folder, where the exclusions file lives, from user.dir when it is
        // first initialised.
        userDir = System.getProperty("user.dir");
        System.setProperty("user.dir", installDir.toString());
        Files.initTest();
        // Skips the test rather than failing it when Files was already set up from another folder
        // in this JVM.
        assumeTrue(installDir.toFile().equals(Files.getInstallDir()), "Files was initialised elsewhere");
    }

    @AfterAll
    static void restoreUserDir() {
        // user.dir is JVM-wide, so it is put back for later test classes.
        System.setProperty("user.dir", userDir);
    }

    @Test
    void foldersSetBeforeTheFirstFileIsWrittenAreSaved() {
        ExcludedList list = ExcludedList.getInstance();
        // A Windows-style path, kept as plain text.
        list.setExcludedFolders(List.of("C:\\Temp"));

        assertTrue(ExcludedList.getInstance().save());

        File exclusions = Files.getFile(Files.EXCLUSIONS_FILE);
        assertTrue(exclusions.isFile());
        assertTrue(ExcludedList.getInstance().isExcludedDir("C:\\Temp"));
    }
}
