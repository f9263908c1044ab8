/*
 * Stand-in for the storage platform: the account server and the storage server that the agent's client
 * (com.jalvelio.cloud: AccountManager, AccountServer, StoragePlatform, BackupsManager, BackupSession,
 * RestoreSession, StorageServer, DownloadManager, the analysis managers; SpeedTestService) calls over https.
 * Written from that client code only (see ../shared/platform.md for the calls). One loopback port serves both
 * servers; a second port drains the speed test's raw TLS stream. Storage model A: every backup is self-contained
 * (the missing list of any index is RANGE 0..Integer.MAX_VALUE), and a restore gets the stored payload stream.
 * No licence is ever granted: Registered is false and Features empty in every account reply.
 *
 * Run: java -cp 'target/lib/*' stubs/platform/PlatformStandIn.java <dataDir> [--port N] [--speed-port N]
 *      [--host 127.0.0.1] [--updates <folder>] [--group NAME=KEY]... [--storage-server <url>]
 * --storage-server names another storage server in the account replies (e.g. one that can't be reached).
 * <dataDir>/platform.p12 (password "standin", made by tools/platform-standin.sh) holds the server's key; the
 * data (accounts, groups.properties, backups, transport keys, analyses) lives beside it; <dataDir>/port gets the
 * https port once it listens.
 */

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

/**
 * Serves the account and storage calls over one HTTPS listener: main reads the options, load
 * merges groups.properties with any --group pairs and reads each file in the accounts folder into
 * the accounts map, and start opens the server and the speed-test listener before writing the port
 * file. Every request passes through handle, which routes by path to the account, updates, /client
 * and /session handlers and turns a thrown Fail into its status with either a JSON error list or a
 * plain-text body. Client calls authenticate with Basic guid and key, or with the password for the
 * plain account read. A session opened under /client/sessions is then named by its id in the
 * session query parameter of /session/ requests. A backup session writes layout, index, state and
 * payload files under backups/<guid>/<date>. Closing it after at least two layout uploads writes
 * the complete marker, which list reports as IsOnline, restore sessions require, and a second
 * backup of the same date is refused on.
 */
public class PlatformStandIn {
    static final String KEY_PASSWORD = "standin";
    static final Pattern DATE = Pattern.compile("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\dZ");
    static final Pattern NAME = Pattern.compile("[A-Za-z0-9_-]{1,64}");
    static final ObjectMapper JSON = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    static final SecureRandom RANDOM = new SecureRandom();

    final Path data;
    final Path updates;
    final Map<String, AccountRecord> accounts = new ConcurrentHashMap<>();
    final Map<String, SessionRecord> sessions = new ConcurrentHashMap<>();
    final Properties groups = new Properties();
    String base;
    /** The storage server the account replies name (--storage-server); this stand-in's own when null. */
    String storageServer;

    /** An account as kept in accounts/<guid>.json. */
    public static class AccountRecord {
        public String guid;
        public String group;
        public String name;
        public String password;
        public String key;
        public String settingKey;
        public Map<String, Object> profile = new LinkedHashMap<>();
        public Map<String, Object> properties = new LinkedHashMap<>();
        public String agent;
        public String cpuInfo;
    }

    /** A backup or restore session; kept in memory only. */
    record SessionRecord(String id, String account, String type, String date, long[] speedLimit) {
    }

    /** A refused request: status, and an error code for the JSON error list (0: plain text body). */
    static class Fail extends Exception {
        final int status;
        final int code;

