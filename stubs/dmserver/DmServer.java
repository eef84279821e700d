/*
 * STAND-IN for the device-management (DM) server, which commands devices and is not rebuilt
 * here: a small HTTP server on 127.0.0.1 over a folder of files.
 */
package dmserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers what the workbench client asks:
 * <ul>
 * <li>POST /authenticate {"user","password"}: checked against users.json ({"name": {"password",
 * optional "externalAuthentication": true}}); 200 {"userId","token","authInfo"}, 401 when refused,
 * or {"authenticationUrl","returnUrl"} for a user who signs in on an external page;</li>
 * <li>POST /register, /logout, /deregister, /status, /notifications/status: 200, and the request
 * is appended to requests.log (one line each: path and body);</li>
 * <li>GET /ping; GET /updateinfo (updateinfo.json) and /updateinfo/version (its "version");</li>
 * <li>GET /notifications?app=A&amp;since=T: the entries of notifications.json["A"] newer than T;</li>
 * <li>GET /files/...: the file of that name under files/ (application XML, jars, zips); 404 when
 * missing.</li>
 * </ul>
 */
public class DmServer {
    private final File folder;
    private final HttpServer server;

    public DmServer(File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The server's URL, the setting "dmserver.url" points at. */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private String read(String name) throws IOException {
        File file = new File(folder, name);
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            in.transferTo(body);
        }
        String text = body.toString(StandardCharsets.UTF_8);
        try {
            if (path.equals("/authenticate")) {
                authenticate(exchange, new JSONObject(text));
            } else if (path.equals("/ping")) {
                send(exchange, 200, "ok");
            } else if (path.equals("/updateinfo")) {
                String info = read("updateinfo.json");
                send(exchange, info == null ? 404 : 200, info == null ? "{}" : info);
            } else if (path.equals("/updateinfo/version")) {
                String info = read("updateinfo.json");
                send(exchange, info == null ? 404 : 200, info == null ? "" : new JSONObject(info).optString("version"));
            } else if (path.equals("/notifications") && "GET".equals(exchange.getRequestMethod())) {
                notifications(exchange, query);
            } else if (path.startsWith("/files/")) {
                File file = new File(folder, path.substring(1));
                if (file.isFile() && file.getCanonicalPath().startsWith(new File(folder, "files").getCanonicalPath())) {
                    send(exchange, 200, Files.readAllBytes(file.toPath()));
                } else {
                    send(exchange, 404, "not found");
                }
            } else if ("POST".equals(exchange.getRequestMethod())) {
                synchronized (this) {
                    try (Writer log = new FileWriter(new File(folder, "requests.log"), true)) {
                        log.write(path + (query == null ? "" : "?" + query) + " " + text.replace('\n', ' ') + "\n");
                    }
                }
                String answer = "{}";
                if (path.equals("/register")) {
                    answer = new JSONObject().put("userId", new JSONObject(text).optString("user")).toString();
                }
                send(exchange, 200, answer);
            } else {
                send(exchange, 404, "not found");
            }
        } catch (JSONException e) {
            send(exchange, 400, e.getMessage());
        }
    }

    private void authenticate(HttpExchange exchange, JSONObject request) throws IOException, JSONException {
        String usersText = read("users.json");
        JSONObject users = usersText == null ? new JSONObject() : new JSONObject(usersText);
        String name = request.optString("user");
        JSONObject user = users.optJSONObject(name);
        if (user == null || !user.optString("password").equals(request.optString("password"))) {
            send(exchange, 401, new JSONObject().put("error", "Authentication failed").toString());
        } else if (user.optBoolean("externalAuthentication")) {
            send(exchange, 200, new JSONObject().put("userId", name).put("authenticationUrl", getUrl() + "/sso")
                    .put("returnUrl", getUrl() + "/sso/done").toString());
        } else {
            send(exchange, 200, new JSONObject().put("userId", name).put("token", "token-" + name + "-" + System.nanoTime())
                    .put("authInfo", new JSONObject().put("userId", name)).toString());
        }
    }

    private void notifications(HttpExchange exchange, String query) throws IOException, JSONException {
        String app = "";
        long since = 0;
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts[0].equals("app") && parts.length > 1) {
                app = java.net.URLDecoder.decode(parts[1], "UTF-8");
            } else if (parts[0].equals("since") && parts.length > 1) {
                since = Long.parseLong(parts[1]);
            }
        }
        String all = read("notifications.json");
        JSONArray list = all == null ? null : new JSONObject(all).optJSONArray(app);
        JSONArray newer = new JSONArray();
        for (int i = 0; list != null && i < list.length(); i++) {
            if (list.getJSONObject(i).optLong("timestamp") > since) {
                newer.put(list.getJSONObject(i));
            }
        }
        send(exchange, 200, newer.toString());
    }

    private static void send(HttpExchange exchange, int status, String text) throws IOException {
        send(exchange, status, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] data) throws IOException {
        exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }
}
