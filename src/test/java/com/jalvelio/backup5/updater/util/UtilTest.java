/*
 * Checks that Util.exec still passes the parent's environment to the child when it is given a
 * working directory. The child is a shell that echoes PATH.
 */
package com.jalvelio.backup5.updater.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.PrintWriter;
import java.io.Writer;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledOnOs;
import org.junit.jupiter.api.condition.OS;
import org.junit.jupiter.api.io.TempDir;

@EnabledOnOs(OS.LINUX)
class UtilTest {

    @TempDir
    Path dir;

    @Test
    void aProgramRunInAWorkingDirectoryKeepsTheEnvironment() throws Exception {
        ExecResult result = Util.exec(new PrintLogger(new PrintWriter(Writer.nullWriter())), dir.toFile(),
                "sh", "-c", "echo \"$PATH\"");
        assertEquals(0, result.getReturnCode());
        // The output is passed as the failure message, so a mismatch shows what the child printed.
        assertTrue(result.getOutput().contains(System.getenv("PATH")), result.getOutput());
    }
}
