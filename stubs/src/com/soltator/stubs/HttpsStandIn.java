/*
 * Stand-in for the app's two servers, which can't be had here: the TV origin (tv-api.example,
 * site.example, www.site.example) and the POS update server (soltator-api.example). One HTTPS
 * server on 127.0.0.1:443 for all of them: stubs/hosts maps those names to this machine,
 * stubs/truststore.p12 trusts the certificate in stubs/keystore.p12. It serves the files of the
 * folder its caller gives, answers the redirects it is given, and publishes POS releases signed
 * with stubs/pos-update-private-key.der.
 */
package com.soltator.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class HttpsStandIn implements AutoCloseable {
    private static final char[] PASSWORD = "stand-in".toCharArray();
    private static final String[] RELEASE_FILES = {
        "shell.html", "app.js", "mobile-compat.js", "cambista-fast.css"};

    private final Path folder;
    private final HttpsServer server;
    private final Map<String, String> redirects = new ConcurrentHashMap<>();
    /** The path of every request answered, in order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    public HttpsStandIn(Path folder) throws Exception {
        this.folder = folder.toAbsolutePath().normalize();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = Files.newInputStream(Paths.get("stubs/keystore.p12"))) {
            keys.load(input, PASSWORD);
        }
        KeyManagerFactory managers =
            KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::answer);
        server.start();
    }

    /** Answers the path with a 302 to location. */
    public void redirect(String path, String location) {
        redirects.put(path, location);
    }

    /**
     * Publishes the four release files of the release folder, and the APK when one is given, at
     * the addresses the update manifest names, and signs that manifest as /public/pos/updates.json.
     * Returns the payload, which a caller may change and sign again.
     */
    public JSONObject publish(Path release, long sequence, int minNativeVersion,
            Path apk, int versionCode, String versionName) throws Exception {
        MessageDigest id = MessageDigest.getInstance("SHA-256");
        JSONArray files = new JSONArray();
        for (String name : RELEASE_FILES) {
            byte[] bytes = Files.readAllBytes(release.resolve(name));
            String hash = sha256(bytes);
            id.update((name + ":" + hash + "\n").getBytes(StandardCharsets.UTF_8));
            files.put(new JSONObject().put("name", name).put("size", bytes.length).put("sha256", hash));
        }
        String releaseId = hex(id.digest());
        for (int i = 0; i < files.length(); i++) {
            JSONObject file = files.getJSONObject(i);
            String url = "/public/pos/releases/" + releaseId + "/" + file.getString("name");
            file.put("url", url);
            write(url, Files.readAllBytes(release.resolve(file.getString("name"))));
        }
        JSONObject payload = new JSONObject().put("format", 1).put("package", "com.soltator.cambista")
            .put("runtime", 1).put("web", new JSONObject().put("release", releaseId)
                .put("sequence", sequence).put("min_native_version", minNativeVersion)
                .put("files", files));
        if (apk != null) {
            byte[] bytes = Files.readAllBytes(apk);
            String url = "/public/downloads/SoltaTor-Cambista.apk?v=" + versionName;
            write("/public/downloads/SoltaTor-Cambista.apk", bytes);
            payload.put("apk", new JSONObject().put("version_code", versionCode)
                .put("version_name", versionName).put("url", url).put("size", bytes.length)
                .put("sha256", sha256(bytes)));
        }
        sign(payload);
        return payload;
    }

    /** Writes the envelope of payload, signed with SHA256withRSA, as /public/pos/updates.json. */
    public void sign(JSONObject payload) throws Exception {
        byte[] bytes = payload.toString().getBytes(StandardCharsets.UTF_8);
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(
            Files.readAllBytes(Paths.get("stubs/pos-update-private-key.der")))));
        signer.update(bytes);
        Base64.Encoder base64 = Base64.getEncoder();
        write("/public/pos/updates.json", new JSONObject().put("algorithm", "SHA256withRSA")
            .put("payload", base64.encodeToString(bytes))
            .put("signature", base64.encodeToString(signer.sign())).toString()
            .getBytes(StandardCharsets.UTF_8));
    }

    private void write(String path, byte[] bytes) throws IOException {
        Path file = folder.resolve(path.substring(1));
        Files.createDirectories(file.getParent());
        Files.write(file, bytes);
    }

    private void answer(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            String location = redirects.get(path);
            if (location != null) {
                exchange.getResponseHeaders().set("Location", location);
                exchange.sendResponseHeaders(302, -1);
                return;
            }
            Path file = folder.resolve(path.substring(1)).normalize();
            if (!file.startsWith(folder) || !Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] body = Files.readAllBytes(file);
            long age = (System.currentTimeMillis() - Files.getLastModifiedTime(file).toMillis()) / 1000;
            exchange.getResponseHeaders().set("Content-Type", type(file.getFileName().toString()));
            exchange.getResponseHeaders().set("Age", String.valueOf(Math.max(0, age)));
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        }
    }

    private static String type(String name) {
        String extension = name.substring(name.lastIndexOf('.') + 1);
        switch (extension) {
            case "html": return "text/html; charset=utf-8";
            case "js": return "application/javascript";
            case "css": return "text/css";
            case "json": return "application/json";
            case "mp3": return "audio/mpeg";
            case "jpg": return "image/jpeg";
            case "apk": return "application/vnd.android.package-archive";
            default: return "application/octet-stream";
        }
    }

    private static String sha256(byte[] bytes) throws Exception {
        return hex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte value : bytes) out.append(String.format("%02x", value & 0xff));
        return out.toString();
    }

    @Override public void close() {
        server.stop(0);
    }
}
