/*
 * Carries ComExchanger's queries over HTTP. A form query has its params URL-encoded as key=value
 * pairs joined by '&'. A JSON query sends the object's text as it is. Both end in post, the one
 * place that talks to the network, and USBExchanger overrides post. post never throws: a failure
 * comes back as a WebResponse.failure object, so callers only check isOK.
 */
package kz.dalmelia.databaseutils.comm;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import kz.dalmelia.databaseutils.db.Database;

import org.json.JSONObject;

/**
 * Exchange over HTTP: a query is posted to url/command, as a form or as JSON, and the answer is
 * read as JSON (see WebResponse).
 */
public class WebExchanger extends ComExchanger {
    /**
     * Kept for getSystemService in isConnected.
     */
    protected final Context context;

    public WebExchanger(Activity activity, String glob_url, UrlDef url, String user, Database db, boolean sync_exchange) {
        super(activity, glob_url, url, user, db, sync_exchange);
        context = activity;
    }

    @Override
    protected WebResponse postQuery(UrlDef url, String cmd, Map<String, Object> params) {
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, Object> param : params.entrySet()) {
            // The '&' goes only between pairs. For example, {a=1, b="x y"} becomes "a=1&b=x+y",
            // since URLEncoder writes a space as '+'.
            if (form.length() > 0) form.append('&');
            // String.valueOf turns a null value into the text "null".
            form.append(encode(param.getKey())).append('=').append(encode(String.valueOf(param.getValue())));
        }
        // A failure object has result "error", so the wrapped response reports isOK false.
        return new WebResponse(post(url, cmd, form.toString(), "application/x-www-form-urlencoded"));
    }

    @Override
    protected JSONObject postJsonQuery(UrlDef url, String cmd, JSONObject jsonObject) {
        // Unlike postQuery, the raw answer is returned, and callers read its fields themselves.
        return post(url, cmd, jsonObject.toString(), "application/json");
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            // Every Java platform supports UTF-8, so this is not expected to run; the String
            // overload of encode only forces the checked exception to be handled.
            throw new IllegalStateException(e);
        }
    }

    protected JSONObject post(UrlDef url, String cmd, String body, String contentType) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url.getUrl() + "/" + cmd).openConnection();
            // TIMEOUT comes from ComExchanger and is applied in milliseconds to both connect and
            // read.
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType + "; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            // For a status of 400 or more, getInputStream throws IOException, which ends up as a
            // failure answer below.
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream answer = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int len;
                while ((len = in.read(buffer)) > 0) answer.write(buffer, 0, len);
                // The body must be one JSON object; anything else throws JSONException, which is
                // also turned into a failure.
                return new JSONObject(answer.toString("UTF-8"));
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            // toString keeps the exception class, for example "java.net.SocketTimeoutException:
            // ...", after failure's own prefix.
            return WebResponse.failure(e.toString());
        }
    }

    @Override
    public boolean isConnected() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo gives null when no network is active.
        return network != null && network.isConnected();
    }
}
