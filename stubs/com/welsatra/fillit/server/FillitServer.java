package com.welsatra.fillit.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN for the game's own server (Fillit_Server), which is not available here.
 * It answers the two calls the app makes: LoginServlet records a device's MAC,
 * GetPrePayIdServlet makes a prepay order for WeChat Pay. It grants nothing itself:
 * paying stays with WeChat, which is not here either.
 * A plain socket server rather than com.sun.net.httpserver: the app sends its query
 * unencoded (which=成语), as a servlet container takes it, and HttpServer refuses such URIs.
 * Start it with {@code new FillitServer(port).start()} or {@code java ... FillitServer <port>},
 * then point the app at it with the system property fillit.server=http://127.0.0.1:<port>.
 */
public class FillitServer {
    static final String APP_ID = "YOUR_WECHAT_APP_ID";
    static final String PARTNER_ID = "1900000109";
    static final String SIGN_KEY = "fillit-stand-in-key";

    private final ServerSocket socket;
    private final SecureRandom random = new SecureRandom();
    /** MAC addresses reported to LoginServlet, in order. */
    public final List<String> logins = new ArrayList<String>();
    /** The queries of the orders made, in order. */
    public final List<Map<String, String>> orders = new ArrayList<Map<String, String>>();

    public FillitServer(int port) throws IOException {
        socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    public void start() {
        Thread thread = new Thread(this::serve, "fillit-server");
        thread.setDaemon(true);
        thread.start();
    }

    public void stop() {
        try {
            socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** The value for the app's fillit.server property. */
    public String baseUrl() {
        return "http://127.0.0.1:" + socket.getLocalPort();
    }

    private void serve() {
        while (!socket.isClosed()) {
            try (Socket client = socket.accept()) {
                handle(client);
            } catch (IOException e) {
                // closed, or a client that left (the app's reachability check only connects)
            }
        }
    }

    private void handle(Socket client) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
        String requestLine = in.readLine();
        for (String header = requestLine; header != null && !header.isEmpty(); header = in.readLine()) {
            // headers are not needed
        }
        if (requestLine == null || requestLine.split(" ").length < 2) {
            return;
        }
        String target = requestLine.split(" ")[1];
        int q = target.indexOf('?');
        String path = q < 0 ? target : target.substring(0, q);
        Map<String, String> query = query(q < 0 ? "" : target.substring(q + 1));
        String[] answer;
        if (path.equals("/Fillit_Server/LoginServlet")) {
            answer = login(query);
        } else if (path.equals("/Fillit_Server/GetPrePayIdServlet")) {
            answer = prepay(query);
        } else {
            answer = new String[]{"404 Not Found", "not found"};
        }
        byte[] body = answer[1].getBytes(StandardCharsets.UTF_8);
        OutputStream out = client.getOutputStream();
        out.write(("HTTP/1.1 " + answer[0] + "\r\nContent-Type: text/plain; charset=utf-8\r\nContent-Length: "
                + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(body);
        out.flush();
    }

    private String[] login(Map<String, String> query) {
        String mac = query.get("mac");
        if (mac == null || !mac.matches("([0-9a-f]{2}-){5}[0-9a-f]{2}")) {
            return new String[]{"400 Bad Request", "bad mac"};
        }
        synchronized (logins) {
            logins.add(mac);
        }
        return new String[]{"200 OK", "ok"};
    }

    private String[] prepay(Map<String, String> query) {
        String amount = query.get("amount");
        if (amount == null || !amount.matches("\\d+")) {
            return new String[]{"400 Bad Request", "bad amount"};
        }
        int number;
        synchronized (orders) {
            orders.add(query);
            number = orders.size();
        }
        // The fields WeChat Pay's PayReq takes, signed in their key order.
        String[][] fields = {
                {"appid", APP_ID},
                {"noncestr", Long.toHexString(random.nextLong())},
                {"package", "Sign=WXPay"},
                {"partnerid", PARTNER_ID},
                {"prepayid", "wx" + System.currentTimeMillis() + number},
                {"timestamp", String.valueOf(System.currentTimeMillis() / 1000)}};
        StringBuilder signed = new StringBuilder();
        StringBuilder json = new StringBuilder("{");
        for (String[] field : fields) {
            signed.append(field[0]).append('=').append(field[1]).append('&');
            json.append('"').append(field[0]).append("\":\"").append(field[1]).append("\",");
        }
        json.append("\"sign\":\"").append(md5(signed + "key=" + SIGN_KEY)).append("\"}");
        return new String[]{"200 OK", json.toString()};
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<String, String>();
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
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

    public static void main(String[] args) throws IOException, InterruptedException {
        FillitServer server = new FillitServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        server.start();
        System.out.println("Fillit_Server stand-in at " + server.baseUrl());
        Thread.currentThread().join();
    }
}
