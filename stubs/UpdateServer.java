/*
 * Builds the feed from the jar on every request, so its sha256 and size always match the bytes
 * served at the jar path; any other path, and the runtime path when no archive was given, gets a
 * 404 with no body.
 */
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the Welvivo update server (updates.example) and the runtime download host
 * (api.adoptium.net): an HTTPS server on 127.0.0.1:443 that serves the update feed, the client jar
 * and, when one is given, a runtime archive. It prints one ready line, then the path of each
 * request. Started by start-update-server.sh with: key store, client jar, version [runtime zip].
 */
public class UpdateServer {

    private static final String RUNTIME_PATH = "/v3/binary/latest/11/ga/windows/x64/jre/hotspot/normal/eclipse";

    public static void main(String[] args) throws Exception {
        Path jar = Paths.get(args[1]);
        String version = args[2];
        Path runtime = args.length > 3 ? Paths.get(args[3]) : null;

        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream input = Files.newInputStream(Paths.get(args[0]))) {
            keyStore.load(input, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            System.out.println(path);
            byte[] body = null;
            if (path.equals("/downloads/client-update.json")) {
                byte[] served = Files.readAllBytes(jar);
                byte[] hash = sha256(served);
                body = ("{\"version\": \"" + version + "\", "
                    + "\"jarUrl\": \"https://updates.example/downloads/Welvivo-client.jar\", "
                    + "\"sha256\": \"" + String.format("%064x", new BigInteger(1, hash)) + "\", "
                    + "\"size\": " + served.length + "}").getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/downloads/Welvivo-client.jar")) {
                body = Files.readAllBytes(jar);
            } else if (path.equals(RUNTIME_PATH) && runtime != null) {
                body = Files.readAllBytes(runtime);
            }

            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream output = exchange.getResponseBody()) {
                    output.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        System.out.println("Welvivo update server stand-in listening on https://127.0.0.1:443");
    }

    private static byte[] sha256(byte[] bytes) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(bytes);
        } catch (Exception exception) {
            throw new IllegalStateException(exception);
        }
    }
}
