/*
 * Builds a JRE-type update jar holding a plain file and an LZMA-compressed tar of a fake JRE. It
 * runs UnpackJarsActivity's main in a child JVM whose working directory is the temp directory. It
 * then checks that the jar was unpacked into one folder under install-dir/updates.tmp, with the
 * JRE extracted into a5jre. It runs on Linux only, as it calls the tar command.
 */
package com.jalvelio.backup5.updater.activity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import SevenZip.Compression.LZMA.Encoder;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledOnOs;
import org.junit.jupiter.api.condition.OS;
import org.junit.jupiter.api.io.TempDir;

@EnabledOnOs(OS.LINUX)
class UnpackJarsActivityTest {

    @TempDir
    Path dir;

    @Test
    void mainUnpacksTheJarsAndExtractsTheJre() throws Exception {
        // The fake JRE is just a bin/java script, and only its presence is checked at the end.
        Files.createDirectories(dir.resolve("jre/jre17/bin"));
        Files.writeString(dir.resolve("jre/jre17/bin/java"), "#!/bin/sh\n");
        Path tar = dir.resolve("jre.tar");
        assertEquals(0, new ProcessBuilder("tar", "-cf", tar.toString(), "-C", dir.resolve("jre").toString(), "jre17")
                .inheritIO().start().waitFor());

        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().putValue("Updater-Bundle-Type", "JRE");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(dir.resolve("update1.jar")), manifest)) {
            out.putNextEntry(new JarEntry("updates/info.properties"));
            // JreArchiveName must match the name of the archive entry written below.
            out.write("JreArchiveName=jre.tar.lzma\n".getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new JarEntry("updates/readme.txt"));
            out.write("hello".getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new JarEntry("updates/jre.tar.lzma"));
            // LZMA header as ExtractJreActivity reads it: coder properties, then the 8-byte size.
            Encoder encoder = new Encoder();
            encoder.WriteCoderProperties(out);
            long size = Files.size(tar);
            // The size is written low byte first: a tar of 10240 bytes (0x2800) gives the bytes 00
            // 28 00 00 00 00 00 00.
            for (int i = 0; i < 8; i++) {
                out.write((int) (size >>> (8 * i)));
            }
            try (InputStream in = Files.newInputStream(tar)) {
                // Sizes of -1 let the encoder read the input to its end, and no progress callback
                // is passed.
                encoder.Code(in, out, -1, -1, null);
            }
        }

        // The child starts in dir, so the install-dir folder it writes lands inside the temp
        // directory.
        Process process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), UnpackJarsActivity.class.getName())
                .directory(dir.toFile()).inheritIO().start();
        assertEquals(0, process.waitFor());

        List<Path> unpacked;
        // The unpack folder's name is not fixed, so the test lists updates.tmp and expects exactly
        // one entry.
        try (Stream<Path> s = Files.list(dir.resolve("install-dir/updates.tmp"))) {
            unpacked = s.collect(Collectors.toList());
        }
        assertEquals(1, unpacked.size());
        Path updates = unpacked.get(0).resolve("updates");
        assertEquals("hello", Files.readString(updates.resolve("readme.txt")));
        // The archive's jre17 folder ends up under a5jre inside the unpacked updates folder.
        assertTrue(Files.isRegularFile(updates.resolve("a5jre/jre17/bin/java")));
    }
}
