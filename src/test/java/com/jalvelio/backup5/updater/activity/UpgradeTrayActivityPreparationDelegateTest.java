/*
 * Checks that renaming a tray backup file that does not exist returns false within five seconds
 * instead of retrying without end. Log output goes to a null writer.
 */
package com.jalvelio.backup5.updater.activity;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.jalvelio.backup5.updater.util.PrintLogger;

import java.io.PrintWriter;
import java.io.Writer;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpgradeTrayActivityPreparationDelegateTest {

    @TempDir
    Path dir;

    @Test
    void aBackupThatCannotBeRenamedIsReportedInsteadOfRetriedForever() {
        UpgradeTrayActivityPreparationDelegate delegate =
                new UpgradeTrayActivityPreparationDelegate(new PrintLogger(new PrintWriter(Writer.nullWriter())));
        // the backup is gone, so every rename fails while no target exists
        assertFalse(assertTimeoutPreemptively(Duration.ofSeconds(5),
                () -> delegate.renameFileToArmTrayUpgrade(dir.resolve("Tray.exe.bak0").toFile())));
    }
}
