/*
 * Stand-in for the ERP's exchange service, which can't be had here: a small working replacement
 * that the tests and the README's start command run on 127.0.0.1. It answers the app's queries in
 * the service's answer format (see README): over HTTP at /whma/<command>, or, in USB mode, over a
 * TCP connection to the device's port 38300, as the PC side does through adb forwarding.
 * Registration, unregistration and the licence info are always refused.
 */
package erpstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

public class ErpStub {
    private final File dataDir;
    private final File upDir;
    private final int packSize;
    private final HttpServer server;
    private HttpsServer https;
    private ServerSocket proxy;
    private volatile int tunnels = 0;
    /** the last server change the device confirmed, and the device's changes as they arrived */
    private long confirmedSyncNo = 0;
    private final List<JSONObject> deviceChanges = new ArrayList<>();
    private long deviceSyncNo = 0;

    /**
     * @param port     0 picks a free port
     * @param dataDir  the tables to serve (table.txt), app_version.txt, the APK, changes.json
     * @param upDir    where uploaded tables are kept (table.txt)
     * @param packSize rows per pack of a served table
     */
    public ErpStub(int port, File dataDir, File upDir, int packSize) throws IOException {
        this.dataDir = dataDir;
        this.upDir = upDir;
        this.packSize = packSize;
        upDir.mkdirs();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/whma/", this::serveHttp);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        if (https != null) https.stop(0);
        try {
            if (proxy != null) proxy.close();
        } catch (IOException ignored) {
        }
    }

    public synchronized List<JSONObject> getDeviceChanges() {
        return new ArrayList<>(deviceChanges);
    }

    private void serveHttp(HttpExchange exchange) throws IOException {
        String command = exchange.getRequestURI().getPath().substring("/whma/".length());
        byte[] answer;
        if (exchange.getRequestMethod().equals("GET")) {
            File file = new File(dataDir, command);
            if (!file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            answer = Files.readAllBytes(file.toPath());
        } else {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            answer = handle(command, exchange.getRequestHeaders().getFirst("Content-Type"), body)
                    .toString().getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    /**
     * USB mode: connects to the device's port (waiting up to 10 s for it to listen) and answers its
     * queries, one line each, until the device closes the link. Runs on its own thread.
     */
    /**
     * Answers over HTTPS too, with tls's key, behind a proxy that tunnels each CONNECT to it, as an
     * HTTPS proxy does; returns the proxy's port.
     */
    public int startHttpsProxy(SSLContext tls) throws IOException {
        https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/whma/", this::serveHttp);
        https.start();
        proxy = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            while (!proxy.isClosed()) {
                try {
                    Socket client = proxy.accept();
                    BufferedReader head = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
                    for (String line = head.readLine(); line != null && !line.isEmpty(); line = head.readLine()) {
                    }
                    tunnels++;
                    client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                    Socket server = new Socket(InetAddress.getLoopbackAddress(), https.getAddress().getPort());
                    pipe(client.getInputStream(), server);
                    pipe(server.getInputStream(), client);
                } catch (IOException e) {
                    return;
                }
            }
        }).start();
        return proxy.getLocalPort();
    }

    /** how many HTTPS connections the proxy has tunnelled */
    public int getTunnels() {
        return tunnels;
    }

    private static void pipe(InputStream in, Socket to) {
        new Thread(() -> {
            try {
                in.transferTo(to.getOutputStream());
                to.shutdownOutput();
            } catch (IOException ignored) {
            }
        }).start();
    }

    public Thread connectUsb(int devicePort) {
        Thread thread = new Thread(() -> {
            try (Socket socket = connect(devicePort);
                 BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                 PrintWriter out = new PrintWriter(socket.getOutputStream(), true)) {
                String line;
                while ((line = in.readLine()) != null) {
                    JSONObject query = new JSONObject(line);
                    out.println(handle(query.getString("command"), query.getString("type"), query.getString("body")));
                }
            } catch (IOException | JSONException e) {
                System.err.println("erp stub usb: " + e);
            }
        });
        thread.start();
        return thread;
    }

    private static Socket connect(int port) throws IOException {
        for (int attempt = 1; ; attempt++) {
            try {
                return new Socket(InetAddress.getLoopbackAddress(), port);
            } catch (IOException e) {
                if (attempt == 100) throw e;
                try {
                    Thread.sleep(100);
                } catch (InterruptedException interrupted) {
                    throw new IOException(interrupted);
                }
            }
        }
    }

    synchronized JSONObject handle(String command, String contentType, String body) {
        try {
            if (contentType != null && contentType.startsWith("application/json")) {
                JSONObject query = new JSONObject(body);
                if (command.equals("get_dev_data")) return serverChanges(query);
                if (command.equals("send_dev_data")) return takeDeviceChange(query);
                return error("unknown command " + command);
            }
            Map<String, String> params = parseForm(body);
            switch (params.getOrDefault("cmd", "")) {
                case "down":
                    return down(params.get("table"), Integer.parseInt(params.getOrDefault("pack", "0")));
                case "up":
                    return up(params.get("table"), params.getOrDefault("data", ""), Integer.parseInt(params.getOrDefault("pack", "0")));
                case "finish_sync":
                    return ok("");
                case "app_version":
                    return ok(read("app_version.txt").trim());
                case "register":
                case "unreg":
                case "info":
                    return error("Сервер лицензий недоступен: регистрация отклонена");
                default:
                    return error("unknown cmd " + params.get("cmd"));
            }
        } catch (IOException | JSONException | RuntimeException e) {
            return error(e.toString());
        }
    }

    private JSONObject down(String table, int pack) throws IOException, JSONException {
        File file = new File(dataDir, table + ".txt");
        List<String> rows = new ArrayList<>();
        if (file.isFile())
            for (String row : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8))
                if (!row.isEmpty()) rows.add(row);
        int packs = Math.max(1, (rows.size() + packSize - 1) / packSize);
        List<String> part = rows.subList(Math.min(rows.size(), pack * packSize), Math.min(rows.size(), (pack + 1) * packSize));
        return ok(String.join("\n", part)).put("packs", packs);
    }

