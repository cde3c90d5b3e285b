/*
 * Each back-end call names a path and key-value pairs. post encodes these as a form body, sends it
 * from a pool thread and routes the outcome to the callback on the main thread. Only HTTP 200
 * counts as success. Any other status, or an exception, becomes an error message that begins with
 * the path and is logged along with successes.
 */
package com.dramerix.sdk.http;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.dramerix.sdk.R;
import com.dramerix.sdk.bean.PayInfo;
import com.dramerix.sdk.callback.HttpCallback;
import com.dramerix.sdk.impl.PayImpl;
import com.dramerix.sdk.thread.ThreadPoolProxyFactory;
import com.dramerix.sdk.utils.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Requests to the SDK's back end, whose base address is the sdk_base_url setting. Each request is
 * a form POST run on the shared pool; its callback is called on the main thread.
 */
public class WanRequestHelper {

    public static void getPayKey(Context context, String payType, HttpCallback callback) {
        post(context, "pay_key", callback, "pay_type", payType);
    }

    public static void getOrder(Context context, PayInfo payInfo, HttpCallback callback) {
        // The pay type comes from PayImpl's current setting rather than from an argument.
        post(context, "order", callback, "pay_type", PayImpl.getPayType(),
                "product_id", payInfo.getProductId(), "product_name", payInfo.getProductName());
    }

    /**
     * Sends the purchases to verify; the answer lists each confirmed one.
     */
    public static void getPayCallback(Context context, String payType, String payInfo, HttpCallback callback) {
        post(context, "pay_callback", callback, "pay_type", payType, "data", payInfo);
    }

    public static void uploadLog(Context context, String record, HttpCallback callback) {
        post(context, "log", callback, "log", record);
    }

    private static void post(Context context, final String path, final HttpCallback callback, String... params) {
        // The setting is joined to the path with no separator, so sdk_base_url must carry its own
        // trailing one.
        final String url = context.getString(R.string.sdk_base_url) + path;
        Uri.Builder form = new Uri.Builder();
        // params alternates keys and values, so it must hold an even count: params[0] is a key and
        // params[1] is its value.
        for (int i = 0; i < params.length; i += 2) {
            // Uri.Builder percent-encodes each pair, so getEncodedQuery yields a body such as
            // pay_type=x&log=a%20b.
            form.appendQueryParameter(params[i], params[i + 1]);
        }
        final String body = form.build().getEncodedQuery();
        // Bound to the main looper, so callbacks run on the main thread whichever thread called
        // post.
        final Handler handler = new Handler(Looper.getMainLooper());
        ThreadPoolProxyFactory.getNormalThreadPoolProxy().execute(new Runnable() {
            @Override
            public void run() {
                // Stays 0 when connecting or sending throws, and the ok test treats 0 as failure.
                int code = 0;
                String answer;
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    // Connecting and reading are each limited to 15 seconds, and a timeout arrives
                    // as an exception.
                    conn.setConnectTimeout(15000);
                    conn.setReadTimeout(15000);
                    conn.setDoOutput(true);
                    conn.getOutputStream().write(body.getBytes("UTF-8"));
                    code = conn.getResponseCode();
                    // A non-200 body is read from the error stream, which can be null; the loop
                    // checks for that.
                    InputStream in = code == HttpURLConnection.HTTP_OK ? conn.getInputStream() : conn.getErrorStream();
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buf = new byte[4096];
                    // read returns -1 at end of stream, which the > 0 test also stops on.
                    for (int n; in != null && (n = in.read(buf)) > 0; ) {
                        out.write(buf, 0, n);
                    }
                    answer = out.toString("UTF-8");
                    conn.disconnect();
                } catch (Exception e) {
                    answer = e.toString();
                }
                final boolean ok = code == HttpURLConnection.HTTP_OK;
                // A failure reads, for example, "pay_key failed: 500 " followed by the body, or
                // "order failed: 0 " followed by the exception text.
                final String data = ok ? answer : path + " failed: " + code + " " + answer;
                LogUtil.i(path + " -> " + data);
                // With a null callback, the request is still sent and its outcome is still logged.
                if (callback != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (ok) {
                                callback.onHttpSuccess(data);
                            } else {
                                callback.onHttpError(data);
                            }
                        }
                    });
                }
            }
        });
    }
}
