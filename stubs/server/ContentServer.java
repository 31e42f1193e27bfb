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
 * 404 when there is no such file. The query string is ignored. A file is fresh for 3 seconds
 * (Cache-Control: max-age=3, with the Date header the server sends), so the app's cache serves
 * it again within that time and revalidates it after, or falls back to it offline. Story pages under
 * /stories/<feedId>/<storyId>.html also carry the headers x-pugpig-edition: <feedId> and
 * x-pugpig-page: <storyId>, which the app reads before asking /search/item/<feedId>/<storyId>.json.
 *
 * Auth: checks against the files in dataDir/auth/ (users.txt, vouchers.txt, tokens.txt,
 * purchases.txt, clients.txt; each says its fields), read at start. The tokens, codes and receipt
 * links it issues live in memory until it stops. Parameters come from the query and the form body.
 * Answers are XML unless said:
 *   GET  /auth/sign_in/?username=&password=[&uuid=]  <token>T</token> | <error message=".."/>
 *   GET  /voucher/sign_in/?code=[&uuid=]             the same, for a voucher code
 *   GET  /{auth,voucher}/renew_token/?token=         a new token for a token of that provider,
 *        expired or not, while the account/voucher is still valid; the old one stops working
 *   GET  /{auth,voucher}/verify_subscription/?token= <subscription state="active|inactive"
 *        message=".."> with <issues><issue>feed id</issue>..</issues> when not every feed is
 *        allowed and, for an account with userinfo, <userinfo><category scheme=".." term=".."/>
 *        ..</userinfo>; <error message=".."/> for an unknown or expired token
 *   POST /auth/receipt_postback_googleplay/  token, receipt (base64 of the app's receipt JSON):
 *        links the receipt's valid purchases to the account, answers its <subscription>
 *   POST /auth/register_googleplay_receipt/  the same, answering an HTML page (shown in a WebView);
 *        without a token the page is a sign-in form that posts receipt, username and password back
 *   POST /googleplay/verify_subscription     receipt: <subscription> from the purchases alone;
 *        a valid subscription allows every feed, else the valid in-app product ids are the issues
 *   GET  /oauth/authorize?response_type=code|token&client_id=&redirect_uri=[&code_challenge=
 *        &code_challenge_method=S256][&state=]   HTML sign-in form (a users.txt account); POSTing
 *        it redirects (302) to redirect_uri?code=.. (code: PKCE S256 required) or ?access_token=..
 *   POST /oauth/token  grant_type=authorization_code&code=&code_verifier=&client_id= or
 *        grant_type=refresh_token&refresh_token=&client_id=  JSON {"access_token","token_type",
 *        "expires_in","refresh_token"} (both tokens new, the old ones spent), or 400 {"error":".."}
 * Access tokens last an hour; a user's linked valid store subscription makes the account active.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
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
        if (args.length > 0 && args[0].equals("--certificate")) {
            // The build makes the certificate and trust store before the tests' JVM starts.
            makeCertificate();
            return;
        }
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

        // Auth endpoints, each as its own context ahead of the file context below (see the
        // bundle's config.json for the base URLs).
        Auth auth = new Auth(dataDir.resolve("auth"));
        server.createContext("/auth/", exchange -> auth.handle(exchange, "/auth/", "user"));
        server.createContext("/voucher/", exchange -> auth.handle(exchange, "/voucher/", "voucher"));
        server.createContext("/googleplay/", auth::handleGooglePlay);
        server.createContext("/oauth/", auth::handleOAuth);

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
        } else if (!file.startsWith(dataDir) || file.startsWith(dataDir.resolve("auth")) || !Files.isRegularFile(file)) {
            // (the auth data files, passwords included, are never served)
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

            exchange.getResponseHeaders().set("Cache-Control", "max-age=3");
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

    /**
     * The auth side: own-server sign-in and vouchers, store receipts, OAuth. A subject is
     * "user:<username>" or "voucher:<code>".
     */
    static final class Auth {
        static final long TOKEN_SECONDS = 3600;

        record Token(String subject, Instant expires) { }
        record Code(String subject, String clientId, String challenge) { }
        record Purchase(String productId, String type, LocalDate lastDay) { }

        final Map<String, String[]> users = new HashMap<>();
        final Map<String, String[]> vouchers = new HashMap<>();
        final Map<String, Purchase> purchases = new HashMap<>();
        final Map<String, String> clients = new HashMap<>();
        final Map<String, Token> tokens = new ConcurrentHashMap<>();
        // OAuth refresh token -> subject|client, authorization code -> grant
        final Map<String, String[]> refreshTokens = new ConcurrentHashMap<>();
        final Map<String, Code> codes = new ConcurrentHashMap<>();
        // purchase token -> subject it is linked to
        final Map<String, String> links = new ConcurrentHashMap<>();
        final SecureRandom random = new SecureRandom();

        Auth(Path dir) throws IOException {
            for (String[] f : rows(dir.resolve("users.txt"), 6)) users.put(f[0], f);
            for (String[] f : rows(dir.resolve("vouchers.txt"), 4)) vouchers.put(f[0], f);
            for (String[] f : rows(dir.resolve("tokens.txt"), 3)) tokens.put(f[0], new Token(f[1], Instant.parse(f[2])));
            for (String[] f : rows(dir.resolve("purchases.txt"), 4)) {
                purchases.put(f[0], new Purchase(f[1], f[2], f[3].equals("-") ? null : LocalDate.parse(f[3])));
            }
            for (String[] f : rows(dir.resolve("clients.txt"), 2)) clients.put(f[0], f[1]);
        }

        static List<String[]> rows(Path file, int fields) throws IOException {
            List<String[]> rows = new ArrayList<>();
            for (String line : Files.readAllLines(file)) {
                if (line.isBlank() || line.startsWith("#")) continue;
                String[] f = line.split("\\|", -1);
                if (f.length != fields) throw new IOException(file + ": expected " + fields + " fields: " + line);
                for (int i = 0; i < f.length; i++) f[i] = f[i].trim();
                rows.add(f);
            }
            return rows;
        }

        //region own-server sign-in and vouchers
        void handle(HttpExchange exchange, String base, String kind) throws IOException {
            String action = exchange.getRequestURI().getPath().substring(base.length()).replaceAll("/$", "");
            Map<String, String> p = params(exchange);
            switch (action) {
                case "sign_in" -> {
                    String subject = kind.equals("voucher") ? voucherSignIn(p.get("code")) : userSignIn(p.get("username"), p.get("password"));
                    reply(exchange, 200, "application/xml", subject.startsWith("!") ? error(subject.substring(1)) : "<token>" + issue(subject) + "</token>");
                }
                case "renew_token" -> {
                    Token old = tokens.get(p.getOrDefault("token", ""));
                    if (old == null || !old.subject().startsWith(kind + ":") || !subjectValid(old.subject())) {
                        reply(exchange, 200, "application/xml", error("Please sign in again."));
                    } else {
                        tokens.remove(p.get("token"));
                        reply(exchange, 200, "application/xml", "<token>" + issue(old.subject()) + "</token>");
                    }
                }
                case "verify_subscription" -> {
                    String subject = liveSubject(p.get("token"), kind);
                    reply(exchange, 200, "application/xml", subject == null ? error("Your session has expired. Please sign in again.") : subscription(subject));
                }
                case "receipt_postback_googleplay", "register_googleplay_receipt" -> {
                    if (!exchange.getRequestMethod().equals("POST")) {
                        reply(exchange, 405, "text/plain", "POST only");
                        return;
                    }
                    String subject = liveSubject(p.get("token"), "user");
                    // the registration page's own sign-in form sends an account's credentials instead
                    if (subject == null && action.equals("register_googleplay_receipt") && p.containsKey("username")) {
                        String signedIn = userSignIn(p.get("username"), p.get("password"));
                        subject = signedIn.startsWith("!") ? null : signedIn;
                    }
                    String problem = subject == null ? "Please sign in to link your subscription." : link(subject, p.get("receipt"));
                    if (action.equals("receipt_postback_googleplay")) {
                        reply(exchange, 200, "application/xml", problem != null ? error(problem) : subscription(subject));
                    } else {
                        reply(exchange, problem != null ? 400 : 200, "text/html", "<!DOCTYPE html><html><body><h1>"
                                + (problem != null ? "Not linked</h1><p>" + esc(problem) : "Subscription linked</h1><p>Your Google Play subscription is now part of the account " + esc(subject.substring(5)) + ".")
                                + "</p>" + (subject == null ? "<form method=\"post\"><input type=\"hidden\" name=\"receipt\" value=\"" + esc(p.getOrDefault("receipt", ""))
                                + "\"><input name=\"username\" type=\"email\"><input name=\"password\" type=\"password\"><button>Sign in and link</button></form>" : "")
                                + "</body></html>");
                    }
                }
                default -> reply(exchange, 404, "text/plain", "Not found");
            }
        }

        /** The subject, or "!" and the reason it is refused. */
        String userSignIn(String username, String password) {
            String[] user = users.get(username == null ? "" : username.trim());
            return user != null && user[1].equals(password) ? "user:" + user[0] : "!Incorrect email address or password.";
        }

        String voucherSignIn(String code) {
            String[] voucher = vouchers.get(code == null ? "" : code.trim());
            if (voucher == null) return "!That voucher code is not recognised.";
            return withinDate(LocalDate.parse(voucher[1])) ? "voucher:" + voucher[0] : "!That voucher code has expired.";
        }

        boolean subjectValid(String subject) {
            String id = subject.substring(subject.indexOf(':') + 1);
            return subject.startsWith("user:") ? users.containsKey(id) : vouchers.containsKey(id) && withinDate(LocalDate.parse(vouchers.get(id)[1]));
        }

        /** The subject of an unexpired token of the given kind, else null. */
        String liveSubject(String token, String kind) {
            Token t = tokens.get(token == null ? "" : token);
            return t != null && t.subject().startsWith(kind + ":") && t.expires().isAfter(Instant.now()) ? t.subject() : null;
        }

        String issue(String subject) {
            String token = randomString();
            tokens.put(token, new Token(subject, Instant.now().plusSeconds(TOKEN_SECONDS)));
            return token;
        }

        String subscription(String subject) {
            String id = subject.substring(subject.indexOf(':') + 1);
            if (subject.startsWith("voucher:")) {
                String[] v = vouchers.get(id);
                boolean valid = withinDate(LocalDate.parse(v[1]));
                return subscriptionXml(valid, valid ? v[2] : "*", valid ? v[3] : "That voucher code has expired.", "");
            }
            String[] user = users.get(id);
            for (Map.Entry<String, String> link : links.entrySet()) {
                Purchase purchase = purchases.get(link.getKey());
                if (link.getValue().equals(subject) && purchase.type().equals("subs") && purchaseValid(purchase)) {
                    return subscriptionXml(true, "*", "Your Google Play subscription is active.", user[5]);
                }
            }
            return subscriptionXml(user[2].equals("active"), user[3], user[4], user[5]);
        }

        /** The userinfo is "scheme term" categories, separated by ";". */
        static String subscriptionXml(boolean active, String issues, String message, String userinfo) {
            StringBuilder xml = new StringBuilder("<subscription state=\"" + (active ? "active" : "inactive") + "\" message=\"" + esc(message) + "\">");
            if (!issues.equals("*")) {
                xml.append("<issues>");
                for (String issue : issues.split(",")) {
                    if (!issue.isBlank()) xml.append("<issue>").append(esc(issue.trim())).append("</issue>");
                }
                xml.append("</issues>");
            }
            if (!userinfo.isBlank()) {
                xml.append("<userinfo>");
                for (String category : userinfo.split(";")) {
                    String[] f = category.trim().split("\\s+", 2);
                    xml.append("<category scheme=\"").append(esc(f[0])).append("\" term=\"").append(esc(f[1])).append("\"/>");
                }
                xml.append("</userinfo>");
            }
            return xml.append("</subscription>").toString();
        }

        /** Links the receipt's valid purchases to the subject; the reason when it cannot. */
        String link(String subject, String receipt) {
            List<String> valid = validPurchases(receipt);
            if (valid.isEmpty()) return "There is no valid Google Play purchase to link.";
            for (String token : valid) {
                String owner = links.get(token);
                if (owner != null && !owner.equals(subject)) return "This Google Play purchase is linked to another account.";
            }
            for (String token : valid) links.put(token, subject);
            return null;
        }
        //endregion

        //region store receipts
        void handleGooglePlay(HttpExchange exchange) throws IOException {
            if (!exchange.getRequestURI().getPath().equals("/googleplay/verify_subscription")) {
                reply(exchange, 404, "text/plain", "Not found");
            } else if (!exchange.getRequestMethod().equals("POST")) {
                reply(exchange, 405, "text/plain", "POST only");
            } else {
                List<String> valid = validPurchases(params(exchange).get("receipt"));
                List<String> owned = new ArrayList<>();
                boolean subscribed = false;
                for (String token : valid) {
                    Purchase purchase = purchases.get(token);
                    subscribed |= purchase.type().equals("subs");
                    if (purchase.type().equals("inapp")) owned.add(purchase.productId());
                }
                reply(exchange, 200, "application/xml", subscribed
                        ? subscriptionXml(true, "*", "Your Google Play subscription is active.", "")
                        : owned.isEmpty() ? subscriptionXml(false, "*", "No active Google Play subscription.", "")
                        : subscriptionXml(false, String.join(",", owned), "No active Google Play subscription.", ""));
            }
        }

        /**
         * Purchase tokens of the receipt (base64 of [{"r": purchase JSON, "s": signature}, ..])
         * that are known with the same product id and not past their last day.
         */
        List<String> validPurchases(String receipt) {
            List<String> valid = new ArrayList<>();
            try {
                String json = new String(Base64.getDecoder().decode(receipt == null ? "" : receipt), StandardCharsets.UTF_8);
                if (json.isBlank()) return valid;
                for (Object entry : (List<?>) new Json(json).value()) {
                    Map<?, ?> r = (Map<?, ?>) ((Map<?, ?>) entry).get("r");
                    Object token = r.get("purchaseToken");
                    Purchase purchase = purchases.get(token);
                    if (purchase != null && purchase.productId().equals(r.get("productId")) && purchaseValid(purchase)) {
                        valid.add((String) token);
                    }
                }
            } catch (RuntimeException e) {
                System.out.println("Unreadable receipt: " + e);
                valid.clear();
            }
            return valid;
        }

        static boolean purchaseValid(Purchase purchase) {
            return purchase.lastDay() == null || withinDate(purchase.lastDay());
        }
        //endregion

        //region OAuth
        void handleOAuth(HttpExchange exchange) throws IOException {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> p = params(exchange);
            if (path.equals("/oauth/authorize")) {
                String type = p.getOrDefault("response_type", "");
                String redirect = p.get("redirect_uri");
                boolean pkce = "S256".equals(p.get("code_challenge_method")) && p.get("code_challenge") != null;
                if (redirect == null || !redirect.equals(clients.get(p.getOrDefault("client_id", "")))
                        || !(type.equals("token") || type.equals("code") && pkce)) {
                    reply(exchange, 400, "text/plain", "Unknown client or redirect URI, or not response_type=token or code with an S256 code_challenge");
                    return;
                }
                String subject = exchange.getRequestMethod().equals("POST") ? userSignIn(p.get("username"), p.get("password")) : null;
                if (subject == null || subject.startsWith("!")) {
                    reply(exchange, 200, "text/html", signInPage(p, subject == null ? null : subject.substring(1)));
                    return;
                }
                String result;
                if (type.equals("code")) {
                    String code = randomString();
                    codes.put(code, new Code(subject, p.get("client_id"), p.get("code_challenge")));
                    result = "code=" + enc(code);
                } else {
                    result = "access_token=" + enc(issue(subject));
                }
                if (p.get("state") != null) result += "&state=" + enc(p.get("state"));
                exchange.getResponseHeaders().set("Location", redirect + (redirect.contains("?") ? "&" : "?") + result);
                reply(exchange, 302, "text/plain", "");
            } else if (path.equals("/oauth/token") && exchange.getRequestMethod().equals("POST")) {
                String client = p.getOrDefault("client_id", "");
                String subject = null;
                if (!clients.containsKey(client)) {
                    reply(exchange, 400, "application/json", "{\"error\":\"invalid_client\"}");
                    return;
                } else if ("authorization_code".equals(p.get("grant_type"))) {
                    Code code = codes.remove(p.getOrDefault("code", ""));
                    if (code != null && code.clientId().equals(client) && code.challenge().equals(challenge(p.getOrDefault("code_verifier", "")))) {
                        subject = code.subject();
                    }
                } else if ("refresh_token".equals(p.get("grant_type"))) {
                    String[] grant = refreshTokens.remove(p.getOrDefault("refresh_token", ""));
                    if (grant != null && grant[1].equals(client) && subjectValid(grant[0])) {
                        subject = grant[0];
                    }
                } else {
                    reply(exchange, 400, "application/json", "{\"error\":\"unsupported_grant_type\"}");
                    return;
                }
                if (subject == null) {
                    reply(exchange, 400, "application/json", "{\"error\":\"invalid_grant\"}");
                } else {
                    String refreshToken = randomString();
                    refreshTokens.put(refreshToken, new String[]{subject, client});
                    reply(exchange, 200, "application/json", "{\"access_token\":\"" + issue(subject) + "\",\"token_type\":\"Bearer\",\"expires_in\":"
                            + TOKEN_SECONDS + ",\"refresh_token\":\"" + refreshToken + "\"}");
                }
            } else {
                reply(exchange, 404, "text/plain", "Not found");
            }
        }

        /** The form posts back every authorize parameter with the username and password. */
        static String signInPage(Map<String, String> p, String problem) {
            StringBuilder html = new StringBuilder("<!DOCTYPE html><html><body><h1>Sign in</h1>");
            if (problem != null) html.append("<p>").append(esc(problem)).append("</p>");
            html.append("<form method=\"post\" action=\"/oauth/authorize\">");
            for (Map.Entry<String, String> e : p.entrySet()) {
                if (!e.getKey().equals("username") && !e.getKey().equals("password")) {
                    html.append("<input type=\"hidden\" name=\"").append(esc(e.getKey())).append("\" value=\"").append(esc(e.getValue())).append("\">");
                }
            }
            return html.append("<input name=\"username\" type=\"email\"><input name=\"password\" type=\"password\">")
                    .append("<button type=\"submit\">Sign in</button></form></body></html>").toString();
        }

        /** PKCE S256: unpadded base64url of the SHA-256 of the verifier. */
        static String challenge(String verifier) {
            try {
                byte[] hash = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
                return Base64.getUrlEncoder().withoutPadding().encodeToString(hash);
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }
        //endregion

        //region helpers
        String randomString() {
            byte[] bytes = new byte[24];
            random.nextBytes(bytes);
            return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        }

        static boolean withinDate(LocalDate lastDay) {
            return !LocalDate.now(ZoneOffset.UTC).isAfter(lastDay);
        }

        /** Query parameters, then form body parameters over them; malformed ones are left out. */
        static Map<String, String> params(HttpExchange exchange) throws IOException {
            Map<String, String> p = new LinkedHashMap<>();
            String query = exchange.getRequestURI().getRawQuery();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String part : ((query == null ? "" : query) + "&" + body).split("&")) {
                int eq = part.indexOf('=');
                try {
                    if (eq > 0) {
                        p.put(URLDecoder.decode(part.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
                    }
                } catch (IllegalArgumentException e) {
                    // a malformed %-escape: the parameter is left out
                }
            }
            return p;
        }

        static String error(String message) {
            return "<error message=\"" + esc(message) + "\"/>";
        }

        static String esc(String s) {
            return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
        }

        static String enc(String s) {
            return URLEncoder.encode(s, StandardCharsets.UTF_8);
        }

        /** Logs the path without the query, which may hold a password. */
        static void reply(HttpExchange exchange, int status, String type, String body) throws IOException {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            if (bytes.length > 0) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            }
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " " + status);
            exchange.close();
        }
        //endregion
    }

    /** Minimal JSON reader: objects become Maps, arrays Lists, strings Strings, other values their text. */
    static final class Json {
        final String s;
        int i;

        Json(String s) {
            this.s = s;
        }

        Object value() {
            skip();
            char c = s.charAt(i);
            if (c == '{' || c == '[') {
                boolean object = c == '{';
                Map<String, Object> map = new LinkedHashMap<>();
                List<Object> list = new ArrayList<>();
                i++;
                skip();
                if (s.charAt(i) == (object ? '}' : ']')) {
                    i++;
                } else {
                    do {
                        skip();
                        if (object) {
                            String key = string();
                            skip();
                            expect(':');
                            map.put(key, value());
                        } else {
                            list.add(value());
                        }
                        skip();
                    } while (s.charAt(i++) == ',');
                    if (s.charAt(i - 1) != (object ? '}' : ']')) throw new IllegalArgumentException("Bad JSON at " + i);
                }
                return object ? map : list;
            }
            if (c == '"') return string();
            int start = i;
            while (i < s.length() && ",}] \t\r\n".indexOf(s.charAt(i)) < 0) i++;
            return s.substring(start, i);
        }

        String string() {
            expect('"');
            StringBuilder b = new StringBuilder();
            char c;
            while ((c = s.charAt(i++)) != '"') {
                if (c == '\\') {
                    c = s.charAt(i++);
                    switch (c) {
                        case 'n' -> b.append('\n');
                        case 't' -> b.append('\t');
                        case 'r' -> b.append('\r');
                        case 'b' -> b.append('\b');
                        case 'f' -> b.append('\f');
                        case 'u' -> {
                            b.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                            i += 4;
                        }
                        default -> b.append(c);
                    }
                } else {
                    b.append(c);
                }
            }
            return b.toString();
        }

        void skip() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        void expect(char c) {
            if (s.charAt(i++) != c) throw new IllegalArgumentException("Expected " + c + " at " + (i - 1));
        }
    }
}
