package shopapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import javax.imageio.ImageIO;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands in for the shop's mobile JSON API server and the bank's payment pages, which cannot be
 * reached here: an HTTP server on 127.0.0.1 that answers /mobile_api/1.5/CONTROLLER/ACTION.json
 * as MemberAPI calls it, keeps sessions by cookie, serves placeholder PNG pictures under /img/
 * and a plain stand-in of the bank under /pay and /index.php. The shop itself is Shop, seeded
 * from shop-data.json (on the class path next to this class, else the file named by the system
 * property shop.data, else stubs/server/shopapi/shop-data.json under the working directory).
 */
public class ShopServer {
    static final String API = "/mobile_api/1.5/";
    static final String[][] BANK_LINKS = {
        {"paid", "Pay"}, {"waiting", "Pay, the bank confirms later"}, {"error", "Payment fails"}, {"cancel", "Cancel the payment"}};

    private final HttpServer http;
    private final Shop shop;
    private final Map<String, Shop.Account> sessions = new HashMap<>();
    private final Map<String, byte[]> pictures = new HashMap<>();

    private ShopServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        try {
            shop = new Shop(loadData(), baseUrl());
        } catch (JSONException e) {
            throw new IOException("Bad shop data: " + e.getMessage(), e);
        }
        http.createContext("/", this::handle);
        http.start();
    }

    /**
     * Port 0 takes a free port.
     */
    public static ShopServer start(int port) throws IOException {
        return new ShopServer(port);
    }

    /**
     * For example "http://127.0.0.1:8080/".
     */
    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    /**
     * Serves on the port given (default 8080) until the process is stopped.
     */
    public static void main(String[] args) throws Exception {
        ShopServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Shop API at " + server.baseUrl());
        new CountDownLatch(1).await();
    }

    static JSONObject loadData() throws IOException, JSONException {
        InputStream in = ShopServer.class.getResourceAsStream("shop-data.json");
        if (in == null) {
            in = new FileInputStream(System.getProperty("shop.data", "stubs/server/shopapi/shop-data.json"));
        }
        try (InputStream data = in) {
            return new JSONObject(new String(data.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            URI uri = ex.getRequestURI();
            String path = uri.getPath();
            // GET params come in the query, POST params form-encoded in the body
            Map<String, String> p = params(uri.getRawQuery());
            if (ex.getRequestMethod().equals("POST")) {
                p.putAll(params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            }
            if (path.startsWith(API) && path.endsWith(".json")) {
                api(ex, path.substring(API.length(), path.length() - 5), p);
            } else if (path.startsWith("/img/") && path.endsWith(".png")) {
                send(ex, 200, "image/png", picture(path.substring(5, path.length() - 4)));
            } else if (path.equals("/pay")) {
                bankPage(ex, p.get("order"));
            } else if (path.equals("/index.php")) {
                shopPage(ex, p);
            } else {
                send(ex, 404, "text/plain", bytes("Not found"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", bytes("Server error"));
        } finally {
            ex.close();
        }
    }

    /**
     * Logging in sets the session cookie and logging out drops it; every other action goes to
     * the shop. An unknown action gets HTTP 404.
     */
    private void api(HttpExchange ex, String route, Map<String, String> p) throws Exception {
        String sid = cookie(ex, "sid");
        JSONObject reply;
        if (route.equals("users/authenticate")) {
            reply = shop.authenticate(p.get("email"), p.get("password"), p.getOrDefault("lang", ""));
            if (reply.getInt("status") == 100 || reply.getInt("status") == 350) {
                sid = Shop.newId();
                sessions.put(sid, shop.account(p.get("email")));
                ex.getResponseHeaders().add("Set-Cookie", "sid=" + sid + "; Path=/");
            }
        } else if (route.equals("users/logout")) {
            sessions.remove(sid);
            ex.getResponseHeaders().add("Set-Cookie", "sid=; Path=/; Max-Age=0");
            reply = Shop.reply(100, "");
        } else {
            reply = shop.api(route, p, sid == null ? null : sessions.get(sid));
        }
        int code = 200;
        if (reply == null) {
            reply = Shop.reply(404, "Unknown action " + route);
            code = 404;
        }
        send(ex, code, "application/json; charset=utf-8", bytes(reply.toString()));
    }

    /**
     * The bank: one link for each answer it can give, each through the shop's BlinkRdr step.
     */
    private void bankPage(HttpExchange ex, String orderId) throws Exception {
        JSONObject order = shop.order(orderId);
        if (order == null) {
            html(ex, 404, "<h1>Unknown order</h1>");
            return;
        }
        StringBuilder body = new StringBuilder("<h1>Test bank</h1><p>Order " + order.getString("ordernr") + ", "
                + order.getString("total") + " " + Shop.esc(shop.currency) + "</p>");
        String state = order.getString("oxtransstatus");
        if (state.equals("PAID") || state.equals("OK")) {
            body.append("<p>This order is paid.</p><a href=\"").append(shop.base)
                    .append("index.php?cl=account_order&amp;oxid=").append(orderId).append("\">Back to the shop</a>");
        } else {
            for (String[] link : BANK_LINKS) {
                body.append("<p><a id=\"").append(link[0]).append("\" href=\"").append(shop.base)
                        .append("index.php?cl=BlinkRdr&amp;order=").append(orderId).append("&amp;result=").append(link[0])
                        .append("\">").append(link[1]).append("</a></p>");
            }
        }
        html(ex, 200, body.toString());
    }

    /**
     * The shop's web pages around a payment: BlinkRdr takes the bank's answer and leads back to
     * account_order, which shows the order; account_order with fnc=repeatpay goes to the bank
     * again.
     */
    private void shopPage(HttpExchange ex, Map<String, String> p) throws Exception {
        String cl = p.getOrDefault("cl", "");
        String orderId = p.containsKey("order") ? p.get("order") : p.get("oxid");
        JSONObject order = cl.equalsIgnoreCase("BlinkRdr") ? shop.pay(orderId, p.get("result")) : shop.order(orderId);
        String back = shop.base + "index.php?cl=account_order&amp;oxid=" + orderId;
        if (order == null || !cl.equalsIgnoreCase("BlinkRdr") && !cl.equalsIgnoreCase("account_order")) {
            html(ex, 404, "<h1>Not found</h1>");
        } else if (cl.equalsIgnoreCase("BlinkRdr")) {
            html(ex, 200, "<meta http-equiv=\"refresh\" content=\"0; url=" + back + "\"><p>Returning to the shop...</p>"
                    + "<a href=\"" + back + "\">Back to the shop</a>");
        } else if ("repeatpay".equalsIgnoreCase(p.get("fnc"))) {
            ex.getResponseHeaders().add("Location", shop.base + "pay?order=" + orderId);
            send(ex, 302, "text/html", new byte[0]);
        } else {
            html(ex, 200, "<h1>Order " + order.getString("ordernr") + "</h1><p id=\"status\">"
                    + Shop.esc(order.getString("oxtransstatus")) + "</p>");
        }
    }

    /**
     * A small PNG of one colour, chosen by the picture's name; icons are smaller.
     */
    private byte[] picture(String name) throws IOException {
        byte[] png = pictures.get(name);
        if (png == null) {
            int size = name.endsWith("-icon") ? 64 : 320;
            BufferedImage image = new BufferedImage(size, size * 3 / 4, BufferedImage.TYPE_INT_RGB);
            int[] pixels = new int[image.getWidth() * image.getHeight()];
            Arrays.fill(pixels, Color.HSBtoRGB((name.hashCode() & 0xffff) / 65535f, 0.35f, 0.9f));
            image.setRGB(0, 0, image.getWidth(), image.getHeight(), pixels, 0, image.getWidth());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            png = out.toByteArray();
            pictures.put(name, png);
        }
        return png;
    }

    static Map<String, String> params(String encoded) {
        Map<String, String> result = new HashMap<>();
        if (encoded != null) {
            // a query starts "?&", so empty pairs are skipped
            for (String pair : encoded.split("&")) {
                if (!pair.isEmpty()) {
                    String[] kv = pair.split("=", 2);
                    result.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                            kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
                }
            }
        }
        return result;
    }

    static String cookie(HttpExchange ex, String name) {
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", Collections.emptyList())) {
            for (String c : header.split(";")) {
                String[] kv = c.trim().split("=", 2);
                if (kv[0].equals(name) && kv.length > 1) {
                    return kv[1].replace("\"", "");
                }
            }
        }
        return null;
    }

    static void html(HttpExchange ex, int code, String body) throws IOException {
        send(ex, code, "text/html; charset=utf-8", bytes("<html><head><meta charset=\"utf-8\"></head><body>" + body + "</body></html>"));
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            ex.getResponseBody().write(body);
        }
    }

    static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }
}
