/*
 * start() runs once per JVM: it makes a fresh key pair with keytool and serves HTTPS with it on
 * loopback port 443, where route adds or replaces handlers.
 */
package com.syleren.a2.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Shared mechanism of the stand-ins for the fixed https origins the app names
 * (https://updates.example, https://activation.example): one HTTPS server on 127.0.0.1:443 with a
 * certificate made here by keytool for both names. stubs/hosts maps the names to 127.0.0.1 for the
 * test JVM (-Djdk.net.hosts.file), and start() makes this JVM trust that certificate.
 */
public final class HttpsOrigins {
    private static HttpsServer server;

    private HttpsOrigins() {}

    public static synchronized HttpsServer start() throws Exception {
        if (server != null) return server;
        File folder = Files.createTempDirectory("https-origins").toFile();
        File store = new File(folder, "origins.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "origin", "-keyalg", "EC", "-groupname", "secp256r1", "-dname", "CN=stand-in origins",
                "-ext", "SAN=dns:updates.example,dns:activation.example", "-ext", "BC:c=ca:true", "-validity", "2",
                "-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", "stand-in")
                .redirectErrorStream(true).start();
        keytool.getInputStream().transferTo(OutputStream.nullOutputStream());
        if (keytool.waitFor() != 0) throw new IOException("keytool failed");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) { keys.load(in, "stand-in".toCharArray()); }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "stand-in".toCharArray());
        SSLContext serverContext = SSLContext.getInstance("TLS");
        serverContext.init(keyManagers.getKeyManagers(), null, null);
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("origin", keys.getCertificate("origin"));
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext clientContext = SSLContext.getInstance("TLS");
        clientContext.init(null, trust.getTrustManagers(), null);
        // This replaces the JVM-wide default for later HttpsURLConnection instances, which then
        // trust only this generated certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(clientContext.getSocketFactory());
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(serverContext));
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    /** Routes a path prefix to a handler, replacing the previous handler for it. */
    static synchronized void route(String path, HttpHandler handler) throws Exception {
        HttpsServer running = start();
        // removeContext throws IllegalArgumentException when no handler is registered for the path
        // yet.
        try { running.removeContext(path); } catch (IllegalArgumentException none) { }
        running.createContext(path, handler);
    }

    static void answer(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
    }
}
