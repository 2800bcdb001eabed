/*
 * Stand-in for the purchase backend (see README): a small HTTP server on 127.0.0.1 with the API of
 * CalculatedMobileApiService. It checks the Basic credential and serves countries, products and
 * product listings from stubs/resources/backend/data.json. Its licence side always refuses: it
 * knows no legacy account, refuses every sign-up claim (one without evidence as malformed) and
 * validates no subscription token.
 * The app reaches it through the system property InAppPurchaseManager reads (API_URL_PROPERTY).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * start() reads the data once, binds the server to port 0 so the system picks a free loopback
 * port, and sends every path to handle; url() then reports that port. handle reads the body first
 * and answers 401 unless the Authorization header equals "Basic " plus the Base64 of the data's
 * username:password. It closes the exchange on every path. route matches /countries first; other
 * paths need an application id that exists in the data, or they get 404. Results go out as
 * {"result": ...} with 200, errors as {"statusCode", "result": {"error"}}, and a JSONException
 * becomes 500.
 */
public final class PurchaseBackendServer {

    public static final String API_URL_PROPERTY = "carmencita.api.url";

    private static final Pattern APPLICATION_PATH =
            Pattern.compile("/platforms/android/applications/([^/]+)/(.+)");

    private final HttpServer server;
    private final JSONObject data;

    private PurchaseBackendServer(HttpServer server, JSONObject data) {
        this.server = server;
        this.data = data;
    }

    /** Starts the server on a free loopback port. */
    public static PurchaseBackendServer start() throws IOException, JSONException {
        JSONObject data;
        try (InputStream input = PurchaseBackendServer.class.getResourceAsStream("/backend/data.json")) {
            data = new JSONObject(new String(input.readAllBytes(), StandardCharsets.UTF_8));
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        PurchaseBackendServer backend = new PurchaseBackendServer(server, data);
        server.createContext("/", backend::handle);
        server.start();
        return backend;
    }

    /** The base URL the app's API setting takes. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (!authorized(exchange.getRequestHeaders().getFirst("Authorization"))) {
                sendError(exchange, 401, "Unauthorized.");
                return;
            }
            route(exchange, exchange.getRequestMethod(), exchange.getRequestURI().getPath(), body);
        } catch (JSONException e) {
            sendError(exchange, 500, e.getMessage());
        } finally {
            exchange.close();
        }
    }

    private boolean authorized(String header) throws JSONException {
        JSONObject credential = data.getJSONObject("credential");
        String expected = credential.getString("username") + ":" + credential.getString("password");
        return ("Basic " + Base64.getEncoder().encodeToString(expected.getBytes(StandardCharsets.ISO_8859_1))).equals(header);
    }

    private void route(HttpExchange exchange, String method, String path, String body) throws IOException, JSONException {
        if (method.equals("GET") && path.equals("/countries")) {
            sendResult(exchange, new JSONObject().put("countries", data.getJSONArray("countries")));
            return;
        }
        Matcher matcher = APPLICATION_PATH.matcher(path);
        JSONObject application = matcher.matches() ? data.getJSONObject("applications").optJSONObject(matcher.group(1)) : null;
        if (application == null) {
            sendError(exchange, 404, "Not found.");
            return;
        }
        String rest = matcher.group(2);
        if (method.equals("GET") && rest.equals("products")) {
            sendResult(exchange, new JSONObject().put("products", application.getJSONArray("products")));
        } else if (method.equals("GET") && rest.equals("product-listings")) {
            sendResult(exchange, new JSONObject().put("productListings", application.getJSONArray("productListings")));
        } else if (method.equals("POST") && rest.equals("legacy-accesses/applications/sign-in")) {
            sendError(exchange, 403, "No legacy access exists for this account.");
        } else if (method.equals("POST") && rest.equals("legacy-accesses/applications/sign-up")) {
            sendError(exchange, 400, hasEvidence(new JSONObject(body))
                    ? "The claim could not be verified." : "The claim carries no evidence.");
        } else if (method.equals("DELETE") && rest.startsWith("legacy-accesses/applications/emails/")) {
            sendError(exchange, 404, "No legacy access exists for this e-mail address.");
        } else if (method.equals("GET") && rest.startsWith("purchases/subscriptions/")) {
            sendError(exchange, 404, "No subscription exists for this token.");
        } else {
            sendError(exchange, 404, "Not found.");
        }
    }

    /** A claim names an order, an in-app purchase or an install; a request with none is malformed. */
    private static boolean hasEvidence(JSONObject claim) {
        return claim.has("orderId") && claim.has("countryCode")
                || claim.has("productName") && claim.has("purchaseToken")
                || claim.has("installationId");
    }

    private static void sendResult(HttpExchange exchange, JSONObject result) throws IOException, JSONException {
        send(exchange, 200, new JSONObject().put("result", result));
    }

    private static void sendError(HttpExchange exchange, int status, String message) throws IOException {
        try {
            send(exchange, status, new JSONObject().put("statusCode", status).put("result", new JSONObject().put("error", message)));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static void send(HttpExchange exchange, int status, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }
}
