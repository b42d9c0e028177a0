// Stand-in for the service's API server and the payment server, which can't be had here (see README).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A small HTTP server on 127.0.0.1 for every API endpoint WaldNDK names (/api/NAME.php) and the
 * payment server's /payment/card/approval.
 * API calls are form posts signed with "sig": the SHA-256 hex of the other fields as "name=value",
 * sorted by name and joined with '&amp;'. A bad signature is refused (403, body "error").
 * Answers come from what was sent and what the server stored: stamps add up per store and
 * customer, a coupon can be used once, tokens, location consents, orders and addresses are
 * recorded, and app info is the settings file stubs/server/app_info.json.
 * The licence URL always refuses. Card approval answers unpaid unless approve() was called for the
 * order.
 */
public class StandInServer {

    public final Map<String, Integer> stamps = new HashMap<>();
    public final Set<String> usedCoupons = new HashSet<>();
    public final Map<String, String> tokens = new LinkedHashMap<>();
    public final Map<String, String> locationConsents = new LinkedHashMap<>();
    public final List<Map<String, String>> orders = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    public final List<Map<String, String>> addresses = new ArrayList<>();
    public final Set<String> approvedOrders = new HashSet<>();
    public final List<String> cardRequests = Collections.synchronizedList(new ArrayList<String>());
    public String appInfoFile = "stubs/server/app_info.json";

    private final HttpServer server;

    public StandInServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** A test's own call: the card payment of this order is approved. */
    public void approve(String orderId) {
        approvedOrders.add(orderId);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        try {
            if (path.equals("/payment/card/approval")) {
                answer(exchange, 200, cardApproval(body));
                return;
            }
            Matcher api = Pattern.compile("/api/(\\w+)\\.php").matcher(path);
            if (!api.matches() || api.group(1).equals("license")) {
                answer(exchange, api.matches() ? 403 : 404, "error");
                return;
            }
            Map<String, String> form = parseForm(body);
            String sig = form.remove("sig");
            if (sig == null || !sig.equals(signature(form))) {
                answer(exchange, 403, "error");
                return;
            }
            answer(exchange, 200, call(api.group(1), form));
        } catch (RuntimeException e) {
            answer(exchange, 400, "error");
        }
    }

    private synchronized String call(String name, Map<String, String> form) throws IOException {
        switch (name) {
            case "app_info":
                return new String(Files.readAllBytes(Paths.get(appInfoFile)), StandardCharsets.UTF_8);
            case "stamp":
            case "stamp2": {
                String customer = form.get("store_id") + "/" + form.get("customer_tel");
                int total = stamps.getOrDefault(customer, 0) + Integer.parseInt(form.get("stamp_cnt"));
                stamps.put(customer, total);
                form.put("stamp_total", String.valueOf(total));
                return json("OK", form);
            }
            case "coupon_use":
            case "coupon_use2":
                return json(usedCoupons.add(form.get("store_id") + "/" + form.get("cp_coupon_code")) ? "OK" : "USED", form);
            case "register_token":
                tokens.put(form.get("device_token"), form.get("client_os"));
                return json("OK", form);
            case "location_permission":
                locationConsents.put(form.get("device_token"), form.get("client_os"));
                return json("OK", form);
            case "order_history":
                orders.add(form);
                form.put("count", String.valueOf(orders.size()));
                return json("OK", form);
            case "order_history_addr":
                addresses.add(form);
                form.put("count", String.valueOf(addresses.size()));
                return json("OK", form);
            default:
                throw new IllegalArgumentException(name);
        }
    }

    private synchronized String cardApproval(String body) {
        String orderId = field(body, "ordrId");
        String otc = field(body, "otcNum");
        cardRequests.add(orderId);
        boolean paid = approvedOrders.contains(orderId) && otc != null;
        String txDate = paid ? new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) : "";
        return "{\"success\":" + paid + ",\"data\":{\"resultMsg\":\"" + (paid ? "approved" : "unpaid")
                + "\",\"ordrId\":" + quote(orderId) + "},\"txDate\":\"" + txDate + "\"}";
    }

    public static String signature(Map<String, String> fields) {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> field : new TreeMap<>(fields).entrySet()) {
            text.append(text.length() > 0 ? "&" : "").append(field.getKey()).append('=').append(field.getValue());
        }
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.toString().getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    private static String json(String result, Map<String, String> fields) {
        StringBuilder out = new StringBuilder("{\"result\":\"" + result + "\"");
        for (Map.Entry<String, String> field : fields.entrySet()) {
            out.append(',').append(quote(field.getKey())).append(':').append(quote(field.getValue()));
        }
        return out.append('}').toString();
    }

    private static String quote(String text) {
        return text == null ? "null" : "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", body.startsWith("{") ? "application/json; charset=utf-8" : "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
