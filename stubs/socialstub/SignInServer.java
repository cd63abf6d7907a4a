/* Stand-in for the outside sign-in web endpoints the app's own social helpers call (Renren OAuth and REST API,
   Tencent Weibo OAuth and API, Sina Weibo web OAuth), served on 127.0.0.1:18767 (the helpers read the base URL
   from the system property social.signin.host). Authorize pages approve at once, as the user would, redirecting
   to the redirect_uri with a new token; user ids are carried in the tokens, profiles are built from the ids, and
   Renren friends are the other Renren users who signed in here. */
package socialstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves one HttpServer per JVM. start() marks the JVM with a system property, and if binding the
 * fixed port fails it listens on a free port instead. Every request goes through serve, which
 * gathers the query and the body into one map and routes by path, and JSON or runtime exceptions
 * become 400 replies that carry the exception text. Renren and Sina tokens are read back by idOf,
 * which takes the digits before the first dot. A Tencent openid is recomputed from the access
 * token as a name-based UUID, so only the pair handed out together passes the check.
 */
public class SignInServer {
    public static final int PORT = 18767;
    private static final long EXPIRES_IN = 2592000;
    /* JVM-wide mark (a system property), since each Robolectric sandbox loads this class anew. */
    private static final String RUNNING = "socialstub.running";
    private static final Set<String> RENREN_USERS = new LinkedHashSet<String>();

