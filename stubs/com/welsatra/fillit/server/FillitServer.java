package com.welsatra.fillit.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * STAND-IN for the game's own server (Fillit_Server), which is not available here.
 * It answers the two calls the app makes, on the JDK's com.sun.net.httpserver:
 * LoginServlet records a device's MAC, GetPrePayIdServlet makes a prepay order for WeChat Pay.
 * It grants nothing itself: paying stays with WeChat, which is not here either.
 * Start it with {@code new FillitServer(port).start()} or {@code java ... FillitServer <port>},
 * then point the app at it with the system property fillit.server=http://127.0.0.1:<port>.
 */
public class FillitServer {
    static final String APP_ID = "YOUR_WECHAT_APP_ID";
    static final String PARTNER_ID = "1900000109";
    static final String SIGN_KEY = "fillit-stand-in-key";

    private final HttpServer server;
    private final AtomicLong orders = new AtomicLong();
    private final SecureRandom random = new SecureRandom();
    /** MAC addresses reported to LoginServlet, in order. */
    public final List<String> logins = new ArrayList<String>();

    public FillitServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/Fillit_Server/LoginServlet", this::login);
        server.createContext("/Fillit_Server/GetPrePayIdServlet", this::prepay);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The value for the app's fillit.server property. */
    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    private void login(HttpExchange exchange) throws IOException {
        String mac = query(exchange).get("mac");
        if (mac == null || !mac.matches("([0-9a-f]{2}-){5}[0-9a-f]{2}")) {
            answer(exchange, 400, "bad mac");
            return;
        }
        synchronized (logins) {
            logins.add(mac);
        }
        answer(exchange, 200, "ok");
    }

    private void prepay(HttpExchange exchange) throws IOException {
        Map<String, String> q = query(exchange);
        String amount = q.get("amount");
        if (amount == null || !amount.matches("\\d+")) {
            answer(exchange, 400, "bad amount");
            return;
        }
        // The fields WeChat Pay's PayReq takes, signed in their key order.
        String[][] fields = {
                {"appid", APP_ID},
                {"noncestr", Long.toHexString(random.nextLong())},
                {"package", "Sign=WXPay"},
                {"partnerid", PARTNER_ID},
                {"prepayid", "wx" + System.currentTimeMillis() + orders.incrementAndGet()},
                {"timestamp", String.valueOf(System.currentTimeMillis() / 1000)}};
        StringBuilder signed = new StringBuilder();
        StringBuilder json = new StringBuilder("{");
        for (String[] field : fields) {
            signed.append(field[0]).append('=').append(field[1]).append('&');
            json.append('"').append(field[0]).append("\":\"").append(field[1]).append("\",");
        }
        json.append("\"sign\":\"").append(md5(signed + "key=" + SIGN_KEY)).append("\"}");
        answer(exchange, 200, json.toString());
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> map = new HashMap<String, String>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return map;
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        FillitServer server = new FillitServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        server.start();
        System.out.println("Fillit_Server stand-in at " + server.baseUrl());
    }
}
