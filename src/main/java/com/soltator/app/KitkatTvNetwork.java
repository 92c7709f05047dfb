/*
 * Builds an HTTPS client for a fixed TV service and fetches responses into memory. Server
 * certificates pass if the platform trust store accepts them or, failing that, if they chain to
 * two certificates loaded from the app's assets, and every socket is limited to TLS 1.2. The
 * constructor assembles all of this once into the sockets field, which each call to get reuses.
 * get checks the starting URL and each redirect target with allowed, then returns status, body,
 * content type and Age header as a Result.
 */
package com.soltator.app;

import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

final class KitkatTvNetwork {
    static final String ORIGIN = "https://tv-api.example";
    static final String HOST = "tv-api.example";
    /**
     * Set once in the constructor and shared by every connection that get opens.
     */
    private final SSLSocketFactory sockets;

    KitkatTvNetwork(Context context) throws Exception {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory use the platform's default trusted roots.
        factory.init((KeyStore) null);
        final X509TrustManager platform = manager(factory);
        KeyStore cloudflare = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with a null stream creates an empty store, which must exist before entries can
        // be added.
        cloudflare.load(null, null);
        CertificateFactory certificates = CertificateFactory.getInstance("X.509");
        // Each asset is stored under its file name as alias; a missing asset or unparsable
        // certificate makes the constructor throw.
        for (String name : new String[] {"gtsr1.pem","gtsr4.pem"}) {
            InputStream input = context.getAssets().open(name);
            try { cloudflare.setCertificateEntry(name, certificates.generateCertificate(input)); }
            finally { input.close(); }
        }
        // A fresh factory is needed because the first one is already bound to the platform store.
        factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(cloudflare);
        final X509TrustManager additional = manager(factory);
        // Trust the platform store first and fall back to the bundled root certificates
        X509TrustManager combined = new X509TrustManager(){
            public X509Certificate[] getAcceptedIssuers(){return additional.getAcceptedIssuers();}
            // Client checks use only the platform manager; the bundled certificates play no part
            // there.
            public void checkClientTrusted(X509Certificate[] chain, String type) throws CertificateException {platform.checkClientTrusted(chain,type);}
            public void checkServerTrusted(X509Certificate[] chain, String type) throws CertificateException {
                try {platform.checkServerTrusted(chain,type);}
                catch (CertificateException ignored) {additional.checkServerTrusted(chain,type);}
            }
        };
        SSLContext tls = SSLContext.getInstance("TLS");
        // Null key managers and null randomness select the defaults, so no client certificate is
        // offered.
        tls.init(null, new TrustManager[]{combined}, null);
        sockets = new Tls12Factory(tls.getSocketFactory());
    }
    private static X509TrustManager manager(TrustManagerFactory factory) throws Exception {
        // Returns the first X509 manager the factory yields, or throws if there is none.
        for (TrustManager item : factory.getTrustManagers()) if (item instanceof X509TrustManager) return (X509TrustManager)item;
        throw new CertificateException("Certificate validation unavailable");
    }
    static boolean allowed(String value) {
        // Null or over-long values are rejected before any parsing.
        if (value == null || value.length() > 2048) return false;
        Uri uri = Uri.parse(value.startsWith("/") ? ORIGIN + value : value);
        String host = uri.getHost();
        // getPort returns -1 when the URL names no port, so only that or an explicit 443 passes;
        // any user info is rejected.
        if (!"https".equals(uri.getScheme()) || !(HOST.equals(host) || "site.example".equals(host) || "www.site.example".equals(host)) || uri.getUserInfo() != null || (uri.getPort() != -1 && uri.getPort() != 443)) return false;
        String path = uri.getPath();
        // Dot segments and backslashes are refused so a prefix match cannot step outside its
        // directory, e.g. "/public/tv/../x" contains "/../" and fails.
        if (path == null || path.contains("\\") || path.contains("/../") || path.contains("/./") || path.endsWith("/..")) return false;
        // "/api/tv" and the reference image must match exactly; the others are prefixes that admit
        // anything beneath them.
        return "/api/tv".equals(path) || path.startsWith("/public/tv/") || path.startsWith("/public/audio/balls/")
            || path.startsWith("/public/audio/francisca-v1/")
            || "/public/reference/sky.jpg".equals(path) || path.startsWith("/files/");
    }
    Result get(String value, int limit) throws Exception {
        String url = value.startsWith("/") ? ORIGIN + value : value;
        // At most four requests: the first plus three redirects, after which the loop ends at the
        // final throw.
        for (int redirect = 0; redirect <= 3; redirect += 1) {
            // Runs on every pass, so each redirect target must pass allowed as well.
            if (!allowed(url)) throw new IOException("Only the official TV broadcast is available");
            HttpsURLConnection connection = (HttpsURLConnection)new URL(url).openConnection();
            connection.setSSLSocketFactory(sockets);
            connection.setConnectTimeout(6000); connection.setReadTimeout(9000);
            // Redirects are followed by hand so each hop is checked before it is requested.
            connection.setInstanceFollowRedirects(false); connection.setRequestMethod("GET");
            connection.setRequestProperty("User-Agent", "SoltaTor-TV-KitKat/1.9.28");
            // The finally disconnects on every exit, including the continue taken after a
            // redirect.
            try {
                int code = connection.getResponseCode();
                if (code == 301 || code == 302 || code == 303 || code == 307 || code == 308) {
                    String target = connection.getHeaderField("Location");
                    if (target == null) throw new IOException("Missing redirect location");
                    // A relative Location such as "/files/a" resolves against the current URL,
                    // keeping its scheme and host.
                    url = new URL(new URL(url), target).toString();
                    continue;
                }
                // An unknown length is reported as -1 and passes here; the loop below still
                // enforces the limit.
                if (connection.getContentLength() > limit) throw new IOException("TV response is too large");
                // Non-2xx bodies come from the error stream, which may be null and then leaves the
                // body empty.
                InputStream input = code >= 200 && code < 300 ? connection.getInputStream() : connection.getErrorStream();
                ByteArrayOutputStream body = new ByteArrayOutputStream(); byte[] chunk = new byte[8192]; int read;
                if (input != null) try {
                    while ((read = input.read(chunk)) != -1) {
                        // Checked before writing, so the body never exceeds limit; with limit
                        // 10000, 8192 bytes held and another 8192 read, it throws.
                        if (body.size() + read > limit) throw new IOException("TV response is too large");
                        body.write(chunk, 0, read);
                    }
                } finally { input.close(); }
                // Content type and Age are null when the response lacks them.
                return new Result(code, body.toByteArray(), connection.getContentType(), connection.getHeaderField("Age"));
            } finally { connection.disconnect(); }
        }
        throw new IOException("Too many redirects");
    }
    static final class Result {
        /**
         * The body array is stored as given, without copying.
         */
        final int status; final byte[] bytes; final String contentType, age;
        Result(int status, byte[] bytes, String contentType, String age){this.status=status;this.bytes=bytes;this.contentType=contentType;this.age=age;}
    }
    // Restricts every created socket to TLS 1.2
    private static final class Tls12Factory extends SSLSocketFactory {
        private final SSLSocketFactory delegate;
        Tls12Factory(SSLSocketFactory delegate) { this.delegate = delegate; }
        private Socket configure(Socket socket) {
            // Sockets that are not SSLSocket instances are returned unchanged.
            if (socket instanceof SSLSocket) ((SSLSocket)socket).setEnabledProtocols(new String[]{"TLSv1.2"});
            return socket;
        }
        /**
         * Cipher suites come straight from the delegate; only the protocol list is narrowed.
         */
        public String[] getDefaultCipherSuites(){return delegate.getDefaultCipherSuites();}
        public String[] getSupportedCipherSuites(){return delegate.getSupportedCipherSuites();}
        public Socket createSocket() throws IOException {return configure(delegate.createSocket());}
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {return configure(delegate.createSocket(socket,host,port,autoClose));}
        public Socket createSocket(String host, int port) throws IOException {return configure(delegate.createSocket(host,port));}
        public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {return configure(delegate.createSocket(host,port,localHost,localPort));}
        public Socket createSocket(InetAddress host, int port) throws IOException {return configure(delegate.createSocket(host,port));}
        public Socket createSocket(InetAddress host, int port, InetAddress localHost, int localPort) throws IOException {return configure(delegate.createSocket(host,port,localHost,localPort));}
    }
}
