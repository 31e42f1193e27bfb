/*
 * Stands in for the app's content server (the host behind config "live_domain", "timelines",
 * R.string.config_domain and the auth base URLs). JDK only, one file, no dependencies.
 *
 * Run from the project root:
 *     java stubs/server/ContentServer.java [port] [dataDir]
 * Defaults: port 18443, dataDir stubs/server/data. It listens on the loopback address only, over
 * HTTPS, as https://localhost:<port>/.
 *
 * Certificate: on start, if target/stub-server/server.p12 (relative to the working directory) is
 * missing, it is generated with keytool: a self-signed RSA certificate for CN=localhost with
 * SAN DNS:localhost, IP:127.0.0.1. From it the server exports, when missing:
 *     target/stub-server/truststore.p12   PKCS12 trust store holding only that certificate
 *     target/stub-server/localhost.pem    the same certificate in PEM (for curl --cacert)
 * Password of both .p12 files: changeit
 * A run or test trusts the server with
 *     -Djavax.net.ssl.trustStore=target/stub-server/truststore.p12
 *     -Djavax.net.ssl.trustStorePassword=changeit -Djavax.net.ssl.trustStoreType=PKCS12
 *
 * Files: GET/HEAD /<path> answers the file dataDir/<path> with a content type from its extension,
 * 404 when there is no such file. The query string is ignored. Story pages under
 * /stories/<feedId>/<storyId>.html also carry the headers x-pugpig-edition: <feedId> and
 * x-pugpig-page: <storyId>, which the app reads before asking /search/item/<feedId>/<storyId>.json.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ContentServer {

    static final String PASSWORD = "changeit";
    static final Path DIR = Path.of("target", "stub-server");
    static final Path KEYSTORE = DIR.resolve("server.p12");
    static final Path TRUSTSTORE = DIR.resolve("truststore.p12");
    static final Path PEM = DIR.resolve("localhost.pem");

    static final Pattern STORY_PAGE = Pattern.compile("/stories/([^/]+)/([^/]+)\\.html");

    static final Map<String, String> TYPES = Map.ofEntries(
            Map.entry("json", "application/json; charset=utf-8"),
            Map.entry("html", "text/html; charset=utf-8"),
            Map.entry("css", "text/css; charset=utf-8"),
            Map.entry("js", "application/javascript; charset=utf-8"),
            Map.entry("xml", "application/xml; charset=utf-8"),
            Map.entry("txt", "text/plain; charset=utf-8"),
            Map.entry("png", "image/png"),
            Map.entry("jpg", "image/jpeg"),
            Map.entry("pdf", "application/pdf"),
            Map.entry("wav", "audio/wav"),
            Map.entry("mp3", "audio/mpeg"),
            Map.entry("zip", "application/zip"));

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18443;
        Path dataDir = Path.of(args.length > 1 ? args[1] : "stubs/server/data").toAbsolutePath().normalize();

        makeCertificate();

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(KEYSTORE.toFile())) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool());

        // Auth endpoints go here, each as its own context ahead of the file context below, e.g.
        // server.createContext("/auth/", ...) for sign_in/, renew_token/, verify_subscription/,
        // register_googleplay_receipt/; "/voucher/" for the voucher provider; "/googleplay/" for
        // the store receipt check (see the bundle's config.json for the base URLs).

        server.createContext("/", exchange -> serveFile(exchange, dataDir));
        server.start();
        System.out.println("Content server on https://localhost:" + port + "/ serving " + dataDir);
    }

    static void serveFile(HttpExchange exchange, Path dataDir) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Path file = dataDir.resolve(path.substring(1)).normalize();
        String method = exchange.getRequestMethod();
        int status;

        if (!method.equals("GET") && !method.equals("HEAD")) {
            status = 405;
            exchange.sendResponseHeaders(status, -1);
        } else if (!file.startsWith(dataDir) || !Files.isRegularFile(file)) {
            status = 404;
            exchange.sendResponseHeaders(status, -1);
        } else {
            String name = file.getFileName().toString();
            String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
            exchange.getResponseHeaders().set("Content-Type", TYPES.getOrDefault(extension, "application/octet-stream"));

            Matcher story = STORY_PAGE.matcher(path);
            if (story.matches()) {
                exchange.getResponseHeaders().set("x-pugpig-edition", story.group(1));
                exchange.getResponseHeaders().set("x-pugpig-page", story.group(2));
            }

            status = 200;
            if (method.equals("HEAD")) {
                exchange.sendResponseHeaders(status, -1);
            } else {
                exchange.sendResponseHeaders(status, Files.size(file));
                try (OutputStream out = exchange.getResponseBody()) {
                    Files.copy(file, out);
                }
            }
        }
        System.out.println(method + " " + exchange.getRequestURI() + " " + status);
        exchange.close();
    }

    /**
     * Generates the key pair and certificate once; the trust store and PEM are exported from it
     * whenever they are missing, so all three always hold the same certificate.
     */
    static void makeCertificate() throws IOException, InterruptedException {
        Files.createDirectories(DIR);
        if (!Files.exists(KEYSTORE)) {
            Files.deleteIfExists(TRUSTSTORE);
            Files.deleteIfExists(PEM);
            keytool("-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-keysize", "2048",
                    "-validity", "3650", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
                    "-keystore", KEYSTORE.toString(), "-storetype", "PKCS12",
                    "-storepass", PASSWORD, "-keypass", PASSWORD);
        }
        if (!Files.exists(PEM)) {
            keytool("-exportcert", "-rfc", "-alias", "localhost", "-keystore", KEYSTORE.toString(),
                    "-storepass", PASSWORD, "-file", PEM.toString());
        }
        if (!Files.exists(TRUSTSTORE)) {
            keytool("-importcert", "-noprompt", "-alias", "localhost", "-file", PEM.toString(),
                    "-keystore", TRUSTSTORE.toString(), "-storetype", "PKCS12", "-storepass", PASSWORD);
        }
    }

    static void keytool(String... args) throws IOException, InterruptedException {
        String[] command = new String[args.length + 1];
        command[0] = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
        System.arraycopy(args, 0, command, 1, args.length);
        Process process = new ProcessBuilder(command).inheritIO().start();
        if (process.waitFor() != 0) {
            throw new IOException("keytool failed: " + String.join(" ", args));
        }
    }
}
