/*
 * Packs recorder events into broadcast Intents with one action and the extras msg, recordType,
 * result and result_info, with recorderId for start, stop and result. onReceive reverses that
 * packing. It routes by msg, chooses the live or non-live callback from recordType, and passes
 * result and result_info through. Subclasses supply the callbacks.
 */
package com.rd.recorder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 录制状态广播：生成 com.rd.car.RECORDER_MESSAGE 广播，并把收到的广播分发到各回调
 */
abstract class BroadcastFactory extends BroadcastReceiver {
    /**
     * onReceive ignores any intent carrying a different action.
     */
    static final String ACTION = "com.rd.car.RECORDER_MESSAGE";

    /**
     * Values of the msg extra; onReceive handles each of these, and any other value, including a
     * missing one read as 0, is ignored.
     */
    private static final int MSG_START = 1;
    private static final int MSG_STOP = 2;
    private static final int MSG_RESULT = 3;
    private static final int MSG_MESSAGE = 4;
    private static final int MSG_SCREENSHOT = 5;
    private static final int MSG_STORAGE = 6;
    private static final int MSG_ERROR = 7;
    private static final int MSG_RECONNECT = 8;

    /** onReconnection code of the "准备重连" notice */
    static final int RECONNECT_PREPARING = 2;
    /** onReconnection code when reconnecting timed out */
    static final int RECONNECT_TIMEOUT = -23;

    /**
     * Every factory below starts from this helper, so every intent carries all four base extras.
     */
    private static Intent create(int msg, int recordType, int result, String info) {
        Intent intent = new Intent(ACTION);
        intent.putExtra("msg", msg);
        intent.putExtra("recordType", recordType);
        intent.putExtra("result", result);
        intent.putExtra("result_info", info);
        return intent;
    }

    static Intent createStartIntent(int recorderId, int recordType, int result, String info) {
        return create(MSG_START, recordType, result, info).putExtra("recorderId", recorderId);
    }

    static Intent createStopIntent(int recorderId, int recordType, int result, String info) {
        return create(MSG_STOP, recordType, result, info).putExtra("recorderId", recorderId);
    }

    /** The caller puts "result" and "result_info". */
    static Intent createResultIntent(int recorderId, int recordType) {
        // putExtra replaces an existing key, so the 0 and "" here are overwritten by the caller's
        // values.
        return create(MSG_RESULT, recordType, 0, "").putExtra("recorderId", recorderId);
    }

    static Intent createMessageIntent(String message) {
        // Carries RECONNECT_TIMEOUT as its result and reaches onReconnection, the same callback as
        // reconnect notices.
        return create(MSG_MESSAGE, 0, RECONNECT_TIMEOUT, message);
    }

    static Intent createScreenshotIntent(int result, String info) {
        return create(MSG_SCREENSHOT, 0, result, info);
    }

    static Intent createStorageIntent(String message) {
        // Arrives at onCamera with result -2.
        return create(MSG_STORAGE, 0, -2, message);
    }

    /** The caller puts "recorderSourceType", "result" and "result_info". */
    static Intent createErrorIntent() {
        return create(MSG_ERROR, 0, 0, "");
    }

    static Intent createReconnectIntent(String message) {
        // Reaches onReconnection with code 2; recordType 1 does not affect that route.
        return create(MSG_RECONNECT, 1, RECONNECT_PREPARING, message);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!ACTION.equals(intent.getAction())) {
            return;
        }
        // Only recordType 1 counts as live; a missing extra reads as 0 and takes the non-live
        // callbacks.
        boolean live = intent.getIntExtra("recordType", 0) == 1;
        int result = intent.getIntExtra("result", 0);
        String info = intent.getStringExtra("result_info");
        switch (intent.getIntExtra("msg", 0)) {
            case MSG_START:
                if (live) {
                    onLiveRecordBegin(context, result, info);
                } else {
                    onRecordBegin(context, result, info);
                }
                break;
            case MSG_STOP:
                if (live) {
                    onLiveRecordEnd(context, result, info);
                } else {
                    onRecordEnd(context, result, info);
                }
                break;
            case MSG_RESULT:
                if (live) {
                    onLiveRecordFailed(context, result, info);
                } else {
                    onRecordFailed(context, result, info);
                }
                break;
            case MSG_SCREENSHOT:
                onScreenShot(context, result, info);
                break;
            case MSG_STORAGE:
                onCamera(result, info);
                break;
            // Only result and result_info are passed on; the recorderSourceType that callers add
            // is not read here.
            case MSG_ERROR:
                onError(result, info);
                break;
            // Both kinds reach onReconnection and differ only by code: -23 for a message and 2 for
            // a reconnect notice.
            case MSG_MESSAGE:
            case MSG_RECONNECT:
                onReconnection(result, info);
                break;
        }
    }

    public abstract void onRecordBegin(Context context, int result, String info);

    public abstract void onRecordEnd(Context context, int result, String info);

    public abstract void onRecordFailed(Context context, int result, String info);

    public abstract void onLiveRecordBegin(Context context, int result, String info);

    public abstract void onLiveRecordEnd(Context context, int result, String info);

    public abstract void onLiveRecordFailed(Context context, int result, String info);

    public abstract void onGetRecordStatus(Context context, int result, int info);

    public abstract void onScreenShot(Context context, int result, String info);

    public abstract void onRecordInfo(Context context, int result, String info);

    public abstract void onRecordPrepared(Context context);

    public abstract void onCamera(int code, String error);

    public abstract void onError(int code, String error);

    public abstract void onReconnection(int code, String error);

    public abstract void onReset();
}
