/*
 * Tests FsMetaApplicator.main, which takes an install directory and an fsmeta JSON file. It
 * applies each pattern's POSIX owner, group and mode to the files that the pattern's glob matches
 * under the named location. One test checks that both symbolic and octal modes are set. The other
 * checks that truncated JSON and a top-level array both raise JsonParseException.
 */
package com.jalvelio.backup5.updater.fsmetaapply;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.talrotro.shared.util.JsonParseException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledOnOs;
import org.junit.jupiter.api.condition.OS;
import org.junit.jupiter.api.io.TempDir;

@EnabledOnOs(OS.LINUX)
class FsMetaApplicatorTest {

    @TempDir
    Path dir;

    @Test
    void mainSetsTheModesOfTheMatchedFiles() throws Exception {
        Path script = Files.createDirectories(dir.resolve("install/bin")).resolve("run.sh");
        Path notes = dir.resolve("install/notes.txt");
        Files.writeString(script, "#!/bin/sh\n");
        Files.writeString(notes, "x");
        // Both files start at rw-------, so any change seen afterwards comes from the applicator.
        Files.setPosixFilePermissions(script, PosixFilePermissions.fromString("rw-------"));
        Files.setPosixFilePermissions(notes, PosixFilePermissions.fromString("rw-------"));
        PosixFileAttributes attrs = Files.readAttributes(notes, PosixFileAttributes.class);
        // Owner and group are set to the files' current ones, so ownership stays as it was and
        // only the modes change.
        String posix = "\"owner\":\"" + attrs.owner().getName() + "\",\"group\":\"" + attrs.group().getName() + "\"";
        Path fsmeta = dir.resolve("fsmeta.json");
        Files.writeString(fsmeta, "{\"location\":[{\"name\":\"install\",\"pattern\":["
                + "{\"type\":\"file\",\"glob\":\"bin/*.sh\",\"posix\":{" + posix + ",\"mode\":\"rwxr-x---\"}},"
                + "{\"type\":\"file\",\"glob\":\"*.txt\",\"posix\":{" + posix + ",\"mode\":\"644\"}}]}]}");

        FsMetaApplicator.main(new String[]{dir.resolve("install").toString(), fsmeta.toString()});

        assertEquals("rwxr-x---", PosixFilePermissions.toString(Files.getPosixFilePermissions(script)));
        // Octal 644 is 110 100 100 in binary, which gives rw-r--r--.
        assertEquals("rw-r--r--", PosixFilePermissions.toString(Files.getPosixFilePermissions(notes)));
    }

    @Test
    void mainReportsAFileThatIsNotAnFsmetaObjectAsAParseFailure() throws Exception {
        Path install = Files.createDirectories(dir.resolve("install"));
        // A file cut off inside the location array is not valid JSON.
        Path truncated = Files.writeString(dir.resolve("truncated.json"), "{\"location\":[");
        // A JSON array is valid JSON but not an object, and it is still reported as a parse
        // failure.
        Path array = Files.writeString(dir.resolve("array.json"), "[]");

        assertThrows(JsonParseException.class, () -> FsMetaApplicator.main(new String[]{install.toString(), truncated.toString()}));
        assertThrows(JsonParseException.class, () -> FsMetaApplicator.main(new String[]{install.toString(), array.toString()}));
    }
}
