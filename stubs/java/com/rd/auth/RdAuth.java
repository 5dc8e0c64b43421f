package com.rd.auth;

import android.content.Context;
import android.content.Intent;

/**
 * STAND-IN for the maker's licence check, which cannot be had. It always refuses: every
 * enable*() answers false and a uid push address request is answered with a refusal. No key,
 * setting or date passes it.
 */
public final class RdAuth {
    private static Context context;

    private RdAuth() {
    }

    public static void init(Context context, String key, String secret) {
        RdAuth.context = context;
    }

    public static boolean enableLiveBase() {
        return false;
    }

    public static boolean enableLiveYun() {
        return false;
    }

    public static boolean enableEditorBase() {
        return false;
    }

    public static boolean enableEditorAdv() {
        return false;
    }

    /**
     * Answers on the push address broadcast, as the licence server would, that the request is
     * refused.
     */
    public static void getUidRtmp(String request) {
        if (context != null) {
            context.sendBroadcast(new Intent("thisrdjnirtmp推流地址")
                    .putExtra("pushrtmpdata", "{\"code\":403,\"message\":\"未授权\"}"));
        }
    }
}
