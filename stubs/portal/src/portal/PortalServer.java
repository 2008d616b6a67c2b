/*
 * Serves a data folder on the loopback address, over HTTPS when a PKCS12 key store is given and
 * plain HTTP otherwise, and records each request's method and path in order. handle resolves the
 * request path inside the folder: a POST goes to checkAccount, a path ending in appmap.json gets a
 * map built by appMap, and any other path gets the file's bytes. Paths that leave the folder, or
 * that yield no body, answer 401 for a POST and 404 otherwise, with the status number as the body.
 */
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for a portal's server, which cannot be had here: a small real HTTP(S) server on 127.0.0.1 that
 * serves the portals of a data folder. The formats are in README. Run it with
 * {@code java stubs/portal/src/portal/PortalServer.java <port> <data folder> [<PKCS12 key store, password "portal">]}.
 */
public class PortalServer {

    /** "METHOD path" of each request, in order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;
    private final Path data;

    public PortalServer(int port, Path data, Path keyStore) throws IOException, GeneralSecurityException {
        this.data = data.toAbsolutePath().normalize();
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
        if (keyStore == null) {
            server = HttpServer.create(address, 0);
        } else {
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(KeyStore.getInstance(keyStore.toFile(), "portal".toCharArray()), "portal".toCharArray());
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(keys.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create(address, 0);
            https.setHttpsConfigurator(new HttpsConfigurator(tls));
            server = https;
        }
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws Exception {
        PortalServer server = new PortalServer(Integer.parseInt(args[0]), Paths.get(args[1]), args.length > 2 ? Paths.get(args[2]) : null);
        System.out.println("Portal server on 127.0.0.1:" + server.getPort());
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(exchange.getRequestMethod() + " " + path);
        Path file = data.resolve(path.substring(1)).normalize();
        byte[] body = null;
        if (file.startsWith(data) && !file.equals(data)) {
            if ("POST".equals(exchange.getRequestMethod())) {
                body = checkAccount(file, exchange.getRequestBody());
            } else if (file.getFileName().toString().equals("appmap.json")) {
                body = appMap(file.getParent());
            } else if (Files.isRegularFile(file)) {
                body = Files.readAllBytes(file);
            }
        }
        int status = body != null ? 200 : "POST".equals(exchange.getRequestMethod()) ? 401 : 404;
        if (body == null) {
            body = (status + "\n").getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * The app map of a portal folder: its mobile app's settings hash and URL and its main page, relative
     * to mobile/; with no mobile folder, no mobile part.
     */
    private byte[] appMap(Path portal) throws IOException {
        if (!Files.isDirectory(portal) || portal.equals(data)) {
            return null;
        }
        Path mobile = portal.resolve("mobile");
        StringBuilder json = new StringBuilder("{");
        if (Files.isDirectory(mobile)) {
            json.append("\"mobile\": {");
            Path settings = mobile.resolve("settings.json");
            if (Files.isRegularFile(settings)) {
                json.append("\"hash\": \"").append(md5(Files.readAllBytes(settings))).append("\", \"settings\": \"settings.json\"");
            }
            if (Files.isRegularFile(mobile.resolve("index.html"))) {
                json.append(Files.isRegularFile(settings) ? ", " : "").append("\"mainPage\": \"index.html\"");
            }
            json.append("}");
        }
        return json.append("}").toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * A login form posted to a mobile folder: answered when "login:password" is a line of its users.txt.
     */
    private byte[] checkAccount(Path mobile, InputStream form) throws IOException {
        Map<String, String> fields = new HashMap<>();
        for (String field : new String(form.readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] pair = field.split("=", 2);
            fields.put(URLDecoder.decode(pair[0], "UTF-8"), pair.length > 1 ? URLDecoder.decode(pair[1], "UTF-8") : "");
        }
        Path users = mobile.resolve("users.txt");
        if (Files.isRegularFile(users) && Files.readAllLines(users).contains(fields.get("login") + ":" + fields.get("password"))) {
            return "{\"status\": \"success\"}".getBytes(StandardCharsets.UTF_8);
        }
        return null;
    }

    private static String md5(byte[] bytes) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
