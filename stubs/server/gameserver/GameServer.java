/*
 * Stand-in for the game's servers, in this process on 127.0.0.1 with ports picked at start: the
 * register server (HTTP, JSON bodies, at /register and at /fake for the fake server) and the key
 * socket server (JSON lines). Accounts live in memory; each answer is computed from its request.
 * The tests and the example hand registerURL(), fakeRegisterURL() and socketPort() to
 * GameFramework.initialize.
 */
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class GameServer {
    public static final int OK = 0, NEED_ACCOUNT = 1, REFUSED = 2, RELOGIN = 3;

    private final Map<String, JSONObject> accounts = new ConcurrentHashMap<>();
    private final List<PrintWriter> clients = new CopyOnWriteArrayList<>();
    private HttpServer http;
    private ServerSocket socketServer;

    public void start() throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        http.createContext("/register", this::handleHttp);
        http.createContext("/fake", this::handleHttp);
        http.start();
        socketServer = new ServerSocket(0, 50, loopback);
        new Thread(this::acceptSockets, "game-server-accept").start();
    }

    public void stop() throws IOException {
        http.stop(0);
        socketServer.close();
        for (PrintWriter client : clients) {
            client.close();
        }
    }

    public String registerURL() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/register";
    }

    public String fakeRegisterURL() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/fake";
    }

    public int socketPort() {
        return socketServer.getLocalPort();
    }

    /** An account made elsewhere, such as on the game's web site. */
    public void addAccount(String username, String password) throws JSONException {
        accounts.put(username, new JSONObject().put("username", username).put("password", password)
                .put("authkey", UUID.randomUUID().toString()));
    }

    public JSONObject account(String username) {
        return accounts.get(username);
    }

    /** Socket connections open now. */
    public int openSockets() {
        return clients.size();
    }

    /** Sends a notification to every socket connection. */
    public void push(int id, JSONObject data) throws JSONException {
        String line = new JSONObject().put("notify", id).put("data", data).toString();
        for (PrintWriter client : clients) {
            client.println(line);
        }
    }

    private void handleHttp(HttpExchange exchange) throws IOException {
        JSONObject reply;
        try {
            JSONObject request = new JSONObject(
                    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            switch (request.getString("cmd")) {
                case "login":
                    reply = login(exchange.getHttpContext().getPath(), request);
                    break;
                case "serverlist":
                    reply = serverList(request.getBoolean("test"));
                    break;
                default:
                    reply = answer(request);
            }
        } catch (JSONException e) {
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
            return;
        }
        byte[] answer = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    /**
     * No username registers a new account; an unknown one needs an account; a password must
     * match (a new authkey is given), else the authkey must, or the client must log in again.
     */
    private JSONObject login(String path, JSONObject request) throws JSONException {
        String username = request.optString("username");
        JSONObject account;
        boolean created = username.isEmpty();
        if (created) {
            username = "player" + (accounts.size() + 1);
            account = new JSONObject().put("username", username).put("via", path)
                    .put("authkey", UUID.randomUUID().toString())
                    .put("deviceid", request.getString("deviceid"))
                    .put("serverID", request.getInt("serverID"))
                    .put("platformCode", request.getInt("platformCode"))
                    .put("inviteCode", request.optString("inviteCode", null));
            accounts.put(username, account);
        } else {
            account = accounts.get(username);
            if (account == null) {
                return new JSONObject().put("code", NEED_ACCOUNT).put("msg", "no account " + username);
            }
            if (request.has("password")) {
                if (!request.getString("password").equals(account.optString("password"))) {
                    return new JSONObject().put("code", REFUSED).put("msg", "wrong password");
                }
                account.put("authkey", UUID.randomUUID().toString());
            } else if (!request.optString("authkey").equals(account.getString("authkey"))) {
                return new JSONObject().put("code", RELOGIN).put("msg", "log in again");
            }
        }
        return new JSONObject().put("code", OK).put("new", created).put("username", username)
                .put("authkey", account.getString("authkey"));
    }

    private JSONObject serverList(boolean test) throws JSONException {
        JSONArray servers = new JSONArray();
        servers.put(new JSONObject().put("id", test ? 100 : 1).put("name", test ? "test" : "main")
                .put("ip", "127.0.0.1").put("port", socketPort()));
        return new JSONObject().put("code", OK).put("servers", servers);
    }

    /**
     * The answer to a request: its command, action key and data, and whose account sent it.
     * Data with "sleep" waits that many milliseconds first.
     */
    private JSONObject answer(JSONObject request) throws JSONException {
        JSONObject data = request.optJSONObject("data");
        if (data != null && data.has("sleep")) {
            try {
                Thread.sleep(data.getLong("sleep"));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        JSONObject account = accounts.get(request.optString("username"));
        boolean signed = account != null && account.getString("authkey").equals(request.optString("authkey"));
        return new JSONObject().put("code", OK).put("command", request.getInt("command"))
                .put("actionKey", request.getInt("actionKey")).put("data", data)
                .put("user", signed ? account.getString("username") : null);
    }

    private void acceptSockets() {
        while (!socketServer.isClosed()) {
            try {
                Socket socket = socketServer.accept();
                new Thread(() -> serveSocket(socket), "game-server-socket").start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** Answers each line with the same "seq"; a login checks the account as the HTTP one does. */
    private void serveSocket(Socket socket) {
        PrintWriter out = null;
        try (Socket s = socket; BufferedReader in = new BufferedReader(
                new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8))) {
            out = new PrintWriter(s.getOutputStream(), true);
            clients.add(out);
            String line;
            while ((line = in.readLine()) != null) {
                JSONObject request = new JSONObject(line);
                JSONObject answer;
                if ("login".equals(request.getString("cmd"))) {
                    JSONObject account = accounts.get(request.getString("username"));
                    int code = account == null ? REFUSED
                            : account.getString("authkey").equals(request.getString("authkey")) ? OK : RELOGIN;
                    answer = new JSONObject().put("code", code);
                } else {
                    answer = answer(request);
                }
                out.println(answer.put("seq", request.getInt("seq")));
            }
        } catch (IOException | JSONException e) {
            // the connection ends
        } finally {
            clients.remove(out);
        }
    }
}