    private JSONObject up(String table, String data, int pack) throws IOException, JSONException {
        File file = new File(upDir, table + ".txt");
        if (pack == 0) Files.write(file.toPath(), new byte[0]);
        Files.write(file.toPath(), data.getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
        return ok("");
    }

    /** get_dev_data: the server's changes after the last one the device confirmed (last_sync_no). */
    private JSONObject serverChanges(JSONObject query) throws IOException, JSONException {
        JSONArray changes = new JSONObject(read("changes.json")).getJSONArray("changes");
        switch (query.getString("cmd")) {
            case "start":
                return ok("");
            case "get_changes":
                JSONArray pending = new JSONArray();
                for (int i = 0; i < changes.length(); i++) {
                    JSONObject change = changes.getJSONObject(i);
                    if (change.getLong("sync_no") > confirmedSyncNo)
                        pending.put(new JSONObject(change, new String[]{"change", "object", "sync_no", "params"}));
                }
                return ok("").put("count", pending.length()).put("last_sync_no", confirmedSyncNo).put("data", pending);
            case "get_object":
                for (int i = 0; i < changes.length(); i++)
                    if (changes.getJSONObject(i).getLong("sync_no") == query.getLong("sync_no")) {
                        JSONObject object = changes.getJSONObject(i).getJSONObject("object_data");
                        return new JSONObject(object.toString()).put("result", "ok");
                    }
                return error("no object for sync_no " + query.getLong("sync_no"));
            case "finish":
                confirmedSyncNo = Math.max(confirmedSyncNo, query.getLong("sync_no"));
                return ok("");
            default:
                return error("unknown cmd " + query.getString("cmd"));
        }
    }

    /** send_dev_data: the device's queued tasks; finish answers the last sync_no taken. */
    private JSONObject takeDeviceChange(JSONObject query) throws JSONException {
        switch (query.getString("cmd")) {
            case "start":
                return ok("");
            case "finish":
                return ok("").put("sync_no", deviceSyncNo);
            default:
                deviceChanges.add(query);
                deviceSyncNo = Math.max(deviceSyncNo, query.getLong("sync_no"));
                return ok("");
        }
    }

    private String read(String name) throws IOException {
        return new String(Files.readAllBytes(new File(dataDir, name).toPath()), StandardCharsets.UTF_8);
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> params = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return params;
    }

    private static JSONObject ok(String data) throws JSONException {
        return new JSONObject().put("result", "ok").put("errors", "").put("data", data);
    }

    private static JSONObject error(String message) {
        try {
            return new JSONObject().put("result", "error").put("errors", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Usage: ErpStub port dataDir upDir packSize [usb] */
    public static void main(String[] args) throws Exception {
        ErpStub stub = new ErpStub(Integer.parseInt(args[0]), new File(args[1]), new File(args[2]), Integer.parseInt(args[3]));
        System.out.println("erp stub on 127.0.0.1:" + stub.getPort() + (Arrays.asList(args).contains("usb") ? ", usb link to 38300" : ""));
        if (Arrays.asList(args).contains("usb")) stub.connectUsb(38300).join();
    }
}
