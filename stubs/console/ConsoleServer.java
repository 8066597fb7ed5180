// Stand-in for the console server that GuardAlertService polls, written from the app's calls alone:
// POST /api/auth/login checks {username, password} against the accounts in console.properties and
// answers {"ok": true} with a new sky_patrol_session cookie; GET /api/state and
// GET /api/control-points answer 401 without a cookie it issued, else the text of the state and
// control-points files, read at each request (404 when missing). HTTPS on port 443 with the
// self-signed key that keys.sh makes. Run: java stubs/console/ConsoleServer.java [console.properties]
package com.melvanix.android.console;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ConsoleServer {
    private static final String COOKIE = "sky_patrol_session";
    private final Path settingsFile;
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    private final SecureRandom random = new SecureRandom();
    private HttpsServer server;

    public ConsoleServer(Path settingsFile) {
        this.settingsFile = settingsFile;
    }

    public static void main(String[] args) throws Exception {
        ConsoleServer console = new ConsoleServer(Path.of(args.length > 0 ? args[0] : "stubs/console/console.properties"));
        console.start();
        System.out.println("console stand-in listening on https://127.0.0.1:" + console.server.getAddress().getPort());
    }

    public void start() throws Exception {
        Properties settings = settings();
        char[] password = settings.getProperty("keystore.password").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(resolve(settings.getProperty("keystore")).toFile())) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        int port = Integer.parseInt(settings.getProperty("port", "443"));
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            if (method.equals("POST") && path.equals("/api/auth/login")) {
                login(exchange);
            } else if (method.equals("GET") && (path.equals("/api/state") || path.equals("/api/control-points"))) {
                if (!sessions.contains(cookie(exchange))) {
                    send(exchange, 401, "{\"error\":\"unauthorized\"}");
                    return;
                }
                String file = settings().getProperty(path.equals("/api/state") ? "state" : "control_points");
                try {
                    send(exchange, 200, Files.readString(resolve(file)));
                } catch (NoSuchFileException e) {
                    send(exchange, 404, "{\"error\":\"not_found\"}");
                }
            } else {
                send(exchange, 404, "{\"error\":\"not_found\"}");
            }
        }
    }

    private void login(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String username = field(body, "username");
        String password = field(body, "password");
        String expected = username == null ? null : settings().getProperty("account." + username);
        if (expected == null || !expected.equals(password)) {
            send(exchange, 401, "{\"ok\":false,\"error\":\"invalid_credentials\"}");
            return;
        }
        byte[] token = new byte[16];
        random.nextBytes(token);
        String session = HexFormat.of().formatHex(token);
        sessions.add(session);
        exchange.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + session + "; Path=/; HttpOnly; Secure");
        send(exchange, 200, "{\"ok\":true}");
    }

    /** A string field of a flat JSON object, with \" and \\ escapes. */
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1).replaceAll("\\\\(.)", "$1") : null;
    }

    private static String cookie(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Cookie");
        if (header == null) return "";
        for (String part : header.split(";")) {
            String[] pair = part.trim().split("=", 2);
            if (pair.length == 2 && pair[0].equals(COOKIE)) return pair[1];
        }
        return "";
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Read at each request, so edits to the settings take effect while it runs. */
    private Properties settings() throws IOException {
        Properties p = new Properties();
        try (InputStream in = Files.newInputStream(settingsFile)) {
            p.load(in);
        }
        return p;
    }

    private Path resolve(String file) {
        return settingsFile.toAbsolutePath().getParent().resolve(file);
    }
}
