/*
 * Checked exception that carries a result code. The message-only constructor uses -1, and the
 * three-argument constructor also records the cause.
 */
package com.rd.recorder;

import android.os.RemoteException;

/**
 * 录制状态异常，result 为报给应用的返回码
 */
class RecorderStateException extends RemoteException {
    private final int result;

    RecorderStateException(int result, String message) {
        super(message);
        this.result = result;
    }

    RecorderStateException(String message) {
        this(-1, message);
    }

    RecorderStateException(int result, String message, Throwable cause) {
        this(result, message);
        initCause(cause);
    }

    int getResult() {
        return result;
    }
}
