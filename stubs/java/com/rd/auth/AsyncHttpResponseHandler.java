package com.rd.auth;

import android.os.Handler;
import android.os.Looper;

/**
 * STAND-IN for the maker's HTTP response handler: onSuccess is delivered on the given looper.
 */
public class AsyncHttpResponseHandler {
    private final Handler handler;

    public AsyncHttpResponseHandler(Looper looper) {
        handler = new Handler(looper);
    }

    public void onSuccess(String content) {
    }

    void sendSuccess(final String content) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                onSuccess(content);
            }
        });
    }
}
