package com.jalvelio.agentservice;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The storage-platform stand-in (stubs/platform), started as tools/platform-standin.sh starts it: its key is made
 * and its certificate put into the service's install folder's keystore. The account group it is given is
 * {@link #GROUP} with create key {@link #GROUP_KEY}.
 */
final class PlatformProcess implements AutoCloseable {
    static final String GROUP = "Stub";
    static final String GROUP_KEY = "stub-create-key";

    final Path data;
    final int port;
    private final Process process;

    private PlatformProcess(Path data, int port, Process process) {
        this.data = data;
        this.port = port;
        this.process = process;
    }

    /** Starts the stand-in with its data in {@code data}, trusted by the service installed in {@code install}. */
    static PlatformProcess start(Path install, Path data, String... options) throws Exception {
        List<String> command = new ArrayList<>(List.of("bash", "tools/platform-standin.sh", "--install", install.toString(),
                "--data", data.toString(), "--group", GROUP + "=" + GROUP_KEY));
        command.addAll(List.of(options));
        Files.createDirectories(data);
        Files.deleteIfExists(data.resolve("port"));
        Process process = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(data.resolveSibling(data.getFileName() + ".out.txt").toFile()).start();
        long deadline = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(60);
        while (!Files.exists(data.resolve("port")) && process.isAlive() && System.currentTimeMillis() < deadline) {
            Thread.sleep(200);
        }
        assertTrue(Files.exists(data.resolve("port")), "the platform stand-in did not start");
        return new PlatformProcess(data, Integer.parseInt(Files.readString(data.resolve("port")).trim()), process);
    }

    /** The JSON body of /account/create and /account/reconnect that points the service at this stand-in. */
    String connectRequest(String account, String password, String key) {
        return "{\"serverName\":\"127.0.0.1\",\"serverPort\":" + port + ",\"groupName\":\"" + GROUP + "\",\"groupCreateKey\":\""
                + GROUP_KEY + "\",\"accountName\":\"" + account + "\",\"accountPassword\":\"" + password
                + "\",\"accountEncryptionKey\":\"" + key + "\"}";
    }

    @Override
    public void close() throws Exception {
        process.destroy();
        if (!process.waitFor(20, TimeUnit.SECONDS)) {
            process.destroyForcibly();
        }
    }
}