        Fail(int status, int code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    PlatformStandIn(Path data, Path updates) {
        this.data = data;
        this.updates = updates;
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.err.println("usage: PlatformStandIn <dataDir> [--port N] [--speed-port N] [--host H] [--updates DIR] [--group NAME=KEY]... [--storage-server URL]");
            System.exit(2);
        }
        Path data = Paths.get(args[0]).toAbsolutePath();
        int port = 0;
        int speedPort = 0;
        String host = "127.0.0.1";
        Path updates = data.resolve("updates");
        List<String> newGroups = new ArrayList<>();
        String storageServer = null;
        for (int i = 1; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--port" -> port = Integer.parseInt(args[i + 1]);
                case "--speed-port" -> speedPort = Integer.parseInt(args[i + 1]);
                case "--host" -> host = args[i + 1];
                case "--updates" -> updates = Paths.get(args[i + 1]).toAbsolutePath();
                case "--group" -> newGroups.add(args[i + 1]);
                case "--storage-server" -> storageServer = args[i + 1];
                default -> throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        PlatformStandIn standIn = new PlatformStandIn(data, updates);
        standIn.storageServer = storageServer;
        standIn.load(newGroups);
        standIn.start(host, port, speedPort);
    }

    void load(List<String> newGroups) throws IOException {
        Files.createDirectories(data.resolve("accounts"));
        Path groupFile = data.resolve("groups.properties");
        if (Files.exists(groupFile)) {
            try (InputStream in = Files.newInputStream(groupFile)) {
                groups.load(in);
            }
        }
        for (String group : newGroups) {
            int eq = group.indexOf('=');
            if (eq <= 0) {
                throw new IllegalArgumentException("--group takes NAME=KEY: " + group);
            }
            groups.setProperty(group.substring(0, eq), group.substring(eq + 1));
        }
        try (OutputStream out = Files.newOutputStream(groupFile)) {
            groups.store(out, "account groups: name=create key");
        }
        try (Stream<Path> files = Files.list(data.resolve("accounts"))) {
            for (Path file : (Iterable<Path>) files::iterator) {
                AccountRecord account = JSON.readValue(file.toFile(), AccountRecord.class);
                accounts.put(account.guid, account);
            }
        }
    }

    void start(String host, int port, int speedPort) throws Exception {
        SSLContext ssl = sslContext();
        InetAddress address = InetAddress.getByName(host);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(address, port), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
        base = "https://" + host + ":" + server.getAddress().getPort();

        SSLServerSocket drain = (SSLServerSocket) ssl.getServerSocketFactory().createServerSocket(speedPort, 50, address);
        Thread drainThread = new Thread(() -> drain(drain), "speed-test-drain");
        drainThread.setDaemon(true);
        drainThread.start();

        Files.writeString(data.resolve("port"), Integer.toString(server.getAddress().getPort()));
        System.out.println("Platform stand-in: account and storage server at " + base + ", speed test (TLS drain) at "
                + host + ":" + drain.getLocalPort() + ", data in " + data + ", updates from " + updates
                + ", groups " + groups.stringPropertyNames());
    }

    SSLContext sslContext() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(data.resolve("platform.p12").toFile())) {
            keyStore.load(in, KEY_PASSWORD.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, KEY_PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, RANDOM);
        return context;
    }

    /** Row 34: the speed test writes an HTTP head then random bytes for a while and reads nothing. */
    void drain(SSLServerSocket socket) {
        while (!socket.isClosed()) {
            try {
                Socket client = socket.accept();
                Thread thread = new Thread(() -> {
                    long total = 0;
                    try (client; InputStream in = client.getInputStream()) {
                        byte[] buffer = new byte[65536];
                        for (int n; (n = in.read(buffer)) >= 0; ) {
                            total += n;
                        }
                    } catch (IOException e) {
                        // the client ends the test by closing the socket
                    }
                    System.out.println("speed test: drained " + total + " bytes");
                }, "speed-test-connection");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                System.err.println("speed test listener: " + e);
            }
        }
    }

