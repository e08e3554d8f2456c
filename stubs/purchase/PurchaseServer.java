/*
 * Stand-in of the game's purchase server (a billing service that can't be had here), written for
 * this project: get_product, vivo_order and vivo_query on 127.0.0.1 with a free port. Orders stay
 * unpaid until a test's own call to setPaid(true).
 */
package purchase;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseServer {
    private static final String APP_ID = "105512345";
    /** name, description, code, price in hundredths */
    private static final String[][] CATALOGUE = {
            {"Gem pack", "60 gems", "gems_60", "600"},
            {"Coin", "One coin", "coin_1", "5"},
    };

    private final HttpServer server;
    private final Map<String, JSONObject> orders = new ConcurrentHashMap<>();
    private final AtomicInteger nextOrder = new AtomicInteger(1);
    private volatile boolean paid;

    public PurchaseServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                int status = 200;
                byte[] body;
                try {
                    body = answer(exchange.getRequestURI().getPath(), new JSONObject(read(exchange.getRequestBody())))
                            .toString().getBytes("UTF-8");
                } catch (JSONException e) {
                    status = 400;
                    body = e.toString().getBytes("UTF-8");
                }
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                exchange.sendResponseHeaders(status, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
    }

    /** The value for the fenvabex.server setting. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    public void stop() {
        server.stop(0);
    }

    private JSONObject answer(String path, JSONObject request) throws JSONException {
        JSONObject answer = new JSONObject().put("rt", 1);
        if (path.equals("/get_product")) {
            if (request.optString("channel").isEmpty()) {
                return answer;
            }
            JSONArray products = new JSONArray();
            for (String[] product : CATALOGUE) {
                products.put(new JSONObject().put("product_name", product[0]).put("description", product[1])
                        .put("product_code", product[2]).put("price", Integer.parseInt(product[3])));
            }
            return answer.put("rt", 0).put("products", products);
        } else if (path.equals("/vivo_order")) {
            for (String[] product : CATALOGUE) {
                if (product[2].equals(request.optString("product_code"))) {
                    String orderNo = "VO" + nextOrder.getAndIncrement();
                    JSONObject order = new JSONObject().put("appId", APP_ID).put("productName", product[0])
                            .put("productDesc", product[1]).put("orderAmount", product[3])
                            .put("notifyUrl", url() + "/vivo_notify");
                    order.put("vivoSignature", digest(orderNo + "&" + order));
                    orders.put(orderNo, order);
                    return answer.put("rt", 0).put("order_no", orderNo).put("order", order);
                }
            }
        } else if (path.equals("/vivo_query") && orders.containsKey(request.optString("order_no"))) {
            return answer.put("rt", 0).put("state", paid ? 0 : 1);
        }
        return answer;
    }

    private static String digest(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes("UTF-8"))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        for (int n; (n = in.read(chunk)) != -1; ) {
            buffer.write(chunk, 0, n);
        }
        return buffer.toString("UTF-8");
    }
}
