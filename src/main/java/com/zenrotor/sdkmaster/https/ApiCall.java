/*
 * Runs one form-encoded POST and delivers the {code,msg,data} envelope. enqueue starts a daemon
 * thread that sends the params, parses the JSON, converts data to T with Gson only when code is
 * 200, and posts the outcome to the main looper. Any failure, such as a connection error, a
 * non-200 HTTP status, bad JSON or a missing code, becomes CODE_NET_ERROR with the exception's
 * message. Each enqueue sends a new request, so calling it twice posts twice.
 */
package com.zenrotor.sdkmaster.https;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/** One POST to the game server; the {code,msg,data} answer reaches the callback on the main thread. */
public class ApiCall<T> {
    public static final int CODE_OK = 200;
    /** No answer: the server is down or the connection broke. */
    public static final int CODE_NET_ERROR = -1;

    private final String url;
    private final Map<String, String> params;
    private final Class<T> type;

    /**
     * The constructor is package-private: instances come from NetworkApi's builders.
     */
    ApiCall(String url, Map<String, String> params, Class<T> type) {
        this.url = url;
        this.params = params;
        this.type = type;
    }

    public void enqueue(BaseServerCallback<T> callback) {
        // The Handler is bound to the main looper, so callbacks always run on the main thread,
        // whatever thread called enqueue.
        Handler main = new Handler(Looper.getMainLooper());
        Thread t = new Thread(() -> {
            int code;
            String msg;
            T data = null;
            try {
                JsonObject answer = JsonParser.parseString(post()).getAsJsonObject();
                // A missing "code" throws here and is reported as CODE_NET_ERROR, not as a server
                // error.
                code = answer.get("code").getAsInt();
                // msg becomes "" when it is absent or JSON null.
                msg = answer.has("msg") && !answer.get("msg").isJsonNull() ? answer.get("msg").getAsString() : "";
                JsonElement d = answer.get("data");
                // On success, data stays null when the server sends none or null, so onSuccess
                // must accept null. Server error codes deliver only the msg.
                if (code == CODE_OK && d != null && !d.isJsonNull()) data = new Gson().fromJson(d, type);
            } catch (Exception e) {
                code = CODE_NET_ERROR;
                // A fixed prefix followed by the exception's message, which may be null.
                msg = "网络连接失败：" + e.getMessage();
            }
            final int c = code;
            final String m = msg;
            final T result = data;
            main.post(() -> {
                // With a null callback the request still runs, but the outcome is discarded.
                if (callback == null) return;
                // Any code other than 200, including server business codes and -1, goes to
                // onError.
                if (c == CODE_OK) callback.onSuccess(result, m);
                else callback.onError(c, m);
            });
        }, "zenrotor-api");
        // As a daemon, the thread does not hold the process open while a request is pending.
        t.setDaemon(true);
        t.start();
    }

    private String post() throws Exception {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            // Builds a body like "game_id=1&device-os=android". Keys and values are UTF-8
            // URL-encoded, and null values are sent as empty.
            if (body.length() > 0) body.append('&');
            body.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            // 5 s to connect and 10 s between reads. Hitting either limit throws and is reported
            // as CODE_NET_ERROR.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(10000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            // Any status other than 200 aborts before the body is read.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) throw new java.io.IOException("HTTP " + conn.getResponseCode());
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] b = new byte[4096];
                // Reads until read returns -1, then decodes the whole buffer as UTF-8, so
                // multi-byte characters split across chunks are still decoded correctly.
                for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
                return buf.toString("UTF-8");
            }
        } finally {
            // Runs on both success and exception.
            conn.disconnect();
        }
    }
}
