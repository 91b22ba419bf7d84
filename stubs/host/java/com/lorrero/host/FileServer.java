/*
 * Stand-in for the web side of the communication server: HTTP on 127.0.0.1, on the port of the
 * system property host.server.port (default 8765; a free port when that one is taken). It serves
 * /index.html (any answer satisfies the app's connectivity check, which asks for "index.html"
 * without its slash), the files stored with put() (uploads, photos, documents), and what the
 * areas compute under the prefixes they register (Areas.Registry.file), e.g. /vm/<id>.wav;
 * a POST to /upload/<name> stores its body as /files/<name>; a POST to a path an area registered
 * (Areas.Registry.upload) goes to it.
 * It serves the same over HTTPS on a port of its own (host.server.https.port, default 8766), with
 * a self-signed certificate for 127.0.0.1 that the JDK's keytool makes at each run: a server whose
 * certificate no device trusts until its user accepts it.
 */
package com.lorrero.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class FileServer {

    static final char[] PASSWORD = "server".toCharArray();

    private static HttpServer http;
    private static HttpsServer https;
    /** The server's TLS side: its key and self-signed certificate. */
    static SSLContext tls;
    private static final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();

    private FileServer() {
    }

    /** The port the server listens on. */
    public static int port() {
        return http != null ? http.getAddress().getPort() : Integer.getInteger("host.server.port", 8765);
    }

    /** http://127.0.0.1:<port>, the address of the server on this machine. */
    public static String url() {
        start();
        return "http://127.0.0.1:" + port();
    }

    /** https://127.0.0.1:<port>, the same server over HTTPS. */
    public static String httpsUrl() {
        start();
        return "https://127.0.0.1:" + httpsPort();
    }

    /** The port the server listens on over HTTPS. */
    static int httpsPort() {
        start();
        return https.getAddress().getPort();
    }

    static synchronized void start() {
        if (http != null) {
            return;
        }
        try {
            try {
                http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port()), 0);
            } catch (BindException e) {
                http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            }
            try {
                https = HttpsServer.create(
                        new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.getInteger("host.server.https.port", 8766)), 0);
            } catch (BindException e) {
                https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            }
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(certificate(), PASSWORD);
            tls = SSLContext.getInstance("TLS");
            tls.init(keys.getKeyManagers(), null, null);
            https.setHttpsConfigurator(new HttpsConfigurator(tls));
        } catch (Exception e) {
            throw new IllegalStateException("cannot listen on 127.0.0.1", e);
        }
        http.createContext("/", FileServer::serve);
        http.start();
        https.createContext("/", FileServer::serve);
        https.start();
    }

    /** A key and a self-signed certificate for 127.0.0.1, made by keytool. */
    static KeyStore certificate() throws Exception {
        File file = File.createTempFile("server", ".p12");
        file.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=127.0.0.1, O=Server stand-in",
                "-ext", "SAN=ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12",
                "-keystore", file.getPath(), "-storepass", new String(PASSWORD))
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            store.load(in, PASSWORD);
        }
        file.delete();
        return store;
    }

    /** Stores a file, served at that path. */
    public static void put(String path, byte[] content) {
        files.put(path, content);
    }

    private static void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = null;
        int refused = 404;
        if ("POST".equals(exchange.getRequestMethod()) && Areas.REGISTRY.uploads.containsKey(path)) {
            body = Areas.REGISTRY.uploads.get(path).receive(exchange.getRequestHeaders(), read(exchange.getRequestBody()));
            refused = 403;
        } else if ("POST".equals(exchange.getRequestMethod()) && path.startsWith("/upload/")) {
            String stored = "/files/" + path.substring("/upload/".length());
            put(stored, read(exchange.getRequestBody()));
            body = stored.getBytes(StandardCharsets.UTF_8);
        } else if (path.equals("/") || path.equals("/index.html")) {
            body = "<html><body>server</body></html>".getBytes(StandardCharsets.UTF_8);
        } else if (files.containsKey(path)) {
            body = files.get(path);
        } else {
            for (Map.Entry<String, Function<String, byte[]>> route : Areas.REGISTRY.files.entrySet()) {
                if (path.startsWith(route.getKey())) {
                    body = route.getValue().apply(path.substring(route.getKey().length()));
                }
            }
        }
        exchange.sendResponseHeaders(body != null ? 200 : refused, body != null ? body.length : -1);
        if (body != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
