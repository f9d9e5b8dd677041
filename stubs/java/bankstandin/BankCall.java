/*
 * Part of the bank server stand-in (see BankServer): one call to an endpoint, with its parameters
 * (query, form or JSON body, merged), headers, session and the server's data.
 */
package bankstandin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public final class BankCall {

    public final BankServer server;
    public final BankServer.Session session;
    public final Headers headers;
    /** Every parameter as text: query, then a form or JSON object body. */
    public final Map<String, String> params = new LinkedHashMap<>();
    /** The body when it is a JSON object, else null. */
    public final JSONObject json;

    BankCall(BankServer server, HttpExchange exchange, BankServer.Session session) throws IOException {
        this.server = server;
        this.session = session;
        this.headers = exchange.getRequestHeaders();
        parseForm(exchange.getRequestURI().getRawQuery());
        String body = readBody(exchange.getRequestBody());
        String type = headers.getFirst("Content-Type");
        if (type != null && type.startsWith("application/json") && !body.isEmpty()) {
            json = JSON.parseObject(body);
            for (Map.Entry<String, Object> e : json.entrySet()) {
                params.put(e.getKey(), e.getValue() == null ? null : String.valueOf(e.getValue()));
            }
        } else {
            json = null;
            parseForm(body);
        }
    }

    /** A success answer to add fields to. */
    public static JSONObject ok() {
        return new JSONObject(true).fluentPut("ReturnCode", "000000").fluentPut("ReturnMessage", "交易成功");
    }

    public String param(String name) {
        return params.get(name);
    }

    /** The parameter, or an error answer when it is missing or empty. */
    public String require(String name) throws BankError {
        String value = params.get(name);
        if (value == null || value.isEmpty()) {
            throw new BankError("validation.param.missing", "缺少必要参数：" + name);
        }
        return value;
    }

    /** Uses up the session's token given as _tokenName; an error answer when it is not one. */
    public void consumeToken() throws BankError {
        String token = params.get("_tokenName");
        if (token == null || !session.tokens.remove(token)) {
            throw new BankError("validation.token.invalid", "交易令牌无效或已使用，请重新发起交易");
        }
    }

    /** A fresh one-use token for this session. */
    public String newToken() {
        String token = BankServer.randomHex(16);
        session.tokens.add(token);
        return token;
    }

    private void parseForm(String text) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            String[] kv = pair.split("=", 2);
            try {
                params.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