    /**
     * Starts the server on 127.0.0.1:PORT once per JVM, or on a free port (then named in
     * social.signin.host) while another run holds PORT; returns when it listens.
     */
    public static synchronized void start() {
        if (System.getProperty(RUNNING) != null) {
            return;
        }
        HttpServer server;
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        } catch (IOException busy) {
            try {
                server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            } catch (IOException e) {
                throw new IllegalStateException("sign-in stand-in cannot listen", e);
            }
            System.setProperty("social.signin.host", "http://127.0.0.1:" + server.getAddress().getPort());
        }
        server.createContext("/", SignInServer::serve);
        server.start();
        System.setProperty(RUNNING, String.valueOf(server.getAddress().getPort()));
    }

    private static void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> p = params(ex);
            if (path.endsWith("/authorize") || path.endsWith("/oauth2_authorize")) {
                authorize(ex, path, p);
            } else if (path.endsWith(".html")) {
                reply(ex, 200, "text/html; charset=utf-8", "<html><body>OK</body></html>");
            } else if (path.equals("/renren/session_key")) {
                String uid = idOf(p.get("oauth_token"));
                synchronized (RENREN_USERS) {
                    RENREN_USERS.add(uid);
                }
                json(ex, new JSONObject().put("renren_token", new JSONObject().put("session_key", token(uid))
                        .put("session_secret", hex()).put("expires_in", EXPIRES_IN)).put("user", new JSONObject().put("id", Long.parseLong(uid))));
            } else if (path.equals("/renren/restserver.do")) {
                json(ex, renren(p));
            } else if (path.startsWith("/tqq/api/")) {
                json(ex, tencentWeibo(path.substring("/tqq/api/".length()), p));
            } else {
                reply(ex, 404, "text/plain", "not found");
            }
        } catch (JSONException | RuntimeException e) {
            reply(ex, 400, "text/plain", String.valueOf(e));
        }
    }

    /** Approves: redirects to redirect_uri with the token in the fragment. */
    private static void authorize(HttpExchange ex, String path, Map<String, String> p) throws IOException {
        String redirect = p.get("redirect_uri");
        if (redirect == null || p.get("client_id") == null) {
            reply(ex, 400, "text/plain", "invalid_request");
            return;
        }
        String uid = String.valueOf(ThreadLocalRandom.current().nextLong(100000000L, 999999999L));
        String fragment;
        if (path.startsWith("/tqq/")) {
            String token = hex();
            fragment = "access_token=" + token + "&expires_in=" + EXPIRES_IN + "&openid=" + openIdOf(token) + "&openkey=" + hex();
        } else if (path.startsWith("/sina/")) {
            fragment = "access_token=" + token(uid) + "&expires_in=" + EXPIRES_IN + "&uid=" + uid;
        } else {
            fragment = "access_token=" + token(uid) + "&expires_in=" + EXPIRES_IN + "&scope=" + URLEncoder.encode("" + p.get("scope"), "UTF-8");
        }
        ex.getResponseHeaders().add("Location", redirect + "#" + fragment);
        reply(ex, 302, "text/plain", "");
    }

    private static Object renren(Map<String, String> p) throws JSONException {
        if (p.get("session_key") == null) {
            return new JSONObject().put("error_code", 450).put("error_msg", "session key invalid");
        }
        String uid = idOf(p.get("session_key"));
        String method = "" + p.get("method");
        if (method.equals("users.getInfo")) {
            return new JSONArray().put(renrenUser(uid).put("sex", sex(uid)).put("headurl", ""));
        } else if (method.equals("friends.getFriends")) {
            JSONArray friends = new JSONArray();
            synchronized (RENREN_USERS) {
                for (String id : RENREN_USERS) {
                    if (!id.equals(uid)) {
                        friends.put(renrenUser(id));
                    }
                }
            }
            return friends;
        } else if (method.equals("status.set")) {
            if (p.get("status") == null || p.get("status").length() == 0) {
                return new JSONObject().put("error_code", 10).put("error_msg", "status is empty");
            }
            return new JSONObject().put("result", 1);
        }
        return new JSONObject().put("error_code", 3).put("error_msg", "unknown method " + method);
    }

    private static JSONObject renrenUser(String id) throws JSONException {
        return new JSONObject().put("id", id).put("uid", Long.parseLong(id)).put("name", "人人用户" + id).put("tinyurl", "");
    }

    private static JSONObject tencentWeibo(String api, Map<String, String> p) throws JSONException {
        String token = p.get("access_token");
        String openId = p.get("openid");
        if (token == null || openId == null || !openId.equals(openIdOf(token))) {
            return new JSONObject().put("ret", 3).put("errcode", 1).put("msg", "check sign error");
        }
        if (api.equals("user/info")) {
            return new JSONObject().put("ret", 0).put("errcode", 0).put("msg", "ok").put("data", new JSONObject().put("openid", openId)
                    .put("name", "t_" + openId.substring(0, 8).toLowerCase()).put("nick", "腾讯微博用户" + openId.substring(0, 6))
                    .put("sex", String.valueOf(sex(openId))));
        }
        boolean posted = p.get("content") != null && p.get("content").length() > 0 && (api.equals("t/add")
                || api.equals("t/add_pic_url") && p.get("pic_url") != null || api.equals("t/add_pic") && p.containsKey("pic"));
        if (!posted) {
            return new JSONObject().put("ret", 1).put("errcode", 4).put("msg", "missing content or picture");
        }
        return new JSONObject().put("ret", 0).put("errcode", 0).put("msg", "ok").put("data",
                new JSONObject().put("id", String.valueOf(ThreadLocalRandom.current().nextLong(1L << 40))).put("time", System.currentTimeMillis() / 1000));
    }

    /** A token carrying the user id: "<id>.<random hex>". */
    private static String token(String uid) {
        return uid + "." + hex();
    }

    private static String idOf(String token) {
        int dot = token == null ? -1 : token.indexOf('.');
        if (dot <= 0 || !token.substring(0, dot).matches("\\d+")) {
            throw new IllegalArgumentException("invalid token");
        }
        return token.substring(0, dot);
    }

    private static String openIdOf(String token) {
        return UUID.nameUUIDFromBytes(("openid:" + token).getBytes(StandardCharsets.UTF_8)).toString().replace("-", "").toUpperCase();
    }

    private static String hex() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /** 1 male, 0 female, from the id's last character. */
    private static int sex(String id) {
        return id.charAt(id.length() - 1) % 2;
    }

    /** Query string, and a url-encoded or multipart body (a file part counts by name only). */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<String, String>();
        decode(ex.getRequestURI().getRawQuery(), p);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        InputStream in = ex.getRequestBody();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1;) {
            body.write(buffer, 0, n);
        }
        String type = "" + ex.getRequestHeaders().getFirst("Content-Type");
        String text = new String(body.toByteArray(), StandardCharsets.ISO_8859_1);
        if (type.startsWith("multipart/form-data")) {
            String boundary = "--" + type.substring(type.indexOf("boundary=") + "boundary=".length());
            for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
                int headEnd = part.indexOf("\r\n\r\n");
                int name = part.indexOf("name=\"");
                if (headEnd < 0 || name < 0 || name > headEnd) {
                    continue;
                }
                String value = part.substring(headEnd + 4, Math.max(headEnd + 4, part.length() - 2));
                p.put(part.substring(name + 6, part.indexOf('"', name + 6)),
                        new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        } else {
            decode(text, p);
        }
        return p;
    }

    private static void decode(String form, Map<String, String> into) throws IOException {
        if (form == null || form.length() == 0) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                into.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
    }

    private static void json(HttpExchange ex, Object json) throws IOException {
        reply(ex, 200, "application/json; charset=utf-8", json.toString());
    }

    private static void reply(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
