package kz.dalmelia.databaseutils.comm;

import android.app.Activity;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import kz.dalmelia.databaseutils.db.Database;

import org.json.JSONObject;

/**
 * The device's side of the USB link: the PC reaches it through adb forwarding of TCP port 38300
 * ("adb forward tcp:38300 tcp:38300"). The exchanger listens there from its creation; each query
 * goes to the connected PC side as one line of JSON {"command", "type", "body"}, with the same
 * command and body as over the web, and the answer comes back as one line in the web's format.
 * Queries to the vendor's global server (licence, app version) go over the web as ever.
 */
public class USBExchanger extends WebExchanger {
    public static final int PORT = 38300;
    private Socket socket;
    private BufferedReader in;
    private PrintWriter out;

    public USBExchanger(Activity activity, String glob_url, UrlDef url, String user, Database db, boolean sync_exchange) {
        super(activity, glob_url, url, user, db, sync_exchange);
        new Thread(this::listen).start();
    }

    private void listen() {
        try (ServerSocket server = new ServerSocket(PORT, 1, InetAddress.getLoopbackAddress())) {
            while (true) {
                Socket client = server.accept();
                synchronized (this) {
                    if (socket != null) socket.close();
                    socket = client;
                    in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
                    out = new PrintWriter(client.getOutputStream(), true);
                }
            }
        } catch (IOException e) {
            Log.e("USBExchanger", "listen: " + e);
        }
    }

    @Override
    protected synchronized JSONObject post(UrlDef url, String cmd, String body, String contentType) {
        if (url == GLOBALSERVER) return super.post(url, cmd, body, contentType);
        try {
            if (!isConnected()) return WebResponse.failure("ПК не подключен");
            JSONObject query = new JSONObject();
            query.put("command", cmd);
            query.put("type", contentType);
            query.put("body", body);
            out.println(query);
            String answer = in.readLine();
            if (answer == null) {
                socket.close();
                return WebResponse.failure("ПК отключен");
            }
            return new JSONObject(answer);
        } catch (Exception e) {
            return WebResponse.failure(e.toString());
        }
    }

    @Override
    public synchronized boolean isConnected() {
        return socket != null && !socket.isClosed();
    }
}
