/*
 * Handles every request in one method: /timestamp and /landing need no signature, the signature
 * check comes next, and only then the signed routes; the campaigns file is read once at
 * construction.
 */
package com.melnerel.zedadslib.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

/**
 * Stand-in for the ad server that com.melnerel.zedadslib talks to; not the real service. It binds
 * 127.0.0.1 only and answers under /ads/v1: /timestamp (server time in seconds), /get (the
 * campaigns of a JSON data file), /image (a generated solid placeholder of the asked size, blue
 * for vertical and orange for horizontal), /redirect (a 302 to /landing, a plain advertiser page).
 * Signed calls must carry the Authorization signature that ZedAdsApiAuthEncoder makes for this
 * server's client id and secret over the request's own path and raw query; any other is refused
 * with 401. A /redirect opened by a browser arrives without the header and is let through.
 */
public class ZedAdsStubServer {

    private static final String API_PATH = "/ads/v1";
    private static final Pattern AUTH_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");

    private final HttpServer server;
    private final String clientId;
    private final String clientSecret;
    private final byte[] campaigns;

    public ZedAdsStubServer(int port, String clientId, String clientSecret, Path campaignsFile) throws IOException {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.campaigns = Files.readAllBytes(campaignsFile);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(API_PATH + "/", this::handle);
        server.start();
    }

    /** Runs the stand-in for the app's placeholder credentials: [port] [campaigns file]. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        Path file = Paths.get(args.length > 1 ? args[1] : "stubs/server/zedads-campaigns.json");
        System.out.println(new ZedAdsStubServer(port, "YOUR_ZEDADS_APP_ID", "YOUR_ZEDADS_API_KEY", file).baseUrl());
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        String query = exchange.getRequestURI().getRawQuery();
        String method = path.substring(API_PATH.length());
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (method.equals("/timestamp")) {
            send(exchange, 200, "application/json", "{\"timestamp\":" + System.currentTimeMillis() / 1000 + "}");
        } else if (method.equals("/landing")) {
            send(exchange, 200, "text/plain", "Advertiser page for " + query);
        } else if (!(auth == null && method.equals("/redirect")) && !isSigned(auth, path, query)) {
            send(exchange, 401, "application/json", "{\"status\":\"error\",\"message\":\"bad signature\"}");
        } else if (method.equals("/get")) {
            send(exchange, 200, "application/json",
                    "{\"status\":\"success\",\"data\":" + new String(campaigns, StandardCharsets.UTF_8) + "}");
        } else if (method.equals("/image")) {
            Map<String, String> params = params(query);
            BufferedImage image = new BufferedImage(Integer.parseInt(params.get("width")),
                    Integer.parseInt(params.get("height")), BufferedImage.TYPE_INT_RGB);
            Color color = "horizontal".equals(params.get("orientation")) ? new Color(0xE0, 0x80, 0x20) : new Color(0x20, 0x60, 0xC0);
            for (int x = 0; x < image.getWidth(); x++) {
                for (int y = 0; y < image.getHeight(); y++) {
                    image.setRGB(x, y, color.getRGB());
                }
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            send(exchange, 200, "image/png", png.toByteArray());
        } else if (method.equals("/redirect")) {
            exchange.getResponseHeaders().set("Location", API_PATH + "/landing?" + query);
            send(exchange, 302, "text/plain", "");
        } else {
            send(exchange, 404, "text/plain", "Not found");
        }
    }

    /** Recomputes the signature as ZedAdsApiAuthEncoder builds it and compares. */
    private boolean isSigned(String auth, String path, String query) {
        if (auth == null || !auth.startsWith("Signature ")) {
            return false;
        }
        Map<String, String> fields = new HashMap<>();
        Matcher m = AUTH_PARAM.matcher(auth);
        while (m.find()) {
            fields.put(m.group(1), m.group(2));
        }
        String timestamp = fields.get("timestamp");
        if (!clientId.equals(fields.get("client_id")) || timestamp == null) {
            return false;
        }
        // Method is fixed to GET and the body hash to that of an empty string, whatever the
        // request carried.
        String signingKey = hmacBase64(timestamp, "GET" + clientSecret);
        String base = "CLIENT_ID=" + clientId + ";HTTPVerb=GET;PATH=" + path
                + ";QUERY=" + md5Hex(query == null ? "" : query) + ";BODY=" + md5Hex("")
                + ";TIMESTAMP=" + timestamp + ";";
        return hmacBase64(signingKey, base).equals(fields.get("signature"));
    }

    private static String hmacBase64(String key, String message) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return Base64.getEncoder().encodeToString(mac.doFinal(message.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String md5Hex(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> params(String query) {
        Map<String, String> params = new HashMap<>();
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            params.put(pair.substring(0, eq), pair.substring(eq + 1));
        }
        return params;
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        send(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // An empty body is sent with length -1, so the response has no body.
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
