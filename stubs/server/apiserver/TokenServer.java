/*
 * Stand-in for the sign-in services' token endpoints, which can't be had here: Kakao's
 * POST /oauth/token (refresh token to access token) and Google's POST /oauth2/v4/token (server auth
 * code to access token). It serves them over TLS on 127.0.0.1:443 for the names in
 * stubs/server/hosts, with the certificate in stubs/server/tokens.p12, answers each exchange with a
 * new access token, refuses what those endpoints refuse with 400 and {"error": ...}, and keeps the
 * tokens it issued. AppHost starts it beside the API server replacement.
 */
package apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class TokenServer {
    /** The access tokens issued so far, oldest first. */
    public final List<String> issued = new CopyOnWriteArrayList<>();
    private final HttpsServer https;

    public TokenServer(int port, Path keyStore, String password) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStore)) {
            ks.load(in, password.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/oauth/token", ex -> exchange(ex, "refresh_token", "refresh_token", "kakao"));
        https.createContext("/oauth2/v4/token", ex -> exchange(ex, "authorization_code", "code", "google"));
    }

    public void start() {
        https.start();
    }

    /** Answers one exchange: the grant type and the field that carries what is exchanged must match. */
    private void exchange(HttpExchange ex, String grantType, String grantField, String prefix) throws IOException {
        Map<String, String> p = ApiServer.form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String error = null;
        if (!"POST".equals(ex.getRequestMethod())) {
            error = "invalid_request";
        } else if (!grantType.equals(p.get("grant_type"))) {
            error = "unsupported_grant_type";
        } else if (p.getOrDefault("client_id", "").isEmpty()) {
            error = "invalid_client";
        } else if (p.getOrDefault(grantField, "").isEmpty()) {
            error = "invalid_grant";
        }
        byte[] body;
        if (error != null) {
            body = ApiServer.json(Map.of("error", error));
        } else {
            String token = prefix + "-access-" + UUID.randomUUID();
            issued.add(token);
            body = ApiServer.json(Map.of("access_token", token, "token_type", "bearer", "expires_in", 21599));
        }
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(error == null ? 200 : 400, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
