/*
 * Each POST runs on a new thread named after the tag, and the outcome is posted back to the main
 * looper through a Handler, so callbacks never run on the worker. postJson does the blocking work
 * in order: an optional host rewrite from the system property, the JSON upload, the status check,
 * then reading the whole body. A status outside 2xx is turned into an IOException, so callers see
 * network errors and HTTP errors through the same onFailure path.
 */
package com.fenvabex.network.http;

import android.os.Handler;
import android.os.Looper;

import com.fenvabex.network.callback.StringCallback;
import com.fenvabex.utils.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts JSON requests on a background thread and hands the answer to the callback on the main
 * thread. When the system property fenvabex.server is set (e.g. http://127.0.0.1:8080), it
 * replaces the scheme and host of each URL.
 */
public class HttpUtils {
    /**
     * This singleton is created eagerly and keeps no per-request state, so one instance serves
     * concurrent posts.
     */
    private static final HttpUtils sInstance = new HttpUtils();

    private HttpUtils() {
    }

    public static HttpUtils getInstance() {
        return sInstance;
    }

    public void post(final String tag, final String url, final HttpRequest request, final StringCallback callback) {
        // The Handler is bound to the main looper, not to the calling thread, so post works when
        // called from any thread.
        final Handler main = new Handler(Looper.getMainLooper());
        // Every request gets a fresh thread with no pool, so concurrent posts run in parallel and
        // their callbacks arrive in order of completion, not in order of calls.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Only IOException is caught below, so any other exception thrown here reaches
                    // neither callback.
                    final String response = postJson(url, request.getBody());
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(response);
                        }
                    });
                } catch (final IOException e) {
                    // The failure is logged on the worker thread with the request tag before
                    // onFailure is queued on the main thread.
                    LogUtils.E(tag + " request failed: " + e);
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailure(e);
                        }
                    });
                }
            }
        }, tag).start();
    }

    private static String postJson(String url, String body) throws IOException {
        URL target = new URL(url);
        String server = System.getProperty("fenvabex.server");
        if (server != null && !server.isEmpty()) {
            target = new URL(server + target.getFile());
        }
        HttpURLConnection connection = (HttpURLConnection) target.openConnection();
        try {
            connection.setRequestMethod("POST");
            // setDoOutput(true) must come before getOutputStream, which otherwise throws a
            // ProtocolException.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            // The body is encoded as UTF-8 to match the charset declared in Content-Type.
            out.write(body.getBytes("UTF-8"));
            // The output is closed before the status is read, so the request body is complete when
            // getResponseCode sends it.
            out.close();
            // getResponseCode completes the exchange and reads the status line; codes such as 404
            // or 500 become an IOException that names the code.
            int status = connection.getResponseCode();
            if (status < 200 || status > 299) {
                throw new IOException("HTTP status " + status);
            }
            // This line is reached only for a 2xx status, so getInputStream does not throw here
            // for an error status.
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            for (int n; (n = in.read(chunk)) != -1; ) {
                buffer.write(chunk, 0, n);
            }
            in.close();
            // The whole answer is buffered in memory and decoded as UTF-8, whatever charset the
            // server declares.
            return buffer.toString("UTF-8");
        } finally {
            // disconnect runs even when the status check throws, so the connection is released on
            // every path.
            connection.disconnect();
        }
    }
}
