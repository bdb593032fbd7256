/*
 * The stub NAS's HTTPS side, as a NAS serves its web API on a second port: the same handler behind
 * TLS, with a self-signed certificate for 127.0.0.1 made by the JDK's keytool on the first start in
 * a process (a new key each run; nothing is kept, and no authority vouches for it, so the app must be
 * told to trust it).
 */
package com.zendavel.qsync.stubnas;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

class StubNasHttps {

    private static SSLContext sTls = null;

    /** Serves handler over HTTPS on 127.0.0.1; port 0 picks a free one. */
    static HttpsServer start(HttpHandler handler, int port) throws IOException {
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(getTls()));
        server.createContext("/", handler);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    private static synchronized SSLContext getTls() throws IOException {
        if (sTls != null) {
            return sTls;
        }
        char[] password = Long.toHexString(new SecureRandom().nextLong()).toCharArray();
        File dir = Files.createTempDirectory("stubnas-tls").toFile();
        File store = new File(dir, "key.p12");
        try {
            Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                    "-genkeypair", "-alias", "stubnas", "-keyalg", "RSA", "-keysize", "2048", "-validity", "365",
                    "-dname", "CN=127.0.0.1, O=Stub NAS", "-ext", "SAN=ip:127.0.0.1",
                    "-storetype", "PKCS12", "-keystore", store.getPath(),
                    "-storepass", new String(password), "-keypass", new String(password))
                    .redirectErrorStream(true).start();
            String out = new String(keytool.getInputStream().readAllBytes());
            if (keytool.waitFor() != 0) throw new IOException("keytool failed: " + out);
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(store)) {
                keyStore.load(in, password);
            }
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore, password);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(keys.getKeyManagers(), null, null);
            startJdkTls(tls);
            sTls = tls;
            return tls;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        } finally {
            store.delete();
            dir.delete();
        }
    }

    /**
     * Robolectric puts Conscrypt first among the security providers, and the JDK's own TLS classes,
     * which this server runs on, cannot start with its EC parameters: they are started once without it.
     */
    private static void startJdkTls(SSLContext tls) {
        List<Provider> removed = new ArrayList<>();
        List<Integer> positions = new ArrayList<>();
        Provider[] providers = Security.getProviders();
        for (int i = 0; i < providers.length; i++) {
            if (providers[i].getClass().getName().startsWith("org.conscrypt.")) {
                removed.add(providers[i]);
                positions.add(i + 1);
            }
        }
        try {
            for (Provider p : removed) Security.removeProvider(p.getName());
            tls.createSSLEngine();
        } finally {
            for (int i = 0; i < removed.size(); i++) Security.insertProviderAt(removed.get(i), positions.get(i));
        }
    }
}
