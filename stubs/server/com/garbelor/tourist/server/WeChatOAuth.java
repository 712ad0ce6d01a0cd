// Stand-in for WeChat's OAuth service (not served; registered on the backend stand-in under /sns/): answers the two GETs that utils.WxHelper sends, sns/oauth2/access_token and sns/userinfo, in WeChat's JSON form.
package com.garbelor.tourist.server;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * A code that WeChat's app hands the app stands for one WeChat user: the same code always gives the same openid,
 * unionid and access_token. Errors come as {errcode, errmsg}.
 */
final class WeChatOAuth implements HttpHandler {
    /** The one app registered here: the manifest's WECHAT_APP_ID and WECHAT_SECRET. */
    static final String APP_ID = "tourist-local", SECRET = "tourist-local";

    /** access_token issued → openid. */
    private final Map<String, String> tokens = new HashMap<>();

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            JsonObject out;
            synchronized (this) {
                out = ex.getRequestURI().getPath().equals("/sns/oauth2/access_token") ? accessToken(q)
                        : ex.getRequestURI().getPath().equals("/sns/userinfo") ? userInfo(q) : error(40066, "invalid url");
            }
            byte[] bytes = out.toString().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(200, bytes.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(bytes);
            }
        } finally {
            ex.close();
        }
    }

    private JsonObject accessToken(Map<String, String> q) {
        if (!APP_ID.equals(q.get("appid"))) return error(40013, "invalid appid");
        if (!SECRET.equals(q.get("secret"))) return error(40125, "invalid appsecret");
        String code = q.getOrDefault("code", "");
        if (code.isEmpty()) return error(40029, "invalid code");
        // In this stub a code can be exchanged any number of times and always yields the same
        // openid and access_token, and the token never expires, whereas WeChat accepts each code
        // once and issues tokens that expire; the reply here also lacks the expires_in,
        // refresh_token and scope fields that WeChat returns.
        String openid = "o" + hash("openid:" + code), token = hash("token:" + code);
        tokens.put(token, openid);
        JsonObject o = new JsonObject();
        o.addProperty("access_token", token);
        o.addProperty("openid", openid);
        o.addProperty("unionid", unionid(openid));
        return o;
    }

    private JsonObject userInfo(Map<String, String> q) {
        String openid = tokens.get(q.getOrDefault("access_token", ""));
        if (openid == null || !openid.equals(q.get("openid"))) return error(40001, "invalid credential, access_token is invalid");
        JsonObject o = new JsonObject();
        // Unlike WeChat's sns/userinfo, this reply carries no province, city, country or privilege
        // fields.
        o.addProperty("openid", openid);
        o.addProperty("nickname", "微信用户" + openid.substring(openid.length() - 4));
        o.addProperty("sex", openid.charAt(1) % 2 + 1);
        o.addProperty("headimgurl", ""); // a user without a profile picture
        o.addProperty("unionid", unionid(openid));
        return o;
    }

    private static String unionid(String openid) {
        return "u" + hash("unionid:" + openid);
    }

    private static JsonObject error(int errcode, String errmsg) {
        JsonObject o = new JsonObject();
        o.addProperty("errcode", errcode);
        o.addProperty("errmsg", errmsg);
        return o;
    }

    /** 24 hex digits of the SHA-256 of s. */
    private static String hash(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.substring(0, 24);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> query(String s) throws IOException {
        Map<String, String> m = new HashMap<>();
        if (s == null) return m;
        for (String kv : s.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0) m.put(URLDecoder.decode(kv.substring(0, eq), "UTF-8"), URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
        }
        return m;
    }
}
