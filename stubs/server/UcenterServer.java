// Stand-in for the game's user-center server at MainActivity.LJ_URL, which can't be had here.
// HTTPS on 127.0.0.1:443 (so it runs as root) with the self-signed certificate for
// ucenter.example in the PKCS12 file given as the first argument. Logins and orders live in
// memory. It is a billing stand-in: no order ever becomes paid.
// Run: java stubs/server/UcenterServer.java stubs/ucenter.p12
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Serves every request under /api through handle, which reads the body, counts the caller as
 * logged in only when its Bearer token is in the shared token set, and turns a null from answer
 * into a 404. A client must call implicitLogin first, since only the token it returns passes
 * checkLogin, createPayOrder and checkPayOrder. createPayOrder stores each new order id with its
 * pay channel in the shared order map, so checkPayOrder finds an order only when given that same
 * channel. Fields are read from the request by a regular expression, not a JSON parser, so a
 * missing field reads as an empty string.
 */
public class UcenterServer {
    static final String WX_APP_ID = "YOUR_WX_APP_ID";
    static final String WX_PARTNER_ID = "1900000000";
    static final String SIGN_KEY = "ucenter-stand-in";
    static final Set<String> tokens = ConcurrentHashMap.newKeySet(); // tokens issued
    static final Map<String, String> orders = new ConcurrentHashMap<>(); // order_id -> pay_channel
    static final AtomicLong lastOrder = new AtomicLong(System.currentTimeMillis());

    public static void main(String[] args) throws Exception {
        char[] password = "ucenter".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[0])) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/api/", UcenterServer::handle);
        server.start();
        System.out.println("ucenter stand-in: https://ucenter.example/api on 127.0.0.1:443");
    }

    static void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        boolean loggedIn = auth != null && auth.startsWith("Bearer ") && tokens.contains(auth.substring(7));
        String path = exchange.getRequestURI().getPath().substring("/api".length());
        String answer;
        try {
            answer = answer(path, body, loggedIn);
        } catch (Exception e) {
            answer = fail("ERROR " + e);
        }
        System.out.println("ucenter: " + path + " " + body + " -> " + (answer == null ? "404" : answer));
        if (answer == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            byte[] out = answer.getBytes(UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, out.length);
            exchange.getResponseBody().write(out);
        }
        exchange.close();
    }

    /** The JSON answer for a path under /api, or null for an unknown path. */
    static String answer(String path, String body, boolean loggedIn) throws Exception {
        switch (path) {
            case "/users/implicitLogin": {
                String device = field(body, "device_id");
                if (device.isEmpty()) {
                    return fail("NO_DEVICE_ID");
                }
                String token = UUID.randomUUID().toString();
                tokens.add(token);
                return ok("{\"access_token\":" + quote(token) + "}");
            }
            case "/users/checkLogin":
                return loggedIn ? ok("{}") : fail("TOKEN_INVALID");
            case "/pays/createPayOrder": {
                String product = field(body, "product_id");
                String channel = field(body, "pay_channel");
                if (!loggedIn) {
                    return fail("TOKEN_INVALID");
                }
                if (product.isEmpty()) {
                    return fail("NO_PRODUCT");
                }
                String orderId = String.valueOf(lastOrder.incrementAndGet());
                String orderInfo;
                if (channel.equals("2")) {
                    orderInfo = wxPayInfo(orderId);
                } else if (channel.equals("5")) {
                    orderInfo = "out_trade_no=" + orderId + "&product_id=" + URLEncoder.encode(product, UTF_8);
                } else {
                    return fail("PAY_CHANNEL_UNKNOWN");
                }
                orders.put(orderId, channel);
                return ok("{\"order_id\":" + quote(orderId) + ",\"order_info\":" + quote(orderInfo) + "}");
            }
            case "/pays/checkPayOrder": {
                String orderId = field(body, "order_id");
                if (!loggedIn) {
                    return fail("TOKEN_INVALID");
                }
                if (!field(body, "pay_channel").equals(orders.get(orderId))) {
                    return fail("ORDER_NOT_FOUND");
                }
                return ok("{\"order_id\":" + quote(orderId) + ",\"pay_status\":0}");
            }
            default:
                return null;
        }
    }

    /** The fields that a WeChat PayReq takes, signed as MD5 over them in key order and the key. */
    static String wxPayInfo(String orderId) throws Exception {
        Map<String, String> info = new TreeMap<>();
        info.put("appid", WX_APP_ID);
        info.put("partnerid", WX_PARTNER_ID);
        info.put("prepayid", "wx" + orderId);
        info.put("noncestr", UUID.randomUUID().toString().replace("-", ""));
        info.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        info.put("package", "Sign=WXPay");
        StringBuilder signed = new StringBuilder();
        StringBuilder json = new StringBuilder();
        for (Map.Entry<String, String> e : info.entrySet()) {
            signed.append(e.getKey()).append('=').append(e.getValue()).append('&');
            json.append(quote(e.getKey())).append(':').append(quote(e.getValue())).append(',');
        }
        signed.append("key=").append(SIGN_KEY);
        byte[] md5 = MessageDigest.getInstance("MD5").digest(signed.toString().getBytes(UTF_8));
        json.append("\"sign\":").append(quote(HexFormat.of().withUpperCase().formatHex(md5)));
        return "{" + json + "}";
    }

    /** A top-level string or number field of the flat JSON objects that MainActivity posts. */
    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^,}\\s]*))").matcher(json);
        if (!m.find()) {
            return "";
        }
        return m.group(1) != null ? m.group(1) : m.group(2);
    }

    static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static String ok(String data) {
        return "{\"result\":\"OK\",\"data\":" + data + "}";
    }

    static String fail(String result) {
        return "{\"result\":" + quote(result) + "}";
    }
}
