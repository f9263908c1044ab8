/*
 * Checks that DiskBackupOutput.delete removes both the history folder and the payload folder of
 * backup b1 after saveMeta has written a meta file. A leftover b1.layout.new file is in the
 * payload folder beforehand.
 */
package com.jalvelio.disk;

import static org.junit.jupiter.api.Assertions.assertFalse;

import com.jalvelio.common.AbortionToken;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.common.channel.Channel;
import com.jalvelio.common.file.FileService;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DiskBackupOutputTest {

    @TempDir
    Path root;

    @Test
    void deleteRemovesBackupWhoseMetaWasSaved() throws Exception {
        Path indexPath = Files.createDirectories(root.resolve("history").resolve("b1"));
        Path payloadPath = Files.createDirectories(root.resolve("payload").resolve("b1"));
        // The payload folder is not empty, so delete has to remove its contents as well as the
        // folder.
        Files.write(payloadPath.resolve("b1.layout.new"), new byte[] {1});
        DiskBackupOutput output = new DiskBackupOutput(indexPath, Lists.newArrayList(new Channel(payloadPath, true)),
                "b1", FileService.INSTANCE, new ObjectMapper(), AbortionToken.DISABLED, AbortionToken.DISABLED);
        output.saveMeta(new TreePathFactory(false).create("system", "info.json"), "{}".getBytes(StandardCharsets.UTF_8));

        output.delete();

        // Both folders must be gone, including the one holding the saved meta file.
        assertFalse(Files.exists(indexPath));
        assertFalse(Files.exists(payloadPath));
    }
}
