/*
 * Stand-in for the SDK's back end: a small HTTP server on 127.0.0.1 at the port of the
 * sdk_base_url setting. It hands out the store keys its creator gives it, issues orders for the
 * products it sells, confirms only purchases whose payload is an order it issued for that
 * product, and keeps the uploaded logs.
 */
package com.dramerix.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class BackEnd {
    public final List<String> logs = new CopyOnWriteArrayList<>();
    private final Map<String, String> keys = new HashMap<>();
    /** product ID -> {amount, currency} */
    private final Map<String, String[]> products = new ConcurrentHashMap<>();
    /** order ID -> product ID */
    private final Map<String, String> orders = new ConcurrentHashMap<>();
    private final AtomicInteger nextOrder = new AtomicInteger(1);
    private final HttpServer server;

    public BackEnd(int port, String googlePayKey, String oneStoreKey) throws Exception {
        keys.put("google", googlePayKey);
        keys.put("onestore", oneStoreKey);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void addProduct(String productId, String amount, String currency) {
        products.put(productId, new String[]{amount, currency});
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws java.io.IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
        }
        int status = 200;
        String answer;
        try {
            answer = answer(exchange.getRequestURI().getPath(), form);
        } catch (Exception e) {
            status = 400;
            answer = String.valueOf(e.getMessage());
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private String answer(String path, Map<String, String> form) throws Exception {
        switch (path) {
            case "/pay_key":
                String payType = form.get("pay_type");
                return new JSONObject().put("onestore".equals(payType) ? "one_store_key" : "google_pay_key", keys.get(payType)).toString();
            case "/order":
                String productId = form.get("product_id");
                if (!products.containsKey(productId)) {
                    throw new IllegalArgumentException("unknown product: " + productId);
                }
                String orderId = "order-" + nextOrder.getAndIncrement();
                orders.put(orderId, productId);
                return new JSONObject().put("cut", "0").put("order_id", orderId).put("product_id", productId).toString();
            case "/pay_callback":
                JSONArray purchases = new JSONArray(form.get("data"));
                JSONArray confirmed = new JSONArray();
                for (int i = 0; i < purchases.length(); i++) {
                    JSONObject purchase = purchases.getJSONObject(i);
                    String product = purchase.getString("productId");
                    if (product.equals(orders.get(purchase.optString("developerPayload")))) {
                        confirmed.put(new JSONObject().put("purchaseToken", purchase.getString("purchaseToken"))
                                .put("amount", products.get(product)[0]).put("currency", products.get(product)[1]));
                    }
                }
                return confirmed.toString();
            case "/log":
                logs.add(form.get("log"));
                return "{}";
            default:
                throw new IllegalArgumentException("unknown path: " + path);
        }
    }
}
