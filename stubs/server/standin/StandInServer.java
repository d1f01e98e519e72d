/*
 * Stand-in for the maker's statistics and pay servers, which can't be had here: one small HTTP
 * program on 127.0.0.1 that does their work for real for the app ids it is given.
 *   /EventStatServ/report.do, /UserStatServ/reportV2: decode ENCODE_DATA (Base64 of the upload),
 *     check sign (its MD5) and the dbtid/pkg headers, keep and print what arrived.
 *   /PayServer/api/v3/order/purchaseOrder: decrypt the request, check its fields and x-appId,
 *     record the order; /PayServer/api/v3/order/updateShipStatus: accept only a recorded order.
 *     Pay replies are encrypted as the app's requests are.
 * Run on its own: java -cp <classes and gson> standin.StandInServer <port> <appId>...
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class StandInServer {
    /** The secret the pay server shares with the app's NetUtil. */
    private static final String PASSWORD = "YOUR_AES_PASSWORD";
    private static final String IV = "0000000000000000";
    private static final String REFUSED = "1001";

    /** Events that arrived, in order. */
    public final List<JsonObject> events = Collections.synchronizedList(new ArrayList<JsonObject>());
    /** User-info reports that arrived, in order. */
    public final List<JsonObject> userInfos = Collections.synchronizedList(new ArrayList<JsonObject>());
    /** Statistics uploads refused. */
    public final AtomicInteger refused = new AtomicInteger();
    /** Verified orders: order number to app id. */
    private final Map<String, String> orders = new ConcurrentHashMap<>();
    private final Set<String> appIds;
    private final HttpServer server;

    private StandInServer(int port, String... appIds) throws IOException {
        this.appIds = new HashSet<>(Arrays.asList(appIds));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/EventStatServ/report.do", exchange -> statistics(exchange, "0", true));
        server.createContext("/UserStatServ/reportV2", exchange -> statistics(exchange, "0000", false));
        server.createContext("/PayServer/api/v3/order/purchaseOrder", exchange -> pay(exchange, true));
        server.createContext("/PayServer/api/v3/order/updateShipStatus", exchange -> pay(exchange, false));
        server.start();
    }

    /** Listens on 127.0.0.1 at the port (0: any free one) for the given app ids. */
    public static StandInServer start(int port, String... appIds) throws IOException {
        return new StandInServer(port, appIds);
    }

    public static void main(String[] args) throws IOException {
        StandInServer server = start(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
        System.out.println("[stand-in] listening on " + server.url());
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void statistics(HttpExchange exchange, String accepted, boolean isEvent) throws IOException {
        Map<String, String> form = readForm(exchange);
        String data = null;
        try {
            data = new String(Base64.getDecoder().decode(form.getOrDefault("ENCODE_DATA", "")), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException ignored) {
        }
        String dbtId = exchange.getRequestHeaders().getFirst("dbtid");
        String pkg = exchange.getRequestHeaders().getFirst("pkg");
        String problem = null;
        JsonElement upload = null;
        if (data == null || !md5(data).equals(form.get("sign"))) {
            problem = "sign does not match ENCODE_DATA";
        } else if (!appIds.contains(dbtId)) {
            problem = "unknown dbtid " + dbtId;
        } else if (pkg == null || pkg.isEmpty()) {
            problem = "pkg header missing";
        } else {
            try {
                upload = JsonParser.parseString(data);
            } catch (RuntimeException e) {
                problem = "ENCODE_DATA is not JSON";
            }
        }
        if (problem == null && isEvent && upload.isJsonArray()) {
            for (JsonElement event : upload.getAsJsonArray()) {
                events.add(event.getAsJsonObject());
            }
        } else if (problem == null && !isEvent && upload.isJsonObject()) {
            userInfos.add(upload.getAsJsonObject());
        } else if (problem == null) {
            problem = "unexpected upload " + data;
        }
        if (problem != null) {
            refused.incrementAndGet();
        }
        String code = problem == null ? accepted : REFUSED;
        System.out.println("[stand-in] " + exchange.getRequestURI() + " from " + dbtId + "/" + pkg + ": "
                + (problem == null ? data : "refused, " + problem));
        reply(exchange, reply(code, problem == null ? "" : problem));
    }

    private void pay(HttpExchange exchange, boolean isPurchase) throws IOException {
        String json = crypt(Cipher.DECRYPT_MODE, readForm(exchange).getOrDefault("ENCODE_DATA", ""));
        String appId = exchange.getRequestHeaders().getFirst("x-appId");
        String code = "0";
        String msg;
        JsonObject request = null;
        try {
            request = JsonParser.parseString(json).getAsJsonObject();
        } catch (RuntimeException ignored) {
        }
        String orderNo = request == null ? null : text(request, "orderNo");
        if (request == null) {
            code = REFUSED;
            msg = "ENCODE_DATA cannot be decrypted.";
        } else if (!appIds.contains(appId)) {
            code = "2001";
            msg = "Unknown app " + appId + ".";
        } else if (!appId.equals(text(request, "dbtId"))) {
            code = "2002";
            msg = "dbtId does not match x-appId.";
        } else if (isPurchase) {
            String invalid = invalidOrderField(request);
            if (invalid != null) {
                code = "2003";
                msg = invalid + " is missing or invalid.";
            } else {
                orders.put(orderNo, appId);
                msg = "Order " + orderNo + " verified.";
            }
        } else if (orderNo != null && appId.equals(orders.get(orderNo))) {
            msg = "Shipment of order " + orderNo + " recorded.";
        } else {
            code = "2004";
            msg = "Order " + orderNo + " was not verified.";
        }
        if (request != null) {
            request.remove("thirdInfo");
        }
        System.out.println("[stand-in] " + exchange.getRequestURI() + " from " + appId + ": " + request + " -> " + code + " " + msg);
        reply(exchange, crypt(Cipher.ENCRYPT_MODE, reply(code, msg)));
    }

    private static String invalidOrderField(JsonObject request) {
        for (String field : new String[]{"orderNo", "thirdOrderNo", "prodId", "currency"}) {
            if (text(request, field) == null) {
                return field;
            }
        }
        if (number(request, "amount") <= 0) {
            return "amount";
        }
        if (number(request, "prodNum") <= 0) {
            return "prodNum";
        }
        double prodType = number(request, "prodType");
        if (prodType != 10 && prodType != 20 && prodType != 30) {
            return "prodType";
        }
        try {
            if (text(JsonParser.parseString(text(request, "thirdInfo")).getAsJsonObject(), "credentials") != null) {
                return null;
            }
        } catch (RuntimeException ignored) {
        }
        return "thirdInfo";
    }

    /** The field's non-blank text, else null. */
    private static String text(JsonObject object, String field) {
        JsonElement value = object.get(field);
        if (value == null || !value.isJsonPrimitive() || value.getAsString().trim().isEmpty()) {
            return null;
        }
        return value.getAsString();
    }

    private static double number(JsonObject object, String field) {
        JsonElement value = object.get(field);
        try {
            return value == null ? 0 : value.getAsDouble();
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static String reply(String code, String msg) {
        JsonObject reply = new JsonObject();
        reply.addProperty("code", code);
        reply.addProperty("msg", msg);
        return reply.toString();
    }

    private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void reply(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = (body == null ? "" : body).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String md5(String data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** AES/CBC/PKCS5 with the SHA-256 of the password as key, Base64 text; null when it fails. */
    private static String crypt(int mode, String text) {
        try {
            byte[] key = MessageDigest.getInstance("SHA-256").digest(PASSWORD.getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(IV.getBytes(StandardCharsets.UTF_8)));
            if (mode == Cipher.ENCRYPT_MODE) {
                return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
            }
            return new String(cipher.doFinal(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }
}