    void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        try {
            Map<String, String> query = query(exchange);
            String[] parts = path.substring(1).split("/");
            if (path.startsWith("/session/")) {
                session(exchange, method, parts, query);
            } else if (path.equals("/account")) {
                if (method.equals("POST")) {
                    create(exchange);
                } else if (method.equals("GET")) {
                    find(exchange, query);
                } else {
                    throw new Fail(405, 0, "method not allowed");
                }
            } else if (path.startsWith("/updates/") && method.equals("GET")) {
                download(exchange, parts);
            } else if (path.startsWith("/client/")) {
                client(exchange, method, parts, query);
            } else {
                throw new Fail(404, 0, "no such resource " + path);
            }
        } catch (Fail fail) {
            byte[] body = fail.code > 0
                    ? JSON.writeValueAsBytes(Map.of("errors", List.of(Map.of("code", fail.code, "message", fail.getMessage()))))
                    : fail.getMessage().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", fail.code > 0 ? "application/json" : "text/plain");
            if (fail.status == 401) {
                exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"platform\"");
            }
            send(exchange, fail.status, body);
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            System.out.println(method + " " + path + " -> " + exchange.getResponseCode());
            exchange.close();
        }
    }

    // ---- account server: rows 1, 2

    void create(HttpExchange exchange) throws Exception {
        JsonNode request = JSON.readTree(exchange.getRequestBody());
        String group = text(request, "GroupName");
        String name = text(request, "AccountName");
        String password = text(request, "Password");
        String key = text(request, "EncryptionKey");
        String groupKey = groups.getProperty(group);
        if (groupKey == null) {
            throw new Fail(403, 9, "group " + group + " not found");
        }
        if (!groupKey.equals(request.path("GroupKey").asText())) {
            throw new Fail(403, 10, "wrong create key for group " + group);
        }
        AccountRecord account = new AccountRecord();
        synchronized (accounts) {
            if (byName(group, name) != null) {
                throw new Fail(403, 1, "account " + name + " already exists in group " + group);
            }
            account.guid = UUID.randomUUID().toString();
            account.group = group;
            account.name = name;
            account.password = password;
            account.key = key;
            byte[] settingKey = new byte[32];
            RANDOM.nextBytes(settingKey);
            account.settingKey = Base64.getEncoder().encodeToString(settingKey);
            request.path("Properties").properties().forEach(e -> account.properties.put(e.getKey(), e.getValue().asText()));
            save(account);
        }
        sendJson(exchange, 201, handle(account));
    }

    void find(HttpExchange exchange, Map<String, String> query) throws Exception {
        String group = query.getOrDefault("group", "");
        if (!groups.containsKey(group)) {
            throw new Fail(403, 9, "group " + group + " not found");
        }
        AccountRecord account = byName(group, query.getOrDefault("account", ""));
        if (account == null) {
            throw new Fail(404, 0, "account not found");
        }
        if (!account.password.equals(query.get("password"))) {
            throw new Fail(403, 5, "wrong password");
        }
        if (!account.key.equals(query.get("key"))) {
            throw new Fail(403, 13, "wrong account key");
        }
        sendJson(exchange, 200, handle(account));
    }

    AccountRecord byName(String group, String name) {
        return accounts.values().stream().filter(a -> a.group.equals(group) && a.name.equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    static String text(JsonNode node, String field) throws Fail {
        String value = node.path(field).asText("");
        if (value.isEmpty()) {
            throw new Fail(400, 38, field + " is required");
        }
        return value;
    }

    ObjectNode handle(AccountRecord account) {
        ObjectNode node = JSON.createObjectNode();
        node.put("AccountGuid", account.guid);
        node.put("StorageServer", storageServer != null ? storageServer : base);
        return node;
    }

    /** Row 10 (and 3-5): the account settings; no licence is granted. */
    ObjectNode settings(AccountRecord account) {
        ObjectNode node = handle(account);
        node.put("GroupName", account.group);
        node.put("AccountName", account.name);
        node.put("BackupEnabled", true);
        node.put("Registered", false);
        node.putArray("Features");
        node.set("Profile", JSON.valueToTree(account.profile));
        node.set("Properties", JSON.valueToTree(account.properties));
        node.put("SettingKey", account.settingKey);
        node.put("AllowOfflineAS", false);
        node.put("DisplayAdvert", false);
        return node;
    }

    void save(AccountRecord account) throws IOException {
        Path file = data.resolve("accounts").resolve(account.guid + ".json");
        Path temp = file.resolveSibling(account.guid + ".tmp");
        JSON.writerWithDefaultPrettyPrinter().writeValue(temp.toFile(), account);
        Files.move(temp, file, java.nio.file.StandardCopyOption.REPLACE_EXISTING, java.nio.file.StandardCopyOption.ATOMIC_MOVE);
        accounts.put(account.guid, account);
    }

    // ---- /client/...: Basic id:key (id:password accepted by GET /client/account for the password test)

    AccountRecord authenticate(HttpExchange exchange, boolean passwordAllowed) throws Fail {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Basic ")) {
            throw new Fail(401, 0, "credentials required");
        }
        String pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        int colon = pair.indexOf(':');
        AccountRecord account = colon < 0 ? null : accounts.get(pair.substring(0, colon).toLowerCase());
        if (account == null) {
            throw new Fail(404, 0, "account not found");
        }
        String secret = pair.substring(colon + 1);
        if (!equal(secret, account.key) && !(passwordAllowed && equal(secret, account.password))) {
            throw new Fail(401, 0, "wrong account credentials");
        }
        return account;
    }

    static boolean equal(String a, String b) {
        return MessageDigest.isEqual(a.getBytes(StandardCharsets.UTF_8), b.getBytes(StandardCharsets.UTF_8));
    }

    void client(HttpExchange exchange, String method, String[] p, Map<String, String> query) throws Exception {
        String resource = p.length > 1 ? p[1] : "";
        AccountRecord account = authenticate(exchange, resource.equals("account") && p.length == 2 && method.equals("GET"));
        if (resource.equals("account")) {
            account(exchange, method, p, query, account);
        } else if (resource.equals("sessions")) {
            if (method.equals("POST") && p.length == 2) {
                openSession(exchange, account, query);
            } else {
                SessionRecord session = p.length == 3 ? sessions.get(p[2]) : null;
                if (session == null || !session.account().equals(account.guid)) {
                    throw new Fail(404, 0, "no such session");
                }
                if (method.equals("PATCH")) {
                    session.speedLimit()[0] = JSON.readTree(exchange.getRequestBody()).path("SpeedLimit").asLong(-1);
                    send(exchange, 204, null);
                } else if (method.equals("DELETE")) {
                    closeSession(session);
                    send(exchange, 204, null);
                } else {
                    throw new Fail(405, 0, "method not allowed");
                }
            }
        } else if (resource.equals("backups") && p.length == 2 && method.equals("GET")) {
            list(exchange, account);
        } else if (p.length == 4 && p[3].equals("analysis") && (method.equals("PUT") || method.equals("POST"))) {
            Path folder = Files.createDirectories(data.resolve("analysis").resolve(account.guid));
            String name = resource + "-" + p[2].replaceAll("[^0-9A-Za-z.-]", "-") + "-" + System.currentTimeMillis() + ".json";
            Files.copy(exchange.getRequestBody(), folder.resolve(name));
            send(exchange, 200, null);
        } else if (resource.equals("backups") && p.length >= 3) {
            backup(exchange, method, p, account);
        } else if (resource.equals("agents")) {
            throw new Fail(404, 0, "InstantData is not available for this account");
        } else {
            throw new Fail(404, 0, "no such resource");
        }
    }

    // ---- rows 3-11, 26

    void account(HttpExchange exchange, String method, String[] p, Map<String, String> query, AccountRecord account) throws Exception {
        String sub = p.length > 2 ? p[2] : "";
        synchronized (accounts) {
            switch (method + " " + sub) {
                case "GET " -> sendJson(exchange, 200, settings(account));
                case "PUT password" -> {
                    if (!equal(query.getOrDefault("OldPassword", ""), account.password)) {
                        throw new Fail(403, 5, "wrong password");
                    }
                    String password = query.getOrDefault("NewPassword", "");
                    if (password.isEmpty()) {
                        throw new Fail(400, 38, "NewPassword is required");
                    }
                    account.password = password;
                    save(account);
                    send(exchange, 200, null);
                }
                case "PUT key" -> {
                    String key = query.getOrDefault("key", "");
                    if (key.isEmpty()) {
                        throw new Fail(400, 38, "key is required");
                    }
                    account.key = key;
                    save(account);
                    send(exchange, 200, null);
                }
                case "PUT agent" -> {
                    account.agent = exchange.getRequestHeaders().getFirst("User-Agent");
                    account.cpuInfo = exchange.getRequestHeaders().getFirst("CpuInfo");
                    save(account);
                    send(exchange, 204, null);
                }
                case "PATCH properties" -> {
                    JSON.readTree(exchange.getRequestBody()).properties()
                            .forEach(e -> account.properties.put(e.getKey(), e.getValue().asText()));
                    save(account);
                    send(exchange, 204, null);
                }
                case "DELETE " -> {
                    Files.deleteIfExists(data.resolve("accounts").resolve(account.guid + ".json"));
                    accounts.remove(account.guid);
                    delete(data.resolve("backups").resolve(account.guid));
                    send(exchange, 200, null);
                }
                case "GET updates" -> updates(exchange);
                default -> throw new Fail(404, 0, "no such resource");
            }
        }
    }

    void updates(HttpExchange exchange) throws Exception {
        ArrayNode list = JSON.createArrayNode();
        if (Files.isDirectory(updates)) {
            try (Stream<Path> files = Files.list(updates)) {
                for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile).sorted()::iterator) {
                    String name = file.getFileName().toString();
                    ObjectNode update = list.addObject();
                    update.put("UpdateType", name.replaceFirst("(-v[.\\d]+)?\\.[^.]*$", ""));
                    update.put("Uri", base + "/updates/" + name);
                    update.put("Size", Files.size(file));
                }
            }
        }
        ObjectNode reply = JSON.createObjectNode();
        reply.set("Updates", list);
        sendJson(exchange, 200, reply);
    }

    /** Row 33: an update file; no credentials. */
    void download(HttpExchange exchange, String[] p) throws Exception {
        if (p.length != 2 || p[1].startsWith(".") || !Files.isRegularFile(updates.resolve(p[1]))) {
            throw new Fail(404, 0, "no such update");
        }
        exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + p[1] + "\"");
        sendFile(exchange, updates.resolve(p[1]));
    }

    // ---- backups: rows 12-19

    Path backups(AccountRecord account) {
        return data.resolve("backups").resolve(account.guid);
    }

    static String date(String text) throws Fail {
        if (!DATE.matcher(text).matches()) {
            throw new Fail(400, 38, "not a backup date: " + text);
        }
        return text;
    }

    static String name(String text) throws Fail {
        if (!NAME.matcher(text).matches()) {
            throw new Fail(400, 38, "not an index id: " + text);
        }
        return text;
    }

    void list(HttpExchange exchange, AccountRecord account) throws Exception {
        ArrayNode list = JSON.createArrayNode();
        Path folder = backups(account);
        if (Files.isDirectory(folder)) {
            try (Stream<Path> dates = Files.list(folder)) {
                for (Path backup : (Iterable<Path>) dates.sorted()::iterator) {
                    ObjectNode info = list.addObject();
                    info.put("Date", backup.getFileName().toString());
                    info.put("IsOnline", Files.exists(backup.resolve("complete")));
                    info.put("IsRollup", false);
                    info.put("IsHsm", false);
                    info.put("IsFinalizePending", false);
                    ArrayNode mounts = info.putArray("MountPoints");
                    try (Stream<Path> files = Files.list(backup)) {
                        files.map(f -> f.getFileName().toString()).filter(f -> f.endsWith(".index")).sorted()
                                .forEach(f -> mounts.add(f.substring(0, f.length() - ".index".length())));
                    }
                }
            }
        }
        sendJson(exchange, 200, list);
    }

    void backup(HttpExchange exchange, String method, String[] p, AccountRecord account) throws Exception {
        String date = date(p[2]);
        Path backup = backups(account).resolve(date);
        if (p.length == 4 && p[3].equals("transportKey") && method.equals("GET")) {
            sendJson(exchange, 200, JSON.valueToTree(transportKey(account, date)));
            return;
        }
        if (!Files.isDirectory(backup)) {
            throw new Fail(404, 0, "no backup of " + date);
        }
        if (p.length == 3 && method.equals("DELETE")) {
            delete(backup);
            send(exchange, 204, null);
        } else if (p.length == 4 && p[3].equals("layout") && method.equals("GET")) {
            sendFile(exchange, existing(backup.resolve("layout")));
        } else if (p.length == 4 && method.equals("HEAD")) {
            Path index = existing(backup.resolve(name(p[3]) + ".index"));
            exchange.getResponseHeaders().set("Content-Length", Long.toString(Files.size(index)));
            exchange.sendResponseHeaders(200, -1);
        } else if (p.length == 4 && method.equals("GET")) {
            sendFile(exchange, existing(backup.resolve(name(p[3]) + ".index")));
        } else if (p.length == 5 && p[4].equals("missing") && method.equals("GET")) {
            existing(backup.resolve(name(p[3]) + ".index"));
            sendMissing(exchange);
        } else {
            // row 17, the base backup's cache: nothing in the client uploads one
            throw new Fail(404, 0, "no such resource");
        }
    }

    /** Row 13: 32 random bytes per account and backup date, made on first request and kept. */
    byte[] transportKey(AccountRecord account, String date) throws IOException {
        Path file = data.resolve("transport").resolve(account.guid).resolve(date + ".key");
        synchronized (this) {
            if (!Files.exists(file)) {
                byte[] key = new byte[32];
                RANDOM.nextBytes(key);
                Files.createDirectories(file.getParent());
                Files.write(file, key);
            }
            return Files.readAllBytes(file);
        }
    }

    /** Storage model A: every item of any index is missing from the server's point of view. */
    void sendMissing(HttpExchange exchange) throws IOException {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(0x00);
        out.writeInt(0);
        out.writeInt(Integer.MAX_VALUE);
        out.writeByte(0x03);
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        send(exchange, 200, bytes.toByteArray());
    }

    static Path existing(Path file) throws Fail {
        if (!Files.isRegularFile(file)) {
            throw new Fail(404, 0, "not found: " + file.getFileName());
        }
        return file;
    }

    // ---- sessions: rows 20-23, 27-32

    void openSession(HttpExchange exchange, AccountRecord account, Map<String, String> query) throws Exception {
        String type = query.getOrDefault("type", "");
        String date = date(query.getOrDefault("backupDate", ""));
        Path backup = backups(account).resolve(date);
        if (type.equals("backup")) {
            if (Files.exists(backup.resolve("complete"))) {
                throw new Fail(400, 38, "a backup of " + date + " exists");
            }
            Files.createDirectories(backup);
        } else if (type.equals("restore")) {
            if (!Files.exists(backup.resolve("complete"))) {
                throw new Fail(404, 0, "no completed backup of " + date);
            }
        } else {
            throw new Fail(400, 38, "unknown session type " + type);
        }
        SessionRecord session = new SessionRecord(UUID.randomUUID().toString(), account.guid, type, date, new long[] {-1});
        sessions.put(session.id(), session);
        ObjectNode reply = JSON.createObjectNode();
        reply.put("id", session.id());
        reply.put("location", base + "/session/");
        sendJson(exchange, 201, reply);
    }

    /** A backup counts as complete when its session closes after the final layout (the second one) came. */
    void closeSession(SessionRecord session) throws IOException {
        sessions.remove(session.id());
        Path backup = data.resolve("backups").resolve(session.account()).resolve(session.date());
        if (session.type().equals("backup") && Files.exists(backup.resolve("layout.count"))
                && Integer.parseInt(Files.readString(backup.resolve("layout.count")).trim()) >= 2) {
            Files.writeString(backup.resolve("complete"), java.time.Instant.now().toString());
        }
    }

    void session(HttpExchange exchange, String method, String[] p, Map<String, String> query) throws Exception {
        SessionRecord session = sessions.get(query.getOrDefault("session", ""));
        if (session == null) {
            throw new Fail(401, 0, "no such session");
        }
        if (p.length < 3) {
            throw new Fail(404, 0, "no such resource");
        }
        String date = date(p[1]);
        Path backup = data.resolve("backups").resolve(session.account()).resolve(date);
        boolean own = date.equals(session.date());
        boolean writing = own && session.type().equals("backup");
        if (p.length == 4 && p[3].equals("missing") && method.equals("GET")) {
            existing(backup.resolve(name(p[2]) + ".index"));
            sendMissing(exchange);
        } else if (!own) {
            throw new Fail(400, 38, "the session is for " + session.date());
        } else if (p.length == 3 && p[2].equals("layout") && method.equals("PUT") && writing) {
            Files.copy(exchange.getRequestBody(), backup.resolve("layout"), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            Path count = backup.resolve("layout.count");
            int layouts = Files.exists(count) ? Integer.parseInt(Files.readString(count).trim()) : 0;
            Files.writeString(count, Integer.toString(layouts + 1));
            send(exchange, 200, null);
        } else if (p.length == 3 && method.equals("PUT") && writing) {
            Files.copy(exchange.getRequestBody(), backup.resolve(name(p[2]) + ".index"), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            send(exchange, 200, null);
        } else if (p.length == 4 && p[3].equals("files") && method.equals("PATCH") && writing) {
            upload(exchange, backup, name(p[2]), query, session.speedLimit());
        } else if (p.length == 4 && p[3].equals("status") && method.equals("GET") && writing) {
            Path payload = backup.resolve(name(p[2]) + ".payload");
            Properties state = new Properties();
            Path stateFile = backup.resolve(p[2] + ".state");
            if (Files.exists(stateFile)) {
                try (InputStream in = Files.newInputStream(stateFile)) {
                    state.load(in);
                }
            }
            ObjectNode status = JSON.createObjectNode();
            status.put("ItemId", Integer.parseInt(state.getProperty("itemId", "0")));
            status.put("ItemPosition", Long.parseLong(state.getProperty("itemPosition", "0")));
            status.put("PayloadPosition", Files.exists(payload) ? Files.size(payload) : 0);
            sendJson(exchange, 200, status);
        } else if (p.length == 4 && p[3].equals("files") && method.equals("GET") && session.type().equals("restore")) {
            // the wanted id ranges come as the body; the reader skips what it does not want (model A keeps whole streams)
            exchange.getRequestBody().readAllBytes();
            sendFile(exchange, existing(backup.resolve(name(p[2]) + ".payload")));
        } else {
            throw new Fail(404, 0, "no such resource");
        }
    }

    /**
     * Row 28: stores the payload stream while it arrives, acknowledging each read as the position stored so far,
     * then IMPORTED. A resume (payloadPosition) truncates the stored payload there and appends. The session's
     * speed limit (bytes/s, row 22) paces the reads.
     */
    void upload(HttpExchange exchange, Path backup, String mountId, Map<String, String> query, long[] speedLimit) throws Exception {
        Path payload = backup.resolve(mountId + ".payload");
        long position = Long.parseLong(query.getOrDefault("payloadPosition", "0"));
        long stored = Files.exists(payload) ? Files.size(payload) : 0;
        if (position > stored) {
            throw new Fail(400, 38, "resume position " + position + " is past the stored " + stored + " bytes");
        }
        Properties state = new Properties();
        state.setProperty("itemId", query.getOrDefault("itemId", "0"));
        state.setProperty("itemPosition", query.getOrDefault("itemPosition", "0"));
        try (OutputStream out = Files.newOutputStream(backup.resolve(mountId + ".state"))) {
            state.store(out, "resume status as last given by the client");
        }
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, 0);
        try (RandomAccessFile file = new RandomAccessFile(payload.toFile(), "rw");
                InputStream in = exchange.getRequestBody();
                DataOutputStream out = new DataOutputStream(exchange.getResponseBody())) {
            file.setLength(position);
            file.seek(position);
            byte[] buffer = new byte[65536];
            for (int n; (n = in.read(buffer)) >= 0; ) {
                if (n > 0) {
                    file.write(buffer, 0, n);
                    position += n;
                    out.writeByte(0x00);
                    out.writeLong(position);
                    out.flush();
                    if (speedLimit[0] > 0) {
                        Thread.sleep(n * 1000L / speedLimit[0]);
                    }
                }
            }
            file.getFD().sync();
            out.writeByte(0x01);
            out.flush();
        }
    }

    // ---- helpers

    static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                query.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    static void sendJson(HttpExchange exchange, int status, JsonNode body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        send(exchange, status, JSON.writeValueAsBytes(body));
    }

    static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        if (exchange.getResponseCode() != -1) {
            return;
        }
        boolean empty = body == null || body.length == 0 || exchange.getRequestMethod().equals("HEAD") || status == 204;
        exchange.sendResponseHeaders(status, empty ? -1 : body.length);
        if (!empty) {
            exchange.getResponseBody().write(body);
        }
    }

    static void sendFile(HttpExchange exchange, Path file) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, Files.size(file) == 0 ? -1 : Files.size(file));
        try (InputStream in = Files.newInputStream(file, StandardOpenOption.READ)) {
            in.transferTo(exchange.getResponseBody());
        }
    }

    static void delete(Path folder) throws IOException {
        if (Files.exists(folder)) {
            try (Stream<Path> files = Files.walk(folder)) {
                for (Path file : (Iterable<Path>) files.sorted(Comparator.reverseOrder())::iterator) {
                    Files.delete(file);
                }
            }
        }
    }
}
