/*
 * Runs Unpacker end to end in a child JVM against a temporary install directory and one update
 * jar, then checks each effect. It expects a replaced file, a deleted file, a POSIX mode applied
 * from an fsmeta list, a new config file copied in, properties merged into an existing file, and
 * the service stopped and started. It runs on Linux only, since it reads POSIX attributes and runs
 * shell touch commands.
 */
package com.jalvelio.backup5.updater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Map;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledOnOs;
import org.junit.jupiter.api.condition.OS;
import org.junit.jupiter.api.io.TempDir;

@EnabledOnOs(OS.LINUX)
class UnpackerTest {

    @TempDir
    Path dir;

    @Test
    void updateReplacesMergesDeletesAppliesModesAndRestartsService() throws Exception {
        Path install = Files.createDirectories(dir.resolve("install/lib"));
        Files.writeString(install.resolve("app.txt"), "old");
        Files.writeString(install.resolve("obsolete.txt"), "old");
        Files.writeString(dir.resolve("install/service.properties"), "service.name=svc\nold.key=1\n");
        int port;
        // Binding port 0 lets the OS pick a free port. The socket closes at once, and only the
        // number is kept for webserver.json.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Files.writeString(dir.resolve("install/webserver.json"), "{\"address\":\"127.0.0.1\",\"port\":" + port + "}");
        // setup.properties points shared data at a temp subfolder, names the group that owns the
        // temp directory, and gives the platform tags for the run.
        Files.writeString(dir.resolve("install/setup.properties"), "shared.program.data.dir=" + dir.resolve("data")
                + "\ngroup=" + Files.readAttributes(dir, PosixFileAttributes.class).group().getName()
                + "\ntags=os_linux,arch_x64,pkg_deb,startup_initd\n");

        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().putValue("Updater-Bundle-Type", "Client");
        Path jar = Files.createDirectories(dir.resolve("jars")).resolve("update1.jar");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar), manifest)) {
            // Entries under updates/ replace install files. Entries under config-updates/ are
            // copied or merged into the install root. The two JSON resources are the delete list
            // and the fsmeta patterns, both given against the location named install.
            Map<String, String> entries = Map.of(
                    "updates/lib/app.txt", "new",
                    "config-updates/service.properties", "new.key=2\n",
                    "config-updates/extra.conf", "conf",
                    "com/jalvelio/backup5/updater/deletelist.json",
                    "{\"location\":[{\"name\":\"install\",\"pattern\":[\"lib/obsolete.txt\"]}]}",
                    "com/talrotro/shared/fsmeta/fsmeta.json",
                    "{\"location\":[{\"name\":\"install\",\"pattern\":[{\"type\":\"file\",\"glob\":\"lib/*.txt\","
                            + "\"posix\":{\"owner\":\"" + System.getProperty("user.name")
                            + "\",\"group\":\"${GROUP}\",\"mode\":\"rw-r-----\"}}]}]}");
            for (Map.Entry<String, String> e : entries.entrySet()) {
                out.putNextEntry(new JarEntry(e.getKey()));
                out.write(e.getValue().getBytes(StandardCharsets.UTF_8));
            }
        }

        // Started as Updater starts it; the update jar first on the class path brings the lists.
        ProcessBuilder pb = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", jar + File.pathSeparator + System.getProperty("java.class.path"),
                Unpacker.class.getName(), dir.resolve("install").toString(), dir.resolve("jars").toString())
                .inheritIO();
        // The stop and start commands are read from the environment, and each one touches a marker
        // file so the asserts below can tell that both ran.
        pb.environment().put("BACKUPPRO_SERVICE_STOP_COMMAND", "touch " + dir.resolve("stopped"));
        pb.environment().put("BACKUPPRO_SERVICE_START_COMMAND", "touch " + dir.resolve("started"));
        // Exit code 0 means Unpacker finished without error, and inheritIO shows the child's
        // output in the test's console.
        assertEquals(0, pb.start().waitFor());

        assertEquals("new", Files.readString(install.resolve("app.txt")));
        // obsolete.txt is gone because it matched the lib/obsolete.txt pattern in the delete list.
        assertFalse(Files.exists(install.resolve("obsolete.txt")));
        assertEquals("rw-r-----", PosixFilePermissions.toString(Files.getPosixFilePermissions(install.resolve("app.txt"))));
        assertEquals("conf", Files.readString(dir.resolve("install/extra.conf")));
        Properties props = new Properties();
        try (var in = Files.newInputStream(dir.resolve("install/service.properties"))) {
            props.load(in);
        }
        // old.key surviving beside new.key shows that the update's properties were merged in
        // rather than written over the old file.
        assertEquals("1", props.getProperty("old.key"));
        assertEquals("2", props.getProperty("new.key"));
        assertTrue(Files.exists(dir.resolve("stopped")));
        assertTrue(Files.exists(dir.resolve("started")));
    }
}
