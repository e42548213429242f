/*
 * handle decodes the posted form into a map, drops the leading slash of the path and passes both
 * to answer. answer runs under the object's lock, logs the request and finds the caller's account
 * by its klsso session id. Accounts sit in maps by name, device and session, and each sign-in
 * issues a new session id without dropping older ones. A running count gives uids from 100001 and
 * the guest names. Every answer goes back with HTTP 200 whatever its retcode, even 404 for an
 * unknown path.
 */
package platformserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the platform server (a game's server, not rebuilt): the JDK's HTTP server on
 * this machine with its state in memory. It answers the SDK's form posts with
 * {retcode, retmsg, data}. As a billing stand-in it answers every order unpaid; only a test's
 * own markPaid or markSmsPaid makes one paid.
 */
public class PlatformServer implements HttpHandler {

    static class User {
        String uid, uname, pwd, mobile = "";
        boolean guest;
    }

    /** Every request that reached the server: its path and its parameters. */
    public final List<Map<String, String>> received = new ArrayList<Map<String, String>>();
    /** The codes sent to each phone number, as the phone would receive them. */
    public final Map<String, String> sentCodes = new HashMap<String, String>();

    private final Map<String, User> byName = new HashMap<String, User>();
    private final Map<String, User> byDevice = new HashMap<String, User>();
    private final Map<String, User> bySession = new HashMap<String, User>();
    private final Set<String> paidOrders = new HashSet<String>();
    private final Set<String> paidSmsItems = new HashSet<String>();
    private final Random random = new Random();
    private final HttpServer server;
    private int users = 0;

    public PlatformServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized void markPaid(String partnersOrderId) {
        paidOrders.add(partnersOrderId);
    }

    public synchronized void markSmsPaid(String itemCode) {
        paidSmsItems.add(itemCode);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        for (String pair : read(exchange.getRequestBody()).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String path = exchange.getRequestURI().getPath().substring(1);
        JSONObject answer;
        try {
            answer = answer(path, params);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        byte[] body = answer.toString().getBytes("UTF-8");
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    synchronized JSONObject answer(String path, Map<String, String> params) throws JSONException, IOException {
        Map<String, String> request = new HashMap<String, String>(params);
        request.put("path", path);
        received.add(request);
        User user = bySession.get(params.get("klsso"));
        String name = params.containsKey("uname") ? params.get("uname") : "";
        switch (path) {
            case "user/guest": {
                User guest = byDevice.get(params.get("device"));
                boolean isNew = guest == null;
                if (isNew) {
                    guest = newUser("guest_" + (users + 1), "");
                    guest.guest = true;
                    byDevice.put(params.get("device"), guest);
                }
                return signedIn(guest, isNew);
            }
            case "user/regist":
                if (name.isEmpty()) {
                    return result(2, "empty name", null);
                }
                if (byName.containsKey(name)) {
                    return result(3, "name taken", null);
                }
                return signedIn(newUser(name, params.get("pwd")), true);
            case "user/login":
                if (user == null) {
                    return result(4, "session expired", null);
                }
                return signedIn(user, false);
            case "user/bind":
                if (user == null) {
                    return result(4, "not signed in", null);
                }
                if (name.isEmpty()) {
                    return result(2, "empty name", null);
                }
                if (byName.containsKey(name)) {
                    return result(3, "name taken", null);
                }
                byName.remove(user.uname);
                user.uname = name;
                user.pwd = params.get("pwd");
                user.guest = false;
                byName.put(name, user);
                return signedIn(user, false);
            case "server/list":
                return result(0, "ok", new JSONObject().put("list", new JSONArray(read(getClass().getResourceAsStream("/serverlist.json")))));
            case "mobile/code": {
                String code = String.format("%06d", random.nextInt(1000000));
                sentCodes.put(params.get("mobile"), code);
                return result(0, "code sent", null);
            }
            case "mobile/bind":
                if (user == null || params.get("code") == null || !params.get("code").equals(sentCodes.get(params.get("mobile")))) {
                    return result(5, "wrong code", null);
                }
                user.mobile = params.get("mobile");
                return result(0, "bound", new JSONObject().put("mobile", user.mobile));
            case "order/create": {
                JSONObject order = new JSONObject().put("order_id", UUID.randomUUID().toString());
                if (!paidOrders.contains(params.get("partners_order_id"))) {
                    return result(1, "order not paid", order);
                }
                int price = Integer.parseInt(params.get("price"));
                int rate = Integer.parseInt(params.get("app_rate"));
                return result(0, "paid", order.put("pay_amount", String.valueOf(price)).put("pay_coins", String.valueOf(price * rate)));
            }
            case "sms/pay":
                return paidSmsItems.contains(params.get("item_code")) ? result(0, "paid", null) : result(1, "not paid", null);
            case "role/submit":
            case "order/google":
            case "push/report":
                return result(0, "ok", null);
            default:
                return result(404, "unknown request " + path, null);
        }
    }

    private User newUser(String name, String pwd) {
        User user = new User();
        user.uid = String.valueOf(100000 + ++users);
        user.uname = name;
        user.pwd = pwd;
        byName.put(name, user);
        return user;
    }

    private JSONObject signedIn(User user, boolean isNew) throws JSONException {
        String klsso = UUID.randomUUID().toString();
        bySession.put(klsso, user);
        return result(0, "ok", new JSONObject().put("klsso", klsso).put("klperson", "uid=" + user.uid + "&uname=" + user.uname)
                .put("uname", user.uname).put("uid", user.uid).put("is_new_user", isNew).put("indulge_time", -1)
                .put("mobile", user.mobile).put("third_party_data", new JSONObject().put("guest", user.guest).toString()));
    }

    private static JSONObject result(int retcode, String retmsg, JSONObject data) throws JSONException {
        return new JSONObject().put("retcode", retcode).put("retmsg", retmsg).put("data", data == null ? new JSONObject() : data);
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            body.write(buffer, 0, n);
        }
        in.close();
        return body.toString("UTF-8");
    }
}
