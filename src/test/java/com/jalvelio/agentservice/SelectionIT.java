/*
 * Each test gets its own install folder, starts the packaged service there, and selects a
 * "letters" folder under the install's data folder by the path that pathOf builds. It then reads
 * the /local tree. The first test stops the service and starts it again before removing the
 * inclusion, so the removal works on the selection the service loaded at startup. The second test
 * builds its clear command with the desktop UI's mapper and SelectionCommand instead of writing
 * the JSON by hand.
 */
package com.jalvelio.agentservice;

import static com.jalvelio.agentservice.ServiceProcess.pathOf;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvelio.common.databind.ObjectMapperFactory;
import com.jalvelio.dto.selection.SelectionCommand;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.OptionalLong;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The backup selection as the desktop UI edits it, through the packaged service's web API.
 */
class SelectionIT {
    /**
     * This field is not static, so each test gets a fresh install folder.
     */
    @TempDir
    Path install;

    @Test
    void anInclusionTakenBackAfterARestartIsGone() throws Exception {
        // pathOf gives the quoted elements "", then each name of the folder's path.
        String folder = pathOf(Files.createDirectories(install.resolve("data").resolve("letters")));
        String entries = "\"entries\":[{\"type\":\"node\",\"path\":[" + folder + "]}]}";
        try (ServiceProcess service = ServiceProcess.start(install)) {
            service.send("POST", "/local/selection", "{\"action\":\"include\"," + entries, 200);
            // The tree shows the selected folder as a leaf carrying the inclusion rule.
            assertTrue(service.send("GET", "/local", null, 200).contains("{\"name\":\"letters\",\"rule\":\"inclusion\"}"));
        }
        // the service reads the set file again when it starts
        try (ServiceProcess service = ServiceProcess.start(install)) {
            // The removal uses the same entries as the earlier include, now sent to a newly
            // started service.
            service.send("POST", "/local/selection", "{\"action\":\"remove\"," + entries, 200);
            // The failure message carries the end of the service's output and log.
            assertFalse(service.send("GET", "/local", null, 200).contains("letters"), service::tail);
        }
    }

    @Test
    void theUisClearOfThisComputerEmptiesTheSelection() throws Exception {
        String folder = pathOf(Files.createDirectories(install.resolve("data").resolve("letters")));
        // as the desktop UI's mapper writes "This computer" › Clear: the empty path left out
        String clear = new ObjectMapperFactory().createMapper().writeValueAsString(new SelectionCommand("clear",
                OptionalLong.empty(), List.of(new SelectionCommand.Entry("node", new String[0]))));
        try (ServiceProcess service = ServiceProcess.start(install)) {
            // Something must be selected first, so that clear has something to empty.
            service.send("POST", "/local/selection", "{\"action\":\"include\",\"entries\":[{\"type\":\"node\",\"path\":[" + folder + "]}]}", 200);
            service.send("POST", "/local/selection", clear, 200);
            assertFalse(service.send("GET", "/local", null, 200).contains("letters"), service::tail);
        }
    }
}
