package com.dramerix.sdk.callback;

/**
 * Answer of one back-end request, called on the main thread.
 */
public interface HttpCallback {
    void onHttpSuccess(String data);

    /**
     * msg holds the path, the HTTP code (0 if none) and the body or exception text.
     */
    void onHttpError(String msg);
}
