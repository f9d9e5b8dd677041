/*
 * Bank server stand-in (the bank's real server can't be had): a replacement written for this
 * project's runs and tests, not the bank's code. A plain-HTTP server on 127.0.0.1 (free port) that
 * answers the endpoints the SDK and the H5 pages call, computed from each request, the session and
 * the data file stubs/bank/bank-data.json.
 *
 * Start from Java:
 *     BankServer bank = BankServer.start();               // data from stubs/bank under user.dir
 *     TestConfig.setHostUrl(bank.url("pweb/"));           // every SDK request now goes here
 *     TestConfig.setWebUrl(bank.url("openbank/"));
 *     ...
 *     bank.stop();
 *
 * Routing: a path whose last segment ends in ".do" goes to the endpoint of that name (any base path
 * works: "/pweb/GenToken.do" and "/GenToken.do" are the same); any other path is a file under
 * stubs/bank/www (e.g. /static/cert/https.cer, the certificate the SDK downloads).
 * Every endpoint answers JSON with "ReturnCode" ("000000" or an error code) and "ReturnMessage".
 * Sessions travel in the JSESSIONID cookie; GenToken.do gives a fresh one-use token that later
 * calls present as "_tokenName" (BankCall.consumeToken()).
 *
 * Adding endpoints: write your own class in package bankstandin with
 *     static void register(Map<String, BankServer.Endpoint> map) { map.put("X.do", Mine::x); ... }
 * where each handler is JSONObject x(BankCall call) throws Exception (BankCall gives the params,
 * session, token check, data file and BankCall.ok()/BankError for answers), and add one line
 * calling it in endpoints() below. Data your endpoints need goes in bank-data.json under your own
 * top-level key (read it with bank.data()).
 */
package bankstandin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class BankServer {

    /** One endpoint: the answer to a call, or a BankError for an error answer. */
    public interface Endpoint {
        JSONObject handle(BankCall call) throws Exception;
    }

    /** The endpoint registry. Each endpoint class adds one line here (see the comment at the top). */
    private static Map<String, Endpoint> endpoints() {
        Map<String, Endpoint> map = new ConcurrentHashMap<>();
        SdkEndpoints.register(map); // Timestamp, GenToken, pynrcb.AuthorityWithOB/AuthorizeLoginWithOB
        FaceEndpoints.register(map); // CheckFaceAndReg
        H5Endpoints.register(map); // the H5 pages' AjaxEvent calls
        GatewayEndpoints.register(map); // gateway sign-up, pay, authorisation (SDKPayGateFastPay*.do)
        return map;
    }

    /** Server-side state of one client (cookie JSESSIONID). */
    public static final class Session {
        final Set<String> tokens = ConcurrentHashMap.newKeySet();
        /** The merchant configured by pynrcb.AuthorityWithOB.do, or null. */
        public volatile JSONObject merchant;
        /** The user logged in by pynrcb.AuthorizeLoginWithOB.do, or null. */
        public volatile JSONObject user;
        /** Anything else an endpoint keeps for the session (e.g. an SMS code sent). */
        public final Map<String, Object> attributes = new ConcurrentHashMap<>();
    }

    static final SecureRandom random = new SecureRandom();

    private final File dir;
    private final JSONObject data;
    private final Map<String, Endpoint> endpoints = endpoints();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final HttpServer server;
    private final ExecutorService executor;

    private BankServer(File dir) throws IOException {
        this.dir = dir;
        this.data = JSON.parseObject(new String(
                Files.readAllBytes(new File(dir, "bank-data.json").toPath()), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::serve);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "bank-standin");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
    }

    /** Starts a server on the data in stubs/bank (relative to the working directory). */
    public static BankServer start() throws IOException {
        return start(new File(System.getProperty("user.dir"), "stubs/bank"));
    }

    /** Starts a server on the data in dir (bank-data.json, www/). */
    public static BankServer start(File dir) throws IOException {
        BankServer bank = new BankServer(dir);
        bank.server.start();
        return bank;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** "http://127.0.0.1:PORT/" followed by path. */
    public String url(String path) {
        return "http://127.0.0.1:" + port() + "/" + path;
    }

    /** The data file's content (live: endpoints may change it during a run). */
    public JSONObject data() {
        return data;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The merchant whose config data string is data, or null. */
    public JSONObject merchantByData(String data) {
        for (Object o : this.data.getJSONArray("merchants")) {
            JSONObject merchant = (JSONObject) o;
            if (merchant.getString("data").equals(data)) {
                return merchant;
            }
        }
        return null;
    }

    /** The user whose field key has value, or null. */
    public JSONObject user(String key, String value) {
        for (Object o : data.getJSONArray("users")) {
            JSONObject user = (JSONObject) o;
            if (value != null && value.equals(user.getString(key))) {
                return user;
            }
        }
        return null;
    }

    static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    private Session session(HttpExchange exchange) {
        String cookies = exchange.getRequestHeaders().getFirst("Cookie");
        if (cookies != null) {
            for (String cookie : cookies.split(";")) {
                String[] kv = cookie.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals("JSESSIONID") && sessions.containsKey(kv[1])) {
                    return sessions.get(kv[1]);
                }
            }
        }
        String id = randomHex(16);
        Session session = new Session();
        sessions.put(id, session);
        exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + id + "; Path=/; HttpOnly");
        return session;
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String name = path.substring(path.lastIndexOf('/') + 1);
            if (name.endsWith(".do")) {
                Endpoint endpoint = endpoints.get(name);
                if (endpoint == null) {
                    send(exchange, 404, "text/plain", ("no endpoint " + name).getBytes(StandardCharsets.UTF_8));
                    return;
                }
                BankCall call = new BankCall(this, exchange, session(exchange));
                JSONObject answer;
                try {
                    answer = endpoint.handle(call);
                } catch (BankError e) {
                    answer = new JSONObject(true).fluentPut("ReturnCode", e.code).fluentPut("ReturnMessage", e.getMessage());
                }
                send(exchange, 200, "application/json;charset=UTF-8", answer.toJSONString().getBytes(StandardCharsets.UTF_8));
            } else {
                File www = new File(dir, "www").getCanonicalFile();
                File file = new File(www, path).getCanonicalFile();
                if (!file.getPath().startsWith(www.getPath() + File.separator) || !file.isFile()) {
                    send(exchange, 404, "text/plain", ("not found " + path).getBytes(StandardCharsets.UTF_8));
                    return;
                }
                send(exchange, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
            }
        } catch (Exception e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private static String contentType(String name) {
        if (name.endsWith(".html") || name.endsWith(".htm")) return "text/html;charset=UTF-8";
        if (name.endsWith(".js")) return "application/javascript;charset=UTF-8";
        if (name.endsWith(".css")) return "text/css;charset=UTF-8";
        if (name.endsWith(".json")) return "application/json;charset=UTF-8";
        if (name.endsWith(".cer")) return "application/x-x509-ca-cert";
        return "application/octet-stream";
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
