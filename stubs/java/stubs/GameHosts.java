package stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for two outside hosts, over HTTPS on 127.0.0.1:443: the VPN directory
 * (www.vpngate.net, whose /api/iphone/ serves the CSV it is given) and the game's server
 * (wv.bombound.com, serving /android and its scripts from the files it is given). The JVM maps both
 * names here through -Djdk.net.hosts.file and trusts the certificate that the build made with
 * keytool (target/stubs.p12) through -Djavax.net.ssl.trustStore.
 */
public final class GameHosts {
    public static final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private static HttpsServer server;

    public static synchronized void start() throws Exception {
        if (server != null) return;
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream("target/stubs.p12")) { keys.load(input, password); }
        KeyManagerFactory managers = KeyManagerFactory.getInstance("SunX509");
        managers.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(managers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> {
            byte[] body = files.get(exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) { if (body != null) out.write(body); }
        });
        server.start();
    }
}
