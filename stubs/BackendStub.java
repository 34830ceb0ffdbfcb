// Stand-in for the app's backend (ApiClient.baseUrl), which can't be had here. It answers the four
// calls of net.sourceforge.UI.api.AppApi with BaseResponse JSON ("B200" on success, another code
// with a msg when a parameter is missing), from stubs/backend.properties, and serves the startup
// picture and the update's APK that its answers point at. JDK only:
//   java stubs/BackendStub.java [port] [settings file]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

public class BackendStub {

    static final Properties settings = new Properties();
    static KeyPair alipayKeys;
    static String base;

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        try (Reader in = new FileReader(args.length > 1 ? args[1] : "stubs/backend.properties", StandardCharsets.UTF_8)) {
            settings.load(in);
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        // Unlike a merchant's Alipay key, whose public half Alipay holds, this pair is new at
        // every start, so Alipay would accept no order string signed with it.
        alipayKeys = generator.generateKeyPair();
        base = "http://127.0.0.1:" + port + "/";
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", BackendStub::handle);
        server.start();
        System.out.println("stand-in backend at " + base);
    }

    static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = query(exchange.getRequestURI().getRawQuery());
        if ("POST".equals(exchange.getRequestMethod())) {
            params.putAll(query(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        }
        String path = exchange.getRequestURI().getPath();
        System.out.println(exchange.getRequestMethod() + " " + path + " " + params);
        try {
            switch (path) {
                case "/api/appConfig/getStartupScreen":
                    reply(exchange, ok(map("version", settings.getProperty("startup.version"),
                            "picUrl", base + "startup.png?w=" + need(params, "screenW") + "&h=" + need(params, "screenH"))));
                    break;
                case "/startup.png":
                    reply(exchange, "image/png", picture(Integer.parseInt(need(params, "w")), Integer.parseInt(need(params, "h"))));
                    break;
                case "/api/appConfig/getUpdateConfig":
                    need(params, "version");
                    reply(exchange, ok(map("versionName", settings.getProperty("release.versionName"),
                            "versionCode", settings.getProperty("release.versionCode"),
                            "versionContent", settings.getProperty("release.versionContent"),
                            "forceUpdate", settings.getProperty("release.forceUpdate"), "downloadApp", base + "app.apk")));
                    break;
                case "/app.apk":
                    reply(exchange, "application/vnd.android.package-archive", apk());
                    break;
                case "/api/pay/payment":
                    reply(exchange, ok(map("param", payment(need(params, "orderNum"), need(params, "setmealId"), need(params, "appPayType")))));
                    break;
                case "/api/weiXinAuth/appLogin":
                    reply(exchange, ok(map("key", "SESSION=" + hex(digest("SHA-256", need(params, "code") + settings.getProperty("login.secret"))).substring(0, 32))));
                    break;
                default:
                    reply(exchange, json(map("code", "B404", "msg", "no such call: " + path)));
            }
        } catch (IllegalArgumentException e) {
            reply(exchange, json(map("code", "B400", "msg", e.getMessage())));
        }
    }

    /** WeChat's prepay parameters (signed as WeChat Pay signs them) for 3, an Alipay order string for 4. */
    static Object payment(String orderNum, String setmealId, String appPayType) {
        String price = settings.getProperty("price." + setmealId, settings.getProperty("price.default"));
        if ("3".equals(appPayType)) {
            Map<String, String> param = new TreeMap<>();
            param.put("appid", settings.getProperty("wx.appid"));
            param.put("partnerid", settings.getProperty("wx.partnerid"));
            // WeChat Pay issues real prepay ids from its unified order; this one is a local hash
            // of the order, which WeChat would not recognise.
            param.put("prepayid", "wx" + hex(digest("SHA-256", orderNum + "|" + setmealId + "|" + price)).substring(0, 30));
            param.put("package", "Sign=WXPay");
            param.put("noncestr", hex(new SecureRandom().generateSeed(16)));
            param.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
            StringBuilder signed = new StringBuilder();
            param.forEach((k, v) -> signed.append(k).append('=').append(v).append('&'));
            param.put("sign", hex(digest("MD5", signed + "key=" + settings.getProperty("wx.key"))).toUpperCase());
            return param;
        }
        if (!"4".equals(appPayType)) throw new IllegalArgumentException("appPayType must be 3 or 4");
        Map<String, String> order = new TreeMap<>();
        order.put("app_id", settings.getProperty("alipay.appid"));
        order.put("biz_content", json(map("out_trade_no", orderNum, "total_amount", price, "subject", setmealId, "product_code", "QUICK_MSECURITY_PAY")));
        order.put("charset", "utf-8");
        order.put("method", "alipay.trade.app.pay");
        order.put("sign_type", "RSA2");
        order.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        order.put("version", "1.0");
        StringBuilder content = new StringBuilder();
        StringBuilder encoded = new StringBuilder();
        order.forEach((k, v) -> {
            content.append(content.length() > 0 ? "&" : "").append(k).append('=').append(v);
            encoded.append(k).append('=').append(URLEncoder.encode(v, StandardCharsets.UTF_8)).append('&');
        });
        try {
            Signature rsa = Signature.getInstance("SHA256withRSA");
            rsa.initSign(alipayKeys.getPrivate());
            rsa.update(content.toString().getBytes(StandardCharsets.UTF_8));
            return encoded + "sign=" + URLEncoder.encode(Base64.getEncoder().encodeToString(rsa.sign()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] picture(int width, int height) throws IOException {
        if (width <= 0 || height <= 0) throw new IllegalArgumentException("w and h must be positive");
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.decode(settings.getProperty("startup.color")).getRGB();
        for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) image.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** A placeholder APK: a zip that names the release it stands for. */
    static byte[] apk() throws IOException {
        // The zip has no manifest, code or signature, so Android's package installer would refuse
        // it as an APK.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("placeholder.txt"));
            zip.write(("stand-in for release " + settings.getProperty("release.versionName")).getBytes(StandardCharsets.UTF_8));
        }
        return out.toByteArray();
    }

    static String need(Map<String, String> params, String name) {
        String value = params.get(name);
        if (value == null || value.isEmpty()) throw new IllegalArgumentException("missing " + name);
        return value;
    }

    static Map<String, String> query(String raw) {
        Map<String, String> params = new LinkedHashMap<>();
        if (raw == null) return params;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return params;
    }

    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    static String ok(Object data) {
        return json(map("code", "B200", "msg", "ok", "data", data));
    }

    static String json(Object value) {
        if (value instanceof Map) {
            StringBuilder out = new StringBuilder("{");
            ((Map<?, ?>) value).forEach((k, v) -> out.append(out.length() > 1 ? "," : "").append(json(k)).append(':').append(json(v)));
            return out.append('}').toString();
        }
        if (value == null) return "null";
        return "\"" + value.toString().replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static byte[] digest(String algorithm, String text) {
        try {
            return MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) out.append(String.format("%02x", b));
        return out.toString();
    }

    static void reply(HttpExchange exchange, String json) throws IOException {
        reply(exchange, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    static void reply(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
